/*
 * Drives one started game through console lines to check how received chat is handled: the
 * [Translate] click button added to other players' lines, automatic translation when enabled, the
 * system-message and hypixel channel switches, errors on the action bar, and translated item
 * tooltips. The game and the TranslatorConfig singleton are shared by every test in the class.
 * reset therefore restores the key and switches enabled and hypixelMode off before each test,
 * while translateSystemMessages and translateTooltips keep whatever the last test set. Tests that
 * expect something use until to tick the game until it holds; tests that expect an absence call
 * settle first.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.KEY;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.game;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.lastLine;
import static priberel.translatormod.Game.overlay;
import static priberel.translatormod.Game.settle;
import static priberel.translatormod.Game.text;
import static priberel.translatormod.Game.until;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;

/** Received chat, the [Translate] button and tooltips, with the DeepL stand-in. */
class ChatTest {
    /**
     * One directory for the whole class, used as the game directory by Game.start.
     */
    @TempDir
    static Path dir;
    /**
     * Tests set this object's public fields directly, so a change applies at once without any
     * command.
     */
    static TranslatorConfig config;

    @BeforeAll
    static void start() throws Exception {
        Game.start(dir);
        config = TranslatorConfig.getInstance();
    }

    @BeforeEach
    void reset() {
        // Registers again the one key Game.start's server accepts, since some tests clear the key
        // or replace it.
        game.line("/translate key " + KEY);
        config.enabled = false;
        config.hypixelMode = false;
    }

    /**
     * Expected line for an automatic translation. For example, "<Alex> Where is the village" is
     * expected inside the translated template as "[JA] <Alex> Where is the village".
     */
    private static String translated(String text) {
        return text("translatormod.chat.translated", "[JA] " + text);
    }

    /**
     * A line offers the button exactly when it carries a click event; the component is needed
     * here, not its string.
     */
    private static boolean hasButton(Component line) {
        return ChatComponent.clickEvent(line) != null;
    }

    @Test
    void buttonOnOthersChatRunsTr() {
        game.line("chat Alex Nice build there");
        assertEquals("<Alex> Nice build there " + text("translatormod.chat.button"), last());
        // The button runs /tr on the message body in quotes, without the sender's name.
        assertEquals(new ClickEvent.RunCommand("/tr \"Nice build there\""), ChatComponent.clickEvent(lastLine()));
        // Clicks the newest line, addressed by the current line count.
        game.line("click " + chat().size());
        // The quotes stay in the result because they were part of the /tr argument.
        until(() -> last().equals(translated("\"Nice build there\"")));
        // The result line itself gets no button, so a translation is not offered for translation
        // again.
        assertFalse(hasButton(lastLine()));
    }

    @Test
    void noButtonWithoutKeyOnShortOrTwice() {
        game.line("chat Alex ok");
        assertFalse(hasButton(lastLine()));
        game.line("system [Translate] already there");
        assertEquals("[Translate] already there", last());
        // The empty key lasts only until reset restores it for the next test.
        config.setApiKey("");
        game.line("chat Alex Nice build there");
        assertFalse(hasButton(lastLine()));
    }

    @Test
    void othersChatIsTranslatedWhenOnButOwnIsNot() throws Exception {
        game.line("chat Alex Where is the village");
        // enabled is still false here; settle gives any translation time to appear before the
        // absence is checked.
        settle();
        assertFalse(chat().contains(translated("<Alex> Where is the village")));
        config.enabled = true;
        // "say" posts the player's own line, which must never be translated even with enabled on.
        game.line("say My own words");
        game.line("chat Alex Where is the village");
        until(() -> chat().contains(translated("<Alex> Where is the village")));
        assertFalse(chat().contains(translated("<Player> My own words")));
    }

