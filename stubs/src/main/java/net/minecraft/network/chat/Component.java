// Stand-in for Minecraft 1.20.1's chat Component: plain text; '§' colour codes pass through.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    @Override
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    /** The translation key stands for the text; the stand-in has no language files. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key);
    }
}
