/*
 * Keeps pillar-top end crystals warded against damage until players break the ward by standing in
 * a ring around the pillar's base. The static blocksDamage runs from the crystal damage hook,
 * finds a dragon in the level and reaches that dragon's CrystalWards instance through its
 * controller, so the per-fight told set lives with the controller. tick runs every TICK_INTERVAL
 * values of the dragon's counter, scans each spike's box for tagged crystals and builds
 * per-crystal progress in tickWard until breakWard strips the tag. clearAll strips every tag and
 * resets progress.
 */
package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.dragon.PillarStyle;
import com.bravalor.bosslikeenderdragon.dragon.RespawnCrystals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.Vec3;

/**
 * Crystal wards for pillar-top end crystals.
 *
 * <p>A warded crystal ignores most damage while a dragon is alive. Players
 * break a ward by standing inside the ring around its pillar until enough
 * progress has built up; once broken, the crystal can be damaged normally.
 */
public class CrystalWards {
    /**
     * Tag string that marks a crystal as warded; blocksDamage, breakWard and clearAll remove it,
     * and only crystals carrying it are scanned by tick.
     */
    public static final String WARD_TAG = "bosslikeenderdragon.warded";

    private static final int TICK_INTERVAL = 2;

    private final DragonController controller;
    private final EnderDragon dragon;

    /**
     * Ward progress keyed by crystal UUID; an entry grows while players are in the ring and
     * shrinks otherwise, and is removed when the ward breaks or cleared by clearAll.
     */
    private final Map<UUID, Integer> progress = new HashMap<>();
    /** "playerUUID crystalUUID" pairs that have already been told the crystal is warded. */
    private final Set<String> told = new HashSet<>();

    public CrystalWards(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    /** Whether this crystal carries the ward tag. */
    public static boolean isWarded(EndCrystal crystal) {
        return crystal.m_19880_().contains(WARD_TAG);
    }

    /**
     * Adding the tag is all it takes: tick picks the crystal up on its next run and blocksDamage
     * starts refusing hits.
     */
    public void ward(EndCrystal crystal) {
        crystal.m_20049_(WARD_TAG);
    }

    /**
     * Called from the end-crystal damage hook. Returns {@code true} when the hit
     * should be cancelled because the crystal is still warded, and tells the
     * attacking player about the ward.
     */
    public static boolean blocksDamage(ServerLevel level, EndCrystal crystal, DamageSource source) {
        // Sources that RespawnCrystals reports as ignored are never blocked, and the config
        // switches, the tag and the two source checks below come before the dragon search.
        if (RespawnCrystals.ignoredByVanilla(crystal, source)) {
            return false;
        }
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        if (!cfg.fight()
                || !cfg.crystalWards
                || !isWarded(crystal)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_19390_()) {
            return false;
        }
        EnderDragon dragon = null;
        // The first candidate passing both checks is used; its controller's told set records the
        // warning below.
        for (EnderDragon candidate : level.m_8857_()) {
            if (candidate.m_6084_() && !candidate.m_21224_()) {
                dragon = candidate;
                break;
            }
        }
        if (dragon == null) {
            // No one left to fight over it: release the ward, damage goes through.
            crystal.m_20137_(WARD_TAG);
            return false;
        }
        level.m_8767_(ParticleTypes.f_123808_,
                crystal.m_20185_(), crystal.m_20186_() + 1.0, crystal.m_20189_(), 10, 0.5, 0.5, 0.5, 0.2);
        level.m_6263_(null, crystal.m_20185_(), crystal.m_20186_(), crystal.m_20189_(),
                SoundEvents.f_12346_, SoundSource.HOSTILE, 1.5f, 1.2f);
        if (source.m_7639_() instanceof ServerPlayer player) {
            ((DragonControllerHolder) dragon).bosslike$getController().crystalWards()
                    .tellWarded(player, crystal, cfg);
        }
        return true;
    }

    private void tellWarded(ServerPlayer player, EndCrystal crystal, OverhaulConfig cfg) {
        // The key is the player UUID, a space and the crystal UUID, so each player is told once
        // per crystal; tick later parses the part after the space to prune it.
        if (told.add(player.m_20148_() + " " + crystal.m_20148_())) {
            DragonFx.message(List.of(player), cfg.messageCrystalWarded);
        }
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        // Because tickWard only runs when dragon.f_19797_ is even, its own checks against 6 and 10
        // fire on multiples of 6 and 10.
        if (!cfg.crystalWards || dragon.f_19797_ % TICK_INTERVAL != 0) {
            return;
        }
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(level)) {
            for (EndCrystal crystal : level.m_6443_(EndCrystal.class, spike.m_66905_(),
                    CrystalWards::isWarded)) {
                tickWard(level, cfg, spike, crystal);
            }
        }
        // Every 200 counter values, entries whose UUID no longer resolves in the level are pruned;
        // for told pairs only the crystal half is checked.
        if (dragon.f_19797_ % 200 == 0) {
            progress.keySet().removeIf(id -> level.m_8791_(id) == null);
            told.removeIf(pair -> level.m_8791_(
                    UUID.fromString(pair.substring(pair.indexOf(' ') + 1))) == null);
        }
    }

