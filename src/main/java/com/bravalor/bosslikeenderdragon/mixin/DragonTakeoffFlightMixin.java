/*
 * Retunes waypoint picking during takeoff by rewriting navigateToNextPathNode: the 20.0F height
 * variance is swapped for a configured value, and each waypoint's y passes through the dragon's
 * controller cap before the Vec3 is constructed.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonTakeoffPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the waypoint height variance and caps waypoint altitude for the takeoff phase.
 */
@Mixin(DragonTakeoffPhase.class)
public abstract class DragonTakeoffFlightMixin extends AbstractDragonPhaseInstance {
    /**
     * Exists only to satisfy the superclass constructor at compile time; the mixin is merged,
     * never instantiated on its own.
     */
    private DragonTakeoffFlightMixin(EnderDragon dragon) {
        super(dragon);
    }

    /**
     * Every 20.0F literal in the method is routed here, and the config is read on each waypoint
     * pick.
     */
    @ModifyConstant(method = "navigateToNextPathNode", constant = @Constant(floatValue = 20.0F))
    private float bosslike$flightHeightVariance(float original) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // A negative setting clamps to zero, so -2 gives 0 and 15 stays 15; with the overhaul
        // disabled, the original 20.0F is returned.
        return cfg.enabled ? Math.max(0.0F, cfg.flightHeightVariance) : original;
    }

    /**
     * Passes the y of each new path waypoint through the dragon's controller altitude cap.
     */
    @ModifyArg(
            method = "navigateToNextPathNode",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;<init>(DDD)V"),
            index = 1
    )
    private double bosslike$capWaypointAltitude(double x, double y, double z) {
        // Only y (index 1) is replaced by the result, with x and z left as they were. This runs
        // even when the config is disabled.
        return ((DragonControllerHolder) this.f_31176_).bosslike$getController().capWaypointAltitude(x, y, z);
    }
}
