/* Stand-in for Brigadier's CommandDispatcher: parses and runs typed command lines, and completes partly typed ones. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.children.add(command.build());
    }

    /** Runs the line (without its slash); throws where it does not parse or ends on a node that runs nothing. */
    public int execute(String input) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(reader, arguments, true);
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        return node.command.run(new CommandContext<>(arguments));
    }

    /** Offers, for the last partly typed token, the names of the literals and the suggestions of the arguments that may stand there. */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node;
        try {
            node = walk(reader, arguments, false);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException(e);
        }
        CommandContext<S> context = new CommandContext<>(arguments);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : node.children) {
            SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
            if (child.type == null && child.name.toLowerCase().startsWith(builder.getRemainingLowerCase())) builder.suggest(child.name);
            futures.add(child.suggestions != null ? child.suggestions.getSuggestions(context, builder) : builder.buildFuture());
        }
        CompletableFuture<Suggestions>[] all = futures.toArray(new CompletableFuture[0]);
        return CompletableFuture.allOf(all).thenApply(done -> new Suggestions(futures.stream().flatMap(f -> f.join().getList().stream()).toList()));
    }

    /**
     * Follows the line down the tree, one space-separated token a node. With toEnd, every token must
     * parse; else the walk stops before the last token (the one being typed) and leaves the reader there.
     */
    private CommandNode<S> walk(StringReader reader, Map<String, Object> arguments, boolean toEnd) throws CommandSyntaxException {
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int start = reader.getCursor();
            CommandSyntaxException error = new CommandSyntaxException("Unknown or incomplete command", reader);
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.children) {
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() ? reader.peek() == ' ' : toEnd) {
                        if (child.type != null) arguments.put(child.name, value);
                        next = child;
                        break;
                    }
                    error = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                if (toEnd) throw error;
                reader.setCursor(start);
                return node;
            }
            node = next;
            if (reader.canRead()) {
                reader.skip();
                if (toEnd && !reader.canRead()) throw new CommandSyntaxException("Unknown or incomplete command", reader);
            }
        }
        return node;
    }
}
