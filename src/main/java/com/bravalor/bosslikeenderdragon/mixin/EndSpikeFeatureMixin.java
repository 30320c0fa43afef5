/*
 * Adjusts end spike generation at four points. It can skip placement outright, replace the list of
 * spikes for a level, drop the guarded check that builds crystal cages, and restyle each spike
 * once vanilla has built it. PillarLayout decides the layout, CrystalCages the skip and cage
 * toggles, and PillarStyle the restyle.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.bravalor.bosslikeenderdragon.dragon.CrystalCages;
import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;
import com.bravalor.bosslikeenderdragon.dragon.PillarStyle;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SpikeConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * End pillars: an optional New End with no pillars at all, overridable pillar layouts, toggleable
 * crystal cages, and the style pass over each finished pillar.
 */
@Mixin(SpikeFeature.class)
public abstract class EndSpikeFeatureMixin {

    /**
     * Both conditions must hold. A non-empty spike list, or a New End with pillars, lets vanilla
     * place as usual.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void bosslike$noPillarsInNewEnd(
            FeaturePlaceContext<SpikeConfiguration> context,
            CallbackInfoReturnable<Boolean> cir) {
        // An empty spike list in a New End without pillars: report success without placing anything.
        if (context.m_159778_().m_68119_().isEmpty() && CrystalCages.newEndWithoutPillars()) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Static because the target method is static. It replaces the list vanilla would compute for
     * the level.
     */
    @Inject(method = "getSpikesForLevel", at = @At("HEAD"), cancellable = true)
    private static void bosslike$randomPillarLayout(
            WorldGenLevel level,
            CallbackInfoReturnable<List<SpikeFeature.EndSpike>> cir) {
        List<SpikeFeature.EndSpike> layout = PillarLayout.override(level);
        // A null layout means no override, so vanilla builds its own list.
        if (layout != null) {
            cir.setReturnValue(layout);
        }
    }

    /** The crystal cages around guarded spikes. */
    @WrapOperation(
            method = "placeSpike",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/feature/"
                            + "SpikeFeature$EndSpike;isGuarded()Z"))
    private boolean bosslike$noCrystalCages(SpikeFeature.EndSpike spike,
            Operation<Boolean> original) {
        // with cages disabled the spike is never guarded
        return original.call(spike) && CrystalCages.keepCages();
    }

    /**
     * Injected at the end of placeSpike, after the isGuarded wrap has already been consulted, so
     * the restyle sees the finished spike with or without a cage.
     */
    @Inject(method = "placeSpike", at = @At("TAIL"))
    private void bosslike$stylePillar(
            ServerLevelAccessor level,
            RandomSource random,
            SpikeConfiguration config,
            SpikeFeature.EndSpike spike,
            CallbackInfo ci) {
        // Called for every spike vanilla places, whether or not cages are kept.
        PillarStyle.restyle(level, spike);
    }
}
