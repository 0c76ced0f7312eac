/*
 * Holds the mod's settings as one lazily created instance that is read from and written to a
 * pretty-printed JSON file in the loader's config directory. getInstance runs load once. load
 * parses the file, and validate then swaps null or out-of-range values for defaults and rewraps
 * the collections as synchronized copies. An unreadable file is moved aside and a fresh default is
 * written in its place. The rule and ignore-word mutators and setApiKey call save after a change,
 * while screens write the public fields directly and call save themselves.
 */
package priberel.translatormod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * TranslatorMod 設定管理クラス
 *
 * config/translatormod.json に設定を保存する。
 */
public class TranslatorConfig {

    /**
     * One instance both reads and writes, so the keys in the file are exactly the field names
     * below, and pretty printing keeps the file editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads; the temporary and backup paths are derived from it,
     * giving translatormod.json.tmp and translatormod.json.bak beside it.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("translatormod.json");

    // シングルトンインスタンス
    private static TranslatorConfig instance;

    // --- 設定値 ---

    /** 翻訳を有効にするか */
    public volatile boolean enabled = false;

    /** APIキー */
    public volatile String apiKey = "";

    /**
     * 言語ルール: source_lang → target_lang のペアリスト
     * 例: "KO" → "JA", "ZH-HANS" → "JA" など
     */
    public Map<String, String> rules = Collections.synchronizedMap(new LinkedHashMap<>());

    /** ツールチップを翻訳するか */
    public volatile boolean translateTooltips = true;

    /** システムメッセージの翻訳を有効にするか */
    public volatile boolean translateSystemMessages = true;

    /** 待機メッセージを表示するか */
    public volatile boolean showWaitMessage = true;

    /** 翻訳から除外する単語リスト */
    public List<String> ignoreWords = Collections.synchronizedList(new ArrayList<>());

    /** 送信翻訳の翻訳先言語 */
    public volatile String trTargetLang = "EN-US";

    /** Hypixel モード */
    public volatile boolean hypixelMode = false;

    // --- Hypixel チャンネル別モード: "AUTO" / "CLICK" / "OFF"  ---
    public String hypixelParty   = "AUTO";
    /**
     * Party and guild default to AUTO while DM and all-chat default to CLICK; validate falls back
     * to these same per-field defaults.
     */
    public String hypixelGuild   = "AUTO";
    public String hypixelDM      = "CLICK";
    public String hypixelAllChat = "CLICK";

    /**
     * 受信メッセージの基本翻訳先言語。
     * デフォルト: "JA"
     */
    public String receiveTargetLang = "JA";

    /** UI 表示言語。"AUTO" で自動。 */
    public String uiLanguage = "AUTO";

    // --- 言語バリデーション ---
    private static final Set<String> VALID_LANGS = Set.of(
            "AR", "BG", "CS", "DA", "DE", "EL", "EN", "EN-GB", "EN-US", "ES", "ET", "FI", "FR",
            "HU", "ID", "IT", "JA", "KO", "LT", "LV", "NB", "NL", "PL", "PT", "PT-BR", "PT-PT",
            "RO", "RU", "SK", "SL", "SV", "TR", "UK", "ZH-HANS", "ZH-HANT",
            "TH", "VI", "AUTO",
            // アンダースコア区切りの言語コードも許可する
            "JA_JP", "EN_US", "ZH_HANS", "FR_FR", "ES_ES", "PT_BR", "KO_KR", "TH_TH", "DE_DE", "VI_VN"
    );

    /**
     * Input is trimmed and upper-cased before the lookup, so " ja " and "zh-hans" pass, while
     * null, empty or blank input is rejected first.
     */
    public static boolean isValidLang(String lang) {
        if (lang == null || lang.isBlank()) return false;
        return VALID_LANGS.contains(lang.trim().toUpperCase());
    }

    /**
     * Instances come only from load's default branch or from Gson, whose use of the no-argument
     * constructor lets the field initializers supply defaults for keys missing from the JSON.
     */
    private TranslatorConfig() {}

