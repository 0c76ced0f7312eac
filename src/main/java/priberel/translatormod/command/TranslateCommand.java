/*
 * Registers the client-side commands that control and use the translator: /translate for settings,
 * /tr for translating text into chat, and /trt for putting a translation into the chat input box.
 * Settings subcommands change fields on the shared TranslatorConfig singleton and call save() or
 * its setter/rule helpers, then report back with localized feedback lines. /tr and /trt call
 * TranslationHandler.translateAsync with a language taken from the config. When the result
 * arrives, they switch to the client thread to show it. Each handler returns Brigadier's result
 * code: 1 when the command is accepted, 0 when it is refused.
 */
package priberel.translatormod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import priberel.translatormod.TranslationHandler;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

/**
 * {@code /translate} コマンド群と {@code /tr} ・ {@code /trt} を登録・処理するクライアントコマンドクラス。
 *
 * <h2>コマンド一覧</h2>
 * <pre>
 * /translate on / off / status
 * /translate key &lt;apikey&gt;
 * /translate rule add / remove / list
 * /translate tooltip on / off
 * /translate waitmsg on / off
 * /translate cache clear
 * /translate help
 * /tr &lt;text&gt;
 * /trt &lt;text&gt;（結果チャット）
 * </pre>
 */
public class TranslateCommand {

