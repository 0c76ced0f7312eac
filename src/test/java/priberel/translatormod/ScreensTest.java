/*
 * Drives the settings screens opened with J through clicks at widget centres, scrolling and
 * typing, and checks config fields and action-bar messages. The basic tab covers the key gate,
 * saving a key with server validation and a cooldown, the toggles, clearing the cache, and the
 * usage button with its cooldown label. The rules tab covers the searchable language picker with
 * Done and Cancel, and the hypixel filter screen, whose channel buttons cycle OFF, AUTO and CLICK.
 * The ignore tab covers adding, scrolled removal and the effect on chat. Cooldowns live in static
 * fields of TranslationHandler and are set by reflection.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.KEY;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.deepl;
import static priberel.translatormod.Game.game;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.lastLine;
import static priberel.translatormod.Game.overlay;
import static priberel.translatormod.Game.press;
import static priberel.translatormod.Game.text;
import static priberel.translatormod.Game.type;
import static priberel.translatormod.Game.until;
import static priberel.translatormod.Game.widget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.MutableComponent;

import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.gui.HypixelFilterScreen;
import priberel.translatormod.gui.LanguageSelectScreen;
import priberel.translatormod.gui.TranslatorScreen;

/** The settings screens, opened with J and used with clicks and typing. */
class ScreensTest {
    @TempDir
    static Path dir;
    static TranslatorConfig config;

    @BeforeAll
    static void start() throws Exception {
        Game.start(dir);
        config = TranslatorConfig.getInstance();
    }

    /** Opens the settings screen with J, on the tab given. */
    private static void open(String tab) {
        // Clears any screen an earlier test left, so J opens the settings screen from the game
        // view.
        game.gui.setScreen(null);
        game.line("key J");
        until(() -> game.gui.screen() instanceof TranslatorScreen);
        press(text(tab));
    }

    /** Lets a cooldown of TranslationHandler end, or leaves the given milliseconds of it. */
    private static void cooldown(String field, long left) throws ReflectiveOperationException {
        // The field holds the time the cooldown ends in milliseconds: 0 ends it, and any other
        // value sets it to now plus the given milliseconds.
        var f = TranslationHandler.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(null, left == 0 ? 0 : System.currentTimeMillis() + left);
    }

    @Test
    void basicTab() throws Exception {
        config.setApiKey("");
        open("translatormod.tab.basic");
        // Without a key the enable toggle is refused on the action bar and enabled stays false.
        press(text("translatormod.toggle.enabled_off"));
        assertEquals(text("translatormod.command.on.no_api"), overlay());
        assertFalse(config.enabled);

        // Saving checks the key with the server in the background; once verified the field is
        // emptied and its hint shows the last four characters, "y:fx" of "test-key:fx".
        EditBox field = type(KEY);
        press(text("translatormod.button.save"));
        until(() -> text("translatormod.gui.api_key.verified").equals(overlay()));
        assertEquals(KEY, config.apiKey);
        assertEquals("", field.getValue());
        assertEquals(text("translatormod.placeholder.api_key_filled", "y:fx"), field.getHint().getString());
        type("wrong-key");
        press(text("translatormod.button.save"));
        // A second save within the cooldown is refused at once with 30 seconds left.
        assertEquals(text("translatormod.gui.api_key.cooldown", 30), overlay());
        cooldown("validationCooldownUntil", 0);
        press(text("translatormod.button.save"));
        // The wrong key is reported invalid and the stored key stays unchanged.
        until(() -> text("translatormod.gui.api_key.invalid").equals(overlay()));
        assertEquals(KEY, config.apiKey);

        // With a key stored, the same toggle now enables.
        press(text("translatormod.toggle.enabled_off"));
        assertTrue(config.enabled);
        press(text("translatormod.toggle.enabled_on"));
        assertFalse(config.enabled);
        press(text("translatormod.toggle.tooltip_on"));
        assertFalse(config.translateTooltips);
        press(text("translatormod.toggle.system_on"));
        assertFalse(config.translateSystemMessages);
        // The toggle's label now reads off.
        widget(text("translatormod.toggle.system_off"));

        game.line("/tr Cached once");
        until(() -> last().contains("[JA] Cached once"));
        // The server counts characters used per key; after the cache is cleared, the repeated /tr
        // must reach the server again and raise the count.
        long used = deepl.used(KEY);
        press(text("translatormod.button.cache_clear"));
        game.line("/tr Cached once");
        until(() -> deepl.used(KEY) > used);

        press(text("translatormod.button.usage"));
        // The opening five characters of the usage template, filled with zeros, are enough to spot
        // the reply before it is checked in full.
        until(() -> last().contains(text("translatormod.usage.info", 0, 0, 0).substring(0, 5)));
        // The reply shows the count, the 100_000 limit Game.start gave the server, and the
        // percentage used * 100.0 / 100_000.
        assertTrue(last().startsWith(text("translatormod.msg.prefix") + " " + text("translatormod.usage.info", deepl.used(KEY), 100_000,
                deepl.used(KEY) * 100.0 / 100_000)), last());
        // The usage reply line is green.
        assertEquals(ChatFormatting.GREEN, ((MutableComponent) lastLine()).getStyle().color());
        widget(text("translatormod.button.usage_wait", 30));
        // With 4500 ms left, the label rendered in the next frame must read 5: the wait is shown
        // rounded up to whole seconds.
        cooldown("usageCooldownUntil", 4_500);
        game.screenshot(dir.resolve("basic.png"));
        widget(text("translatormod.button.usage_wait", 5));
        // Once the cooldown ends, the button is labelled usage again.
        cooldown("usageCooldownUntil", 0);
        game.screenshot(dir.resolve("basic.png"));
        widget(text("translatormod.button.usage"));
    }

