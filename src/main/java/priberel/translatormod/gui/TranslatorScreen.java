/*
 * Builds the mod's settings screen: a centered panel with four tab buttons, the controls of the
 * selected tab and a close button along the bottom. Each switch of tab or change to the widgets
 * goes through rebuildWidgets, which clears the widgets and runs init again, so init rebuilds
 * everything from currentTab and the shared TranslatorConfig instance. The IGNORE tab fills
 * listEntries and listActions as parallel lists. extractRenderState draws those rows by hand,
 * mouseClicked runs the matching action when a row's x box is hit, and mouseScrolled moves
 * scrollOffset. Key validation and usage lookups run asynchronously, and their results are posted
 * back onto the client thread through minecraft.execute.
 */
package priberel.translatormod.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import priberel.translatormod.TranslationHandler;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.DebugLog;
import priberel.translatormod.util.I18n;

public class TranslatorScreen extends Screen {

    private final Screen parent;
    private TranslatorConfig config;

    // タブ種別
    private enum Tab {
        /**
         * The tab selected when init runs decides which initXxxTab method adds its widgets. The
         * value survives rebuildWidgets because it is a field and init does not reset it.
         */
        BASIC, RULES, IGNORE, LANGUAGE
    }

    /**
     * Starts on BASIC for each new screen object. It changes only through the four tab buttons,
     * and each of them also sets scrollOffset back to 0 before the rebuild.
     */
    private Tab currentTab = Tab.BASIC;
    /**
     * Set by initBasicTab and left holding the last field built. extractRenderState reads it only
     * while the tab is BASIC, where it places the label just above the field's Y.
     */
    private EditBox apiKeyField;
    private EditBox ignoreWordField;

    // レイアウト定数
    private static final int PADDING = 8;
    /**
     * Shared by the tab bar, the toggles and the close button. The close button's Y is computed
     * from this value, so changing it moves the footer.
     */
    private static final int BUTTON_HEIGHT = 20;
    private static final int FIELD_HEIGHT = 20;
    private static final int TAB_HEIGHT = 20;
    private static final int HEADER_HEIGHT = 14;
    private static final int FOOTER_HEIGHT = 36; // 閉じるボタン余白含む
    private static final int ENTRY_HEIGHT = 22;

    // パネル計算値（init中に設定）
    private int panelWidth;
    /**
     * All of the panel and content geometry below is recomputed on every init, so a resize or a
     * rebuild always lays the panel out again from the current width and height.
     */
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentWidth;

    // スクロール状態
    private int scrollOffset = 0;
    /**
     * Only initIgnoreTab assigns these, but init resets scrollOffset, so the hit tests and the
     * scroll math always run on values from the latest IGNORE layout.
     */
    private int listTop, listBottom;

    // リストエントリー
    private final List<String> listEntries = new ArrayList<>();
    /**
     * Kept in step with listEntries by index. mouseClicked runs listActions.get(i) for the row
     * drawn from listEntries.get(i), so the two lists must be filled and cleared together.
     */
    private final List<Runnable> listActions = new ArrayList<>();

    // 使用量ボタン参照
    private Button usageButton = null;

    /**
     * Starts empty and gets its text from refreshTitle in init and after a UI language change, so
     * the title follows the language chosen in the LANGUAGE tab.
     */
    private Component translatorTitle = Component.empty();

    /**
     * The title passed to super is empty because the panel draws translatorTitle itself. The
     * parent is the screen that onClose returns to.
     */
    public TranslatorScreen(Screen parent) {
        super(Component.empty());
        this.parent = parent;
    }

    private void refreshTitle() {
        this.translatorTitle = I18n.translate("translatormod.title");
    }

