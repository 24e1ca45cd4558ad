// Stand-in for brigadier (not served by any registry here): a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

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
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        String remaining = reader.getRemaining();
        if (!remaining.startsWith(literal)
                || remaining.length() > literal.length() && remaining.charAt(literal.length()) != ' ') {
            throw new CommandSyntaxException("Incorrect argument for command");
        }
        reader.setCursor(reader.getCursor() + literal.length());
    }

    @Override
    public void listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Matches the typed prefix case-sensitively through the builder; brigadier compares
        // literal and input in lower case.
        builder.suggest(literal);
    }
}
