// Stand-in for Minecraft's Language (not the game's code): the game language's texts, read from
// assets/<namespace>/lang/<language>.json on the classpath over en_us, as the game reads them.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Language {
    /**
     * Until load runs, every key shows as itself. The game starts from its built-in en_us texts
     * instead.
     */
    private static Language instance = new Language(Map.of());

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void load(String language, Collection<String> namespaces) {
        Map<String, String> texts = new HashMap<>();
        for (String code : List.of("en_us", language)) {
            for (String namespace : namespaces) {
                try (InputStream in = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/" + code + ".json")) {
                    if (in != null) {
                        texts.putAll(new Gson().<Map<String, String>>fromJson(
                                new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType()));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        instance = new Language(texts);
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
