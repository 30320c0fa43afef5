// Stand-in for Minecraft 1.20.1's MobEffects: the effects the mod and vanilla's breath give.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19602_ = new MobEffect("instant_damage");
    public static final MobEffect f_216964_ = new MobEffect("darkness");

    private MobEffects() {
    }
}
