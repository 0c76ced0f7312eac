/*
 * Checks the ten UI language files under assets/translatormod/lang in two ways. One test cycles
 * the UI language on the settings screen and looks for each relabelled widget. The other scans the
 * main sources for translation-key literals and checks that every file defines each key with the
 * same placeholders as en_us.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.game;
import static priberel.translatormod.Game.until;
import static priberel.translatormod.Game.widget;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import priberel.translatormod.gui.TranslatorScreen;

/** The UI language, and the language files that every text of the mod comes from. */
class LanguageTest {
    /**
     * The order the language button is expected to cycle through, starting from AUTO; the first
     * click gives ja_jp.
     */
    private static final List<String> LANGUAGES =
            List.of("ja_jp", "en_us", "zh_hans", "fr_fr", "es_es", "pt_br", "ko_kr", "th_th", "de_de", "vi_vn");

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Game.start(dir);
    }

    private static Map<String, String> file(String language) {
        // Read from the classpath; a missing file makes the stream null and the parse fail.
        var in = LanguageTest.class.getResourceAsStream("/assets/translatormod/lang/" + language + ".json");
        return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
    }

    @Test
    void languageTabCyclesTheUiLanguageAndRelabelsTheScreen() {
        game.line("key J");
        until(() -> game.gui.screen() instanceof TranslatorScreen);
        Game.press("Language");
        String name = "translatormod.ui_lang.";
        for (String language : LANGUAGES) {
            // Child 4 of the Language tab is the cycling button; each click moves to the next
            // entry of LANGUAGES.
            Game.click(game.gui.screen().children().get(4));
            Map<String, String> texts = file(language);
            // The label must be the label template filled with the language's own name as its file
            // gives it; widget fails if no such label exists.
            widget(String.format(texts.get(name + "label"), texts.get(name + language)));
            for (String tab : new String[] {"basic", "rules", "ignore", "language"}) widget(texts.get("translatormod.tab." + tab));
            widget(texts.get("translatormod.button.close"));
            // Command replies follow the UI language too: the help's gui line comes out in
            // Japanese.
            if (language.equals("ja_jp")) {
                game.line("/translate help");
                assertEquals(texts.get("translatormod.command.help.gui"), chat().get(chat().size() - 1));
            }
        }
        // One more click after vi_vn returns to AUTO.
        Game.click(game.gui.screen().children().get(4));
        widget(String.format(file("en_us").get(name + "label"), file("en_us").get(name + "auto")));
    }

    @Test
    void everyFileHoldsEveryKeyOfTheCodeWithItsArguments() throws Exception {
        // Added by hand: the pattern needs "translatormod." right after the quote or after "key.",
        // so this key with "category" between them is not found.
        Set<String> keys = new TreeSet<>(Set.of("key.category.translatormod.general"));
        // Matches a quoted literal of lower-case letters, underscores and dots that does not end
        // in a dot, such as "translatormod.chat.translated". A prefix like "translatormod.chat."
        // is skipped, so keys built by concatenation are not collected.
        Pattern literal = Pattern.compile("\"((?:key\\.)?translatormod\\.[a-z_.]+[a-z_])\"");
        // Relative to the working directory, so the test must run from the project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String code = Files.readString(file);
                Matcher m = literal.matcher(code);
                while (m.find()) {
                    // not the names of a system property or of the settings file
                    if (!code.contains("getProperty(\"" + m.group(1)) && !m.group(1).endsWith(".json")) keys.add(m.group(1));
                }
            }
        }
        // Matches %s or a numbered %1$s.
        Pattern placeholder = Pattern.compile("%(\\d+\\$)?s");
        Map<String, String> english = file("en_us");
        for (String language : LANGUAGES) {
            Map<String, String> texts = file(language);
            for (String key : keys) {
                String text = texts.get(key);
                assertTrue(text != null, language + " lacks " + key);
                // Removes %% escapes and then placeholders; any % still left is a form the check
                // does not allow.
                String left = placeholder.matcher(text.replace("%%", "")).replaceAll("");
                assertTrue(!left.contains("%"), language + " " + key + ": only %s, %n$s and %% may stand in " + text);
                // Counts are compared with en_us: if the English text has two placeholders, every
                // file must have two.
                assertEquals(placeholder.matcher(english.get(key)).results().count(), placeholder.matcher(text).results().count(),
                        language + " " + key + " takes other arguments: " + text);
            }
            // Each file's translated-message text must contain that file's own prefix text.
            assertTrue(texts.get("translatormod.chat.translated").contains(texts.get("translatormod.chat.translated_prefix")), language);
            for (String key : keys) {
                if (key.startsWith("translatormod.usage.error.")) {
                    // Every usage error text must begin with the file's error prefix.
                    assertTrue(texts.get(key).startsWith(texts.get("translatormod.usage.error_prefix")), language + " " + key);
                }
            }
        }
    }
}
