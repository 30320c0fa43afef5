// Stand-in for Minecraft 1.20.1's DragonRespawnAnimation: the respawn's stages and their timings.
package net.minecraft.world.level.dimension.end;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SpikeConfiguration;

public enum DragonRespawnAnimation {
    START {
        @Override
        public void tick(ServerLevel level, EndDragonFight fight, List<EndCrystal> crystals, int time, BlockPos portal) {
            BlockPos center = new BlockPos(0, 128, 0);
            for (EndCrystal crystal : crystals) {
                crystal.setBeamTarget(center);
            }
            fight.setRespawnStage(PREPARING_TO_SUMMON_PILLARS);
        }
    },
    PREPARING_TO_SUMMON_PILLARS {
        @Override
        public void tick(ServerLevel level, EndDragonFight fight, List<EndCrystal> crystals, int time, BlockPos portal) {
            // This stub only waits for tick 100; Minecraft also plays a level event at the arena
            // centre on several ticks before switching.
            if (time >= 100) {
                fight.setRespawnStage(SUMMONING_PILLARS);
            }
        }
    },
    SUMMONING_PILLARS {
        /** One 40-tick slot per spike: beams on it first, then it is cleared and rebuilt at the slot's end. */
        @Override
        public void tick(ServerLevel level, EndDragonFight fight, List<EndCrystal> crystals, int time, BlockPos portal) {
            boolean first = time % 40 == 0;
            boolean last = time % 40 == 39;
            if (!first && !last) {
                return;
            }
            List<SpikeFeature.EndSpike> spikes = SpikeFeature.getSpikesForLevel(level);
            int slot = time / 40;
            if (slot >= spikes.size()) {
                if (first) {
                    fight.setRespawnStage(SUMMONING_DRAGON);
                }
                return;
            }
            SpikeFeature.EndSpike spike = spikes.get(slot);
            int cx = spike.getCenterX();
            int cz = spike.getCenterZ();
            int height = spike.getHeight();
            if (first) {
                for (EndCrystal crystal : crystals) {
                    crystal.setBeamTarget(new BlockPos(cx, height + 1, cz));
                }
                return;
            }
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(cx - 10, height - 10, cz - 10), new BlockPos(cx + 10, height + 10, cz + 10))) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            level.explode(null, cx + 0.5, height, cz + 0.5, 5.0F);
            SpikeConfiguration config = new SpikeConfiguration(true, List.of(spike), new BlockPos(0, 128, 0));
            // A fresh ChunkGenerator is passed here; Minecraft passes the level's own generator.
            Feature.END_SPIKE.m_225028_(config, level, new ChunkGenerator(), RandomSource.create(), new BlockPos(cx, 45, cz));
        }
    },
    SUMMONING_DRAGON {
        @Override
        public void tick(ServerLevel level, EndDragonFight fight, List<EndCrystal> crystals, int time, BlockPos portal) {
            // Minecraft also plays a level event on some ticks before 100; this stub does nothing
            // on them.
            if (time == 0) {
                for (EndCrystal crystal : crystals) {
                    crystal.setBeamTarget(new BlockPos(0, 128, 0));
                }
            } else if (time >= 100) {
                fight.setRespawnStage(END);
                fight.m_64101_();
                for (EndCrystal crystal : crystals) {
                    crystal.setBeamTarget(null);
                    level.explode(crystal, crystal.getX(), crystal.getY(), crystal.getZ(), 6.0F);
                    crystal.m_146870_();
                }
            }
        }
    },
    END {
        @Override
        public void tick(ServerLevel level, EndDragonFight fight, List<EndCrystal> crystals, int time, BlockPos portal) {
        }
    };

    public abstract void tick(ServerLevel level, EndDragonFight fight, List<EndCrystal> crystals, int time, BlockPos portal);
}
