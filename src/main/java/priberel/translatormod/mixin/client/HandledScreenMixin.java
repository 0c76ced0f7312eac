/*
 * Replaces each line of a container item's tooltip with a translated form once the screen has
 * built the tooltip. The hook runs at the method's return, rebuilds the returned list line by line
 * and sets it back as the result. A line is kept unchanged when it has no cached translation or
 * its translation equals the original text.
 */
package priberel.translatormod.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import priberel.translatormod.TranslationHandler;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public class HandledScreenMixin {

    @Inject(
        method = "getTooltipFromContainerItem",
        at = @At("RETURN"),
        cancellable = true
    )
    private void translateTooltip(ItemStack stack, CallbackInfoReturnable<List<Component>> cir) {
        TranslatorConfig config = TranslatorConfig.getInstance();

        // Abort immediately if the mod is disabled or tooltip translation is disabled
        if (!config.enabled || !config.translateTooltips) return;

        // Do not translate if no target language is resolved
        if (config.resolveTargetLang() == null) return;

        List<Component> originalTooltips = cir.getReturnValue();
        if (originalTooltips == null || originalTooltips.isEmpty()) return;

        // Works on a copy so the list returned by the original method is never changed in place.
        List<Component> newTooltips = new ArrayList<>(originalTooltips);

        for (int i = 0; i < newTooltips.size(); i++) {
            String text = newTooltips.get(i).getString();
            if (text.isBlank()) continue;
            
            // A null result means no translation is available for this line, so it is kept.
            String translated = TranslationHandler.getCachedTranslation(text);
            if (translated != null && !translated.equals(text)) {
                // The replacement line comes from a format key filled with both the original text
                // and its translation.
                newTooltips.set(i, I18n.translate("translatormod.chat.tooltip_translated", text, translated));
            }
        }
        cir.setReturnValue(newTooltips);
    }
}
