package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonHoldingPatternPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Adjust the circling flight pattern: configurable height variance and capped waypoint altitude.
 * Vanilla numbers stay untouched while the fight system is off.
 */
@Mixin(DragonHoldingPatternPhase.class)
public abstract class DragonFlightMixin extends AbstractDragonPhaseInstance {

    /**
     * Only there so the class compiles against the superclass; it is never called.
     */
    private DragonFlightMixin(EnderDragon dragon) {
        super(dragon);
    }

    /** The flight height variance, replacing vanilla's 20. */
    @ModifyConstant(method = "navigateToNextPathNode", constant = @Constant(floatValue = 20.0f))
    private float bosslike$flightHeightVariance(float original) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // A negative configured variance is clamped to 0.
        return cfg.fight() ? Math.max(0.0f, cfg.flightHeightVariance) : original;
    }

    /** Cap the Y vanilla picks for this waypoint. */
    @ModifyArg(
            method = "navigateToNextPathNode",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;"
                            + "<init>(DDD)V"),
            index = 1)
    private double bosslike$capWaypointAltitude(double x, double y, double z) {
        // Index 1 is the Y argument of the Vec3 constructor. There is no fight() check here, so
        // every waypoint Y goes through the controller. The cast expects f_31176_ to implement
        // DragonControllerHolder.
        return ((DragonControllerHolder) this.f_31176_).bosslike$getController()
                .capWaypointAltitude(x, y, z);
    }
}
