// Stand-in for the DeepL API (not DeepL's code): a small HTTP server on 127.0.0.1 that checks keys, counts
// characters against a limit and answers /v2/translate and /v2/usage. It can't translate: it guesses the source
// language from the text's script, gives the text back unchanged when that is the target language, and otherwise
// marks it with the target code.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeepLServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Long> used = new ConcurrentHashMap<>();
    private final long limit;

    /** Serves on 127.0.0.1 at port (0: a free one) for the given keys, each with the same character limit. */
    public DeepLServer(int port, List<String> keys, long limit) throws IOException {
        this.limit = limit;
        keys.forEach(k -> used.put(k, 0L));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/translate", ex -> answer(ex, "POST"));
        server.createContext("/v2/usage", ex -> answer(ex, "GET"));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Characters translated so far with this key. */
    public long used(String key) {
        return used.get(key);
    }

    private void answer(HttpExchange ex, String method) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String key = auth != null && auth.startsWith("DeepL-Auth-Key ") ? auth.substring("DeepL-Auth-Key ".length()) : null;
        Object body;
        int status = 200;
        if (!ex.getRequestMethod().equals(method)) {
            status = 405;
            body = Map.of("message", "Method not allowed");
        } else if (key == null) {
            status = 401;
            body = Map.of("message", "Authorization header missing");
        } else if (!used.containsKey(key)) {
            status = 403;
            body = Map.of("message", "Wrong authentication key");
        } else if (method.equals("GET")) {
            body = Map.of("character_count", used.get(key), "character_limit", limit);
        } else {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String text = form.get("text"), target = form.get("target_lang");
            if (text == null || target == null) {
                status = 400;
                body = Map.of("message", "Parameter text or target_lang missing");
            } else if (!count(key, text.codePointCount(0, text.length()))) {
                status = 456;
                body = Map.of("message", "Quota exceeded");
            } else {
                String source = guessLanguage(text);
                String out = target.toUpperCase().startsWith(source) ? text : "[" + target.toUpperCase() + "] " + text;
                body = Map.of("translations", List.of(Map.of("detected_source_language", source, "text", out)));
            }
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Adds n characters to the key's count, unless that would pass the limit. */
    private synchronized boolean count(String key, long n) {
        if (used.get(key) + n > limit) return false;
        used.merge(key, n, Long::sum);
        return true;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The source language that the text's script points to; Latin and what has no script count as English. */
    static String guessLanguage(String text) {
        boolean han = false;
        for (int cp : text.codePoints().toArray()) {
            switch (Character.UnicodeScript.of(cp)) {
                case HIRAGANA, KATAKANA: return "JA";
                case HANGUL: return "KO";
                case CYRILLIC: return "RU";
                case GREEK: return "EL";
                case THAI: return "TH";
                case ARABIC: return "AR";
                case HAN: han = true; break;
                default: break;
            }
        }
        return han ? "ZH" : "EN";
    }

    /** Arguments: PORT LIMIT KEY...; e.g. 8787 500000 my-key:fx */
    public static void main(String[] args) throws Exception {
        List<String> keys = Arrays.asList(args).subList(2, args.length);
        DeepLServer server = new DeepLServer(Integer.parseInt(args[0]), keys, Long.parseLong(args[1]));
        System.out.println("DeepL stand-in on http://127.0.0.1:" + server.port() + " for keys " + keys + ", limit " + args[1]);
    }
}
