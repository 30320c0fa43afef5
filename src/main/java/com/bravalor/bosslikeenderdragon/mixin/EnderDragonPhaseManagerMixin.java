package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.attack.PerchAttacks;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the dragon is perched and a perch attack is busy, phase changes are deferred to the
 * attack instead of being applied. Changes to the current phase, to dying and to hovering
 * pass through.
 */
@Mixin(EnderDragonPhaseManager.class)
public abstract class EnderDragonPhaseManagerMixin {

    @Shadow
    @Final
    private EnderDragon f_31409_;

    @Shadow
    private @Nullable DragonPhaseInstance f_31411_;

    @Inject(
        method = "setPhase",
        at = @At("HEAD"),
        cancellable = true
    )
    private void bosslike$holdPhaseDuringPerchAttack(EnderDragonPhase<?> phase, CallbackInfo ci) {
        DragonPhaseInstance current = f_31411_;
        // These checks come first and need no config or controller.
        if (current == null || f_31409_.m_9236_().m_5776_() || !current.m_7080_() || current.m_7309_() == EnderDragonPhase.f_31387_) {
            // Only a perched dragon on the server is held.
            return;
        }
        // Repeating the current phase, or going to f_31386_ or f_31387_, is never deferred.
        if (phase == current.m_7309_() || phase == EnderDragonPhase.f_31386_ || phase == EnderDragonPhase.f_31387_) {
            return;
        }
        if (!BosslikeEnderDragon.config().fight()) {
            return;
        }
        // Every EnderDragon carries the holder interface through EnderDragonMixin; this creates
        // the controller if needed.
        PerchAttacks attacks = ((DragonControllerHolder) f_31409_).bosslike$getController().perchAttacks();
        if (!attacks.isBusy()) {
            return;
        }

        // The phase is handed to the attack and the original setPhase is cancelled, so the dragon
        // keeps its current phase for now.
        attacks.deferPhase(phase);
        ci.cancel();
    }
}
