// Stand-in for Minecraft 1.20.1's Attribute: a living entity's numeric attribute with its default.
package net.minecraft.world.entity.ai.attributes;

public final class Attribute {
    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
