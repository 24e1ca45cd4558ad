// Stand-in for brigadier (not served by any registry here): holds the registered command trees,
// parses input word by word against the nodes the source may use, runs the command reached
// and completes the last word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Keeps the builder itself as a root and returns nothing; brigadier builds a node, merges it
     * with any root of the same name and returns that node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        Command<S> command = null;
        while (reader.canRead()) {
            ArgumentBuilder<S, ?> node = parseChild(reader, context, children);
            command = node.getCommand();
            children = node.getArguments();
            if (reader.canRead()) {
                reader.skip();
                command = null;
            }
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(context);
    }

    /**
     * Takes the raw text and source, where brigadier completes a ParseResults.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = roots;
        try {
            while (reader.getRemaining().indexOf(' ') >= 0) {
                children = parseChild(reader, context, children).getArguments();
                if (!reader.canRead()) {
                    return CompletableFuture.completedFuture(new Suggestions(List.of()));
                }
                reader.skip();
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.canUse(source)) {
                    child.listSuggestions(context, builder);
                }
            }
            return builder.buildFuture();
        } catch (CommandSyntaxException exception) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
    }

    /**
     * Takes the first usable child that parses, in registration order; brigadier prefers a
     * matching literal and weighs every branch that parses.
     */
    private ArgumentBuilder<S, ?> parseChild(StringReader reader, CommandContext<S> context,
                                             List<ArgumentBuilder<S, ?>> children) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = new CommandSyntaxException("Incorrect argument for command");
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            reader.setCursor(start);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
                return child;
            } catch (CommandSyntaxException exception) {
                failure = exception;
            }
        }
        throw failure;
    }
}