    @Override
    protected void init() {
        // The config is fetched again on each init, so after a rebuild the controls always show
        // the current singleton state.
        this.config = TranslatorConfig.getInstance();
        this.scrollOffset = 0;
        refreshTitle();

        // パネルサイズ計算
        int maxPanelW = Math.max(320, this.width - 4);
        // The floor of 200 high and 320 wide means that on very small windows the panel can be
        // larger than width - 4.
        int maxPanelH = Math.max(200, this.height - 4);
        // For example, a 480x270 screen gives maxPanelW = max(320, 476) = 476 and
        // clamp((int)360.0, 320, 476) = 360 for panelWidth.
        this.panelWidth = Math.clamp((int)(this.width * 0.75), Math.min(320, maxPanelW), maxPanelW);
        // On the same 480x270 screen, maxPanelH = 266, and since the lower bound min(380, 266)
        // equals the upper bound min(520, 266), the panel height is forced to 266.
        this.panelHeight = Math.clamp((int)(this.height * 0.85), Math.min(380, maxPanelH), Math.min(520, maxPanelH));
        this.panelX = (this.width - this.panelWidth) / 2;
        // With the 266 high panel, (270 - 266) / 2 = 2. The max keeps the title at least 2 pixels
        // below the top edge even when the panel is taller than the screen.
        this.panelY = Math.max(2, (this.height - this.panelHeight) / 2);
        this.contentX = panelX + PADDING;
        this.contentWidth = panelWidth - PADDING * 2;

        // タブボタン（4つ）
        int tabWidth = contentWidth / 4;
        // Each tab button is tabWidth - 2 wide, which leaves a 2 pixel gap between neighbours. The
        // four buttons sit at contentX + tabWidth * index.
        int tabY = panelY + HEADER_HEIGHT + PADDING;

        // The active tab's label is copied before YELLOW is applied, so the shared translated
        // component is not restyled.
        addRenderableWidget(Button.builder(
            currentTab == Tab.BASIC ? I18n.translate("translatormod.tab.basic").copy().withStyle(ChatFormatting.YELLOW) : I18n.translate("translatormod.tab.basic"),
            btn -> {
                currentTab = Tab.BASIC;
                scrollOffset = 0;
                rebuildWidgets();
            }
        ).bounds(contentX, tabY, tabWidth - 2, TAB_HEIGHT).build());

        addRenderableWidget(Button.builder(
            currentTab == Tab.RULES ? I18n.translate("translatormod.tab.rules").copy().withStyle(ChatFormatting.YELLOW) : I18n.translate("translatormod.tab.rules"),
            btn -> {
                currentTab = Tab.RULES;
                scrollOffset = 0;
                rebuildWidgets();
            }
        ).bounds(contentX + tabWidth, tabY, tabWidth - 2, TAB_HEIGHT).build());

        addRenderableWidget(Button.builder(
            currentTab == Tab.IGNORE ? I18n.translate("translatormod.tab.ignore").copy().withStyle(ChatFormatting.YELLOW) : I18n.translate("translatormod.tab.ignore"),
            btn -> {
                currentTab = Tab.IGNORE;
                scrollOffset = 0;
                rebuildWidgets();
            }
        ).bounds(contentX + tabWidth * 2, tabY, tabWidth - 2, TAB_HEIGHT).build());

        addRenderableWidget(Button.builder(
            currentTab == Tab.LANGUAGE ? I18n.translate("translatormod.tab.language").copy().withStyle(ChatFormatting.YELLOW) : I18n.translate("translatormod.tab.language"),
            btn -> {
                currentTab = Tab.LANGUAGE;
                scrollOffset = 0;
                rebuildWidgets();
            }
        ).bounds(contentX + tabWidth * 3, tabY, tabWidth - 2, TAB_HEIGHT).build());

        // The extra font.lineHeight + 4 leaves room for the label that extractRenderState draws
        // above the first field of the BASIC and IGNORE tabs.
        int contentY = tabY + TAB_HEIGHT + PADDING + font.lineHeight + 4;

        // タブ別コンテンツ
        switch (currentTab) {
            case BASIC -> initBasicTab(contentX, contentY, contentWidth);
            case RULES -> initRulesTab(contentX, contentY, contentWidth);
            case IGNORE -> initIgnoreTab(contentX, contentY, contentWidth);
            case LANGUAGE -> initLanguageTab(contentX, contentY, contentWidth);
        }

        // 閉じるボタン（パネル下部）
        int closeY = panelY + panelHeight - BUTTON_HEIGHT - PADDING;
        // The close button sits PADDING above the panel's bottom edge. The IGNORE list stops
        // FOOTER_HEIGHT + PADDING above that edge so that its rows do not overlap this button.
        addRenderableWidget(Button.builder(
            I18n.translate("translatormod.button.close"), btn -> onClose()
        ).bounds(contentX, closeY, contentWidth, BUTTON_HEIGHT).build());
    }

