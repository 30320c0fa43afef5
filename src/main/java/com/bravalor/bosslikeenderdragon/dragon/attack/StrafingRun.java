/*
 * Runs a strafing attack as a small state machine that the owner advances by calling tick once per
 * server tick after start returns true. start chooses a lane centred on the player, fixes one
 * flight height from the terrain under it and puts the dragon in the charge-player phase. APPROACH
 * steers to a point behind the lane start, RUN flies the lane while sweeping for hits, and RECOVER
 * climbs briefly before handing the dragon to another phase. Players struck are recorded by UUID,
 * so each is hit at most once per run. If the dragon leaves the charge phase by other means, the
 * next tick cancels the run.
 */
package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.dragon.FightStage;
import com.bravalor.bosslikeenderdragon.mixin.DragonChargePlayerPhaseAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Lines up a low pass along a lane through a player, marks the lane on the ground while
 * approaching, then knocks aside and damages every player the dragon crosses during the run.
 */
public class StrafingRun {
    /**
     * Length of the RECOVER climb, in ticks, before the run ends.
     */
    private static final int RECOVER_TICKS = 20;

    private enum State { NONE, APPROACH, RUN, RECOVER }

    private final DragonController controller;
    private final EnderDragon dragon;
    private State state = State.NONE;
    private int ticks;
    /**
     * Both lane ends sit at runY, so the lane is level even over uneven ground.
     */
    private Vec3 lineStart = Vec3.f_82478_;
    private Vec3 lineEnd = Vec3.f_82478_;
    private Vec3 approachPoint = Vec3.f_82478_;
    private double runY;
    /**
     * Dragon position on the previous RUN tick; it is the start of the segment swept for hits.
     */
    private Vec3 lastPos = Vec3.f_82478_;
    /**
     * UUIDs of players already struck in this run; start clears it.
     */
    private final Set<UUID> hits = new HashSet<>();

