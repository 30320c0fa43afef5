// Stand-in for Minecraft 1.20.1's DamageTypes: the damage-type keys used by the mod and by vanilla's fight.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

/**
 * Only these seven keys exist here, a small part of vanilla's damage types.
 */
public final class DamageTypes {
    public static final ResourceKey<DamageType> f_286979_ = ResourceKey.create("generic_kill");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.create("player");
    public static final ResourceKey<DamageType> MOB_ATTACK = ResourceKey.create("mob");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = ResourceKey.create("fly_into_wall");
    public static final ResourceKey<DamageType> DRAGON_BREATH = ResourceKey.create("dragon_breath");
    public static final ResourceKey<DamageType> EXPLOSION = ResourceKey.create("explosion");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = ResourceKey.create("indirect_magic");

    private DamageTypes() {
    }
}
