/*
 * Lets the player pick a target language from a fixed list that filters as they type, for either
 * received messages or outgoing translation depending on isIncoming. The chosen code goes to the
 * caller's callback. The screen writes nothing to the config itself; it only reads the current
 * receive or send target to preselect an entry. The Done button stays enabled only while the list
 * has a selection, which filterLanguages, setSelectedByCode and the list's setSelected override
 * keep in step.
 */
package priberel.translatormod.gui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

public class LanguageSelectScreen extends Screen {

    private final Screen parent;
    /**
     * Chooses the title and the config field used for preselection; it does not change what is
     * passed to onSelect.
     */
    private final boolean isIncoming;
    /**
     * Receives the selected entry's code, such as "PT-BR", and is called only from selectAndClose
     * before the screen closes.
     */
    private final Consumer<String> onSelect;
    private LanguageList list;
    private EditBox searchBox;
    private Button doneButton;

    /**
     * Pairs a code with the label shown in the list and read by narration; only the code is passed
     * to onSelect.
     */
    public static class LanguageInfo {
        public final String code;
        public final String displayName;

        public LanguageInfo(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }
    }

    /**
     * Codes use hyphens like VALID_LANGS, and there is no "AUTO" entry, so it cannot be chosen
     * here; labels carry native and English names so search finds either.
     */
    private static final List<LanguageInfo> LANGUAGES = List.of(
            new LanguageInfo("JA", "日本語 (Japanese)"),
            new LanguageInfo("EN-US", "English (US)"),
            new LanguageInfo("EN-GB", "English (UK)"),
            new LanguageInfo("ZH-HANS", "简体中文 (Simplified Chinese)"),
            new LanguageInfo("ZH-HANT", "繁體中文 (Traditional Chinese)"),
            new LanguageInfo("KO", "한국어 (Korean)"),
            new LanguageInfo("FR", "Français (French)"),
            new LanguageInfo("DE", "Deutsch (German)"),
            new LanguageInfo("ES", "Español (Spanish)"),
            new LanguageInfo("PT-BR", "Português (Brasil)"),
            new LanguageInfo("PT-PT", "Português (Portugal)"),
            new LanguageInfo("IT", "Italiano (Italian)"),
            new LanguageInfo("NL", "Nederlands (Dutch)"),
            new LanguageInfo("PL", "Polski (Polish)"),
            new LanguageInfo("RU", "Русский (Russian)"),
            new LanguageInfo("TR", "Türkçe (Turkish)"),
            new LanguageInfo("TH", "ไทย (Thai)"),
            new LanguageInfo("VI", "Tiếng Việt (Vietnamese)"),
            new LanguageInfo("ID", "Bahasa Indonesia (Indonesian)"),
            new LanguageInfo("AR", "العربية (Arabic)"),
            new LanguageInfo("BG", "Български (Bulgarian)"),
            new LanguageInfo("CS", "Čeština (Czech)"),
            new LanguageInfo("DA", "Dansk (Danish)"),
            new LanguageInfo("EL", "Ελληνικά (Greek)"),
            new LanguageInfo("ET", "Eesti (Estonian)"),
            new LanguageInfo("FI", "Suomi (Finnish)"),
            new LanguageInfo("HU", "Magyar (Hungarian)"),
            new LanguageInfo("LT", "Lietuvių (Lithuanian)"),
            new LanguageInfo("LV", "Latviešu (Latvian)"),
            new LanguageInfo("NB", "Norsk Bokmål (Norwegian)"),
            new LanguageInfo("RO", "Română (Romanian)"),
            new LanguageInfo("SK", "Slovenčina (Slovak)"),
            new LanguageInfo("SL", "Slovenščina (Slovenian)"),
            new LanguageInfo("SV", "Svenska (Swedish)"),
            new LanguageInfo("UK", "Українська (Ukrainian)")
    );

    public LanguageSelectScreen(Screen parent, boolean isIncoming, Consumer<String> onSelect) {
        super(isIncoming ? I18n.translate("translatormod.gui.select_receive_lang") : I18n.translate("translatormod.gui.select_send_lang"));
        this.parent = parent;
        this.isIncoming = isIncoming;
        this.onSelect = onSelect;
    }