    public StrafingRun(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public boolean isActive() {
        return state != State.NONE;
    }

    public boolean start(ServerLevel level, OverhaulConfig cfg, ServerPlayer player, String reason) {
        Vec3 toPlayer = new Vec3(player.m_20185_() - dragon.m_20185_(), 0, player.m_20189_() - dragon.m_20189_());
        // If the player is less than one block away horizontally (squared length under 1), the
        // dragon's forward direction is used so a near-zero vector is never normalized.
        Vec3 dir = toPlayer.m_82556_() < 1.0 ? DragonFx.forward(dragon) : toPlayer.m_82541_();
        double half = cfg.strafingRunLength / 2.0;
        Vec3 center = new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_());
        // The lane runs half the configured length on each side of the player: with a length of
        // 40, it starts 20 blocks before the player and ends 20 after.
        Vec3 start = center.m_82546_(dir.m_82490_(half));
        Vec3 end = center.m_82549_(dir.m_82490_(half));

        List<Integer> heights = new ArrayList<>();
        // Samples the surface every 3 blocks from the lane start; a length of 40 gives samples at
        // 0, 3, ..., 39, so the far end is only sampled when the length is a multiple of 3.
        for (double d = 0; d <= cfg.strafingRunLength; d += 3.0) {
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            int y = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274446_(p)).m_123342_();
            // Skips samples whose surface is within one block of the level's minimum height, which
            // is what a column with no blocks returns.
            if (y > level.m_141937_() + 1) {
                heights.add(y);
            }
        }
        // With no ground anywhere along the lane, the run is refused and no state changes.
        if (heights.isEmpty()) {
            return false;
        }
        Collections.sort(heights);
        // Takes the median height, so one tall pillar does not lift the lane. Heights 60, 62, 64,
        // 70, 90 give index 2 = 64, and a strafingRunHeight of 8 gives runY 72. With an even count
        // the upper middle value is used.
        runY = heights.get(heights.size() / 2) + cfg.strafingRunHeight;
        lineStart = new Vec3(start.f_82479_, runY, start.f_82481_);
        lineEnd = new Vec3(end.f_82479_, runY, end.f_82481_);
        // The approach point is 14 blocks behind the lane start and 6 above it, so the dragon
        // arrives already lined up with the lane.
        approachPoint = lineStart.m_82546_(dir.m_82490_(14.0)).m_82520_(0, 6, 0);
        state = State.APPROACH;
        ticks = 0;
        hits.clear();
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31385_);
        chargePhase().m_31207_(approachPoint);
        level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 10.0F, 0.9F);
        controller.debug("Strafing run started ({}) through {} (run y={})", reason, player.m_7755_().getString(), (int) runY);
        return true;
    }

    public void cancel(String reason) {
        if (state != State.NONE) {
            controller.debug("Strafing run cancelled in {}: {}", state, reason);
        }
        state = State.NONE;
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        if (state == State.NONE) {
            return;
        }
        // Any phase other than charge-player means other logic took over, so the run is dropped
        // without touching the phase.
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31385_) {
            cancel("phase changed to " + dragon.m_31157_().m_31415_().m_7309_());
            return;
        }
        ((DragonChargePlayerPhaseAccessor) chargePhase()).bosslike$setTimeSinceCharge(0);
        // Keeps the charge phase's own charge timer at zero while the run lasts.
        ticks++;
        switch (state) {
            case APPROACH -> tickApproach(level, cfg);
            case RUN -> tickRun(level, cfg);
            case RECOVER -> tickRecover(cfg);
            default -> { }
        }
    }

    private void tickApproach(ServerLevel level, OverhaulConfig cfg) {
        // Re-targets every tick because the charge phase's target could otherwise be changed
        // elsewhere.
        chargePhase().m_31207_(approachPoint);
        steer(approachPoint.m_82546_(dragon.m_20182_()), cfg.strafingRunApproachSpeed, 0.25);
        if (ticks % 2 == 0) {
            drawWarningLine(level);
        }
        boolean linedUp = dragon.m_20182_().m_82554_(approachPoint) < 8.0;
        // The run begins once the dragon is within 8 blocks of the approach point and the minimum
        // warning time has passed, or unconditionally at the approach time limit.
        if ((linedUp && ticks >= cfg.strafingRunMinWarningTicks) || ticks >= cfg.strafingRunMaxApproachTicks) {
            state = State.RUN;
            ticks = 0;
            // Seeds lastPos so the first hit sweep starts where the run began.
            lastPos = dragon.m_20182_();
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 12.0F, 1.1F);
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11893_, SoundSource.HOSTILE, 8.0F, 0.8F);
        }
    }

    private void tickRun(ServerLevel level, OverhaulConfig cfg) {
        chargePhase().m_31207_(lineEnd);
        Vec3 pos = dragon.m_20182_();
        // Uses runY as the vertical target, so a dragon that drifted up or down is pulled back to
        // lane height.
        Vec3 toEnd = new Vec3(lineEnd.f_82479_ - pos.f_82479_, runY - pos.f_82480_, lineEnd.f_82481_ - pos.f_82481_);
        steer(toEnd, cfg.strafingRunSpeed, 0.5);
        if (ticks % 2 == 0) {
            drawWarningLine(level);
        }
        // Checks the whole segment moved this tick, so a fast dragon cannot pass a player between
        // two samples.
        checkHits(level, cfg, lastPos, pos);
        lastPos = pos;
        // A breath trail is laid every 5 ticks, only when it is enabled and the fight stage is
        // ENRAGED or later.
        if (cfg.strafingRunBreathTrail && controller.stage().atLeast(FightStage.ENRAGED) && ticks % 5 == 0) {
            Vec3 ground = DragonFx.findGround(level, pos, 12);
            if (ground != null) {
                DragonFx.breathCloud(level, dragon, ground, cfg.chargeBreathTrailCloudRadius,
                        cfg.chargeBreathTrailCloudDurationTicks);
            }
        }
        // The pass ends within 5 blocks of the lane end, or at the run time limit if the dragon
        // never gets there.
        if (toEnd.m_165924_() < 5.0 || ticks >= cfg.strafingRunMaxTicks) {
            state = State.RECOVER;
            ticks = 0;
            controller.debug("Strafing run finished its pass, hit {} player(s)", hits.size());
        }
    }

    private void tickRecover(OverhaulConfig cfg) {
        // Forward plus 0.8 upward, normalized in steer, makes the dragon climb away.
        steer(DragonFx.forward(dragon).m_82520_(0, 0.8, 0), 1.0, 0.3);
        if (ticks >= RECOVER_TICKS) {
            state = State.NONE;
            // Starts the dive cooldown before releasing the phase.
            controller.dive().startCooldown(cfg.diveCooldownTicks);
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
        }
    }

    private void checkHits(ServerLevel level, OverhaulConfig cfg, Vec3 from, Vec3 to) {
        Vec3 path = new Vec3(lineEnd.f_82479_ - lineStart.f_82479_, 0, lineEnd.f_82481_ - lineStart.f_82481_);
        // Push directions come from the lane, not from the dragon's actual motion; a degenerate
        // lane falls back to the dragon's forward direction.
        Vec3 pathDir = path.m_82556_() < 1.0e-4 ? DragonFx.forward(dragon) : path.m_82541_();
        for (ServerPlayer player : controller.participants(level)) {
            if (hits.contains(player.m_20148_())) {
                continue;
            }
            Vec3 p = player.m_20182_();
            // Only players from 7 blocks below to 3 blocks above the dragon's current height can
            // be hit.
            if (p.f_82480_ < to.f_82480_ - 7.0 || p.f_82480_ > to.f_82480_ + 3.0) {
                continue;
            }
            if (horizontalDistanceToSegment(p, from, to) > cfg.strafingRunHitWidth) {
                continue;
            }
            hits.add(player.m_20148_());
            // The sign of the dot product with the lane's left normal (-z, x) picks the shove
            // side. With pathDir (1,0,0) the normal is (0,0,1), so a player at a greater z than
            // the dragon gets side > 0 and is pushed toward +z.
            double side = (p.f_82479_ - to.f_82479_) * (-pathDir.f_82481_) + (p.f_82481_ - to.f_82481_) * pathDir.f_82479_;
            Vec3 sideDir = new Vec3(-pathDir.f_82481_, 0, pathDir.f_82479_)
                    .m_82490_(side >= 0 ? 1.0 : -1.0);
            // Mostly sideways with 0.4 of the lane direction added: (0.4,0,1) normalizes to about
            // (0.37,0,0.93).
            Vec3 push = sideDir.m_82549_(pathDir.m_82490_(0.4)).m_82541_();
            DragonFx.knockback(player, push.f_82479_, push.f_82481_, cfg.strafingRunKnockback, cfg.strafingRunKnockbackUp);
            // Base damage is scaled by the controller's damage multiplier.
            DragonFx.hit(level, dragon, player, cfg.strafingRunDamage * controller.damageMultiplier());
            level.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 3, 0.4, 0.3, 0.4, 0.0);
            level.m_8767_(ParticleTypes.f_123797_, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 20, 0.4, 0.5, 0.4, 0.3);
            level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_12314_, SoundSource.HOSTILE, 2.0F, 0.6F);
        }
    }

    /** Marks the lane from start to end with breath particles on the ground below it. */
    private void drawWarningLine(ServerLevel level) {
        Vec3 path = lineEnd.m_82546_(lineStart);
        double length = path.m_165924_();
        for (double d = 0; d <= length; d += 1.5) {
            // Places particles every 1.5 blocks; Math.max prevents division by zero on a
            // zero-length lane.
            Vec3 p = lineStart.m_82549_(path.m_82490_(d / Math.max(length, 1.0)));
            int y = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274446_(p)).m_123342_();
            if (y > level.m_141937_() + 1) {
                level.m_8767_(DragonFx.BREATH, p.f_82479_, y + 0.3, p.f_82481_, 2, 0.2, 0.05, 0.2, 0.0);
            }
        }
    }

    private void steer(Vec3 direction, double speed, double blend) {
        // Near-zero directions are ignored so normalizing never divides by zero.
        if (direction.m_82556_() < 1.0e-4) {
            return;
        }
        Vec3 desired = direction.m_82541_().m_82490_(speed);
        // Vertical speed is clamped to [-1, 1], so steep targets cannot cause extreme climbs or
        // dives.
        desired = new Vec3(desired.f_82479_, Mth.m_14008_(desired.f_82480_, -1.0, 1.0), desired.f_82481_);
        // Blends current motion toward the desired velocity; 0.25 on approach turns gently, 0.5 on
        // the run turns harder.
        dragon.m_20256_(dragon.m_20184_().m_165921_(desired, blend));
        if (direction.m_165925_() > 1.0e-4) {
            // Converts atan2(x, z) to degrees and offsets it from 180; the yaw then turns by at
            // most diveTurnSpeed per tick.
            float targetYaw = 180.0F - (float) Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.295776F;
            dragon.m_146922_(Mth.m_14148_(dragon.m_146908_(), targetYaw, BosslikeEnderDragon.config().diveTurnSpeed));
            dragon.f_31085_ = 0.0F;
        }
    }

    /**
     * Projects p onto segment ab in the horizontal plane with t clamped to [0, 1]; a degenerate
     * segment measures to a. Example: a=(0,0), b=(10,0), p=(4,3) gives t=0.4, closest point (4,0),
     * distance 3, and p=(-2,0) clamps to t=0, distance 2.
     */
    private static double horizontalDistanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        double abx = b.f_82479_ - a.f_82479_;
        double abz = b.f_82481_ - a.f_82481_;
        double lenSqr = abx * abx + abz * abz;
        double t = lenSqr < 1.0e-6 ? 0
                : Mth.m_14008_(((p.f_82479_ - a.f_82479_) * abx + (p.f_82481_ - a.f_82481_) * abz) / lenSqr, 0, 1);
        double cx = a.f_82479_ + abx * t - p.f_82479_;
        double cz = a.f_82481_ + abz * t - p.f_82481_;
        return Math.sqrt(cx * cx + cz * cz);
    }

    /**
     * Returns the manager's charge-player phase instance even when that phase is not current.
     */
    private DragonChargePlayerPhase chargePhase() {
        return dragon.m_31157_().m_31418_(EnderDragonPhase.f_31385_);
    }
}
