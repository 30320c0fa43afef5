/*
 * Lets other code replace the hover phase's targetLocation vector by casting a DragonHoverPhase
 * instance to this interface, with the Mixin framework supplying the setter body.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import net.minecraft.world.entity.boss.enderdragon.phases.DragonHoverPhase;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DragonHoverPhase.class)
public interface DragonHoverPhaseAccessor {
    @Accessor("targetLocation")
    void bosslike$setTargetLocation(Vec3 value);
}
