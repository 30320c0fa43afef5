/*
 * Exposes five fields of EndDragonFight as getters generated by Mixin's @Accessor. Other code uses
 * them to read the boss bar event, respawn progress, exit portal position, respawn crystals and
 * respawn timer.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to the dragon fight's private state.
 */
@Mixin(EndDragonFight.class)
public interface EnderDragonFightAccessor {

    @Accessor("dragonEvent")
    ServerBossEvent bosslike$getDragonEvent();

    @Accessor("respawnStage")
    @Nullable
    DragonRespawnAnimation bosslike$getRespawnStage();

    @Accessor("portalLocation")
    @Nullable
    BlockPos bosslike$getExitPortalLocation();

    @Accessor("respawnCrystals")
    @Nullable
    List<EndCrystal> bosslike$getRespawnCrystals();

    @Accessor("respawnTime")
    int bosslike$getRespawnTime();
}
