// Stand-in for Minecraft's ItemStack (not the game's code): an item known by its tooltip lines.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;

public class ItemStack {
    private final List<Component> tooltipLines;

    public ItemStack(List<Component> tooltipLines) {
        this.tooltipLines = tooltipLines;
    }

    public List<Component> getTooltipLines() {
        return tooltipLines;
    }
}
