// Stand-in for Minecraft 1.20.1's DamageTypeTags: the damage-type tags the mod and the dragon fight test.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

/**
 * Sources get these tags only from the fixed sets in DamageSources, not from data-pack files.
 */
public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = new TagKey<>("bypasses_invulnerability");
    public static final TagKey<DamageType> f_268738_ = BYPASSES_INVULNERABILITY;
    public static final TagKey<DamageType> f_268745_ = new TagKey<>("is_fire");
    public static final TagKey<DamageType> IS_EXPLOSION = new TagKey<>("is_explosion");
    public static final TagKey<DamageType> BYPASSES_ARMOR = new TagKey<>("bypasses_armor");
    public static final TagKey<DamageType> ALWAYS_HURTS_ENDER_DRAGONS = new TagKey<>("always_hurts_ender_dragons");

    private DamageTypeTags() {
    }
}
