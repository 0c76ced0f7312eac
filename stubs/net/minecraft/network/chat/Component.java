// Stand-in for Minecraft's Component (not the game's code): a tree of literal and translatable text.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The whole tree's text, in order. */
    String getString();

    MutableComponent copy();

    /** Hands each piece of the tree's text, in order, to out with the style it shows in. */
    void visit(BiConsumer<Style, String> out, Style parent);
}
