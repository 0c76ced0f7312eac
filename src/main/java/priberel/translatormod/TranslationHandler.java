package priberel.translatormod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.DebugLog;
import priberel.translatormod.util.I18n;

/**
 * Handles translation requests to the DeepL API.
 */
public class TranslationHandler {
    /**
     * Sentinel prefix for error messages returned by translation methods.
     *
     * This marker indicates that the returned String is not an actual
     * translation result but an internal error message generated due to a
     * network failure, API error response, authentication error, quota
     * exceedance, or similar abnormal condition.
     *
     * Callback implementations receiving translation results must inspect
     * the string for this prefix and, if present, strip the sentinel and
     * treat the remainder as an error message rather than displaying it as
     * translated content.
     *
     * The remainder of the string is a user-facing, localized error message.
     *
     * The sentinel value is the NUL character and must be handled accordingly
     * when performing string parsing.
     */
    public static final String ERR_SENTINEL = "\u0000";

    /** Maximum results in cache */
    private static final int CACHE_SIZE = 200;

    /** (Lang code + ":" + text) -> translated text */
    private static final Map<String, String> cache = Collections.synchronizedMap(
        new LinkedHashMap<>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHE_SIZE;
        }
    });
    /** Prevent duplicate API calls for the same text */
    private static final Set<String> inProgress = Collections.synchronizedSet(new HashSet<>());
    /** Stops all translations once an authentication or quota failure is detected */
    private static volatile boolean suspended = false;
    /** Human-readable reason for the suspension */
    private static volatile String suspendReason = null;
    /** Epoch-millis timestamp until which requests are blocked (429/503) */
    private static volatile long rateLimitUntil = 0;
    /** Current backoff duration in seconds for rate-limit (429) errors; doubles on each hit up to 300s */
    private static volatile int rateLimitBackoffSec = 30;

    /** Base URL of the DeepL API in place of its fixed hosts; pass {@code -Dtranslatormod.deepl.url=...} to set it. */
    private static final String DEEPL_URL = System.getProperty("translatormod.deepl.url");

    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    // Main translation

    /**
     * Translates the given text asynchronously to the configured target language.
     * Translation proceeds only if enabled, apiKey is set, service is not suspended,
     * not throttled, text is translatable, and the same text is not already processing.
     * The future completes with null if:
     *   - Feature disabled or missing API key
     *   - Text is skipped or needs no translation
     *   - The same text is already being translated
     * Suspension, throttling and API errors complete with an ERR_SENTINEL-prefixed message.
     * Results are cached to avoid redundant API calls.
     *
     * @param text the source text to translate
     * @return a future containing the translated text, an error message, or null for skipped translations
     */
    public static CompletableFuture<String> translateAsync(String text) {
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (!config.enabled || config.apiKey.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        if (suspended) {
            return CompletableFuture.completedFuture(
                ERR_SENTINEL + I18n.getString("translatormod.chat.error.suspended_with_reason", suspendReason));
        }

        // Block while rate-limited; unblocks automatically when cooldown expires
        if (System.currentTimeMillis() < rateLimitUntil) {
            long waitSec = (rateLimitUntil - System.currentTimeMillis()) / 1000 + 1;
            return CompletableFuture.completedFuture(
                ERR_SENTINEL + I18n.getString("translatormod.chat.error.rate_limit_with_time", waitSec));
        }

        // Strip angle-bracket prefixes for ignore and filter checks only; translation still operates on original text
        String textToCheck = text.replaceAll("^<[^>]+>\\s*", "").trim();

        if (config.isIgnored(textToCheck)) {
            return CompletableFuture.completedFuture(null);
        }

        // Skip numeric-only text
        if (textToCheck.matches("^[0-9\\s]+$")) {
            return CompletableFuture.completedFuture(null);
        }

        // Skip very short text
        if (textToCheck.length() <= 2) {
            return CompletableFuture.completedFuture(null);
        }

        String rawTargetLang = config.resolveTargetLang();
        if (rawTargetLang == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Apply the same language-code conversion as translateAsync(text, targetLang)
        // so that calls from here and from translateAsync(text, targetLang) hit the same cache entry.
        String targetLang = normalizeLanguageCode(rawTargetLang);
        String cacheKey = targetLang + ":" + text;

        String cached = cache.get(cacheKey);
        if (cached != null) {
            if (cached.equals(text)) {
                // Same-language: cached as no-translation-needed
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.completedFuture(cached);
        }

        // Skip if already processing (only for texts that will hit the API)
        if (!inProgress.add(cacheKey)) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                String[] result = callDeepLApi(text, targetLang, config.apiKey);
                String translated = result[0];
                String detectedLang = result[1];

                // Skip same-language results
                if (detectedLang.equalsIgnoreCase(targetLang)
                        || translated.equalsIgnoreCase(text)) {
                    cache.put(cacheKey, text); // no-translation-needed marker
                    return null;
                }

                // Only reset backoff on a genuine successful translation
                rateLimitBackoffSec = 30;

                cache.put(cacheKey, translated);
                return translated;

            } catch (DeepLException e) {
                return handleDeepLError(e);
            } catch (ParseException e) { // JsonSyntaxException, IllegalStateException, etc
                System.err.println("[TranslatorMod] API Parse error: " + e.getMessage());
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.parse");
            } catch (Exception e) { // HttpTimeoutException, ConnectException, etc
                System.err.println("[TranslatorMod] Network error: " + e.getMessage());
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.network");
            } finally {
                inProgress.remove(cacheKey);
            }
        });
    }

    /**
     * Translates text asynchronously to a specific target language.
     * Allows translation even when global config is disabled.
     * Returns null if no API key is set or the text needs no translation.
     *
     * @param text the source text to translate
     * @param targetLang the target language code (DeepL format, e.g. "EN", "DE")
     * @return a future containing the translated text, a message, or null
     */
    public static CompletableFuture<String> translateAsync(String text, String targetLang) {
        DebugLog.log("translateAsync(text, lang) called -> " + targetLang);
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (config.apiKey.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        if (suspended) {
            return CompletableFuture.completedFuture(
                ERR_SENTINEL + I18n.getString("translatormod.chat.error.suspended_with_reason", suspendReason));
        }
        if (System.currentTimeMillis() < rateLimitUntil) {
            long waitSec = (rateLimitUntil - System.currentTimeMillis()) / 1000 + 1;
            return CompletableFuture.completedFuture(
                ERR_SENTINEL + I18n.getString("translatormod.chat.error.rate_limit_with_time", waitSec));
        }

        // Normalize the language code to match translateAsync(text) in format and cache scheme
        final String normalizedTargetLang = normalizeLanguageCode(targetLang);

        String cacheKey = normalizedTargetLang + ":" + text;
        String cached = cache.get(cacheKey);
        if (cached != null) {
            if (cached.equals(text)) {
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.completedFuture(cached);
        }

        if (!inProgress.add(cacheKey)) {
            // A non-null value causes the caller to display a message in chat,
            // giving the player visual feedback that something is happening.
            return CompletableFuture.completedFuture(
                I18n.getString("translatormod.command.trt.waiting"));
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                String[] result = callDeepLApi(text, normalizedTargetLang, config.apiKey);
                String translated = result[0];
                String detectedLang = result[1];

                // Skip same-language results
                if (detectedLang.equalsIgnoreCase(normalizedTargetLang)
                        || translated.equalsIgnoreCase(text)) {
                    cache.put(cacheKey, text);
                    return null;
                }

                // Only reset backoff on a genuine successful translation
                rateLimitBackoffSec = 30;

                cache.put(cacheKey, translated);
                return translated;
            } catch (DeepLException e) {
                return handleDeepLError(e);
            } catch (ParseException e) {
                System.err.println("[TranslatorMod] API Parse error: " + e.getMessage());
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.parse");
            } catch (Exception e) {
                System.err.println("[TranslatorMod] Network error: " + e.getMessage());
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.network");
            } finally {
                inProgress.remove(cacheKey);
            }
        });
    }

    /**
     * Looks up a translation in the in-memory cache and returns it on a hit.
     * On a cache miss that is not already in progress, starts translateAsync() in the
     * background and returns null.
     * Returns null if the feature is disabled, the text should be skipped (ignored, numeric, very short),
     * the text needs no translation, or the translation is not yet available.
     */
    public static String getCachedTranslation(String text) {
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (!config.enabled || config.apiKey.isBlank()) {
            return null;
        }

        // Strip angle-bracket prefixes for ignore checks only
        String textToCheck = text.replaceAll("^<[^>]+>\\s*", "").trim();

        if (config.isIgnored(textToCheck)) {
            return null;
        }

        // Skip numeric-only text
        if (textToCheck.matches("^[0-9\\s]+$")) {
            return null;
        }

        // Skip very short text
        if (textToCheck.length() <= 2) {
            return null;
        }

        String targetLang = config.resolveTargetLang();
        if (targetLang == null) {
            return null;
        }
        // Ensure cacheKey uses the same normalized language code as translateAsync(text)
        // so both paths read/write to the same cache entry.
        targetLang = normalizeLanguageCode(targetLang);
        String cacheKey = targetLang + ":" + text;

        String cached = cache.get(cacheKey);
        if (cached != null) {
            if (cached.equals(text)) {
                // Same-language: cached as no-translation-needed
                return null;
            }
            return cached;
        }

        // Already being translated
        if (inProgress.contains(cacheKey)) {
            return null;
        }

        // Not found in cache - route through the main async path, discard result for now
        translateAsync(text);
        return null;
    }

    /** Clears cache and resumes translation */
    public static void clearCache() {
        cache.clear();
        suspended = false;
        suspendReason = null;
        rateLimitUntil = 0;
        rateLimitBackoffSec = 30;
    }

    /**
     * Returns the reason translation is suspended, or null if not suspended.
     */
    public static String getSuspendReason() {
        return suspended ? suspendReason : null;
    }

    // Cooldown for API key validation
    private static volatile long validationCooldownUntil = 0;
    private static final int VALIDATION_COOLDOWN_SEC = 30;

    // Usage API
    private static volatile long usageCooldownUntil = 0;
    private static final int USAGE_COOLDOWN_SEC = 30;

    /**
     * Fetches the DeepL API usage summary for the configured apiKey.
     *
     * @return a future containing the usage line text, or an error description
     */
    public static CompletableFuture<String> fetchUsageAsync() {
        TranslatorConfig config = TranslatorConfig.getInstance();
        if (config.apiKey.isBlank()) {
            return CompletableFuture.completedFuture(
                I18n.getString("translatormod.usage.error.no_api"));
        }

        // Cooldown to avoid spam/hammer (reset to 0 on failure so the next click is unblocked)
        synchronized (TranslationHandler.class) {
            long now = System.currentTimeMillis();
            if (now < usageCooldownUntil) {
                long remaining = (usageCooldownUntil - now) / 1000 + 1;
                return CompletableFuture.completedFuture(
                    I18n.getString("translatormod.usage.error.cooldown", remaining));
            }
            usageCooldownUntil = now + USAGE_COOLDOWN_SEC * 1000L;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                String endpoint = DEEPL_URL != null ? DEEPL_URL + "/v2/usage" : config.apiKey.endsWith(":fx")
                    ? "https://api-free.deepl.com/v2/usage"
                    : "https://api.deepl.com/v2/usage";

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header("Authorization", "DeepL-Auth-Key " + config.apiKey)
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();

                HttpResponse<String> response = HTTP_CLIENT.send(
                    request, HttpResponse.BodyHandlers.ofString());

                DebugLog.log("fetchUsageAsync: code=" + response.statusCode());

                if (response.statusCode() == 401) {
                    return I18n.getString("translatormod.usage.error.auth");
                }
                if (response.statusCode() == 403) {
                    return I18n.getString("translatormod.usage.error.forbidden");
                }
                if (response.statusCode() != 200) {
                    return I18n.getString(
                        "translatormod.usage.error.http", response.statusCode());
                }

                JsonObject json;
                try {
                    json = JsonParser.parseString(response.body()).getAsJsonObject();
                } catch (Exception e) {
                    throw new ParseException("Malformed JSON: " + e.getMessage());
                }

                if (!json.has("character_count") || !json.has("character_limit")) {
                    throw new ParseException("Missing character_count or character_limit.");
                }
                long used = json.get("character_count").getAsLong();
                long limit = json.get("character_limit").getAsLong();
                double pct = limit > 0 ? (used * 100.0 / limit) : 0.0;
                return I18n.getString("translatormod.usage.info", used, limit, pct);

            } catch (HttpTimeoutException e) {
                // Reset cooldown so the player can retry immediately
                usageCooldownUntil = 0;
                return I18n.getString("translatormod.usage.error.timeout");
            } catch (ParseException e) { // JsonSyntaxException, IllegalStateException, etc
                // Reset cooldown so the player can retry immediately
                usageCooldownUntil = 0;
                System.err.println("[TranslatorMod] Usage API Parse error: " + e.getMessage());
                return I18n.getString("translatormod.usage.error.parse");
            } catch (Exception e) {
                // Reset cooldown so the player can retry immediately
                usageCooldownUntil = 0;
                System.err.println("[TranslatorMod] Usage fetch error: " + e.getMessage());
                return I18n.getString("translatormod.usage.error.failed");
            }
        });
    }

    /**
     * Validates the given API key using the usage API.
     * Returns null if rate-limited.
     */
    public static CompletableFuture<Boolean> validateApiKeyAsync(String apiKey) {
        if (apiKey == null || apiKey.isBlank()) {
            return CompletableFuture.completedFuture(false);
        }

        // Enforce cooldown
        synchronized (TranslationHandler.class) {
            long now = System.currentTimeMillis();
            if (now < validationCooldownUntil) {
                // TOO MANY requests - don't make request to API
                // return null here as return false will trigger "API Key Invalid"
                // We let the caller handle this specific state (e.g., showing a cooldown message)
                return CompletableFuture.completedFuture(null);
            }
            validationCooldownUntil = now + VALIDATION_COOLDOWN_SEC * 1000L;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                String endpoint = DEEPL_URL != null ? DEEPL_URL + "/v2/usage" : apiKey.endsWith(":fx")
                    ? "https://api-free.deepl.com/v2/usage"
                    : "https://api.deepl.com/v2/usage";

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .header("Authorization", "DeepL-Auth-Key " + apiKey)
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

                HttpResponse<String> response = HTTP_CLIENT.send(
                    request, HttpResponse.BodyHandlers.ofString());

                return response.statusCode() == 200;

            } catch (Exception e) {
                // Reset on error so the next attempt isn't blocked by old timer
                synchronized (TranslationHandler.class) {
                    validationCooldownUntil = 0;
                }
                return false;
            }
        });
    }

    /** Returns remaining validation cooldown in seconds, or 0 if none */
    public static int getValidationCooldownRemaining() {
        long remaining = (validationCooldownUntil - System.currentTimeMillis()) / 1000 + 1;
        return (int) Math.max(0, remaining);
    }

    /** Returns remaining usage cooldown in seconds, or 0 if none */
    public static int getUsageCooldownRemaining() {
        long remaining = (usageCooldownUntil - System.currentTimeMillis()) / 1000 + 1;
        return (int) Math.max(0, remaining);
    }

    // Private/Helper methods

    /**
     * Maps a DeepL HTTP error to a user-facing chat message.
     * Applies suspension rules for terminal errors (401, 456) and exponential backoff for rate-limit errors (429).
     */
    private static synchronized String handleDeepLError(DeepLException e) {
        switch (e.statusCode) {
            case 401:
            {
                suspended = true;
                // Keep reason technical/consistent
                suspendReason = I18n.getString("translatormod.chat.error.reason.auth");
                System.err.println("[TranslatorMod] Invalid API key. Translation suspended.");
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.suspended");
            }
            case 456:
            {
                suspended = true;
                // Keep reason technical/consistent
                suspendReason = I18n.getString("translatormod.chat.error.reason.quota");
                System.err.println("[TranslatorMod] Character quota exceeded. Translation suspended.");
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.quota");
            }
            case 429:
            {
                rateLimitUntil = System.currentTimeMillis() + rateLimitBackoffSec * 1000L;
                System.err.println("[TranslatorMod] Rate limited. Waiting " + rateLimitBackoffSec
                            + "s.");
                rateLimitBackoffSec = Math.min(rateLimitBackoffSec * 2, 300); // cap at 5 min
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.rate_limit");
            }
            case 503:
            {
                rateLimitUntil = System.currentTimeMillis() + 60 * 1000L;
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.service_down");
            }
            default:
            {
                System.err.println("[TranslatorMod] DeepL HTTP " + e.statusCode + ": " + e.body);
                return ERR_SENTINEL + I18n.getString(
                    "translatormod.chat.error.http", e.statusCode);
            }
        }
    }

    /**
     * Plain successful DeepL translation result.
     * [0] = translated text, [1] = detected source language code
     */
    private static String[] callDeepLApi(String text, String targetLang, String apiKey)
            throws Exception {
        DebugLog.log("callDeepLApi: lang=" + targetLang);
        String endpoint = DEEPL_URL != null ? DEEPL_URL + "/v2/translate" : apiKey.endsWith(":fx")
            ? "https://api-free.deepl.com/v2/translate"
            : "https://api.deepl.com/v2/translate";

        String body = "text=" + URLEncoder.encode(text, StandardCharsets.UTF_8)
            + "&target_lang=" + URLEncoder.encode(targetLang, StandardCharsets.UTF_8);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(endpoint))
            .header("Authorization", "DeepL-Auth-Key " + apiKey)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(Duration.ofSeconds(8))
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();

        HttpResponse<String> response = HTTP_CLIENT.send(
            request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            throw new DeepLException(response.statusCode(), response.body());
        }

        JsonObject json;
        try {
            json = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (Exception e) {
            throw new ParseException("Malformed JSON: " + e.getMessage());
        }
        if (!json.has("translations")) {
            throw new ParseException("Missing 'translations' key.");
        }

        JsonArray translations = json.getAsJsonArray("translations");
        if (translations == null || translations.size() == 0) {
            throw new ParseException("Empty 'translations' array.");
        }

        JsonObject translation = translations.get(0).getAsJsonObject();
        if (!translation.has("text") || !translation.has("detected_source_language")) {
            throw new ParseException("Missing 'text' or 'detected_source_language' keys in translation.");
        }

        String translatedText = translation.get("text").getAsString();
        String detectedLang = translation.get("detected_source_language").getAsString();

        return new String[]{translatedText, detectedLang};
    }

    private static String normalizeLanguageCode(String lang) {
        if (lang == null) {
            return null;
        }
        String upper = lang.toUpperCase().trim().replace('_', '-');

        // English: EN -> EN-US
        if (upper.equals("EN")) {
            return "EN-US";
        }
        // Portuguese: PT -> PT-BR
        if (upper.equals("PT")) {
            return "PT-BR";
        }
        // Chinese: ZH -> ZH-HANS
        if (upper.equals("ZH")) {
            return "ZH-HANS";
        }

        // Languages below are sent as bare codes; any regional suffix is dropped
        if (upper.startsWith("JA-") || upper.equals("JA")) {
            return "JA";
        }
        if (upper.startsWith("KO-") || upper.equals("KO")) {
            return "KO";
        }
        if (upper.startsWith("FR-") || upper.equals("FR")) {
            return "FR";
        }
        if (upper.startsWith("DE-") || upper.equals("DE")) {
            return "DE";
        }
        if (upper.startsWith("ES-") || upper.equals("ES")) {
            return "ES";
        }
        if (upper.startsWith("TH-") || upper.equals("TH")) {
            return "TH";
        }
        if (upper.startsWith("VI-") || upper.equals("VI")) {
            return "VI";
        }
        if (upper.startsWith("IT-") || upper.equals("IT")) {
            return "IT";
        }
        if (upper.startsWith("NL-") || upper.equals("NL")) {
            return "NL";
        }
        if (upper.startsWith("PL-") || upper.equals("PL")) {
            return "PL";
        }
        if (upper.startsWith("RU-") || upper.equals("RU")) {
            return "RU";
        }
        if (upper.startsWith("TR-") || upper.equals("TR")) {
            return "TR";
        }
        if (upper.startsWith("UK-") || upper.equals("UK")) {
            return "UK";
        }
        if (upper.startsWith("ID-") || upper.equals("ID")) {
            return "ID";
        }
        if (upper.startsWith("BG-") || upper.equals("BG")) {
            return "BG";
        }
        if (upper.startsWith("CS-") || upper.equals("CS")) {
            return "CS";
        }
        if (upper.startsWith("DA-") || upper.equals("DA")) {
            return "DA";
        }
        if (upper.startsWith("EL-") || upper.equals("EL")) {
            return "EL";
        }
        if (upper.startsWith("ET-") || upper.equals("ET")) {
            return "ET";
        }
        if (upper.startsWith("FI-") || upper.equals("FI")) {
            return "FI";
        }
        if (upper.startsWith("HU-") || upper.equals("HU")) {
            return "HU";
        }
        if (upper.startsWith("LT-") || upper.equals("LT")) {
            return "LT";
        }
        if (upper.startsWith("LV-") || upper.equals("LV")) {
            return "LV";
        }
        if (upper.startsWith("NB-") || upper.equals("NB")) {
            return "NB";
        }
        if (upper.startsWith("RO-") || upper.equals("RO")) {
            return "RO";
        }
        if (upper.startsWith("SK-") || upper.equals("SK")) {
            return "SK";
        }
        if (upper.startsWith("SL-") || upper.equals("SL")) {
            return "SL";
        }
        if (upper.startsWith("SV-") || upper.equals("SV")) {
            return "SV";
        }

        return upper;
    }

    /** Signals an HTTP-level error from the DeepL API. */
    private static class DeepLException extends Exception {
        final int statusCode;
        final String body;
        DeepLException(int statusCode, String body) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /** Signals a JSON parse or missing-key error. */
    private static class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }
}