    /**
     * Fabric のコマンド登録コールバックに各コマンドを登録する。
     */
    public static void register() {
        // The tree is built inside the registration callback, so it is added each time the client
        // dispatcher is (re)built, not once at startup.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // "key" uses a greedy string, so a key with spaces, including a pasted "DeepL-Auth-Key
            // ..." header, is captured whole. Rule languages use single words. A bare /translate
            // with no subcommand falls through to the help output.
            dispatcher.register(
                    ClientCommands.literal("translate")
                            .then(ClientCommands.literal("on")
                                    .executes(TranslateCommand::executeOn))
                            .then(ClientCommands.literal("off")
                                    .executes(TranslateCommand::executeOff))
                            .then(ClientCommands.literal("status")
                                    .executes(TranslateCommand::executeStatus))
                            .then(ClientCommands.literal("key")
                                    .then(ClientCommands.argument("apiKey", StringArgumentType.greedyString())
                                            .executes(TranslateCommand::executeKey)))
                            .then(ClientCommands.literal("rule")
                                    .then(ClientCommands.literal("add")
                                            .then(ClientCommands.argument("from", StringArgumentType.word())
                                                    .then(ClientCommands.argument("to", StringArgumentType.word())
                                                            .executes(TranslateCommand::executeRuleAdd))))
                                    .then(ClientCommands.literal("remove")
                                            .then(ClientCommands.argument("from", StringArgumentType.word())
                                                    .executes(TranslateCommand::executeRuleRemove)))
                                    .then(ClientCommands.literal("list")
                                            .executes(TranslateCommand::executeRuleList)))
                            .then(ClientCommands.literal("tooltip")
                                    .then(ClientCommands.literal("on")
                                            .executes(ctx -> executeTooltip(ctx, true)))
                                    .then(ClientCommands.literal("off")
                                            .executes(ctx -> executeTooltip(ctx, false))))
                            .then(ClientCommands.literal("waitmsg")
                                    .then(ClientCommands.literal("on")
                                            .executes(ctx -> executeWaitMsg(ctx, true)))
                                    .then(ClientCommands.literal("off")
                                            .executes(ctx -> executeWaitMsg(ctx, false))))
                            .then(ClientCommands.literal("cache")
                                    .then(ClientCommands.literal("clear")
                                            .executes(TranslateCommand::executeCacheClear)))
                            .then(ClientCommands.literal("help")
                                    .executes(TranslateCommand::executeHelp))
                            .executes(TranslateCommand::executeHelp)
            );

            // A greedy argument takes the rest of the line, so /tr accepts whole sentences with
            // spaces. It has no execute without text, so a bare /tr is incomplete.
            dispatcher.register(
                    ClientCommands.literal("tr")
                            .then(ClientCommands.argument("text", StringArgumentType.greedyString())
                                    .executes(TranslateCommand::executeTr))
            );

            // Registered the same way as /tr, with a greedy text argument.
            dispatcher.register(
                    ClientCommands.literal("trt")
                            .then(ClientCommands.argument("text", StringArgumentType.greedyString())
                                    .executes(TranslateCommand::executeTrt))
            );
        });
    }

    // ─── /trt <text> 実装 ────────────────────────────────────────────────────

    /**
     * {@code /trt} コマンドの処理。
     *
     * <p>設定の {@code trTargetLang}（デフォルト EN-US）へ翻訳し、
     * 翻訳結果を入力欄に入れたチャット画面を開く。
     * 待機メッセージは表示しない。
     */
    private static int executeTrt(CommandContext<FabricClientCommandSource> ctx) {
        // The text is translated into trTargetLang, with "EN-US" as the default. Without an API
        // key the command reports an error and returns 0 before any request is made.
        String input  = StringArgumentType.getString(ctx, "text");
        Minecraft client = ctx.getSource().getClient();
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (config.apiKey.isBlank()) {
            sendMsg(ctx, I18n.getString("translatormod.command.trt.no_api"));
            return 0;
        }

        // 翻訳先（デフォルト EN-US）
        String targetLang = (config.trTargetLang != null && !config.trTargetLang.isBlank())
                ? config.trTargetLang : "EN-US";

        // 翻訳先が空ならエラーを表示
        if (targetLang.isBlank()) {
            sendMsg(ctx, I18n.getString("translatormod.command.tr.no_target"));
            return 0;
        }

        // The callback can run off the client thread, so all screen and player access is moved
        // into client.execute.
        TranslationHandler.translateAsync(input, targetLang).thenAccept(translated -> {
            client.execute(() -> {
                // A null result still opens the chat screen, prefilled with the untranslated
                // input, so the user can send it unchanged.
                if (translated == null) {
                    // 翻訳不要 → 元の文を入力欄に入れてチャット画面を開く
                    client.gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen(input, false));
                    return;
                }
                // 待機文字列が返ってきた場合は入力欄に入れない
                if (translated.equals(I18n.getString("translatormod.command.trt.waiting"))) return;
                // On an error result no screen opens, and the message after the sentinel prefix is
                // shown in red on the action bar, if a player exists.
                if (translated.startsWith(TranslationHandler.ERR_SENTINEL)) {
                    String errorMsg = translated.substring(TranslationHandler.ERR_SENTINEL.length());
                    if (client.player != null) {
                        client.player.sendOverlayMessage(
                                Component.literal("§c" + errorMsg));
                    }
                    return;
                }
                // 翻訳結果をチャット GUI に入力欄プリセットとして渡す
                client.gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen(translated, false));
            });
        });

        // Returning 1 only means the request was started. The actual success or failure is shown
        // later, from the callback.
        return 1; // 即時に成功扱い（チャット画面表示は非同期）
    }

    // ─── /tr <text> 実装 ────────────────────────────────────────────────────

    /**
     * {@code /tr} コマンドの処理。
     *
     * <p>設定の {@code receiveTargetLang}（デフォルト JA）へ翻訳してチャット欄に表示する。
     * 送信機能なし。
     */
    private static int executeTr(CommandContext<FabricClientCommandSource> ctx) {
        // /tr uses receiveTargetLang, defaulting to "JA", and shows the result as local feedback
        // instead of opening the chat screen.
        String input = StringArgumentType.getString(ctx, "text");
        Minecraft client = ctx.getSource().getClient();
        TranslatorConfig config = TranslatorConfig.getInstance();

        // A blank API key stops the command before any request, using its own message key separate
        // from /trt.
        if (config.apiKey.isBlank()) {
            sendMsg(ctx, I18n.getString("translatormod.command.tr.no_api"));
            return 0;
        }

        String targetLang = config.receiveTargetLang != null && !config.receiveTargetLang.isBlank()
                ? config.receiveTargetLang : "JA";

        // null が返ったら「翻訳の必要なし」を表示
        TranslationHandler.translateAsync(input, targetLang).thenAccept(translated -> {
            client.execute(() -> {
                // Null is reported as "translation not needed" and echoes the input, instead of
                // being silent as in /trt.
                if (translated == null) {
                    sendMsg(ctx, I18n.getString("translatormod.chat.not_needed", input));
                    return;
                }
                // 待機文字列が返ってきた場合
                if (translated.equals(I18n.getString("translatormod.command.trt.waiting"))) {
                    // 待機メッセージ表示フラグが on の場合のみ表示
                    if (config.showWaitMessage) {
                        // A result equal to the localized waiting text is treated as in-progress.
                        // It is shown only when showWaitMessage is on; otherwise it is dropped.
                        sendMsg(ctx, I18n.getString("translatormod.command.wait"));
                    }
                    return;
                }
                // Errors go to the action bar in red, the same way autoTranslate and /trt show
                // them.
                if (translated.startsWith(TranslationHandler.ERR_SENTINEL)) {
                    String errorMsg = translated.substring(TranslationHandler.ERR_SENTINEL.length());
                    if (client.player != null) {
                        client.player.sendOverlayMessage(
                                Component.literal("§c" + errorMsg));
                    }
                    return;
                }
                // ctx is used after the command has already returned; sendFeedback only needs its
                // source to reach the local player.
                sendMsg(ctx, I18n.getString("translatormod.chat.translated", translated));
            });
        });

        return 1;
    }

    // ─── /translate on 実装 ──────────────────────────────────────────────────

    /**
     * {@code /translate on} コマンドの処理。
     *
     * <p>MOD の全機能を有効化する。API キーとルールの両方が必要。
     */
    private static int executeOn(CommandContext<FabricClientCommandSource> ctx) {
        // Enabling requires both an API key and a resolvable target language. If either check
        // fails, enabled stays unchanged and nothing is saved.
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (config.apiKey.isBlank()) {
            sendMsg(ctx, I18n.getString("translatormod.command.on.no_api"));
            return 0;
        }

        // A null from resolveTargetLang is treated as "no usable rules", so the mod cannot be
        // switched on with nothing to translate into.
        if (config.resolveTargetLang() == null) {
            sendMsg(ctx, I18n.getString("translatormod.command.on.no_rules"));
            return 0;
        }

        // The flag is set before save(), so the saved config records the new state.
        config.enabled = true;
        config.save();
        sendMsg(ctx, I18n.getString("translatormod.command.on.success"));
        return 1;
    }

    // ─── /translate off 実装 ─────────────────────────────────────────────────

    /**
     * {@code /translate off} コマンドの処理。
     */
    private static int executeOff(CommandContext<FabricClientCommandSource> ctx) {
        // Disabling always succeeds and needs no key or rules; the change is saved immediately.
        TranslatorConfig.getInstance().enabled = false;
        TranslatorConfig.getInstance().save();
        sendMsg(ctx, I18n.getString("translatormod.command.off.success"));
        return 1;
    }

    // ─── /translate status 実装 ──────────────────────────────────────────────

    /**
     * {@code /translate status} コマンドの処理。
     *
     * <p>現在の MOD 設定（有効状態・API キー・翻訳ルール）を表示する。
     */
    private static int executeStatus(CommandContext<FabricClientCommandSource> ctx) {
        // Builds one multi-part message from the localized header and line templates, appended in
        // this order: state, key, tooltip, wait message, rules.
        TranslatorConfig config = TranslatorConfig.getInstance();
        StringBuilder sb = new StringBuilder(I18n.getString("translatormod.command.status.header"));

        sb.append(I18n.getString("translatormod.command.status.state",
                config.enabled ? "§aON" : "§cOFF"));

        // The raw key is never printed here; maskKey shows only its last four characters.
        sb.append(I18n.getString("translatormod.command.status.api_key",
                config.apiKey.isBlank()
                    ? I18n.getString("translatormod.command.status.api_key_unset")
                    : I18n.getString("translatormod.command.status.api_key_set", maskKey(config.apiKey))));

        sb.append(I18n.getString("translatormod.command.status.tooltip",
                config.translateTooltips ? "§aON" : "§cOFF"));

        sb.append(I18n.getString("translatormod.command.status.waitmsg",
                config.showWaitMessage ? "§aON" : "§cOFF"));

        sb.append(I18n.getString("translatormod.command.status.rules"));
        // With no rules a single "none" line is shown; otherwise one entry per from→to pair, in
        // the map's iteration order.
        if (config.rules.isEmpty()) {
            sb.append(I18n.getString("translatormod.command.status.rules_none"));
        } else {
            for (Map.Entry<String, String> e : config.rules.entrySet()) {
                sb.append(I18n.getString("translatormod.command.status.rules_entry", e.getKey(), e.getValue()));
            }
        }

        sendMsg(ctx, sb.toString());
        return 1;
    }

    // ─── /translate key <apikey> 実装 ───────────────────────────────────────

    /**
     * {@code /translate key <apikey>} コマンドの処理。
     *
     * <p>DeepL API キーを保存し、翻訳キャッシュをクリアする。
     */
    private static int executeKey(CommandContext<FabricClientCommandSource> ctx) {
        // Surrounding whitespace is trimmed and a leading "DeepL-Auth-Key " header is removed. For
        // example "  DeepL-Auth-Key abc:fx " is stored as "abc:fx".
        String key = StringArgumentType.getString(ctx, "apiKey");
        // "DeepL-Auth-Key xxx" 形式で貼られた場合はプレフィックスを取り除く
        key = key.trim().replaceAll("^DeepL-Auth-Key\\s+", "");
        // The key is stored through setApiKey, not by direct field assignment.
        TranslatorConfig.getInstance().setApiKey(key);

        // Cached translations are cleared once the key changes, so later lookups go through the
        // newly set key.
        TranslationHandler.clearCache();
        sendMsg(ctx, I18n.getString("translatormod.command.key.success"));
        return 1;
    }

    // ─── /translate rule 実装 ────────────────────────────────────────────────

    /**
     * {@code /translate rule add <from> <to>} コマンドの処理。
     *
     * <p>言語コードを大文字に正規化して検証した後にルールを追加する。
     */
    private static int executeRuleAdd(CommandContext<FabricClientCommandSource> ctx) {
        // Codes are upper-cased before validation and storage, so "ja" and "JA" name the same
        // rule; for example "rule add auto en-us" is stored as AUTO→EN-US.
        String from = StringArgumentType.getString(ctx, "from").toUpperCase();
        String to   = StringArgumentType.getString(ctx, "to").toUpperCase();

        // 翻訳元の "AUTO" は isValidLang のチェック対象外
        if (!TranslatorConfig.isValidLang(from) && !"AUTO".equals(from)) {
            // "AUTO" is allowed as a source even though isValidLang rejects it; any other invalid
            // source is refused with 0.
            sendMsg(ctx, I18n.getString("translatormod.command.rule.invalid_from", from));
            return 0;
        }
        // The target has no AUTO exception, so "AUTO" is refused as a target language unless
        // isValidLang accepts it.
        if (!TranslatorConfig.isValidLang(to)) {
            sendMsg(ctx, I18n.getString("translatormod.command.rule.invalid_to", to));
            return 0;
        }

        // putRule is given the normalized pair. Whether it replaces an existing rule for the same
        // source depends on that method.
        TranslatorConfig.getInstance().putRule(from, to);
        sendMsg(ctx, I18n.getString("translatormod.command.rule.add_success", from, to));
        return 1;
    }

    /**
     * {@code /translate rule remove <from>} コマンドの処理。
     */
    private static int executeRuleRemove(CommandContext<FabricClientCommandSource> ctx) {
        // The source is upper-cased the same way as in rule add, so "ja" removes a rule stored as
        // "JA".
        String from = StringArgumentType.getString(ctx, "from").toUpperCase();
        boolean removed = TranslatorConfig.getInstance().removeRule(from);

        if (removed) {
            sendMsg(ctx, I18n.getString("translatormod.command.rule.remove_success", from));
        } else {
            sendMsg(ctx, I18n.getString("translatormod.command.rule.remove_not_found", from));
        }
        // The result code reflects whether a rule was actually removed, so a missing rule returns
        // 0.
        return removed ? 1 : 0;
    }

    /**
     * {@code /translate rule list} コマンドの処理。
     */
    private static int executeRuleList(CommandContext<FabricClientCommandSource> ctx) {
        // Reads the live rules map directly; nothing here changes it.
        Map<String, String> rules = TranslatorConfig.getInstance().rules;

        if (rules.isEmpty()) {
            sendMsg(ctx, I18n.getString("translatormod.command.rule.list_none"));
        } else {
            StringBuilder sb = new StringBuilder(I18n.getString("translatormod.command.rule.list_header"));
            for (Map.Entry<String, String> e : rules.entrySet()) {
                sb.append(I18n.getString("translatormod.command.rule.list_entry", e.getKey(), e.getValue()));
            }
            // Trailing whitespace left by the per-entry template is trimmed before sending.
            sendMsg(ctx, sb.toString().trim());
        }
        return 1;
    }

    // ─── /translate tooltip on/off 実装 ──────────────────────────────────────

    /**
     * {@code /translate tooltip on|off} コマンドの処理。
     *
     * <p>アイテムのホバーテキスト（ツールチップ）を翻訳する機能のON/OFF。
     */
    private static int executeTooltip(CommandContext<FabricClientCommandSource> ctx, boolean enabled) {
        // Only sets and saves translateTooltips. The setting is read wherever tooltips are
        // translated.
        TranslatorConfig config = TranslatorConfig.getInstance();
        config.translateTooltips = enabled;
        config.save();

        sendMsg(ctx, I18n.getString("translatormod.command.tooltip.state",
                enabled ? "§aON" : "§cOFF"));
        return 1;
    }

    // ─── /translate waitmsg on|off ───────────────────────────────────────────

    /**
     * {@code /translate waitmsg on|off} コマンドの処理。
     *
     * <p>翻訳待機メッセージの表示をON/OFFする。
     */
    private static int executeWaitMsg(CommandContext<FabricClientCommandSource> ctx, boolean enabled) {
        // Controls only whether /tr shows its waiting notice; /trt never shows it.
        TranslatorConfig config = TranslatorConfig.getInstance();
        config.showWaitMessage = enabled;
        config.save();
        sendMsg(ctx, I18n.getString("translatormod.command.waitmsg.state",
                enabled ? "§aON" : "§cOFF"));
        return 1;
    }

    // ─── /translate cache clear 実装 ─────────────────────────────────────────

    /**
     * {@code /translate cache clear} コマンドの処理。
     */
    private static int executeCacheClear(CommandContext<FabricClientCommandSource> ctx) {
        // Drops cached translations only; the key, rules and enabled state are unchanged.
        TranslationHandler.clearCache();
        sendMsg(ctx, I18n.getString("translatormod.command.cache.clear.success"));
        return 1;
    }

    // ─── /translate help 実装 ────────────────────────────────────────────────

    /**
     * {@code /translate help} コマンドの処理。
     *
     * <p>コマンドの説明をチャットに表示する。
     */
    private static int executeHelp(CommandContext<FabricClientCommandSource> ctx) {
        // Each help line is sent as its own feedback message, in this fixed order.
        sendMsg(ctx, I18n.getString("translatormod.command.help.header"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.tr"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.trt"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.on"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.off"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.status"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.key"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.cache"));
        sendMsg(ctx, I18n.getString("translatormod.command.help.gui"));
        return 1;
    }

    // ─── ユーティリティ ──────────────────────────────────────────────────────

    /** フィードバックメッセージを送信する。 */
    private static void sendMsg(CommandContext<FabricClientCommandSource> ctx, String msg) {
        // Feedback is a literal component, so the text is not translated again, and any § codes
        // inside it are kept as written.
        ctx.getSource().sendFeedback(Component.literal(msg));
    }

    /**
     * API キーを表示用にマスクする。末尾4文字のみ表示。
     *
     * @param key 元の API キー
     * @return マスクされたキー文字列
     */
    private static String maskKey(String key) {
        // Keys of four characters or fewer are fully hidden. Longer keys show their last four, for
        // example "abcdef123" becomes "****f123".
        if (key.length() <= 4) return "****";
        return "****" + key.substring(key.length() - 4);
    }
}