    /**
     * Lays out the rows from top to bottom, moving y down by each widget's height plus 8. The
     * BASIC tab has no hand-drawn list, so both list collections are cleared.
     */
    private void initBasicTab(int x, int y, int w) {
        listEntries.clear();
        listActions.clear();

        // 翻訳ON/OFFトグル
        addRenderableWidget(Button.builder(getToggleText(), btn -> {
            // APIキー未設定では有効化できない
            if (!config.enabled && config.apiKey.isBlank()) {
                // Turning the feature on is refused while the stored key is blank. Turning it off
                // is always allowed, because the check only applies when enabled is false.
                if (minecraft != null && minecraft.player != null) {
                    minecraft.player.sendOverlayMessage(I18n.translate("translatormod.command.on.no_api"));
                }
                return;
            }
            // Each toggle flips the config field, saves it at once and updates only its own
            // button's text, with no rebuild.
            config.enabled = !config.enabled;
            config.save();
            btn.setMessage(getToggleText());
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;
        // Leaves room for the API key label that extractRenderState draws over this gap.
        y += font.lineHeight + 4; // ラベル分のスペース

        // APIキー入力フィールド＋保存ボタン
        apiKeyField = new EditBox(font, x, y, w - 82, FIELD_HEIGHT, I18n.translate("translatormod.label.api_key"));
        // The field is 82 pixels narrower than the row. The 80 pixel save button plus a 2 pixel
        // gap fill the rest.
        apiKeyField.setMaxLength(256);
        // The hint shows at most the last four characters of the stored key. A 10 character key
        // gives substring(6), and a blank key skips that argument through the empty-placeholder
        // key.
        apiKeyField.setHint(I18n.translate(config.apiKey.isBlank()
            ? "translatormod.placeholder.api_key_empty"
            : "translatormod.placeholder.api_key_filled",
            config.apiKey.substring(Math.max(0, config.apiKey.length() - 4))));
        addRenderableWidget(apiKeyField);

        addRenderableWidget(Button.builder(
            I18n.translate("translatormod.button.save"), btn -> {
            // Blank input after trimming does nothing, so clicking save with an empty field never
            // clears the stored key.
            String input = apiKeyField.getValue().trim();
            if (!input.isEmpty()) {
                // A positive cooldown cancels the click and only shows how many seconds remain, so
                // no validation request is sent.
                int cooldown = TranslationHandler.getValidationCooldownRemaining();
                if (cooldown > 0) {
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.sendOverlayMessage(
                            I18n.translate("translatormod.gui.api_key.cooldown", cooldown));
                    }
                    return;
                }
                // ボタンを一時無効化して検証中表示
                btn.active = false;
                // The button stays disabled until the future completes, which stops a second
                // validation from starting.
                btn.setMessage(I18n.translate("translatormod.gui.api_key.verifying"));
                // The callback can run off the render thread, so all widget and config work is
                // posted to the client thread through minecraft.execute.
                TranslationHandler.validateApiKeyAsync(input).thenAccept(success -> {
                    if (minecraft != null) {
                        minecraft.execute(() -> {
                            btn.active = true;
                            btn.setMessage(I18n.translate("translatormod.button.save"));
                            // A null result counts as failure, just like false. Only an explicit
                            // true stores the key.
                            if (success != null && success) {
                                config.setApiKey(input);
                                // Cached translations are dropped once a new key is accepted.
                                TranslationHandler.clearCache();
                                // The field is emptied and the hint is rebuilt from the newly
                                // saved key, so only its last four characters stay visible.
                                apiKeyField.setValue("");
                                apiKeyField.setHint(I18n.translate("translatormod.placeholder.api_key_filled",
                                    config.apiKey.substring(Math.max(0, config.apiKey.length() - 4))));
                                if (minecraft.player != null) {
                                    minecraft.player.sendOverlayMessage(I18n.translate("translatormod.gui.api_key.verified"));
                                }
                            } else {
                                if (minecraft.player != null) {
                                    minecraft.player.sendOverlayMessage(I18n.translate("translatormod.gui.api_key.invalid"));
                                }
                            }
                        });
                    }
                });
            }
        }).bounds(x + w - 80, y, 80, FIELD_HEIGHT).build());
        y += FIELD_HEIGHT + 8;

        // ツールチップ翻訳トグル
        addRenderableWidget(Button.builder(getTooltipText(), btn -> {
            config.translateTooltips = !config.translateTooltips;
            config.save();
            btn.setMessage(getTooltipText());
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // システムメッセージ翻訳トグル
        addRenderableWidget(Button.builder(getSystemMsgText(), btn -> {
            config.translateSystemMessages = !config.translateSystemMessages;
            config.save();
            btn.setMessage(getSystemMsgText());
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // ボタン行: キャッシュクリア + 使用量照会（横並び）
        int halfW = w / 2 - 2;
        // The two half-width buttons are w / 2 - 2 wide each and sit 4 pixels apart.
        addRenderableWidget(Button.builder(
            I18n.translate("translatormod.button.cache_clear"), btn -> TranslationHandler.clearCache()
        ).bounds(x, y, halfW, BUTTON_HEIGHT).build());

        // 使用量照会ボタン
        usageButton = Button.builder(getUsageButtonText(), btn -> {
            // A click during the cooldown is ignored, and the per-frame refresh in
            // extractRenderState already shows the remaining wait.
            if (TranslationHandler.getUsageCooldownRemaining() > 0) return;
            btn.setMessage(I18n.translate("translatormod.button.usage_loading"));
            // The result string is sent to chat through buildUsageChatMessage, which picks its
            // color from the string itself.
            TranslationHandler.fetchUsageAsync().thenAccept(result -> {
                DebugLog.log("Usage result received: " + result);
                if (minecraft != null) {
                    // The button is reached through the usageButton field rather than the lambda's
                    // btn. A rebuild replaces that field, so the newest button gets the
                    // post-cooldown label.
                    minecraft.execute(() -> {
                        if (minecraft.player != null) {
                            DebugLog.log("Sending message to player: " + minecraft.player.getName().getString());
                            minecraft.player.sendSystemMessage(buildUsageChatMessage(result));
                        } else {
                            DebugLog.log("Player is null! client=true");
                        }
                        // ボタンテキストを即時更新（クールダウン開始を反映）
                        if (usageButton != null) {
                            usageButton.setMessage(getUsageButtonText());
                        }
                    });
                } else {
                    DebugLog.log("Client is null!");
                }
            });
        }).bounds(x + halfW + 4, y, halfW, BUTTON_HEIGHT).build();
        addRenderableWidget(usageButton);
        y += BUTTON_HEIGHT + 8;
    }

    /**
     * Builds a single button that cycles the UI language, and clears the list so that nothing is
     * drawn or clickable below it.
     */
    private void initLanguageTab(int x, int y, int w) {
        listEntries.clear();
        listActions.clear();

        // UI表示言語ボタンだけ表示
        addRenderableWidget(Button.builder(getLanguageButtonText(), btn -> {
            // After saving the new language, the title is refreshed and the widgets are rebuilt,
            // so every label is translated again into that language.
            config.uiLanguage = nextUiLanguage(config.uiLanguage);
            config.save();
            refreshTitle(); // タイトルも即時更新
            rebuildWidgets();
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
    }

    // UI表示言語のサイクル
    private String nextUiLanguage(String current) {
        // The matching ignores case. Any value that is not listed, including VI_VN at the end of
        // the cycle, goes back to AUTO, so the cycle has eleven steps.
        return switch (current.toUpperCase()) {
            case "AUTO" -> "JA_JP";
            case "JA_JP" -> "EN_US";
            case "EN_US" -> "ZH_HANS";
            case "ZH_HANS" -> "FR_FR";
            case "FR_FR" -> "ES_ES";
            case "ES_ES" -> "PT_BR";
            case "PT_BR" -> "KO_KR";
            case "KO_KR" -> "TH_TH";
            case "TH_TH" -> "DE_DE";
            case "DE_DE" -> "VI_VN";
            default -> "AUTO";
        };
    }

    /**
     * Any value that is not listed shows the AUTO label, which matches how nextUiLanguage treats
     * unknown values.
     */
    private Component getLanguageButtonText() {
        String langKey = switch (config.uiLanguage.toUpperCase()) {
            case "JA_JP" -> "translatormod.ui_lang.ja_jp";
            case "EN_US" -> "translatormod.ui_lang.en_us";
            case "ZH_HANS" -> "translatormod.ui_lang.zh_hans";
            case "FR_FR" -> "translatormod.ui_lang.fr_fr";
            case "ES_ES" -> "translatormod.ui_lang.es_es";
            case "PT_BR" -> "translatormod.ui_lang.pt_br";
            case "KO_KR" -> "translatormod.ui_lang.ko_kr";
            case "TH_TH" -> "translatormod.ui_lang.th_th";
            case "DE_DE" -> "translatormod.ui_lang.de_de";
            case "VI_VN" -> "translatormod.ui_lang.vi_vn";
            default -> "translatormod.ui_lang.auto";
        };
        return I18n.translate("translatormod.ui_lang.label", I18n.getString(langKey));
    }

    /**
     * Picks a chat color for the usage result: red for errors, a color based on the last
     * percentage in parentheses, or gray if no percentage can be read.
     */
    private Component buildUsageChatMessage(String result) {
        String prefix = I18n.getString("translatormod.msg.prefix");
        String errorPrefix = I18n.getString("translatormod.usage.error_prefix");
        
        String noApiMsg = I18n.getString("translatormod.usage.error.no_api");

        // Errors are recognised by comparing the text with translated strings, so this check
        // depends on the fetch code building its errors from the same translation keys.
        boolean isError = result.startsWith(errorPrefix) || result.equals(noApiMsg);
        if (isError) {
            return Component.literal(prefix + " " + result).withStyle(ChatFormatting.RED);
        }

        // パーセントを抽出して色分け。小数点が , または . のどちらでも解析できるようにする
        try {
            // lastIndexOf returns -1 when there is no '(' at all, which makes pctStart 0. The
            // check below then rejects it and the text is shown gray.
            int pctStart = result.lastIndexOf('(') + 1;
            int pctEnd = result.lastIndexOf('%');
            if (pctStart > 0 && pctEnd > pctStart) {
                // The comma is turned into a dot, so both "(83,5%)" and "(83.5%)" parse to 83.5,
                // which is yellow.
                String pctStr = result.substring(pctStart, pctEnd).trim().replace(",", ".");
                double pct = Double.parseDouble(pctStr);
                // Values of 95 or more are red, values from 80 up to below 95 are yellow, and
                // anything lower is green.
                ChatFormatting color = pct >= 95.0 ? ChatFormatting.RED
                    : pct >= 80.0 ? ChatFormatting.YELLOW
                    : ChatFormatting.GREEN;
                return Component.literal(prefix + " " + result).withStyle(color);
            }
        } catch (NumberFormatException ignored) {}
        // This gray fallback is reached both when the parentheses or percent sign are missing and
        // when the text between them does not parse.
        return Component.literal(prefix + " " + result).withStyle(ChatFormatting.GRAY);
    }

    /**
     * The two language buttons each open a language picker with this screen as the parent. The
     * picker's callback saves the choice and rebuilds, and the list is cleared so that the RULES
     * tab draws no rows.
     */
    private void initRulesTab(int x, int y, int w) {
        // 受信翻訳言語ボタン
        y += font.lineHeight + 4;
        // The extra 16 pixels after each language button, and the line added before it, leave a
        // gap above each button.
        addRenderableWidget(Button.builder(
            Component.literal(I18n.getString("translatormod.label.receive_lang") + " "
                + LanguageSelectScreen.getLanguageName(config.receiveTargetLang)), btn -> {
            if (minecraft != null) {
                minecraft.gui.setScreen(new LanguageSelectScreen(this, true, lang -> {
                    config.receiveTargetLang = lang;
                    config.save();
                    // Only the receive-language callback clears the translation cache. The
                    // send-language callback does not.
                    TranslationHandler.clearCache();
                    rebuildWidgets();
                }));
            }
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 16;

        // 送信翻訳言語ボタン
        y += font.lineHeight + 4;
        addRenderableWidget(Button.builder(
            Component.literal(I18n.getString("translatormod.label.send_lang") + " "
                + LanguageSelectScreen.getLanguageName(config.trTargetLang)), btn -> {
            if (minecraft != null) {
                minecraft.gui.setScreen(new LanguageSelectScreen(this, false, lang -> {
                    config.trTargetLang = lang;
                    config.save();
                    rebuildWidgets();
                }));
            }
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 16;

        // Hypixelフィルター設定画面へのボタン
        addRenderableWidget(Button.builder(getHypixelButtonText(), btn -> {
            // Opens a child filter screen with this screen as its parent. The button text comes
            // from config.hypixelMode and is read again on the next rebuild.
            if (minecraft != null) {
                minecraft.gui.setScreen(new HypixelFilterScreen(this));
            }
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // 待機メッセージ表示トグル
        addRenderableWidget(Button.builder(getWaitMsgText(), btn -> {
            config.showWaitMessage = !config.showWaitMessage;
            config.save();
            btn.setMessage(getWaitMsgText());
        }).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // Clearing at the end leaves both lists empty, so extractRenderState and mouseClicked skip
        // the list code on this tab.
        listEntries.clear();
        listActions.clear();
    }

    /**
     * Builds the add row, then fills the list with one row per ignore word. Each row's action
     * removes that word and rebuilds the screen.
     */
    private void initIgnoreTab(int x, int y, int w) {
        // 除外単語入力フィールド＋追加ボタン
        ignoreWordField = new EditBox(font, x, y, w - 52, FIELD_HEIGHT, Component.literal("ignoreWord"));
        // The field is 52 pixels narrower than the row, which leaves room for the 48 pixel add
        // button and a 4 pixel gap.
        ignoreWordField.setMaxLength(64);
        ignoreWordField.setHint(I18n.translate("translatormod.placeholder.ignore_word"));
        addRenderableWidget(ignoreWordField);

        // Blank input is ignored. After the word is added the field is emptied and the widgets are
        // rebuilt, so the new word appears in the list.
        addRenderableWidget(Button.builder(I18n.translate("translatormod.button.add"), btn -> {
            String newWord = ignoreWordField.getValue().trim();
            if (!newWord.isEmpty()) {
                // How duplicates are treated is up to addIgnoreWord. The list only ever shows what
                // config.ignoreWords holds after that call.
                config.addIgnoreWord(newWord);
                ignoreWordField.setValue("");
                rebuildWidgets();
            }
        }).bounds(x + w - 48, y, 48, FIELD_HEIGHT).build());
        y += FIELD_HEIGHT + 8;

        // リスト表示領域
        listTop = y;
        // Subtracting FOOTER_HEIGHT plus PADDING keeps the last visible row above the close
        // button.
        listBottom = panelY + panelHeight - FOOTER_HEIGHT - PADDING;

        listEntries.clear();
        listActions.clear();

        // 除外単語リスト（コピーを走査する）
        for (String word : new ArrayList<>(config.ignoreWords)) {
            // The loop walks over a copy of ignoreWords, so building the list never iterates the
            // config's own collection directly.
            listEntries.add(word);
            // Each lambda captures its own word, so a click removes that word by value and does
            // not depend on its index in the config.
            listActions.add(() -> {
                config.removeIgnoreWord(word);
                rebuildWidgets();
            });
        }
    }

    /**
     * Draws in this order: dim overlay, panel, border, title, labels, widgets and then the
     * hand-drawn list. Anything drawn after super appears on top of the widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // 背景暗転
        context.fill(0, 0, width, height, 0x88000000);

        // パネル背景・枠線
        context.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC000000);
        // The four 1 pixel fills make the border: the top edge, the bottom edge, then the left and
        // right edges.
        context.fill(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF555555);
        context.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, 0xFF555555);
        context.fill(panelX, panelY, panelX + 1, panelY + panelHeight, 0xFF555555);
        context.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF555555);

        // タイトルテキスト
        context.centeredText(font, translatorTitle, width / 2, panelY + PADDING, 0xFFFFFFFF);

        // タブごとのラベル描画
        if (currentTab == Tab.BASIC) {
            // The label is placed font.lineHeight + 2 above the field, inside the gap that init
            // and initBasicTab left for it.
            if (apiKeyField != null) {
                context.text(font, I18n.translate("translatormod.label.api_key"),
                    contentX, apiKeyField.getY() - font.lineHeight - 2, 0xFFAAAAAA, true);
            }
        } else if (currentTab == Tab.IGNORE) {
            if (ignoreWordField != null) {
                context.text(font, I18n.translate("translatormod.label.ignore_word"),
                    contentX, ignoreWordField.getY() - font.lineHeight - 2, 0xFFAAAAAA, true);
            }
        }

        // ウィジェット描画
        super.extractRenderState(context, mouseX, mouseY, delta);

        // BASICタブで使用量ボタンを毎フレーム更新
        if (currentTab == Tab.BASIC && usageButton != null) {
            // The label is set again every frame, so the cooldown seconds count down on screen
            // without any event.
            usageButton.setMessage(getUsageButtonText());
        }

        // リスト描画（BASIC タブ以外＝除外タブのみ）
        if (currentTab != Tab.BASIC && !listEntries.isEmpty()) {
            // The x box spans the 24 pixels that end 2 pixels before the right edge of the content
            // area. mouseClicked uses the same bounds.
            int btnX1 = contentX + contentWidth - 26;
            int btnX2 = contentX + contentWidth - 2;

            // Rows start at listTop shifted up by scrollOffset. Rows that are scrolled out of view
            // still advance y, which keeps the positions of later rows correct.
            int y = listTop - scrollOffset;

            // A row is drawn only if some part of it falls between listTop and listBottom, so rows
            // on the edge may be drawn partly outside that band.
            for (String listEntry : listEntries) {
                // 可視範囲外エントリーはスキップ
                if (y + ENTRY_HEIGHT > listTop && y < listBottom) {
                    // ホバーハイライト
                    if (mouseX >= contentX && mouseX <= contentX + contentWidth
                        && mouseY >= y && mouseY <= y + ENTRY_HEIGHT) {
                        context.fill(contentX, y, contentX + contentWidth, y + ENTRY_HEIGHT, 0x44FFFFFF);
                    }

                    // エントリーテキスト
                    int textY = y + (ENTRY_HEIGHT - font.lineHeight) / 2;
                    // textY centers the text in the 22 pixel row. The x label below uses the same
                    // Y.
                    context.text(font, Component.literal(listEntry), contentX + 4, textY, 0xFFFFFFFF, true);

                    // × ボタン
                    context.fill(btnX1, y + 2, btnX2, y + ENTRY_HEIGHT - 2, 0xFF883333);
                    context.centeredText(font, Component.literal("x"), (btnX1 + btnX2) / 2, textY, 0xFFFFFFFF);
                }

                // Each row takes exactly ENTRY_HEIGHT pixels. The scroll limits in mouseScrolled
                // depend on this fixed height.
                y += ENTRY_HEIGHT;
            }

            // スクロールバー
            int totalHeight = listEntries.size() * ENTRY_HEIGHT;
            // visibleHeight is the band between listTop and listBottom. The scroll bar appears
            // only when the rows are taller than that band.
            int visibleHeight = listBottom - listTop;
            if (totalHeight > visibleHeight) {
                // The thumb is scaled to the fraction of rows in view, with a minimum of 10
                // pixels. For example, 10 rows give 220 total against 110 visible, which makes a
                // 55 pixel thumb.
                int scrollbarHeight = Math.max(10, visibleHeight * visibleHeight / totalHeight);
                // At the largest offset of 110 in that example, the thumb starts at listTop + 110
                // * 55 / 110 = listTop + 55, so it ends right at listBottom. The max(1, …) guards
                // against dividing by zero.
                int scrollbarY = listTop + (scrollOffset * (visibleHeight - scrollbarHeight))
                    / Math.max(1, totalHeight - visibleHeight);
                context.fill(contentX + contentWidth - 3, listTop,
                    contentX + contentWidth, listBottom, 0x44FFFFFF);
                context.fill(contentX + contentWidth - 3, scrollbarY,
                    contentX + contentWidth, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
            }
        }
    }

    /**
     * Checks the list's x boxes before the normal widgets get the click, using the same row
     * stepping and visibility test as the drawing code.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // リストの × ボタンクリック判定（BASIC タブ以外のみ）
        if (currentTab != Tab.BASIC && !listEntries.isEmpty()) {
            int btnX1 = contentX + contentWidth - 26;
            int btnX2 = contentX + contentWidth - 2;
            int y = listTop - scrollOffset;
            for (int i = 0; i < listEntries.size(); i++) {
                // Only rows that are at least partly visible can be hit, so a row scrolled out of
                // view cannot be deleted by clicking on its hidden position.
                if (y + ENTRY_HEIGHT > listTop && y < listBottom) {
                    // The clickable area is the drawn red box, 2 pixels inside the row at the top
                    // and at the bottom. A click elsewhere on the row falls through to super.
                    if (click.x() >= btnX1 && click.x() <= btnX2
                        && click.y() >= y + 2 && click.y() <= y + ENTRY_HEIGHT - 2) {
                        // The action rebuilds the screen, which replaces both lists. The method
                        // returns at once and does not keep looping over the changed lists.
                        listActions.get(i).run();
                        return true;
                    }
                }
                y += ENTRY_HEIGHT;
            }
        }
        // A click that hits no x box goes to the standard widget handling.
        return super.mouseClicked(click, doubled);
    }

    /**
     * Scrolls the list only while the pointer is over the list band. Otherwise the event goes to
     * the normal handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                  double horizontalAmount, double verticalAmount) {
        // リスト領域スクロール（BASIC タブ以外のみ）
        if (currentTab != Tab.BASIC
            && mouseX >= contentX && mouseX <= contentX + contentWidth
            && mouseY >= listTop && mouseY <= listBottom) {

            int totalHeight = listEntries.size() * ENTRY_HEIGHT;
            int visibleHeight = listBottom - listTop;
            // With no rows, or with rows that fit in the band, maxScroll is 0, so the offset stays
            // 0.
            int maxScroll = Math.max(0, totalHeight - visibleHeight);
            // One step of the wheel moves one row. A positive verticalAmount moves the offset
            // toward 0, and the result is clamped to [0, maxScroll] before it is cut to an int.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * ENTRY_HEIGHT));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private Component getHypixelButtonText() {
        return config.hypixelMode
            ? I18n.translate("translatormod.toggle.hypixel")
            : I18n.translate("translatormod.toggle.hypixel_off");
    }

    private Component getToggleText() {
        return config.enabled
            ? I18n.translate("translatormod.toggle.enabled_on")
            : I18n.translate("translatormod.toggle.enabled_off");
    }

    private Component getTooltipText() {
        return config.translateTooltips
            ? I18n.translate("translatormod.toggle.tooltip_on")
            : I18n.translate("translatormod.toggle.tooltip_off");
    }

    private Component getSystemMsgText() {
        return config.translateSystemMessages
            ? I18n.translate("translatormod.toggle.system_on")
            : I18n.translate("translatormod.toggle.system_off");
    }

    private Component getWaitMsgText() {
        return config.showWaitMessage
            ? I18n.translate("translatormod.toggle.waitmsg_on")
            : I18n.translate("translatormod.toggle.waitmsg_off");
    }

    private Component getUsageButtonText() {
        // The label includes the remaining seconds while the usage cooldown is positive and shows
        // the plain usage text once it reaches zero.
        int remaining = TranslationHandler.getUsageCooldownRemaining();
        if (remaining > 0) {
            return I18n.translate("translatormod.button.usage_wait", remaining);
        }
        return I18n.translate("translatormod.button.usage");
    }

    @Override
    public void onClose() {
        // Closing goes back to the screen that opened this one and does not simply close all
        // screens.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means this screen does not pause the game while it is open.
        return false;
    }
}
