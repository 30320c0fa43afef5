/*
 * Keeps a list of pillar jobs, at most one per spike column, and advances each of them once per
 * tick. A collapse job is created when a crystal on a spike is destroyed. A rise job is created by
 * riseIfMissing, either from outside or from the post-load scan that finds crystals standing where
 * no pillar is. A rise may first run a warning countdown through PillarShove. It then places
 * layers a band at a time, shoving entities before each band and rescuing them after. Jobs whose
 * spike top is not loaded are paused instead of dropped.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;

import org.jspecify.annotations.Nullable;

/** Animates obsidian pillars: a pillar collapses when its crystal is destroyed and grows back,
 *  after an optional warning, when it is rebuilt. Unfinished rises with a crystal on top are
 *  resumed after a load. */
public class PillarAnimator {

    /**
     * rise picks the direction, duration is the length of the moving stage, warning is the
     * countdown before a rise, and top is the upper height. ticks is a one-element array because
     * record components are final but the counter must change.
     */
    private record Job(SpikeFeature.EndSpike spike, boolean rise, int duration, int warning, int top, int[] ticks) {
    }

    private final List<Job> jobs = new ArrayList<>();
    /** Spikes already checked for an unfinished rise since load. */
    private final Set<Long> checkedAfterLoad = new HashSet<>();

