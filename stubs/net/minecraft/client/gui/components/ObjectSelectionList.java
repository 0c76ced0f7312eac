// Stand-in for Minecraft's ObjectSelectionList (not the game's code): a scrolling list of rows, one selectable.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int ROW_WIDTH = 220;

    private final List<E> children = new ArrayList<>();
    private final int itemHeight;
    private E selected;
    private int scroll;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.itemHeight = itemHeight;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
        scroll = 0;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public List<E> children() {
        return children;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    /** Places the rows, scrolled, and gives back those wholly inside the list. */
    private List<E> visibleRows() {
        List<E> rows = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            E e = children.get(i);
            e.x = x + (width - ROW_WIDTH) / 2;
            e.y = y + 4 + i * itemHeight - scroll;
            e.width = ROW_WIDTH;
            e.height = itemHeight;
            // A row cut by an edge is left out of both drawing and clicks. The game draws such a
            // row clipped to the list.
            if (e.y >= y && e.y + itemHeight <= y + height) rows.add(e);
        }
        return rows;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        for (E e : visibleRows()) {
            if (e.isMouseOver(event.x(), event.y())) return e.mouseClicked(event, doubled);
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        int max = Math.max(0, children.size() * itemHeight + 8 - height);
        scroll = (int) Math.max(0, Math.min(max, scroll - vertical * itemHeight));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (E e : visibleRows()) {
            if (e == selected) {
                graphics.fill(e.x, e.y, e.x + e.width, e.y + e.height, 0xFFFFFFFF);
                graphics.fill(e.x + 1, e.y + 1, e.x + e.width - 1, e.y + e.height - 1, 0xFF000000);
            }
            e.extractContent(graphics, mouseX, mouseY, e.isMouseOver(mouseX, mouseY), delta);
        }
    }

    @Override
    public String toString() {
        return super.toString() + children.size() + " rows, selected: "
                + (selected != null ? selected.getNarration().getString() : "none");
    }

    public abstract static class Entry<E extends Entry<E>> {
        int x, y, width, height;

        public int getContentXMiddle() {
            return x + width / 2;
        }

        public int getContentY() {
            return y;
        }

        public int getHeight() {
            return height;
        }

        boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
            return false;
        }
    }
}
