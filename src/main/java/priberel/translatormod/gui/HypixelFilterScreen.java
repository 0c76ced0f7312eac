/*
 * Options screen that chooses how chat from each Hypixel channel is handled. One button toggles
 * hypixelMode, and four buttons cycle the party, guild, DM and all-chat modes. Each click writes
 * the new value straight into the shared TranslatorConfig, saves it and relabels the button. init
 * computes the layout into the panel fields, which extractRenderState reuses to draw the frame
 * and, while the mode is off, a dimming overlay over the channel buttons.
 */
package priberel.translatormod.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

// どの受信チャットを翻訳するか (hypixelMode が ON のときのオプション画面)
public class HypixelFilterScreen extends Screen {

    private final Screen parent;
    /**
     * Fetched in init rather than the constructor; extractRenderState reads it, so it relies on
     * init having run first.
     */
    private TranslatorConfig config;

    private static final int PADDING       = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP    = 4;

    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentWidth;

    public HypixelFilterScreen(Screen parent) {
        super(I18n.translate("translatormod.hypixel.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        config = TranslatorConfig.getInstance();

        // Width is 60% of the screen, clamped to at least 320 and at most the screen less 4;
        // height is 60%, kept between 200 and 400. For example, an 854x480 screen gives a 512x288
        // panel.
        int maxPanelW = Math.max(320, width - 4);
        int maxPanelH = Math.max(200, height - 4);
        panelWidth  = Math.clamp((int)(width  * 0.6), Math.min(320, maxPanelW), maxPanelW);
        panelHeight = Math.clamp((int)(height * 0.6), Math.min(200, maxPanelH), Math.min(400, maxPanelH));
        panelX = (width  - panelWidth)  / 2;
        panelY = (height - panelHeight) / 2;
        contentX     = panelX + PADDING;
        contentWidth = panelWidth - PADDING * 2;

        // The first row sits below the title: padding, 14 px for the title line, then padding
        // again. The overlay in extractRenderState repeats this offset, so the two must change
        // together.
        int y = panelY + PADDING + 14 + PADDING;

        // 1. Hypixel モード ON/OFF
        addRenderableWidget(Button.builder(getHypixelModeText(), btn -> {
            config.hypixelMode = !config.hypixelMode;
            config.save();
            btn.setMessage(getHypixelModeText());
        }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        // A triple gap separates the master toggle from the channel rows, and the overlay's start
        // depends on the same spacing.
        y += BUTTON_HEIGHT + BUTTON_GAP * 3;

        // 2. パーティ
        addRenderableWidget(Button.builder(getChannelText(I18n.getString("translatormod.hypixel.channel.party"),   config.hypixelParty), btn -> {
            // Each click moves one step through OFF, AUTO and CLICK and saves at once, so there is
            // no separate apply step.
            config.hypixelParty = nextMode(config.hypixelParty);
            config.save();
            btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.party"), config.hypixelParty));
        }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // 3. ギルド
        addRenderableWidget(Button.builder(getChannelText(I18n.getString("translatormod.hypixel.channel.guild"),   config.hypixelGuild), btn -> {
            config.hypixelGuild = nextMode(config.hypixelGuild);
            config.save();
            btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.guild"), config.hypixelGuild));
        }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // 4. DM
        addRenderableWidget(Button.builder(getChannelText(I18n.getString("translatormod.hypixel.channel.dm"),      config.hypixelDM), btn -> {
            config.hypixelDM = nextMode(config.hypixelDM);
            config.save();
            btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.dm"), config.hypixelDM));
        }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // 5. 全体チャット
        addRenderableWidget(Button.builder(getChannelText(I18n.getString("translatormod.hypixel.channel.all"),      config.hypixelAllChat), btn -> {
            config.hypixelAllChat = nextMode(config.hypixelAllChat);
            config.save();
            btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.all"), config.hypixelAllChat));
        }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());

        // 戻るボタン
        y = panelY + panelHeight - BUTTON_HEIGHT - PADDING;
        // Anchored to the panel's bottom edge instead of following the rows; with the minimum 200
        // px panel it still sits below the last channel row.
        addRenderableWidget(Button.builder(I18n.translate("translatormod.button.back"), btn -> onClose())
                .bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Draw order matters: full-screen dim, panel fill, four 1 px border edges, title, then the
        // widgets through super, and the overlay last so it covers the buttons.
        context.fill(0, 0, width, height, 0x88000000);
        context.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC000000);
        context.fill(panelX,               panelY,                 panelX + panelWidth, panelY + 1,              0xFF555555);
        context.fill(panelX,               panelY + panelHeight-1, panelX + panelWidth, panelY + panelHeight,    0xFF555555);
        context.fill(panelX,               panelY,                 panelX + 1,          panelY + panelHeight,    0xFF555555);
        context.fill(panelX + panelWidth-1,panelY,                 panelX + panelWidth, panelY + panelHeight,    0xFF555555);

        context.centeredText(font, this.title, width / 2, panelY + PADDING, 0xFFFFFFFF);

        super.extractRenderState(context, mouseX, mouseY, delta);

        // hypixelMode OFF時はボタンの上にオーバーレイを表示
        if (!config.hypixelMode) {
            // Recomputes the y of the first channel button from init's offsets; the overlay spans
            // four rows minus the trailing gap, 4*24-4 = 92 px.
            int overlayY = panelY + PADDING + 14 + PADDING + BUTTON_HEIGHT + BUTTON_GAP * 3;
            int overlayBottom = overlayY + (BUTTON_HEIGHT + BUTTON_GAP) * 4 - BUTTON_GAP;
            context.fill(contentX, overlayY, contentX + contentWidth, overlayBottom, 0x88000000);
        }
    }

    @Override
    public void onClose() {
        // Restores the screen passed to the constructor instead of returning straight to the game.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // OFF → AUTO → CLICK → OFF のサイクル
    private static String nextMode(String current) {
        // Any value other than OFF or AUTO, CLICK included, moves to OFF, so an unexpected string
        // rejoins the cycle on the next click.
        return switch (current) {
            case "OFF"   -> "AUTO";
            case "AUTO"  -> "CLICK";
            default      -> "OFF";
        };
    }

    private Component getHypixelModeText() {
        return config.hypixelMode
                ? I18n.translate("translatormod.hypixel.toggle_on")
                : I18n.translate("translatormod.hypixel.toggle_off");
    }

    private Component getChannelText(String label, String mode) {
        // Unknown modes are labelled as OFF, matching nextMode's default branch.
        return switch (mode) {
            case "AUTO"  -> I18n.translate("translatormod.hypixel.mode.auto", label);
            case "CLICK" -> I18n.translate("translatormod.hypixel.mode.click", label);
            default      -> I18n.translate("translatormod.hypixel.mode.off", label);
        };
    }
}
