// Stand-in for Minecraft 1.20.1's Attributes: max health and knockback resistance.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute(20.0);
    public static final Attribute f_22278_ = new Attribute(0.0);

    private Attributes() {
    }
}
