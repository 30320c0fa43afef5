/*
 * Lets other code overwrite the charge-player phase's timeSinceCharge field by casting a
 * DragonChargePlayerPhase instance to this interface.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DragonChargePlayerPhase.class)
public interface DragonChargePlayerPhaseAccessor {
    @Accessor("timeSinceCharge")
    void bosslike$setTimeSinceCharge(int value);
}