    private void tickWard(ServerLevel level, OverhaulConfig cfg, SpikeFeature.EndSpike spike, EndCrystal crystal) {
        double ringRadius = PillarStyle.wardRingRadius(spike);
        double groundY = PillarStyle.groundY(level, spike);
        // The ring centre is the middle of the spike's block column at the pillar's ground height.
        Vec3 center = new Vec3(spike.m_66886_() + 0.5, groundY, spike.m_66893_() + 0.5);

        int inRing = 0;
        for (ServerPlayer player : controller.participants(level)) {
            double dx = player.m_20185_() - center.f_82479_;
            double dz = player.m_20189_() - center.f_82481_;
            double distanceSqr = dx * dx + dz * dz;
            // Over the pillar itself the surface would be its top, so measure
            // against the pillar's ground level instead.
            double pillarReach = PillarStyle.footprint(spike) - 0.5;
            double standingOn = distanceSqr < pillarReach * pillarReach
                    ? groundY : surfaceY(level, player.m_20185_(), player.m_20189_(), groundY);
            // The reach test is horizontal only; height is judged separately, within 3 blocks of
            // the surface under the player.
            boolean inSameRing = distanceSqr <= (ringRadius + 1.0) * (ringRadius + 1.0)
                    && Math.abs(player.m_20186_() - standingOn) <= 3.0;
            if (inSameRing) {
                inRing++;
            }
        }

        // At least 1, so a zero or negative config value still needs one run of progress and never
        // divides by zero below.
        int needed = Math.max(1, cfg.crystalWardBreakTicks);
        int current = progress.getOrDefault(crystal.m_20148_(), 0);
        // Progress grows with each player in the ring (up to three) and decays
        // while the ring is empty.
        current = inRing > 0
                ? current + TICK_INTERVAL * Math.min(inRing, 3)
                : Math.max(0, current - TICK_INTERVAL * 2);
        progress.put(crystal.m_20148_(), current);

        if (current >= needed) {
            breakWard(level, crystal, center);
            return;
        }

        // Draws RING_POINTS markers on the surface around the ring, with extra markers stacked
        // higher at every fifth point.
        if (dragon.f_19797_ % 6 == 0) {
            for (int i = 0; i < RING_POINTS; i++) {
                double angle = 2.0 * Math.PI * i / RING_POINTS;
                double px = center.f_82479_ + Math.cos(angle) * ringRadius;
                double pz = center.f_82481_ + Math.sin(angle) * ringRadius;
                double py = surfaceY(level, px, pz, groundY);
                DragonFx.particles(level, ParticleTypes.f_123810_, px, py + 0.3, pz, 1, 0.0, 0.0, 0.0, 0.0);
                if (i % 5 == 0) {
                    DragonFx.particles(level, ParticleTypes.f_123810_, px, py + 1.2, pz, 1, 0.0, 0.0, 0.0, 0.0);
                    DragonFx.particles(level, ParticleTypes.f_123810_, px, py + 2.1, pz, 1, 0.0, 0.0, 0.0, 0.0);
                    DragonFx.particles(level, ParticleTypes.f_123810_, px, py + 0.3, pz, 0, 0.0, 0.12, 0.0, 1.0);
                }
            }
        }
        if (current > 0) {
            // Lights a share of the ring proportional to progress; at 50 of 200, 40 * 50 / 200
            // gives 10 points.
            int lit = Mth.m_14167_((float) RING_POINTS * current / needed);
            for (int i = 0; i < lit; i++) {
                double angle = 2.0 * Math.PI * i / RING_POINTS;
                double px = center.f_82479_ + Math.cos(angle) * ringRadius;
                double pz = center.f_82481_ + Math.sin(angle) * ringRadius;
                DragonFx.particles(level, ParticleTypes.f_123748_, px, surfaceY(level, px, pz, groundY) + 0.5, pz, 1,
                        0.0, 0.0, 0.0, 0.0);
            }
            // Progress starts at 0 and moves in even steps, so this matches multiples of 20; with
            // one or two players each multiple is reached, with three only multiples of 60.
            if (inRing > 0 && current % 20 < TICK_INTERVAL) {
                // Pitch rises with progress, from 0.8 at the start to 1.2 halfway and toward 1.6
                // near the break.
                float pitch = 0.8f + 0.8f * current / needed;
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12376_, SoundSource.HOSTILE, 1.5f, pitch);
            }
        }
        if (dragon.f_19797_ % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123808_,
                    crystal.m_20185_(), crystal.m_20186_() + 1.0, crystal.m_20189_(), 6, 0.6, 0.6, 0.6, 0.05);
            // While the ward holds, the crystal's beam points at the pillar base.
            if (!controller.finalStand().isActive()) {
                // Skipped while the final stand is active; breakWard clears the target under the
                // same condition.
                crystal.m_31052_(BlockPos.m_274561_(center.f_82479_, groundY, center.f_82481_));
            }
        }
    }

    /**
     * Standable surface height at the given column near {@code groundY}, or
     * {@code groundY} when none is found in range.
     */
    private static double surfaceY(ServerLevel level, double x, double z, double groundY) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // The heightmap value is accepted only within 10 below to 16 above groundY, so a column
        // over the void or over the pillar top is not used directly.
        int top = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        if (top >= groundY - 10 && top <= groundY + 16) {
            return top;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans down the same window for the highest y where the state at y fails the m_83281_
        // test and the one above passes it, returning the height just above y.
        for (int y = (int) groundY + 16; y >= (int) groundY - 10; y--) {
            if (!level.m_8055_(pos.m_122178_(bx, y, bz)).m_60812_(level, pos).m_83281_()
                    && level.m_8055_(pos.m_122178_(bx, y + 1, bz)).m_60812_(level, pos).m_83281_()) {
                return y + 1.0;
            }
        }
        return groundY;
    }

    private void breakWard(ServerLevel level, EndCrystal crystal, Vec3 center) {
        crystal.m_20137_(WARD_TAG);
        // Dropping the entry means a crystal warded again starts from zero progress.
        progress.remove(crystal.m_20148_());
        if (!controller.finalStand().isActive()) {
            crystal.m_31052_(null);
        }
        level.m_8767_(ParticleTypes.f_123810_,
                crystal.m_20185_(), crystal.m_20186_() + 1.0, crystal.m_20189_(), 40, 0.8, 0.8, 0.8, 0.15);
        level.m_8767_(ParticleTypes.f_123748_,
                center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 30, 2.0, 0.5, 2.0, 0.0);
        level.m_6263_(null, crystal.m_20185_(), crystal.m_20186_(), crystal.m_20189_(),
                SoundEvents.f_11983_, SoundSource.HOSTILE, 3.0f, 0.8f);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11738_, SoundSource.HOSTILE, 3.0f, 1.2f);
        DragonFx.message(controller.participants(level), BosslikeEnderDragon.config().messageWardBroken);
        controller.debug("Crystal ward broken at {}", crystal.m_20183_().m_123344_());
    }

    /**
     * The told set is left as it is, so players already warned about a crystal are not warned
     * again.
     */
    public void clearAll(ServerLevel level) {
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(level)) {
            for (EndCrystal crystal : level.m_6443_(EndCrystal.class, spike.m_66905_(),
                    CrystalWards::isWarded)) {
                crystal.m_20137_(WARD_TAG);
            }
        }
        progress.clear();
    }

    /**
     * 40 points space ring markers 9 degrees apart; every fifth point, 8 in all, gets the taller
     * marker.
     */
    private static final int RING_POINTS = 40;
}
