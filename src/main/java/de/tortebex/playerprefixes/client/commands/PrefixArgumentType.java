package de.tortebex.playerprefixes.client.commands;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A prefix is one token that may hold any character but a space, e.g. "&c[Admin]", or a quoted
 * string for a prefix with spaces.
 */
public class PrefixArgumentType implements ArgumentType<String> {

    public static PrefixArgumentType prefix() {
        return new PrefixArgumentType();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if(reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) return reader.readQuotedString();

        int start = reader.getCursor();
        while(reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
