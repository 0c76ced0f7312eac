/*
 * Runs the game client as separate java processes, each on the same classpath and a per-test game
 * directory, feeding console lines on stdin and reading everything it prints. Each run is a fresh
 * start that must read config/translatormod.json from disk. The tests check that settings persist
 * between runs, that invalid values are corrected on load, and that an unparsable file is moved
 * aside.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameClient;

/** The settings in config/translatormod.json, across starts of the stand-in game, each in a JVM of its own. */
class ConfigTest {
    /**
     * Not static, so each test gets an empty directory with no config yet.
     */
    @TempDir
    Path dir;

    /** Starts the game as the README does, types the lines into its console, and gives back what it printed. */
    private String run(String... lines) throws Exception {
        // Uses the test JVM's own java binary and classpath; stderr is merged into stdout so
        // failures show in the assertion text.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GameClient.class.getName(), "--gameDir", dir.toString())
                .redirectErrorStream(true).start();
        // Closing the writer ends the console input; the game must then exit with code 0, which
        // the waitFor check below requires.
        try (Writer in = new java.io.OutputStreamWriter(game.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) in.write(line + "\n");
        }
        // Reading all output before waitFor keeps the child from stalling on a full output pipe.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, game.waitFor(), out);
        return out;
    }

    private Path config() {
        return dir.resolve("config/translatormod.json");
    }

    @Test
    void settingsAreReadBackAtTheNextStart() throws Exception {
        run("/translate key first-key-1234", "/translate rule add KO JA", "/translate tooltip off");
        // This run only reads: the masked key, the rule arrow and the tooltip state all come from
        // the file the first run wrote.
        String status = run("/translate status");
        assertTrue(status.contains("****1234"), status);
        assertTrue(status.contains("KO → JA"), status);
        assertTrue(status.contains("Tooltips:§r §cOFF"), status);
    }

    @Test
    void badValuesAreCorrected() throws Exception {
        Files.createDirectories(config().getParent());
        // Expected corrections: the key is trimmed, XX becomes JA, a null trTargetLang becomes
        // EN-US, "klingon" becomes AUTO, SOMETIMES becomes AUTO, OFF for all-chat becomes CLICK,
        // and a null ignoreWords becomes empty.
        Files.writeString(config(), "{\"apiKey\": \" spaced-key \", \"receiveTargetLang\": \"XX\", \"trTargetLang\": null,"
                + " \"uiLanguage\": \"klingon\", \"hypixelParty\": \"SOMETIMES\", \"hypixelAllChat\": \"OFF\", \"ignoreWords\": null}");
        run("/translate waitmsg off");
        JsonObject saved = JsonParser.parseString(Files.readString(config())).getAsJsonObject();
        assertEquals("spaced-key", saved.get("apiKey").getAsString());
        assertEquals("JA", saved.get("receiveTargetLang").getAsString());
        assertEquals("EN-US", saved.get("trTargetLang").getAsString());
        assertEquals("AUTO", saved.get("uiLanguage").getAsString());
        assertEquals("AUTO", saved.get("hypixelParty").getAsString());
        assertEquals("CLICK", saved.get("hypixelAllChat").getAsString());
        assertEquals(0, saved.getAsJsonArray("ignoreWords").size());
    }

    @Test
    void unreadableFileIsMovedAsideAndDefaultsUsed() throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "{ not json");
        String status = run("/translate status");
        // The unparsable text is kept unchanged in a .bak file next to the config.
        assertEquals("{ not json", Files.readString(dir.resolve("config/translatormod.json.bak")));
        // Status reports no key, and a default file is written in place of the bad one.
        assertTrue(status.contains("§cnot set"), status);
        JsonObject defaults = JsonParser.parseString(Files.readString(config())).getAsJsonObject();
        assertFalse(defaults.get("enabled").getAsBoolean());
        assertEquals("", defaults.get("apiKey").getAsString());
    }
}
