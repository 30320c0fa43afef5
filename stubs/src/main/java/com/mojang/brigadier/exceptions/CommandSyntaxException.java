// Stand-in for Mojang's Brigadier CommandSyntaxException: a command line that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

import org.jspecify.annotations.Nullable;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, 0);
    }

    /** getMessage points at cursor in input: "... at position 15: ...ike stage <--[HERE]". */
    public CommandSyntaxException(Message message, @Nullable String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        if (input == null) {
            return message.getString();
        }
        int start = Math.max(0, cursor - 10);
        return message.getString() + " at position " + cursor + ": "
                + (start > 0 ? "..." : "") + input.substring(start, cursor) + "<--[HERE]";
    }
}
