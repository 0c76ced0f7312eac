/*
 * Hooks the client's chat and game-message events so incoming text can be translated and shown
 * only on this client. Both handlers first drop blank text, the mod's own output and, for chat,
 * the local player's own messages. They then read the shared config, which can turn the mod off or
 * enable a Hypixel mode. Hypixel mode maps each message to a per-channel setting through
 * getHypixelChannelMode. Messages that pass go to autoTranslate, which waits for the asynchronous
 * result and shows it on the client thread.
 */
package priberel.translatormod;

import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;

import priberel.translatormod.command.TranslateCommand;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.gui.TranslatorKeyBinding;
import priberel.translatormod.util.I18n;

/**
 * クライアントサイドMODのエントリーポイント。
 *
 * <p>コマンドとキーバインドを登録し、チャット受信イベントを監視して
 * 必要なメッセージを翻訳しローカルで表示する。
 */
public class TranslatorModClient implements ClientModInitializer {

    /**
     * コマンド・キーバインド・チャット受信イベントを登録する。
     */
    @Override
    public void onInitializeClient() {
        TranslateCommand.register();
        TranslatorKeyBinding.register();

        // Player chat path: it filters in this order (ignorable text, own message, mod disabled,
        // senderless in Hypixel mode), then chooses between translating everything and translating
        // only AUTO channels.
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            String content = message.getString();
            if (shouldIgnore(content)) return;

            Minecraft client = Minecraft.getInstance();
            // The local player is recognised by comparing the sender's profile id with this
            // client's profile id, so the player's own messages are never translated back to them.
            if (sender != null
                    && client.player != null
                    && sender.id().equals(client.player.getGameProfile().id())) {
                return; // 自分のメッセージは翻訳しない
            }

            TranslatorConfig config = TranslatorConfig.getInstance();
            if (!config.enabled) return;

            // Hypixelモード: 送信者なしのメッセージはここでは無視する
            if (config.hypixelMode && sender == null) return;

            // Outside Hypixel mode every surviving chat line is translated. In Hypixel mode only
            // lines whose channel setting is "AUTO" are translated; "CLICK" and "OFF" produce
            // nothing here.
            if (!config.hypixelMode || "AUTO".equals(getHypixelChannelMode(content))) {
                autoTranslate(client, content);
            }
        });

        // Server/system message path. Unlike chat, there is no sender check, and outside Hypixel
        // mode it also requires translateSystemMessages to be on.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // ゲーム行動バー（アクションバー）メッセージは無視
            if (overlay) return;

            String content = message.getString();
            if (shouldIgnore(content)) return;

            TranslatorConfig config = TranslatorConfig.getInstance();
            if (!config.enabled) return;

            // 通常モード: システムメッセージ翻訳が無効なら何もしない
            if (!config.hypixelMode && !config.translateSystemMessages) return;

            Minecraft client = Minecraft.getInstance();

            // In Hypixel mode the channel setting alone decides: only "AUTO" translates, while
            // "CLICK", "OFF" and any other value do nothing.
            if (config.hypixelMode) {
                // Hypixelモード: チャンネル種別を検出
                String channel = getHypixelChannelMode(content);
                if ("OFF".equals(channel)) return;
                if ("AUTO".equals(channel)) {
                    // 自動モード: 翻訳→ローカルのみ表示（送信しない）
                    autoTranslate(client, content);
                } else if ("CLICK".equals(channel)) {
                    // クリックモード: 何もしない
                }
            } else {
                autoTranslate(client, content);
            }
        });
    }

    // ─── フィルタリング ──────────────────────────────────────────────────────

    /** § カラーコードを除去するパターン（翻訳プレフィックス判定用） */
    private static final Pattern STRIP_COLOR_PATTERN =
            Pattern.compile("(?i)§[0-9A-FK-ORx]");

    /**
     * メッセージをスキップすべきかどうかを返す。
     *
     * @param content メッセージ本文
     * @return スキップすべき場合は true
     */
    public static boolean shouldIgnore(String content) {
        // Null, empty and whitespace-only messages are always skipped, before any I18n lookup.
        if (content == null || content.isBlank()) return true;
        // § カラーコードを除去してから判定
        String plain = STRIP_COLOR_PATTERN.matcher(content).replaceAll("");

        // 翻訳済みプレフィックス
        if (plain.contains(I18n.getString("translatormod.chat.translated_prefix"))) return true;

        // 待機メッセージ
        if (plain.contains(I18n.getString("translatormod.command.trt.waiting"))) return true;

        // MOD の出力
        String msgPrefix  = I18n.getString("translatormod.msg.prefix");
        // A mod message with no placeholder keeps the full usage string as its label. For example,
        // "Usage: %s" has '%' at index 7, giving the label "Usage:". If '%' is at index 0 or
        // missing, the whole string is used.
        String usageInfo  = I18n.getString("translatormod.usage.info");
        // フォーマット文字列からラベル部分だけを取り出す（"%" より前）
        int pctIdx = usageInfo.indexOf('%');
        String usageLabel = pctIdx > 0 ? usageInfo.substring(0, pctIdx).trim() : usageInfo;
        // Lines starting with the mod prefix are the mod's own feedback and are skipped, unless
        // they contain the usage label; those usage lines are still allowed through.
        if (plain.startsWith(msgPrefix) && !plain.contains(usageLabel)) return true;

        return false;
    }

    // ─── 翻訳処理 ────────────────────────────────────────────────────────────

    /**
     * 自動翻訳してチャット欄にローカル表示する（送信しない）。
     *
     * <p>エラー時はアクションバーに赤字で表示する。
     *
     * @param client Minecraft クライアントインスタンス
     * @param original 翻訳対象のメッセージ
     */
    private static void autoTranslate(Minecraft client, String original) {
        // The translation runs asynchronously. A null result means nothing is shown. All player
        // access happens inside client.execute, so it runs on the client thread, and it re-checks
        // the player in case they left the world before the result arrived.
        TranslationHandler.translateAsync(original).thenAccept(translated -> {
            if (translated == null) return;
            client.execute(() -> {
                if (client.player == null) return;
                // A result starting with ERR_SENTINEL carries an error text after that prefix. It
                // goes to the action bar in red instead of chat.
                if (translated.startsWith(TranslationHandler.ERR_SENTINEL)) {
                    String errorMsg = translated.substring(TranslationHandler.ERR_SENTINEL.length());
                    // アクションバーにエラーを赤字表示
                    client.player.sendOverlayMessage(
                            net.minecraft.network.chat.Component.literal("§c" + errorMsg));
                } else {
                    client.player.sendSystemMessage(
                            I18n.translate("translatormod.chat.translated", translated));
                }
            });
        });
    }

    // ─── Hypixelチャンネル検出 ───────────────────────────────────────────────

    /**
     * Hypixel のメッセージのチャンネルを判定し、そのチャンネルの設定モードを返す。
     *
     * @param raw § コードを含む生のメッセージ文字列
     * @return "CLICK" / "AUTO" / "OFF"
     */
    public static String getHypixelChannelMode(String raw) {
        TranslatorConfig config = TranslatorConfig.getInstance();
        // Colour codes are stripped and the text trimmed, so prefix tests such as "Party >" match
        // even when the raw line starts with formatting codes or spaces.
        String plain = STRIP_COLOR_PATTERN.matcher(raw).replaceAll("").trim();

        if (plain.startsWith("Party >")) {
            return config.hypixelParty;
        }
        if (plain.startsWith("Guild >")) {
            return config.hypixelGuild;
        }
        if (plain.startsWith("From ") || plain.startsWith("To ")) {
            return config.hypixelDM;
        }
        // Public chat heuristic: take the text before the first ": ", remove bracketed rank tags
        // and test it as a username. For "[MVP+] Player_1: hi" the prefix becomes "Player_1",
        // which matches 3–16 word characters, so the all-chat setting applies.
        if (plain.contains(": ")) {
            // [MVP+] などの角括弧タグを除いた名前部分
            String prefix = plain.split(": ", 2)[0].replaceAll("\\[[^\\]]*\\]", "").trim();
            // 3~16文字の英数字とアンダースコアのみの場合はプレイヤー名と判定
            if (prefix.matches("^[A-Za-z0-9_]{3,16}$")) {
                return config.hypixelAllChat;
            }
        }
        // Messages like "<Player_1> hello" in bracketed-name format also count as all chat.
        if (plain.startsWith("<") && plain.contains("> ")) return config.hypixelAllChat;
        // Anything unrecognised is treated as "OFF", so unknown server lines are never translated
        // in Hypixel mode.
        return "OFF";
    }
}
