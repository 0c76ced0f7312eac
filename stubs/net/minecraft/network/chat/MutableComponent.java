// Stand-in for Minecraft's MutableComponent (not the game's code): a text node with a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /**
     * Every format is taken as a colour here. The game sets formats such as bold and italic as
     * they are and uses only colour formats as a colour.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        return withStyle(s -> s.withColor(format));
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        visit((s, piece) -> sb.append(piece), Style.EMPTY);
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public void visit(BiConsumer<Style, String> out, Style parent) {
        Style own = style.applyTo(parent);
        out.accept(own, text != null ? text : format());
        for (Component sibling : siblings) sibling.visit(out, own);
    }

    /** The key's text in the game language with %s, %n$s and %% filled in; a missing key shows as itself. */
    private String format() {
        String pattern = Language.getInstance().getOrDefault(key);
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String arg = "%";
            if (!"%".equals(m.group(2))) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (!"s".equals(m.group(2)) || i >= args.length) return pattern; // as the game, which can't format it
                // A Component argument is flattened to its plain text here, so its own style and
                // click event never reach visit. In the game the argument keeps them.
                arg = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(arg));
        }
        return m.appendTail(sb).toString();
    }
}
