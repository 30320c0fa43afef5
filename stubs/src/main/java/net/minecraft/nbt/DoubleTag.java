// Stand-in for Minecraft 1.20.1's DoubleTag: a double in saved data.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}
