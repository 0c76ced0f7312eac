/*
 * Resolves the mod's UI strings. With the UI language set to AUTO, keys go to the game's own
 * translatable components. Otherwise the lowercased language code picks a JSON resource of
 * key-to-text pairs, which is parsed with Gson and cached per language, and the looked-up text is
 * formatted into a literal component.
 */
package priberel.translatormod.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;

public class I18n {
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();

    public static Component translate(String key, Object... args) {
        String lang = TranslatorConfig.getInstance().uiLanguage;
        if ("AUTO".equals(lang)) {
            return Component.translatable(key, args);
        }
        
        Map<String, String> map = getTranslations(lang.toLowerCase());
        // When the key is absent, or the language has no file and so an empty map, the key itself
        // becomes the text.
        String text = map.getOrDefault(key, key);
        try {
            return Component.literal(String.format(text, args));
        } catch (Exception e) {
            System.err.println("[TranslatorMod] I18n format error for key " + key + ": " + e.getMessage());
            return Component.literal(text);
        }
    }

    private static Map<String, String> getTranslations(String lang) {
        // The empty map from a missing or unreadable file is cached too, so a failed load is not
        // retried for that language.
        return CACHE.computeIfAbsent(lang, l -> {
            String path = "/assets/translatormod/lang/" + l + ".json";
            try (InputStream is = I18n.class.getResourceAsStream(path)) {
                if (is != null) {
                    return GSON.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>(){}.getType());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new HashMap<>();
        });
    }

    public static String getString(String key, Object... args) {
        return translate(key, args).getString();
    }
}
