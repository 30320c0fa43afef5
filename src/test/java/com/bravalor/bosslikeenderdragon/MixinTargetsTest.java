package com.bravalor.bosslikeenderdragon;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.DragonFightTicker;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Every mixin target loads through the Mixin host with its mixins applied (defaultRequire is 1). */
class MixinTargetsTest {
    private static final List<String> TARGETS = List.of(
            "net.minecraft.world.level.dimension.end.EndDragonFight",
            "net.minecraft.world.level.levelgen.feature.SpikeFeature",
            "net.minecraft.world.level.levelgen.feature.EndPodiumFeature",
            "net.minecraft.world.entity.boss.enderdragon.EndCrystal",
            "net.minecraft.world.entity.boss.enderdragon.EnderDragon",
            "net.minecraft.world.entity.LivingEntity",
            "net.minecraft.world.entity.projectile.DragonFireball",
            "net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonDeathPhase",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonStrafePlayerPhase",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonHoldingPatternPhase",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingApproachPhase",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonTakeoffPhase",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase",
            "net.minecraft.world.entity.boss.enderdragon.phases.DragonHoverPhase");

    @Test
    void everyTargetLoadsWithItsMixins() throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String target : TARGETS) {
            assertDoesNotThrow(() -> Class.forName(target, true, loader), target);
        }
        assertTrue(DragonFightTicker.class.isAssignableFrom(
                Class.forName("net.minecraft.world.level.dimension.end.EndDragonFight", false, loader)));
        assertTrue(DragonControllerHolder.class.isAssignableFrom(
                Class.forName("net.minecraft.world.entity.boss.enderdragon.EnderDragon", false, loader)));
    }
}