    /** Config取得 (シングルトン) */
    public static synchronized TranslatorConfig getInstance() {
        // The method is synchronized on the class, so concurrent first calls cannot both run load
        // and hand out two different instances.
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Returns the parsed config only when the file exists and parses to a non-null object; a
     * missing or empty file, or any exception while reading, falls through to the default below.
     */
    private static TranslatorConfig load() {
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                TranslatorConfig loaded = GSON.fromJson(reader, TranslatorConfig.class);
                if (loaded != null) {
                    // null フィールドを補正 (Gson デシリアライズ時の無防備対策)
                    loaded.validate();
                    return loaded;
                }
            } catch (Exception e) {
                System.err.println("[TranslatorMod] Failed to load config: " + e.getMessage());
                // 壊れたconfigは.bakにリネームしておく
                backupCorruptedConfig();
            }
        }
        // Reached when there is no file, when parsing gave null, or after a failed parse moved the
        // file to .bak; saving here recreates the file with every default value.
        TranslatorConfig defaults = new TranslatorConfig();
        defaults.save();
        return defaults;
    }

    /** 壊れたconfigを .json.bak にリネームして保全する。同名.bakが既にある場合は上書きする。 */
    private static void backupCorruptedConfig() {
        try {
            // Appends to the whole file name rather than replacing the extension, so the result is
            // translatormod.json.bak.
            Path backupPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak");
            // If this move fails, the failure is only logged, and the default save in load then
            // replaces the unreadable file.
            Files.move(CONFIG_PATH, backupPath, StandardCopyOption.REPLACE_EXISTING);
            System.err.println("[TranslatorMod] Corrupted config moved to " + backupPath);
        } catch (IOException e) {
            System.err.println("[TranslatorMod] Failed to backup corrupted config: " + e.getMessage());
        }
    }

    /**
     * Modes are compared exactly, so a lowercase "auto" in the file counts as invalid and is reset
     * to that field's default.
     */
    private static final Set<String> VALID_CHANNEL_MODES = Set.of("AUTO", "CLICK", "OFF");

    /** uiLanguageに許可する値 (小文字で比較する)。 */
    private static final Set<String> VALID_UI_LANGUAGES = Set.of(
            "AUTO", "ja_jp", "en_us", "zh_hans", "fr_fr", "es_es", "pt_br", "ko_kr", "th_th", "de_de", "vi_vn"
    );

    /** Gson デシリアライズ後に null チェック・補正を行う */
    private void validate() {
        if (apiKey == null) apiKey = "";
        // Replaces whatever collections Gson built with synchronized copies, so a loaded instance
        // gets the same wrappers that the field initializers give a new one.
        if (rules == null) rules = Collections.synchronizedMap(new LinkedHashMap<>());
        else rules = Collections.synchronizedMap(new LinkedHashMap<>(rules));
        if (ignoreWords == null) ignoreWords = Collections.synchronizedList(new ArrayList<>());
        else ignoreWords = Collections.synchronizedList(new ArrayList<>(ignoreWords));

        // Trimming runs after the null check, so a key stored with surrounding spaces is kept
        // without them.
        apiKey = apiKey.trim();

        // 不正値・未設定なら "JA" にフォールバック
        if (!isValidLang(receiveTargetLang)) {
            // A code such as "ja_jp" passes isValidLang and is kept as written; only unknown or
            // blank codes are replaced.
            receiveTargetLang = "JA";
        }
        // trTargetLang にも不正値があれば補正しておく
        if (!isValidLang(trTargetLang)) {
            trTargetLang = "EN-US";
        }
        // The check uses the lower-cased value, so "JA_JP" is accepted as stored; null or anything
        // outside the set becomes "AUTO".
        if (uiLanguage == null || !VALID_UI_LANGUAGES.contains(uiLanguage.toLowerCase())) {
            // vanilla lang code (ja_jp/en_us...)もここで許容するためcontainsCheckはlowercaseで行う
            uiLanguage = "AUTO";
        }
        if (!VALID_CHANNEL_MODES.contains(hypixelParty))   hypixelParty = "AUTO";
        if (!VALID_CHANNEL_MODES.contains(hypixelGuild))   hypixelGuild = "AUTO";
        if (!VALID_CHANNEL_MODES.contains(hypixelDM))      hypixelDM = "CLICK";
        // All-chat is the one channel whose "OFF" is not kept on load: a saved "OFF" becomes
        // "CLICK" just as an invalid value does, although the filter screen's cycle can set it.
        if (!VALID_CHANNEL_MODES.contains(hypixelAllChat) || "OFF".equals(hypixelAllChat)) hypixelAllChat = "CLICK";
    }

    public void setApiKey(String key) {
        // Null becomes the empty string, and the key is written to disk at once.
        this.apiKey = (key != null) ? key.trim() : "";
        save();
    }

    /**
     * Synchronized on the instance, so two saves cannot interleave writes to the same .tmp file;
     * if the file system cannot move atomically, the move throws and the error is only logged.
     */
    public synchronized void save() {
        try {
            Path tmpPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
            // The temporary file lives in the same directory, so the directory must exist before
            // it is written.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(tmpPath)) {
                GSON.toJson(this, writer);
            }
            // アトミックリネーム: 書き込み中にクラッシュしても既存ファイルが残る
            Files.move(tmpPath, CONFIG_PATH,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("[TranslatorMod] Failed to save config: " + e.getMessage());
        }
    }

    public void putRule(String sourceLang, String targetLang) {
        // Both codes are upper-cased, so "ko" and "KO" share one key and a later put replaces the
        // earlier target.
        rules.put(sourceLang.toUpperCase(), targetLang.toUpperCase());
        save();
    }

    public boolean removeRule(String sourceLang) {
        // Upper-cases the key the same way putRule does so removal ignores case; save runs only
        // when a key was actually present.
        boolean removed = rules.remove(sourceLang.toUpperCase()) != null;
        if (removed) save();
        return removed;
    }

    public void addIgnoreWord(String word) {
        String w = word.trim();
        // 重複チェック (大文字小文字を無視)
        if (!w.isEmpty() && ignoreWords.stream().noneMatch(s -> s.equalsIgnoreCase(w))) {
            ignoreWords.add(w);
            save();
        }
    }

    public void removeIgnoreWord(String word) {
        // Removes every entry that equals the trimmed word ignoring case, not just the first one.
        boolean removed = ignoreWords.removeIf(s -> s.equalsIgnoreCase(word.trim()));
        if (removed) save();
    }

    public boolean isIgnored(String text) {
        // Streaming iterates the list, and a synchronized list needs its own lock held while
        // iterating. The whole trimmed text must equal an ignore word ignoring case, so a partial
        // match is not enough.
        synchronized (ignoreWords) {
            return ignoreWords.stream().anyMatch(w -> w.equalsIgnoreCase(text.trim()));
        }
    }

    /**
     * 「デフォルトの受信翻訳先言語」を解決して返す。
     *
     * <p>receiveTargetLang が設定されていればそれを優先し、無ければルールリストから取得する。</p>
     *
     * @return 翻訳先ターゲット言語コード (例: "JA")、どちらも無い場合は {@code null}
     */
    public String resolveTargetLang() {
        // 受信翻訳の基本翻訳先。AUTOルール探索より優先する。
        if (receiveTargetLang != null && !receiveTargetLang.isBlank()) {
            // After validate this normally holds a valid code, so the rule fallback below is
            // reached only when it has been set to null or blank at runtime.
            return receiveTargetLang;
        }

        // ルールベースにフォールバック
        if (!rules.isEmpty()) {
            // An "AUTO" source rule wins; otherwise the first rule in insertion order supplies the
            // target, since rules always wraps a LinkedHashMap.
            if (rules.containsKey("AUTO")) {
                return rules.get("AUTO");
            }
            return rules.values().iterator().next();
        }
        return null; // 翻訳先なし
    }
}
