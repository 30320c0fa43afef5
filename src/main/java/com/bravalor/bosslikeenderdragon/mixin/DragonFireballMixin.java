/*
 * Rewrites the lingering cloud a dragon fireball spawns when it hits, and reports the hit to the
 * breath attacks. The wrap sits on the addFreshEntity call inside onHit, so the cloud is reshaped
 * and the impact handled before vanilla adds the cloud to the level. Only bomb-tagged fireballs
 * are touched, and only while the fight system is on. Every other spawn passes through unchanged.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.attack.BreathAttacks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Control the fallout of a breath bomb: reshape the cloud that forms on detonation from the config
 * and hand the impact to the breath attacks.
 */
@Mixin(DragonFireball.class)
public abstract class DragonFireballMixin extends AbstractHurtingProjectile {

    /**
     * Exists only to satisfy the superclass constructor, so the class compiles against
     * AbstractHurtingProjectile.
     */
    private DragonFireballMixin(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @WrapOperation(
            method = "onHit",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;"
                            + "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean bosslike$shortenBombCloud(Level level, Entity entity,
            Operation<Boolean> original) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        if (cfg.fight() && entity instanceof AreaEffectCloud cloud
                && this.m_19880_().contains(BreathAttacks.BOMB_TAG)) {
            // Rain-tagged bombs get at least 1 tick and plain bombs at least 20, so a configured
            // bombCloudDurationTicks of 5 becomes 20. Both floors keep duration positive for the
            // division below.
            int duration = this.m_19880_().contains(BreathAttacks.RAIN_TAG)
                    ? Math.max(1, cfg.perchedRainCloudDurationTicks)
                    : Math.max(20, cfg.bombCloudDurationTicks);
            cloud.m_19734_(duration);
            cloud.m_19712_(cfg.bombCloudStartRadius);
            // Splits the gap between bombCloudMaxRadius and the value read back from m_19743_ by
            // duration, which is never zero here.
            cloud.m_19738_((cfg.bombCloudMaxRadius - cloud.m_19743_()) / duration);
            if (level instanceof ServerLevel serverLevel) {
                BreathAttacks.onBombImpact(serverLevel, (DragonFireball) (Object) this, cfg);
            }
        }
        // Always runs, so the cloud still enters the level whether or not it was reshaped.
        return original.call(level, entity);
    }
}
