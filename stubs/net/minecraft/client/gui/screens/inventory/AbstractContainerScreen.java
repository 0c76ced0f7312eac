// Stand-in for Minecraft's AbstractContainerScreen (not the game's code): a container screen whose items show
// their tooltips.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import standin.Mixins;

public class AbstractContainerScreen extends Screen {
    public AbstractContainerScreen(Component title) {
        super(title);
    }

    public List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return Mixins.atReturn(AbstractContainerScreen.class, "getTooltipFromContainerItem", stack.getTooltipLines(), stack);
    }
}
