/*
 * After vanilla builds the exit portal podium, hands the same level and position from the
 * placement context to ExitPortalAltar.decorate.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.dragon.ExitPortalAltar;

import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Dress the bare exit portal after vanilla builds it.
 */
@Mixin(EndPodiumFeature.class)
public abstract class EndPodiumFeatureMixin {

    /**
     * TAIL runs after vanilla's placement has finished, and the boolean vanilla returns is left as
     * it is.
     */
    @Inject(method = "place", at = @At("TAIL"))
    private void bosslike$decorateExitPortal(
            FeaturePlaceContext<NoneFeatureConfiguration> context,
            CallbackInfoReturnable<Boolean> cir) {
        // Called on every placement, with no config check here.
        ExitPortalAltar.decorate(context.m_159774_(), context.m_159777_());
    }
}
