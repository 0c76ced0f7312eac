package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import priberel.translatormod.util.I18n;
import standin.DeepLServer;
import standin.GameClient;

/** One start of the stand-in game per test class (each class runs in a JVM of its own), with the DeepL stand-in. */
final class Game {
    static final String KEY = "test-key:fx";
    static DeepLServer deepl;
    static GameClient game;

    private Game() {}

    static GameClient start(Path gameDir) throws Exception {
        deepl = new DeepLServer(0, List.of(KEY), 100_000);
        return start(gameDir, "http://127.0.0.1:" + deepl.port());
    }

    static GameClient start(Path gameDir, String deeplUrl) throws Exception {
        System.setProperty("translatormod.deepl.url", deeplUrl);
        game = GameClient.start(gameDir, "en_us");
        return game;
    }

    /** Ticks the game until the check holds; fails after five seconds. */
    static void until(BooleanSupplier check) {
        long end = System.currentTimeMillis() + 5000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; chat: " + chat() + ", action bar: " + overlay());
            game.tick();
            Thread.onSpinWait();
        }
    }

    /** Lets the game run for a quarter of a second, for checks that something did not happen. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            game.tick();
            Thread.sleep(10);
        }
    }

    static List<String> chat() {
        return game.gui.getChat().getMessages().stream().map(Component::getString).toList();
    }

    static Component lastLine() {
        List<Component> lines = game.gui.getChat().getMessages();
        return lines.get(lines.size() - 1);
    }

    static String last() {
        List<String> chat = chat();
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1);
    }

    static String overlay() {
        return game.gui.getOverlayMessage() == null ? null : game.gui.getOverlayMessage().getString();
    }

    static String text(String key, Object... args) {
        return I18n.getString(key, args);
    }

    static JsonObject saved() {
        try {
            return JsonParser.parseString(Files.readString(game.gameDirectory.resolve("config/translatormod.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The open screen's first widget whose label contains the text. */
    static AbstractWidget widget(String label) {
        AbstractWidget found = game.gui.screen().children().stream()
                .filter(w -> w.getMessage().getString().contains(label)).findFirst().orElse(null);
        assertNotNull(found, "no widget labelled " + label + " in " + game.gui.screen().children());
        return found;
    }

    /** Clicks the middle of the widget, through the console's mouse line. */
    static void click(AbstractWidget w) {
        game.line("mouse " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2));
    }

    static void press(String label) {
        click(widget(label));
    }

    /** Clicks the open screen's first text field and types into it. */
    static EditBox type(String text) {
        EditBox box = (EditBox) game.gui.screen().children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
        click(box);
        game.line("type " + text);
        return box;
    }
}
