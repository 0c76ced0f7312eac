/*
 * Tests the /tr and /trt commands through Game's shared static client, started once in a temporary
 * folder. Each test types lines with game.line, then either polls with until for replies that come
 * later or asserts at once where the reply is immediate. The cache test also reads the key's DeepL
 * usage count.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static priberel.translatormod.Game.KEY;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.deepl;
import static priberel.translatormod.Game.game;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.text;
import static priberel.translatormod.Game.until;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import priberel.translatormod.config.TranslatorConfig;

/** /tr and /trt answered by the DeepL stand-in. */
class TranslateTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Game.start(dir);
    }

    @BeforeEach
    void key() {
        // Set again before each test, so clearing the key in one test cannot affect the next.
        game.line("/translate key " + KEY);
    }

    @Test
    void trShowsTranslationOrNotNeeded() {
        game.line("/tr Good evening");
        // Expected replies: English comes back marked [JA], and Japanese is reported as not
        // needing translation.
        until(() -> last().equals(text("translatormod.chat.translated", "[JA] Good evening")));
        game.line("/tr こんばんは");
        until(() -> last().equals(text("translatormod.chat.not_needed", "こんばんは")));
    }

    @Test
    void trtOpensChatScreenWithTranslationOrOriginal() {
        game.line("/trt おはよう");
        until(() -> game.gui.screen() instanceof ChatScreen);
        assertEquals("[EN-US] おはよう", ((EditBox) game.gui.screen().children().get(0)).getValue());
        // Closing the chat screen keeps the next until from passing on the screen that is still
        // open.
        game.line("key ESCAPE");
        game.line("/trt Good morning");
        until(() -> game.gui.screen() instanceof ChatScreen);
        assertEquals("Good morning", ((EditBox) game.gui.screen().children().get(0)).getValue());
        game.line("key ESCAPE");
    }

    @Test
    void withoutKeyTrAndTrtSaySo() {
        TranslatorConfig.getInstance().setApiKey("");
        game.line("/tr Hello there");
        // Checked without until, so the no-key reply must already be the last line when game.line
        // returns.
        assertEquals(text("translatormod.command.tr.no_api"), last());
        game.line("/trt Hello there");
        assertEquals(text("translatormod.command.trt.no_api"), last());
    }

    @Test
    void secondIdenticalRequestComesFromCache() {
        game.line("/tr Cached words");
        until(() -> last().contains("[JA] Cached words"));
        // Both are read after the first reply, so the repeat is judged by one more chat line and
        // an unchanged usage count.
        long used = deepl.used(KEY);
        int lines = chat().size();
        game.line("/tr Cached words");
        until(() -> chat().size() > lines);
        assertEquals(text("translatormod.chat.translated", "[JA] Cached words"), last());
        assertEquals(used, deepl.used(KEY));
    }
}
