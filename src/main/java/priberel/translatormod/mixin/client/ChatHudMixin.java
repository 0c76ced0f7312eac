package priberel.translatormod.mixin.client;

import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import priberel.translatormod.TranslatorModClient;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public class ChatHudMixin {

    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)§[0-9A-FK-ORx]");

    /**
     * Keeps "/translate key" commands out of the recent chat history
     */
    @Inject(
        method = "addRecentChat(Ljava/lang/String;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onAddRecentChat(String message, CallbackInfo ci) {
        if (message != null && message.trim().startsWith("/translate key ")) {
            ci.cancel();
        }
    }

    /**
     * Escape special characters and remove control characters to suppress command injection
     *
     * @param str target string
     * @return escaped string
     */
    private String escapeCommandArg(String str) {
        if (str == null) return "";
        // Remove control characters (\x00-\x1F, \x7F) and escape quotes/backslashes
        return str.replaceAll("[\\x00-\\x1F\\x7F]", "")
                  .replace("\\", "\\\\")
                  .replace("\"", "\\\"");
    }

    @ModifyVariable(
        method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
        at = @At("HEAD"),
        argsOnly = true
    )
    private Component injectTranslateButton(
            Component message) {

        if (message == null) return null;

        String content = message.getString();
        TranslatorConfig config = TranslatorConfig.getInstance();

        // Do not add button if API Key is missing
        if (config.apiKey.isBlank()) return message;

        // Skip messages matched by the ignore rules
        if (TranslatorModClient.shouldIgnore(content)) return message;

        // Hypixel mode check
        if (config.hypixelMode) {
            String channelMode = TranslatorModClient.getHypixelChannelMode(content);
            // If it is an unsupported channel (OFF) or an auto-translated channel (AUTO), do not add the button
            if ("OFF".equals(channelMode) || "AUTO".equals(channelMode)) {
                return message;
            }
        }


        // Remove color codes and trim
        String cleanContent = STRIP_COLOR_PATTERN.matcher(content).replaceAll("").trim();

        // Try the bracket format first (<[Rank] Player> message), whose message may itself hold ": "
        String msgPart = cleanContent;
        int colonIndex = cleanContent.indexOf(": ");
        if (cleanContent.startsWith("<") && cleanContent.contains("> ")) {
            int bracketEnd = cleanContent.indexOf("> ");
            msgPart = cleanContent.substring(bracketEnd + 2).trim();
        } else if (colonIndex != -1) {
            // Otherwise extract text after ": " (e.g., "Player: Hello" → "Hello")
            msgPart = cleanContent.substring(colonIndex + 2).trim();
        }

        if (msgPart.length() <= 2) return message;

        // Limit command length (hard limit of 200 characters)
        String safeText = msgPart.length() > 200 ? msgPart.substring(0, 200) : msgPart;

        // Command with the text as a single double-quoted, escaped argument
        String fullCommandOnly = "/tr \"" + escapeCommandArg(safeText) + "\"";

        MutableComponent buttonText = I18n.translate("translatormod.chat.button").copy()
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent.RunCommand(fullCommandOnly))
                        .withColor(ChatFormatting.GRAY));

        // Button text without color codes (e.g., "[Translate]")
        String btnRaw = I18n.getString("translatormod.chat.button");
        String cleanButton = STRIP_COLOR_PATTERN.matcher(btnRaw).replaceAll("").trim();

        // Do not add the button again if the message already contains it
        if (cleanContent.contains(cleanButton)) {
            return message;
        }

        return message.copy()
                .append(Component.literal(" "))
                .append(buttonText);
    }
}
