package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.mixin.EnderDragonFightAccessor;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.EndDragonFight;

/**
 * Protection for the crystals placed to respawn the dragon while a respawn is running.
 */
public final class RespawnCrystals {
    private RespawnCrystals() {}

    /**
     * Whether the crystal would ignore this damage anyway: a tagged hit on an immune crystal, or a hit
     * caused by the dragon.
     */
    public static boolean ignoredByVanilla(EndCrystal crystal, DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268745_) && crystal.m_5825_() || source.m_7639_() instanceof EnderDragon;
    }

    /**
     * Whether a hit on one of the fight's respawn crystals is blocked while a respawn stage is active.
     * A blocked hit shows a small particle burst and a sound at the crystal.
     */
    public static boolean blocksDamage(ServerLevel level, EndCrystal crystal, DamageSource source) {
        // Runs first so a hit the crystal would shrug off anyway is never blocked and plays no
        // block effect.
        if (ignoredByVanilla(crystal, source)) return false;
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        if (!cfg.fight() || !cfg.protectRespawnCrystals) return false;
        // A damage type with this tag always gets through, even while a respawn is running.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        EndDragonFight fight = level.m_8586_();
        if (fight == null) return false;
        List<EndCrystal> respawnCrystals = ((EnderDragonFightAccessor) fight).bosslike$getRespawnCrystals();
        // Only crystals in the fight's respawn list are protected, and only while a respawn stage
        // is active; a null list protects nothing.
        if (BetterEndIsland.respawnStage(fight) == null || respawnCrystals == null || !respawnCrystals.contains(crystal))
            return false;
        // The burst and sound play only when the hit is actually blocked.
        level.m_8767_(ParticleTypes.f_123808_, crystal.m_20185_(), crystal.m_20186_() + 1.0, crystal.m_20189_(), 10, 0.5, 0.5, 0.5, 0.2);
        level.m_6263_(null, crystal.m_20185_(), crystal.m_20186_(), crystal.m_20189_(), SoundEvents.f_12346_, SoundSource.NEUTRAL, 1.0f, 1.2f);
        return true;
    }
}
