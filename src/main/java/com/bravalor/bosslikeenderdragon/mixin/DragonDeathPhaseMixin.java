package com.bravalor.bosslikeenderdragon.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonDeathPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the dying dragon's health would be set to zero, the death retreat may take over instead.
 * If the retreat doesn't begin, vanilla runs.
 */
@Mixin(DragonDeathPhase.class)
public abstract class DragonDeathPhaseMixin {

    @WrapOperation(
            method = "doServerTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;"
                            + "setHealth(F)V"))
    private void bosslike$retreatIntoRift(EnderDragon dragon, float health,
            Operation<Void> original) {
        // Only a zero or negative health starts the retreat. The checks short-circuit, so begin()
        // runs only on the server with a controller-holding dragon. A false result from begin()
        // falls through to vanilla.
        if (health <= 0.0f && dragon.m_9236_() instanceof ServerLevel level
                && dragon instanceof DragonControllerHolder holder
                && holder.bosslike$getController()
                        .deathRetreat().begin(level, BosslikeEnderDragon.config())) {
            // retreat owns the dragon now
        } else {
            // Reached for positive health, on a non-server level, or when the retreat declined.
            // When the retreat begins, setHealth is skipped and the dragon keeps its current
            // health.
            original.call(dragon, health);
        }
    }
}