    @Test
    void systemMessagesFollowTheirSwitch() throws Exception {
        config.enabled = true;
        // With enabled on, system lines are still left alone while this switch is off.
        config.translateSystemMessages = false;
        game.line("system Server restarts soon");
        settle();
        assertFalse(chat().contains(translated("Server restarts soon")));
        config.translateSystemMessages = true;
        game.line("system Server restarts later");
        until(() -> chat().contains(translated("Server restarts later")));
    }

    @Test
    void hypixelChannelsFollowTheirModes() throws Exception {
        config.enabled = true;
        config.hypixelMode = true;
        config.hypixelParty = "AUTO";
        config.hypixelGuild = "CLICK";
        config.hypixelDM = "OFF";
        config.hypixelAllChat = "CLICK";
        // One line per case: party (AUTO), guild (CLICK), direct message (OFF), plain all-chat
        // (CLICK), a lobby notice that matches no channel, and an all-chat line with a rank and a
        // tag.
        List<String> lines = List.of("Party > [MVP+] Alex: party plans tonight", "Guild > Bob: guild meeting soon",
                "From [VIP] Carl: secret message here", "Dave: hello everyone here", "Welcome to the lobby!",
                "[MVP+] Fred [GLD]: ranked hello here");
        int[] at = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            game.line("system " + lines.get(i));
            // Records each posted line's index right away, so later translation lines do not shift
            // what is checked.
            at[i] = chat().size() - 1;
        }
        // Player chat follows hypixelAllChat: under CLICK it is not translated, and after the
        // switch to AUTO the next line is.
        game.line("chat Erin hidden sender chat");
        config.hypixelAllChat = "AUTO";
        game.line("chat Erin shown sender chat");
        until(() -> chat().contains(translated("<Erin> shown sender chat")));
        until(() -> chat().contains(translated(lines.get(0))));
        // Both expected translations are in; settle lets any unexpected translation arrive before
        // the negative checks.
        settle();
        List<Component> all = game.gui.getChat().getMessages();
        // Only CLICK channels get a button. Party is AUTO, DM is OFF and the notice is no channel,
        // so the expected list is false, true, false, true, false, true.
        assertEquals(List.of(false, true, false, true, false, true), Arrays.stream(at).mapToObj(i -> hasButton(all.get(i))).toList());
        // Of the system lines, only the party line (AUTO) may have been translated.
        for (String line : lines.subList(1, lines.size())) assertFalse(chat().contains(translated(line)), line);
        assertFalse(chat().contains(translated("<Erin> hidden sender chat")));
    }

    @Test
    void errorLandsOnTheActionBar() {
        // A key the server does not know makes it answer 403, which shows in red on the action
        // bar, not in chat.
        config.setApiKey("unknown-key");
        config.enabled = true;
        game.line("chat Alex Anyone around here");
        until(() -> ("§c" + text("translatormod.chat.error.http", 403)).equals(overlay()));
    }

    @Test
    void tooltipShowsTranslationOnceArrivedAndNotWhenOff() {
        config.enabled = true;
        // Tooltips are left unchanged while their own switch is off, even with enabled on.
        config.translateTooltips = false;
        assertEquals(List.of("Iron Pickaxe", "Efficiency II"), tooltip());
        config.translateTooltips = true;
        String line = text("translatormod.chat.tooltip_translated", "Iron Pickaxe", "[JA] Iron Pickaxe");
        // until is needed because translations are fetched in the background; each tooltip line
        // shows its original and its translation through the tooltip_translated template.
        until(() -> tooltip().equals(List.of(line, text("translatormod.chat.tooltip_translated", "Efficiency II", "[JA] Efficiency II"))));
        // Pressing ESCAPE must leave no screen open.
        game.line("key ESCAPE");
        assertNull(game.gui.screen());
    }

    /**
     * Tooltip of an item named "Iron Pickaxe" with one enchantment line, as plain strings.
     */
    private static List<String> tooltip() {
        return game.tooltip("Iron Pickaxe", "Efficiency II").stream().map(Component::getString).toList();
    }
}
