package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;

/**
 * Removes the iron bar cages around end crystals on the pillars when the config turns them off.
 */
public final class CrystalCages {
    private CrystalCages() {}

    /** Whether the "End Without Pillars" option is in effect. */
    public static boolean newEndWithoutPillars() {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        return cfg.fight()
                && (cfg.firstDragonSummoning || BetterEndIsland.active())
                && cfg.newEndWithoutPillars;
    }

    public static boolean keepCages() {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        return !cfg.fight() || cfg.crystalCages;
    }

    /** Removes the iron bars on caged pillar tops; false while a caged pillar isn't loaded yet. */
    public static boolean removeExisting(ServerLevel level, DragonController controller) {
        if (keepCages() || BetterEndIsland.active()) return true;
        boolean done = true;
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(level)) {
            if (!spike.m_66902_()) continue;
            BlockPos top = new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_());
            if (!level.m_46749_(top)) { done = false; continue; } // the pillar isn't loaded yet
            int removed = 0;
            for (BlockPos pos : BlockPos.m_121940_(top.m_7918_(-2, 0, -2), top.m_7918_(2, 3, 2))) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50183_)) {
                    level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                    removed++;
                }
            }
            if (removed > 0) controller.debug("Removed a crystal cage ({} iron bars) on the pillar at {}, {}", removed, spike.m_66886_(), spike.m_66893_());
        }
        return done;
    }
}
