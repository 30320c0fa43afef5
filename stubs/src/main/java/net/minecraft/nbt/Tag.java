// Stand-in for Minecraft 1.20.1's NBT Tag: one value of saved data, known by its type id.
package net.minecraft.nbt;

/** Ids: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound. */
public interface Tag {
    byte getId();
}
