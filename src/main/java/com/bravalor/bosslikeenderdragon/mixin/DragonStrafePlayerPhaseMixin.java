/*
 * Hooks the strafe phase's entity spawn. After vanilla adds a dragon fireball on the server, it
 * passes that fireball and the phase's target field to the dragon's fight controller. The
 * controller is reached by casting the inherited f_31176_ to DragonControllerHolder.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonStrafePlayerPhase;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wrap each fireball spawn the strafe performs and report it, with the strafe's target, to the
 * fight controller.
 */
@Mixin(DragonStrafePlayerPhase.class)
public abstract class DragonStrafePlayerPhaseMixin extends AbstractDragonPhaseInstance {

    /**
     * Shadowed from the strafe phase. It can be null and is handed to onStrafeFireball as is.
     */
    @Shadow
    @Nullable
    private LivingEntity f_31353_;

    private DragonStrafePlayerPhaseMixin(EnderDragon dragon) {
        super(dragon);
    }

    @WrapOperation(
            method = "doServerTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;"
                            + "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean bosslike$extraFireballs(Level world, Entity entity,
            Operation<Boolean> original) {
        // Vanilla's spawn runs first, so the controller only hears about fireballs that actually
        // entered the level.
        boolean added = original.call(world, entity);
        // Client levels and entities that are not fireballs are skipped.
        if (added && world instanceof ServerLevel level && entity instanceof DragonFireball ball) {
            ((DragonControllerHolder) this.f_31176_)
                    .bosslike$getController().onStrafeFireball(level, ball, this.f_31353_);
        }
        // Vanilla's own result is returned unchanged.
        return added;
    }
}
