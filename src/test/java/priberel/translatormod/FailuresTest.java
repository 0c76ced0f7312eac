/*
 * Points the game at a local HttpServer whose status and body the tests set through static fields,
 * then checks what /tr reports on the action bar for each failure: auth and quota suspensions and
 * what lifts them, rate-limit and service-down waits, HTTP, parse and network errors, and the wait
 * message for a repeated request still in flight. The server handles requests on its own thread,
 * which is why the fields it reads are volatile. The hold latch lets a test keep every request
 * unanswered until it counts down.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.game;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.overlay;
import static priberel.translatormod.Game.settle;
import static priberel.translatormod.Game.text;
import static priberel.translatormod.Game.until;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DeepL's failures and the wait message of /tr, from a small server that answers as told. */
class FailuresTest {
    /**
     * A valid answer with one translation, "übersetzt", used to recognise success.
     */
    private static final String OK = "{\"translations\":[{\"detected_source_language\":\"EN\",\"text\":\"übersetzt\"}]}";

    @TempDir
    static Path dir;
    /**
     * Written by the test thread and read by the server thread.
     */
    static volatile int status;
    static volatile String body;
    /**
     * Starts with a count of zero, so await returns at once unless a test installs a new latch.
     */
    static volatile CountDownLatch hold = new CountDownLatch(0);

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port on loopback; a backlog of 0 leaves the queue length to the
        // system.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                // Blocks each request until the test counts the current latch down.
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A negative status means drop the connection without an answer, which the client
            // reports as a network error.
            if (status < 0) {
                ex.close(); // the connection drops without an answer
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is in bytes, not chars: "ü" takes two bytes in UTF-8.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        Game.start(dir, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @BeforeEach
    void answerWell() {
        // Each test starts with a good answer and a key set again; setting a key is also what
        // lifts a quota suspension.
        answer(200, OK);
        game.line("/translate key some-key");
    }

    private static void answer(int status, String body) {
        FailuresTest.status = status;
        FailuresTest.body = body;
    }

    /** Runs /tr on the text and gives back the action-bar error it ends in. */
    private static String error(String text) {
        // Clears the action bar first, so until waits for this request's message and not an
        // earlier one.
        game.gui.setOverlayMessage(net.minecraft.network.chat.Component.empty());
        game.line("/tr " + text);
        until(() -> !overlay().isEmpty());
        return overlay();
    }

    /** Lets a 429 or 503 block pass, as if its wait were over. */
    private static void waitOut() throws ReflectiveOperationException {
        // A static long holding the time the block ends; setting it to 0 ends the block.
        var until = TranslationHandler.class.getDeclaredField("rateLimitUntil");
        until.setAccessible(true);
        until.setLong(null, 0);
    }

    /** The block's message with its wait in whole seconds, rounded up (a just-started block may show one more). */
    private static void assertWait(long seconds, String message) {
        String key = "translatormod.chat.error.rate_limit_with_time";
        // Accepts the given seconds or one more, because the remaining time is rounded up.
        assertTrue(message.equals("§c" + text(key, seconds)) || message.equals("§c" + text(key, seconds + 1)), message);
    }

    @Test
    void authAndQuotaFailuresSuspendUntilCacheClearOrNewKey() {
        // After a 401, even a good server answer is not asked for: the next /tr is refused with
        // the auth reason until the cache is cleared.
        answer(401, "{}");
        assertEquals("§c" + text("translatormod.chat.error.suspended"), error("first words"));
        answer(200, OK);
        assertEquals("§c" + text("translatormod.chat.error.suspended_with_reason", text("translatormod.chat.error.reason.auth")),
                error("second words"));
        game.line("/translate cache clear");
        game.line("/tr third words");
        until(() -> last().equals(text("translatormod.chat.translated", "übersetzt")));

        // 456 is the quota failure; here a new key lifts the suspension.
        answer(456, "{}");
        assertEquals("§c" + text("translatormod.chat.error.quota"), error("fourth words"));
        assertEquals("§c" + text("translatormod.chat.error.suspended_with_reason", text("translatormod.chat.error.reason.quota")),
                error("fifth words"));
        answer(200, OK);
        game.line("/translate key another-key");
        game.line("/tr sixth words");
        until(() -> last().equals(text("translatormod.chat.translated", "übersetzt")));
    }

    @Test
    void rateLimitDoublesItsWaitAndServiceDownPauses() throws Exception {
        // The first 429 reports the limit and the next /tr during the block shows 30 s. After the
        // block is cleared, a second 429 makes the next wait 60 s.
        answer(429, "{}");
        assertEquals("§c" + text("translatormod.chat.error.rate_limit"), error("one"));
        assertWait(30, error("two"));
        waitOut();
        assertEquals("§c" + text("translatormod.chat.error.rate_limit"), error("three"));
        assertWait(60, error("four"));

        waitOut();
        // A 503 reports the service down, and the /tr after it shows a 60 s wait.
        answer(503, "{}");
        assertEquals("§c" + text("translatormod.chat.error.service_down"), error("five"));
        assertWait(60, error("six"));
    }

    @Test
    void otherFailuresGiveTheirMessages() {
        // 403 and 500 give the http message with their status, a cut-off or empty translations
        // array gives parse, and -1 gives network.
        answer(403, "{\"message\":\"Wrong key\"}");
        assertEquals("§c" + text("translatormod.chat.error.http", 403), error("alpha"));
        answer(500, "oops");
        assertEquals("§c" + text("translatormod.chat.error.http", 500), error("beta"));
        answer(200, "{\"translations\": 5");
        assertEquals("§c" + text("translatormod.chat.error.parse"), error("gamma"));
        answer(200, "{\"translations\": []}");
        assertEquals("§c" + text("translatormod.chat.error.parse"), error("delta"));
        answer(-1, "");
        assertEquals("§c" + text("translatormod.chat.error.network"), error("epsilon"));
    }

    @Test
    void waitMessageOnlyWhileTheSameTextIsInFlightAndSwitchedOn() throws Exception {
        // A latch of one holds every request until countDown; the volatile write makes the new
        // latch visible to the server thread.
        hold = new CountDownLatch(1);
        game.line("/tr slow words");
        // A second identical /tr while the first is unanswered gets the wait message.
        game.line("/tr slow words");
        until(() -> last().equals(text("translatormod.command.wait")));
        game.line("/translate waitmsg off");
        int lines = chat().size();
        // With waitmsg off, the same repeat adds no line at all.
        game.line("/tr slow words");
        settle();
        assertEquals(lines, chat().size());
        // Releasing the server lets the held request finish with its translation.
        hold.countDown();
        until(() -> last().equals(text("translatormod.chat.translated", "übersetzt")));
        game.line("/translate waitmsg on");
        int before = chat().size();
        // A different text with waitmsg on adds exactly one line, the translation, since no
        // identical request is in flight.
        game.line("/tr other words");
        until(() -> chat().size() > before);
        settle();
        assertEquals(List.of(text("translatormod.chat.translated", "übersetzt")), chat().subList(before, chat().size()));
    }
}
