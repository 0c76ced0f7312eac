package priberel.translatormod;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric mod entry point for DeepL-powered translations.
 */
public class TranslatorMod implements ModInitializer {
    /**
     * Mod identifier.
     */
    public static final String MOD_ID = "translatormod";

    /**
     * Initializes the mod.
     * Called by Fabric Loader during startup.
     */
    @Override
    public void onInitialize() {
        // Nothing to initialize here
    }
}
