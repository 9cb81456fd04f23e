/* Stand-in for Brigadier's command tree node: a literal (no type) or an argument, with its children. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> type;
    public final SuggestionProvider<S> suggestions;
    public final Command<S> command;
    public final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
    }

    /** Reads this node's token: the argument's value, or the literal's own name where the line has it. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        if (!reader.getRemaining().startsWith(name)) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        reader.setCursor(reader.getCursor() + name.length());
        return name;
    }
}
