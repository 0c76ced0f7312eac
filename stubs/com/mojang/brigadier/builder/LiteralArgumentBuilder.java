// Stand-in for Brigadier's LiteralArgumentBuilder (not Mojang's code): a node matched by a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Matches a bare prefix, whereas Brigadier also needs a space or the end after the word;
        // here the dispatcher stub checks that instead.
        if (!reader.getRemaining().startsWith(literal)) throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), start);
        reader.setCursor(start + literal.length());
    }
}
