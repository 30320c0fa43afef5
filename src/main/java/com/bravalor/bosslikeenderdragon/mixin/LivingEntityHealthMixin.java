/*
 * Rewrites the health argument of setHealth on every living entity: if the entity is a
 * DragonControllerHolder with a non-null controller, the controller's clamped value replaces it,
 * and otherwise the value passes through unchanged.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Routes every health change of an entity that carries a dragon controller through
 * {@link DragonController#clampHealthChange(float)} before it is applied.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHealthMixin {
    /**
     * Injecting at HEAD makes the returned float the argument the rest of setHealth uses.
     */
    @ModifyVariable(method = "setHealth", at = @At("HEAD"), argsOnly = true)
    private float bosslike$holdDragonHealthFloor(float health) {
        if (this instanceof DragonControllerHolder holder) {
            DragonController controller = holder.bosslike$getControllerIfCreated();
            // With a null controller, the requested health falls through unchanged.
            if (controller != null) {
                return controller.clampHealthChange(health);
            }
        }
        return health;
    }
}
