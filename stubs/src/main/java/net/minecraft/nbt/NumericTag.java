// Stand-in for Minecraft 1.20.1's NumericTag: any number tag, readable as any number type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();
}
