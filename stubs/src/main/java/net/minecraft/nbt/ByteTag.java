// Stand-in for Minecraft 1.20.1's ByteTag: a byte in saved data (booleans are stored as 0 or 1).
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}
