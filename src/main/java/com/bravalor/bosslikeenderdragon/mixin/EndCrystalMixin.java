/*
 * Vetoes damage to end crystals on the server when either the respawn crystals or the crystal
 * wards claim the hit. It also tells the fight's pillar animator whenever a crystal is destroyed,
 * along with whether a respawn is under way.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.dragon.BetterEndIsland;
import com.bravalor.bosslikeenderdragon.dragon.PillarAnimatorHolder;
import com.bravalor.bosslikeenderdragon.dragon.RespawnCrystals;
import com.bravalor.bosslikeenderdragon.dragon.attack.CrystalWards;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Crystals can be warded against damage by the respawn crystals or the crystal wards, and a
 * destroyed crystal notifies the fight's pillar animator.
 */
@Mixin(EndCrystal.class)
public abstract class EndCrystalMixin {

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void bosslike$wardedCrystal(DamageSource source, float damage,
            CallbackInfoReturnable<Boolean> cir) {
        // Off the server nothing is checked and vanilla handles the hit.
        if (!(((EndCrystal) (Object) this).m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The || short-circuits, so CrystalWards is not asked once RespawnCrystals has blocked the
        // damage.
        if (RespawnCrystals.blocksDamage(level, (EndCrystal) (Object) this, source)
                || CrystalWards.blocksDamage(level, (EndCrystal) (Object) this, source)) {
            // Setting a return value cancels hurt at its head, so the crystal reports false and
            // vanilla's damage handling never runs.
            cir.setReturnValue(false);
        }
    }

    /**
     * Runs before vanilla's destruction handling.
     */
    @Inject(method = "onDestroyedBy", at = @At("HEAD"))
    private void bosslike$collapsePillar(DamageSource source, CallbackInfo ci) {
        if (((EndCrystal) (Object) this).m_9236_() instanceof ServerLevel level) {
            EndDragonFight fight = level.m_8586_();
            // A null fight, or one without the animator, fails the instanceof and nothing is sent.
            if (fight instanceof PillarAnimatorHolder holder) {
                // Tell the animator whether a dragon respawn is in progress.
                boolean respawning = BetterEndIsland.respawnStage(fight) != null;
                holder.bosslike$pillarAnimator()
                        .onCrystalDestroyed(level, (EndCrystal) (Object) this, respawning);
            }
        }
    }
}