    @Override
    protected void init() {
        // Search Box
        this.searchBox = new EditBox(this.font, this.width / 2 - 100, 22, 200, 20, Component.literal("Search"));
        this.searchBox.setResponder(this::filterLanguages);
        this.addRenderableWidget(this.searchBox);

        int listTop = 48;
        // The list fills the space between the search box and the bottom button bar, e.g. a 480 px
        // tall screen gives 480-48-36 = 396 px of 24 px rows.
        int listHeight = this.height - listTop - 36; // Leave room for done/cancel buttons
        this.list = new LanguageList(this.minecraft, this.width, listHeight, listTop, 24);
        this.addRenderableWidget(this.list);

        this.doneButton = Button.builder(Component.translatable("gui.done"), btn -> selectAndClose())
                .bounds(this.width / 2 - 155, this.height - 28, 150, 20)
                .build();
        // Done starts disabled, and updateDoneButtonState enables it once a language is selected.
        this.doneButton.active = false;
        this.addRenderableWidget(doneButton);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), btn -> onClose())
                .bounds(this.width / 2 + 5, this.height - 28, 150, 20)
                .build());

        // Fills the list with every language, since an empty query matches all, before
        // preselecting, so the preselected entry is among the ones shown.
        filterLanguages("");

        TranslatorConfig config = TranslatorConfig.getInstance();
        // The stored code may use another form, such as "JA_JP"; setSelectedByCode normalizes it
        // before matching.
        String currentLang = isIncoming ? config.receiveTargetLang : config.trTargetLang;
        list.setSelectedByCode(currentLang);
        this.setInitialFocus(this.searchBox);
    }

    private void filterLanguages(String query) {
        this.list.filter(query);
        // Re-checks after each refilter so Done reflects whatever selection the list still
        // reports.
        updateDoneButtonState();
    }

    private void updateDoneButtonState() {
        if (this.doneButton != null) {
            // The null check covers calls made before init has created the button.
            this.doneButton.active = this.list.getSelected() != null;
        }
    }

    private void selectAndClose() {
        // Does nothing without a selection; otherwise the callback runs first and the parent
        // screen is restored afterwards.
        LanguageEntry selected = this.list.getSelected();
        if (selected != null) {
            this.onSelect.accept(selected.info.code);
            this.onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.fill(0, 0, this.width, this.height, 0x88000000); // Dim background
        
        // The title is drawn at y 8, above the search box at y 22, and the widgets are drawn after
        // it through super.
        context.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // minecraft is unset until the screen has been initialized, so an early close does
        // nothing.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    public class LanguageList extends ObjectSelectionList<LanguageEntry> {
        /**
         * Built once with an entry per language; filter re-adds the matching subset, so entries
         * and their identity are reused across searches.
         */
        private final List<LanguageEntry> allEntries = new java.util.ArrayList<>();

        public LanguageList(net.minecraft.client.Minecraft client, int width, int height, int y0, int itemHeight) {
            super(client, width, height, y0, itemHeight);
            for (LanguageInfo info : LANGUAGES) {
                this.allEntries.add(new LanguageEntry(info));
            }
        }

        public void filter(String query) {
            this.clearEntries();
            // Both sides are lower-cased with Locale.ROOT and the query is trimmed, so "  ko"
            // matches code "KO" and "span" matches "Español (Spanish)".
            String q = query.toLowerCase(java.util.Locale.ROOT).trim();
            for (LanguageEntry entry : this.allEntries) {
                if (q.isEmpty() || entry.info.displayName.toLowerCase(java.util.Locale.ROOT).contains(q) || entry.info.code.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                    this.addEntry(entry);
                }
            }
        }

        public void setSelectedByCode(String code) {
            if (code == null) return;
            // Replaces underscores with hyphens and collapses variants: "ja_jp" becomes "JA-JP"
            // and then "JA", "EN" becomes "EN-US", "ZH" becomes "ZH-HANS", and "PT_BR" becomes
            // "PT-BR" and matches directly; "FR_FR" stays "FR-FR", matches nothing and leaves the
            // selection unchanged.
            String normalizedCode = code.toUpperCase().replace('_', '-');
            if (normalizedCode.startsWith("JA-") || normalizedCode.equals("JA")) {
                normalizedCode = "JA";
            } else if (normalizedCode.startsWith("KO-") || normalizedCode.equals("KO")) {
                normalizedCode = "KO";
            } else if (normalizedCode.equals("EN")) {
                normalizedCode = "EN-US";
            } else if (normalizedCode.equals("ZH")) {
                normalizedCode = "ZH-HANS";
            }

            // Searches every language, not only the visible ones, and stops at the first
            // case-insensitive match.
            for (LanguageEntry entry : this.allEntries) {
                if (entry.info.code.equalsIgnoreCase(normalizedCode)) {
                    this.setSelected(entry);
                    updateDoneButtonState();
                    break;
                }
            }
        }

        @Override
        public void setSelected(LanguageEntry entry) {
            // Every selection path, mouse clicks on entries included, goes through here, so the
            // Done button is always refreshed.
            super.setSelected(entry);
            updateDoneButtonState();
        }
    }

    public class LanguageEntry extends ObjectSelectionList.Entry<LanguageEntry> {
        public final LanguageInfo info;

        public LanguageEntry(LanguageInfo info) {
            this.info = info;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = this.getContentXMiddle();
            // Centers the text vertically in the row by offsetting half the spare height above the
            // font's line height.
            int y = this.getContentY() + (this.getHeight() - font.lineHeight) / 2;
            graphics.centeredText(LanguageSelectScreen.this.font, Component.literal(info.displayName), x, y, 0xFFFFFFFF);
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.info.displayName);
        }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubled) {
            // Any click only selects, and the event is consumed; the doubled flag is ignored, so
            // confirming still needs the Done button.
            list.setSelected(this);
            return true;
        }
    }

    public static String getLanguageName(String code) {
        // Matching ignores case; null gives "Unknown", and an unknown code comes back unchanged,
        // e.g. "JA_JP", since only hyphenated codes are listed.
        if (code == null) return "Unknown";
        for (LanguageInfo info : LANGUAGES) {
            if (info.code.equalsIgnoreCase(code)) {
                return info.displayName;
            }
        }
        return code; // fallback to code if not found
    }
}
