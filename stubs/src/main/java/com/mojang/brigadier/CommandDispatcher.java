// Stand-in for Mojang's Brigadier CommandDispatcher: holds the command trees and parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** A later command with the same first word replaces the earlier one. */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Runs a command line (no leading slash): words separated by single spaces, each matching a literal or
     * reading an argument of a child of the node before. Returns the command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> children = List.copyOf(roots.values());
        ArgumentBuilder<S, ?> node = null;
        int cursor = 0;
        while (true) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) {
                end = input.length();
            }
            node = match(children, input.substring(cursor, end), source, arguments, input, cursor);
            if (end == input.length()) {
                break;
            }
            cursor = end + 1;
            children = node.getArguments();
            if (children.isEmpty()) {
                throw new CommandSyntaxException(() -> "Incorrect argument for command", input, cursor);
            }
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw unknown(input, input.length());
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The child this word selects: a literal first, else an argument that reads it. */
    private ArgumentBuilder<S, ?> match(List<? extends ArgumentBuilder<S, ?>> children, String word, S source,
                                        Map<String, Object> arguments, String input, int cursor)
            throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && child.getRequirement().test(source)) {
                return child;
            }
        }
        @Nullable CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    failure = new CommandSyntaxException(e.getRawMessage(), input, cursor);
                }
            }
        }
        throw failure != null ? failure : unknown(input, cursor);
    }

    private static CommandSyntaxException unknown(String input, int cursor) {
        return new CommandSyntaxException(() -> "Unknown or incomplete command", input, cursor);
    }
}
