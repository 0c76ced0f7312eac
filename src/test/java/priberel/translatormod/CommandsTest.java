/*
 * Types /translate and /tr commands into the console of one game started for the class, then
 * checks the reply (the newest chat line) and the saved config file read through saved(). Tests
 * share the game and the config, so each first sets the key or rules it depends on instead of
 * counting on test order. Covered: on/off gated on a key, masked key in status, the pasted key
 * prefix and command history, rule checks, the toggles, cache clearing, help, and lines the
 * command parser rejects.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.game;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.saved;
import static priberel.translatormod.Game.text;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import priberel.translatormod.config.TranslatorConfig;

/** The /translate commands, typed into the stand-in game. */
class CommandsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Game.start(dir);
    }

    @Test
    void onIsRefusedWithoutKeyThenSwitchesWithOne() {
        // Clears the key so the refusal does not depend on what earlier tests left.
        TranslatorConfig.getInstance().setApiKey("");
        game.line("/translate on");
        assertEquals(text("translatormod.command.on.no_api"), last());
        // The refusal also leaves enabled false in the file on disk.
        assertFalse(saved().get("enabled").getAsBoolean());

        // Any non-empty key is enough for on: this key is not one the server accepts, yet on
        // succeeds.
        game.line("/translate key abcd-1234");
        game.line("/translate on");
        assertEquals(text("translatormod.command.on.success"), last());
        assertTrue(saved().get("enabled").getAsBoolean());
        game.line("/translate off");
        assertEquals(text("translatormod.command.off.success"), last());
        assertFalse(saved().get("enabled").getAsBoolean());
    }

    @Test
    void statusShowsMaskedKeyAndRules() {
        game.line("/translate key secret-key-9876");
        game.line("/translate rule add KO JA");
        game.line("/translate status");
        String status = last();
        assertTrue(status.startsWith(text("translatormod.command.status.header")), status);
        // Status shows only the key's last four characters after "****"; no other part may appear.
        assertTrue(status.contains("****9876") && !status.contains("secret"), status);
        // Rule codes appear in upper case in the status rules list.
        assertTrue(status.contains(text("translatormod.command.status.rules_entry", "KO", "JA")), status);
    }

    @Test
    void keyDropsPastedPrefixAndStaysOutOfHistory() {
        // A pasted "DeepL-Auth-Key " prefix is dropped, so only "abc123:fx" is saved.
        game.line("/translate key DeepL-Auth-Key abc123:fx");
        assertEquals(text("translatormod.command.key.success"), last());
        assertEquals("abc123:fx", saved().get("apiKey").getAsString());
        game.line("/translate status");
        // The status command is in the sent history, which shows the history is recorded; the key
        // command must not be there.
        List<String> history = game.gui.getChat().getRecentChat();
        assertTrue(history.contains("/translate status"));
        assertFalse(history.stream().anyMatch(h -> h.contains("abc123")), history.toString());
    }

    @Test
    void rulesAreCheckedAddedListedAndRemoved() {
        // Codes are upper-cased before they are checked and reported: "xx" fails as a source and
        // "zz" as a target, while "auto" is a valid source.
        game.line("/translate rule add xx JA");
        assertEquals(text("translatormod.command.rule.invalid_from", "XX"), last());
        game.line("/translate rule add auto zz");
        assertEquals(text("translatormod.command.rule.invalid_to", "ZZ"), last());
        game.line("/translate rule add auto de");
        assertEquals(text("translatormod.command.rule.add_success", "AUTO", "DE"), last());
        assertEquals("DE", saved().getAsJsonObject("rules").get("AUTO").getAsString());
        game.line("/translate rule list");
        // trim drops the spacing that list_entry carries, which may differ from the joined list
        // line.
        assertTrue(last().contains(text("translatormod.command.rule.list_entry", "AUTO", "DE").trim()), last());

        game.line("/translate rule remove auto");
        assertEquals(text("translatormod.command.rule.remove_success", "AUTO"), last());
        assertFalse(saved().getAsJsonObject("rules").has("AUTO"));
        // Removing a rule that is not there gets a not-found reply rather than a silent success.
        game.line("/translate rule remove auto");
        assertEquals(text("translatormod.command.rule.remove_not_found", "AUTO"), last());
    }

    @Test
    void tooltipWaitmsgCacheAndHelp() {
        game.line("/translate tooltip off");
        // State replies carry the §c colour code before OFF.
        assertEquals(text("translatormod.command.tooltip.state", "§cOFF"), last());
        assertFalse(saved().get("translateTooltips").getAsBoolean());
        game.line("/translate waitmsg off");
        assertEquals(text("translatormod.command.waitmsg.state", "§cOFF"), last());
        assertFalse(saved().get("showWaitMessage").getAsBoolean());
        game.line("/translate waitmsg on");
        assertTrue(saved().get("showWaitMessage").getAsBoolean());
        game.line("/translate cache clear");
        assertEquals(text("translatormod.command.cache.clear.success"), last());

        // A bare /translate prints the same nine help lines as /translate help; only the lines
        // added after "before" are compared.
        for (String help : new String[] {"/translate help", "/translate"}) {
            int before = chat().size();
            game.line(help);
            assertEquals(List.of(text("translatormod.command.help.header"), text("translatormod.command.help.tr"),
                    text("translatormod.command.help.trt"), text("translatormod.command.help.on"),
                    text("translatormod.command.help.off"), text("translatormod.command.help.status"),
                    text("translatormod.command.help.key"), text("translatormod.command.help.cache"),
                    text("translatormod.command.help.gui")), chat().subList(before, chat().size()));
        }
    }

    @Test
    void incompleteOrUnknownCommandIsReported() {
        // A missing subcommand, an argument that is neither on nor off, and /tr without text are
        // all rejected by the command parser.
        for (String line : new String[] {"/translate rule", "/translate tooltip maybe", "/tr"}) {
            game.line(line);
            assertTrue(last().startsWith("Unknown or incomplete command"), line + ": " + last());
        }
    }
}
