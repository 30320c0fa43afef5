// Stand-in for Minecraft 1.20.1's StringTag: a string in saved data.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public byte getId() {
        return 8;
    }
}
