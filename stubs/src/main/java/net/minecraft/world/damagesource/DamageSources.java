// Stand-in for Minecraft 1.20.1's DamageSources: makes the damage sources of vanilla's fight and the mod,
// each damage type with a fixed set of tags.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Here there is one shared instance with fixed tag sets, while vanilla builds sources from
 * registry data, where types such as generic_kill carry more tags.
 */
public final class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();

    private DamageSources() {
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return new DamageSource(DamageTypes.MOB_ATTACK, Set.of(), attacker);
    }

    public DamageSource m_269515_() {
        return new DamageSource(DamageTypes.FLY_INTO_WALL, Set.of(DamageTypeTags.BYPASSES_ARMOR), null);
    }

    public DamageSource m_269254_() {
        return new DamageSource(DamageTypes.DRAGON_BREATH, Set.of(DamageTypeTags.BYPASSES_ARMOR), null);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, Set.of(), player);
    }

    public DamageSource genericKill() {
        return new DamageSource(DamageTypes.f_286979_, Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY), null);
    }

    public DamageSource explosion(@Nullable Entity source) {
        return new DamageSource(DamageTypes.EXPLOSION,
                Set.of(DamageTypeTags.IS_EXPLOSION, DamageTypeTags.ALWAYS_HURTS_ENDER_DRAGONS), source);
    }

    public DamageSource indirectMagic(@Nullable Entity owner) {
        return new DamageSource(DamageTypes.INDIRECT_MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR), owner);
    }
}