    public void onCrystalDestroyed(ServerLevel level, EndCrystal crystal, boolean respawning) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // Crystals removed while respawning leave their pillar standing.
        if (!cfg.fight() || !cfg.crystalsDestroyPillars || respawning) {
            return;
        }
        SpikeFeature.EndSpike spike = spikeUnder(level, crystal);
        if (spike != null) {
            int top = BetterEndIsland.active()
                    ? BetterEndIsland.standingTop(level, spike)
                    : PillarStyle.topY(spike);
            // A collapse has no warning, so its counter starts at 0 and the first tick is tick 1.
            start(new Job(spike, false, cfg.pillarCollapseTicks, 0, top, new int[]{0}));
        }
    }

    /** Starts growing a spike's pillar back. Returns false when the pillar is already standing. */
    public boolean riseIfMissing(ServerLevel level, SpikeFeature.EndSpike spike) {
        // The block two below the crystal height is the probe: if a pillar block is there, the
        // pillar counts as standing and no job starts.
        if (PillarStyle.isPillarBlock(level.m_8055_(
                new BlockPos(spike.m_66886_(), PillarStyle.crystalY(spike) - 2, spike.m_66893_())))) {
            return false;
        }
        // Without shoving there is no warning, so the counter starts at 0 and the rise begins on
        // the first tick.
        int warning = PillarShove.enabled() ? BosslikeEnderDragon.config().pillarRiseWarningTicks : 0;
        // The counter starts negative: the warning plays until it reaches zero, then the rise begins.
        start(new Job(spike, true, BosslikeEnderDragon.config().pillarRebuildTicks, warning,
                PillarStyle.builtTop(level, spike), new int[]{-warning}));
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        if (cfg.debugLogging || Platform.get().isDevelopment()) {
            BosslikeEnderDragon.LOGGER.info("[debug] Pillar at {}, {} grows back after a {}-tick warning",
                    spike.m_66886_(), spike.m_66893_(), warning);
        }
        return true;
    }

    public void cancelAll() {
        jobs.clear();
    }

    /** One job per pillar; the newest replaces any older one. */
    private void start(Job job) {
        // Spikes are matched by x and z only, so a new job of either kind replaces whatever job
        // the pillar had.
        jobs.removeIf(other -> sameSpike(other.spike, job.spike));
        jobs.add(job);
    }

    /**
     * Returns the first spike whose bounds contain the crystal's position and whose crystal
     * height, less two, the crystal is at or above. A crystal anywhere else gives null, and no
     * collapse starts.
     */
    private static SpikeFeature.@Nullable EndSpike spikeUnder(ServerLevel level, EndCrystal crystal) {
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(level)) {
            if (spike.m_66905_().m_82390_(crystal.m_20182_())
                    && crystal.m_20186_() >= PillarStyle.crystalY(spike) - 2) {
                return spike;
            }
        }
        return null;
    }

    private static boolean sameSpike(SpikeFeature.EndSpike a, SpikeFeature.EndSpike b) {
        return a.m_66886_() == b.m_66886_() && a.m_66893_() == b.m_66893_();
    }

    public void tick(ServerLevel level) {
        resumeInterruptedRises(level);
        jobs.removeIf(job -> {
            BlockPos top = new BlockPos(job.spike.m_66886_(), job.spike.m_66899_(), job.spike.m_66893_());
            // Keeping the job without advancing its counter pauses it until the area is loaded
            // again.
            if (!level.m_46749_(top)) {
                return false;
            }
            // With a warning of 40, the counter goes -39, -38 and so on to 0 over forty ticks. The
            // first of these, -39, equals 1 - warning and marks the warning's start. The rise
            // proper runs from tick 1 to duration.
            int tick = ++job.ticks[0];
            if (job.rise && tick <= 0) {
                PillarShove.warn(level, job.spike, PillarStyle.groundY(level, job.spike),
                        tick == 1 - job.warning, tick);
                return false;
            }
            if (job.rise) {
                tickRise(level, job.spike, tick, job.duration, job.top);
            } else {
                tickCollapse(level, job.spike, tick, job.duration, job.top);
            }
            // Returning true removes the job after the tick on which the counter reaches its
            // duration.
            return tick >= job.duration;
        });
    }

    /** A crystal standing where no pillar is means a rise was cut short, for example by a restart;
     *  those pillars grow back. Each spike is checked once, until ten have been checked. */
    private void resumeInterruptedRises(ServerLevel level) {
        // Once ten distinct spikes are recorded, the scan stops for good until the animator is
        // recreated.
        if (checkedAfterLoad.size() >= 10 || !BosslikeEnderDragon.config().fight()) {
            return;
        }
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(level)) {
            // The key leaves out height, because a spike is identified by its column.
            long key = BlockPos.m_121882_(spike.m_66886_(), 0, spike.m_66893_());
            BlockPos top = new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_());
            // A spike is marked only when the check on its top succeeds; otherwise it stays
            // unmarked and is tried again on a later tick.
            if (!checkedAfterLoad.contains(key) && level.m_143340_(top)) {
                checkedAfterLoad.add(key);
                boolean crystalOnTop = !level.m_6443_(EndCrystal.class, spike.m_66905_(),
                        crystal -> crystal.m_6084_() && crystal.m_20186_() >= PillarStyle.crystalY(spike) - 2).isEmpty();
                // Spikes that already have a job are skipped. riseIfMissing still declines when
                // the pillar is in place, so only the log line depends on an actual rise starting.
                if (crystalOnTop && jobs.stream().noneMatch(job -> sameSpike(job.spike, spike))
                        && riseIfMissing(level, spike)) {
                    BosslikeEnderDragon.LOGGER.info(
                            "Pillar at {}, {} has a crystal but was never finished (a restart mid-rise); growing it back",
                            spike.m_66886_(), spike.m_66893_());
                }
            }
        }
    }

    private void tickCollapse(ServerLevel level, SpikeFeature.EndSpike spike, int tick, int duration, int top) {
        int ground = PillarStyle.groundY(level, spike);
        // Everything above just over the crystal height goes at once; the rest sinks toward the ground.
        int start = Math.min(top, PillarStyle.crystalY(spike) + 2);
        // On the first tick, everything from just above the start height up to the top is cleared
        // in one step.
        if (tick == 1 && top > start) {
            PillarStyle.clearLayers(level, spike, start + 1, top, 3);
        }
        // Each tick clears the band between the previous and current fractions of the drop from
        // start to ground. With a duration of 20, tick 5 clears from 0.20 to 0.25 of the drop. On
        // the last tick the fraction is 1, so the whole span has been cleared.
        int from = start - Mth.m_14165_((start - ground) * ((tick - 1) / (double) duration));
        int to = start - Mth.m_14165_((start - ground) * (tick / (double) duration));
        PillarStyle.clearLayers(level, spike, Math.max(ground, to), from, 3);
        double cx = spike.m_66886_() + 0.5;
        double cz = spike.m_66893_() + 0.5;
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50080_.m_49966_());
        double spread = PillarStyle.bodyRadius(spike);
        DragonFx.particles(level, dust, cx, Math.max(ground, to), cz, 40, spread * 0.7, 1.5, spread * 0.7, 0.3);
        if (tick == 1) {
            DragonFx.particles(level, ParticleTypes.f_123812_, cx, PillarStyle.crystalY(spike) - 1, cz, 1, 0.0, 0.0,
                    0.0, 0.0);
        }
        // The sound plays on ticks 1, 4, 7 and so on.
        if (tick % 3 == 1) {
            level.m_6263_(null, cx, Math.max(ground, to), cz, SoundEvents.f_144108_, SoundSource.BLOCKS, 5.0F, 0.5F);
        }
        // The crater and the final effects come only on the last tick, after all the layers are
        // cleared.
        if (tick == duration) {
            PillarStyle.leaveCrater(level, spike, ground);
            DragonFx.particles(level, ParticleTypes.f_123813_, cx, ground + 1.0, cz, 8, spread, 1.0, spread, 0.0);
            level.m_6263_(null, cx, ground, cz, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, 0.6F);
        }
    }

    private void tickRise(ServerLevel level, SpikeFeature.EndSpike spike, int tick, int duration, int top) {
        int ground = PillarStyle.groundY(level, spike);
        // The pit is filled before any layer is placed, so the rise starts from level ground.
        if (tick == 1) {
            PillarStyle.fillPit(level, spike, ground, 2);
        }
        int from = riseTop(top, ground, tick - 1, duration);
        int to = riseTop(top, ground, tick, duration);
        // Push entities out of the way before the new layers are placed.
        PillarShove.shove(level, spike, ground, to);
        PillarStyle.placeLayers(level, spike, ground, from, to, 2);
        // The crown, pad and ground repairs happen once, on the last tick, when the top has
        // reached its full height.
        if (tick == duration) {
            if (BetterEndIsland.active()) {
                BetterEndIsland.breakOpen(level, spike, 2);
            }
            PillarStyle.placeCrown(level, spike, ground, 2);
            PillarStyle.levelPad(level, spike, ground, 2);
            PillarStyle.repairGround(level, spike, ground, 2);
        }
        PillarShove.rescue(level, spike, ground, to);
        double cx = spike.m_66886_() + 0.5;
        double cz = spike.m_66893_() + 0.5;
        double spread = PillarStyle.bodyRadius(spike);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50080_.m_49966_()),
                cx, to, cz, 12, spread * 0.6, 0.3, spread * 0.6, 0.1);
        if (tick % 3 == 1) {
            level.m_6263_(null, cx, to, cz, SoundEvents.f_144111_, SoundSource.BLOCKS, 4.0F, 0.5F);
        }
    }

    /** Height of the growing top at a tick, rising evenly from the ground and never above the top. */
    static int riseTop(int top, int ground, int tick, int duration) {
        // With top 100, ground 60 and duration 40, tick 10 gives a fraction of 0.25 and an offset
        // of 40 × 0.25 = 10, so the height is 70. At tick 0 the offset is 0 and the result is the
        // ground height.
        double fraction = Mth.m_14008_(tick / (double) duration, 0.0, 1.0);
        return Math.min(top, ground + Mth.m_14165_((top - ground) * fraction));
    }
}
