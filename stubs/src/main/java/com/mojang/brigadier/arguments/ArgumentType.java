// Stand-in for Mojang's Brigadier ArgumentType: reads one word of a command line as a value of T.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