    @Test
    void rulesTab() {
        open("translatormod.tab.rules");
        press(text("translatormod.label.receive_lang"));
        LanguageSelectScreen languages = assertInstanceOf(LanguageSelectScreen.class, game.gui.screen());
        AbstractWidget done = widget("Done");
        // Done starts active. Typing "deut" filters the list to one entry and leaves nothing
        // selected, which disables Done until the entry is clicked.
        assertTrue(done.active);
        game.line("type deut");
        // Child 1 of the picker is the language list; its first row is clicked 16 pixels below the
        // list's top, in the screen's middle.
        ObjectSelectionList<?> list = (ObjectSelectionList<?>) game.gui.screen().children().get(1);
        assertEquals(1, list.children().size());
        assertFalse(done.active);
        game.line("mouse " + languages.width / 2 + " " + (list.getY() + 16));
        assertTrue(done.active);
        press("Done");
        assertEquals("DE", config.receiveTargetLang);
        // The rules tab shows the chosen language by its name.
        widget(LanguageSelectScreen.getLanguageName("DE"));

        press(text("translatormod.label.send_lang"));
        game.line("type fr");
        game.line("mouse " + languages.width / 2 + " " + (list.getY() + 16));
        // Cancel returns to the settings screen and drops the French choice, so trTargetLang keeps
        // its default EN-US.
        press("Cancel");
        assertInstanceOf(TranslatorScreen.class, game.gui.screen());
        assertEquals("EN-US", config.trTargetLang);

        press(text("translatormod.toggle.hypixel_off"));
        assertInstanceOf(HypixelFilterScreen.class, game.gui.screen());
        // The toggle on the filter screen switches hypixelMode on.
        press(text("translatormod.hypixel.toggle_off"));
        assertTrue(config.hypixelMode);
        // Each channel button is pressed three times while its field is recorded before and after
        // each press; every step must follow this map, for example AUTO to CLICK to OFF to AUTO.
        Map<String, String> next = Map.of("OFF", "AUTO", "AUTO", "CLICK", "CLICK", "OFF");
        for (String channel : new String[] {"party", "guild", "dm", "all"}) {
            List<String> modes = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Picks the config field of the current channel by its position in the channel
                // list.
                modes.add(List.of(config.hypixelParty, config.hypixelGuild, config.hypixelDM, config.hypixelAllChat)
                        .get(List.of("party", "guild", "dm", "all").indexOf(channel)));
                if (i < 3) press(text("translatormod.hypixel.channel." + channel));
            }
            for (int i = 0; i < 3; i++) assertEquals(next.get(modes.get(i)), modes.get(i + 1), channel + " " + modes);
        }
        press(text("translatormod.button.back"));
        // Back on the settings screen, the wait-message toggle switches showWaitMessage off and
        // flips its label.
        press(text("translatormod.toggle.waitmsg_on"));
        assertFalse(config.showWaitMessage);
        widget(text("translatormod.toggle.waitmsg_off"));
    }

    @Test
    void ignoreTab() throws Exception {
        open("translatormod.tab.ignore");
        type("gg wp");
        press(text("translatormod.button.add"));
        assertEquals(List.of("gg wp"), config.ignoreWords);
        // A second press of Add adds nothing.
        press(text("translatormod.button.add"));
        assertEquals(List.of("gg wp"), config.ignoreWords);
        // Twenty more words make 21 entries, more than the list shows, so later clicks need a
        // scroll.
        for (int i = 1; i <= 20; i++) {
            type("word" + i);
            press(text("translatormod.button.add"));
        }
        assertEquals(21, config.ignoreWords.size());

        // Child 4 is the text field. The remove buttons sit 14 pixels left of Add's right edge,
        // and the list starts 8 pixels below the field.
        EditBox field = (EditBox) game.gui.screen().children().get(4);
        AbstractWidget add = widget(text("translatormod.button.add"));
        int removeX = add.getX() + add.getWidth() - 14, listTop = field.getY() + field.getHeight() + 8;
        // After scrolling the list by -3, the row under the click must hold word3. Once it is
        // removed, the same spot must hold "gg wp".
        game.line("scroll " + removeX + " " + (listTop + 5) + " -3");
        game.line("mouse " + removeX + " " + (listTop + 11));
        assertEquals(20, config.ignoreWords.size());
        assertFalse(config.ignoreWords.contains("word3"));
        game.line("mouse " + removeX + " " + (listTop + 11));
        assertFalse(config.ignoreWords.contains("gg wp"));
        assertTrue(config.ignoreWords.contains("word1"));

        // Adds the word back directly: a chat line matching an ignore word is not translated,
        // while other lines still are.
        config.addIgnoreWord("gg wp");
        config.enabled = true;
        game.line("chat Bob gg wp");
        game.line("chat Bob fine weather");
        until(() -> chat().contains(text("translatormod.chat.translated", "[JA] <Bob> fine weather")));
        assertFalse(chat().contains(text("translatormod.chat.translated", "[JA] <Bob> gg wp")));
    }
}
