package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.mixin.DragonHoverPhaseAccessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The rift death: happens once per dragon. At 0 HP the dragon is held at 1 HP and hovers in place
 * for {@link #STRUGGLE_TICKS}, thrashing, while a rift opens away from the nearest participant. It is
 * then pulled into and through the rift plane. Once through (or when the pull times out) it is
 * moved to {@code minY - 30} and its death finishes there, out of sight.
 */
public class DeathRetreat {
    private enum State { NONE, STRUGGLE, PULLED }

    private static final int STRUGGLE_TICKS = 60;
    private static final int MAX_PULL_TICKS = 140;
    private static final int PULL_TICKS_TO_RIFT = 60;
    private static final double PULL_START_SPEED = 0.35;
    private static final double PULL_ACCELERATION = 0.035;
    private static final double PULL_MIN_TOP_SPEED = 1.1;
    private static final double PULL_MAX_TOP_SPEED = 2.4;
    private static final double RIFT_AHEAD = 24.0;
    private static final double RIFT_UP = 22.0;
    private static final double RIFT_MIN_ABOVE_GROUND = 14.0;
    private static final double RIFT_HALF_HEIGHT = 10.0;
    private static final double RIFT_HALF_WIDTH = 8.0;
    private static final double STRUGGLE_RISE = 6.0;
    private static final double LINE_UP_DISTANCE = 10.0;
    private static final double HIDE_BELOW_MIN_Y = 30.0;
    private static final int DEATH_TIME_SKIP = 150;

    /** Order in which the body segments crack. */
    private static final int[] HEAD_TO_TAIL = {0, 1, 2, 6, 7, 3, 4, 5};
    private static final int CRACK_EVERY = 20;

    private static final DustParticleOptions CRACK = DragonFx.dust(0xE0B0FF, 1.2f);

    private final DragonController controller;
    private final EnderDragon dragon;

    private State state = State.NONE;
    private boolean happened;
    private int ticks;
    private Vec3 start = Vec3.f_82478_;
    private Vec3 pos = Vec3.f_82478_;
    private Vec3 dir = new Vec3(0, 0, 1);
    private float yaw;
    private float dirYaw;
    private double pullTopSpeed = PULL_MIN_TOP_SPEED;
    private boolean linedUp;
    private RiftManager.@Nullable Rift rift;
    private @Nullable RiftCrossing crossing;

    public DeathRetreat(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public boolean isActive() {
        return state != State.NONE;
    }

    public boolean happened() {
        return happened;
    }

    /**
     * Tries to begin the death retreat instead of dying. Returns true when the retreat has started
     * (or is already running) — the caller must then NOT let the death proceed. Returns false when it
     * already happened, when the fight or the death rift is disabled, when no rift manager exists or
     * when the dragon has no fight.
     */
    public boolean begin(ServerLevel level, OverhaulConfig cfg) {
        if (state != State.NONE) {
            return true;
        }
        RiftManager manager = RiftManagerHolder.of(level);
        // Each refusal returns false so the normal death goes ahead; happened limits the retreat
        // to one per dragon.
        if (!cfg.fight() || !cfg.deathRift || happened || manager == null || dragon.m_31158_() == null) {
            return false;
        }
        // Away from the nearest participant (falls back to the dragon's facing).
        Vec3 away = DragonFx.forward(dragon);
        double best = Double.MAX_VALUE;
        // The nearest participant wins. Anyone within the 1.0 threshold is skipped, since their
        // direction from the dragon is unreliable. With no usable player, the facing vector is
        // kept.
        for (ServerPlayer player : controller.participants(level)) {
            Vec3 toDragon = new Vec3(dragon.m_20185_() - player.m_20185_(), 0,
                    dragon.m_20189_() - player.m_20189_());
            if (toDragon.m_82556_() < best && toDragon.m_82556_() > 1.0) {
                best = toDragon.m_82556_();
                away = toDragon;
            }
        }
        // If the chosen vector is near zero (e.g. facing straight up or down), the pull direction
        // falls back to +Z.
        dir = away.m_82556_() > 1.0e-4 ? away.m_82541_() : new Vec3(0, 0, 1);
        start = dragon.m_20182_();
        pos = start;
        yaw = dragon.m_146908_();
        dirYaw = RiftManager.yawFacing(new double[] {dir.f_82479_, dir.f_82481_});

        // The rift sits 24 out and 22 up, never closer to the ground than 14 blocks.
        Vec3 at = start.m_82549_(dir.m_82490_(RIFT_AHEAD)).m_82520_(0, RIFT_UP, 0);
        int ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                BlockPos.m_274446_(at)).m_123342_();
        // Example: start y 70 gives a rift at y 92. Ground at 85 lifts it to 85 + 14 = 99.
        at = new Vec3(at.f_82479_, Math.max(at.f_82480_, ground + RIFT_MIN_ABOVE_GROUND), at.f_82481_);

        // State is set before the controller calls, so isActive() is already true while they run.
        happened = true;
        state = State.STRUGGLE;
        linedUp = false;
        ticks = 0;
        // Defeat handling and all running attacks off.
        controller.onDefeated(level);
        controller.cancelAttacks("defeated");
        // The rift faces back along -dir, toward the dragon approaching it.
        rift = manager.open(level, at, RIFT_HALF_HEIGHT, RIFT_HALF_WIDTH, STRUGGLE_TICKS)
                .facing(-dir.f_82479_, -dir.f_82481_);
        // Without body effects, crossing stays null and tickPulled falls back to a plane test.
        crossing = cfg.riftBodyEffects ? new RiftCrossing(dragon, at, RiftCrossing.Mode.ENTER, dir) : null;

        // Held at 1 HP until the rift swallows it.
        controller.setHealthDirectly(1.0f);
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        if (!dragon.m_20067_()) {
            level.m_6798_(1028, dragon.m_20183_(), 0);
        }
        controller.debug("Death retreat started (rift at {}, {}, {})",
                (int) at.f_82479_, (int) at.f_82480_, (int) at.f_82481_);
        return true;
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        // After consume() the state is NONE and rift is null, so this is a no-op until the next
        // begin().
        if (state == State.NONE || rift == null) {
            return;
        }
        ticks++;
        // No crystal healing and no health change while the retreat runs.
        dragon.f_31086_ = null;
        if (dragon.m_21223_() != 1.0f) {
            controller.setHealthDirectly(1.0f);
        }
        // Keep the dragon in the hover phase; its target location is set to the scripted position.
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31387_) {
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        }

        if (state == State.STRUGGLE) {
            tickStruggle(level, cfg);
        } else {
            tickPulled(level);
        }
        ((DragonHoverPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_))
                .bosslike$setTargetLocation(pos);
    }

    /** 60 ticks: rises ~6 blocks, thrashes, crack wave and lightning. */
    private void tickStruggle(ServerLevel level, OverhaulConfig cfg) {
        double progress = Math.min(1.0, ticks / (double) STRUGGLE_TICKS);
        // Smoothstep rise: half way (progress 0.5) gives 6 * 0.25 * 2 = 3 blocks, ending at 6 with
        // zero slope.
        double rise = STRUGGLE_RISE * progress * progress * (3.0 - 2.0 * progress);
        double shake = Math.sin(ticks * 1.3) * 0.3 * (1.0 - progress * 0.5);
        // The shake is applied along (-dir.z, dir.x), which is horizontal and perpendicular to the
        // pull. Its amplitude is 0.3 at the start and 0.15 at the end.
        pos = start.m_82520_(-dir.f_82481_ * shake, rise, dir.f_82479_ * shake);
        yaw = Mth.m_14148_(yaw, dirYaw, 5.0f);
        // The yaw turns at most 5 degrees a tick toward the rift. A wobble of ±20 degrees on top
        // shrinks to ±8 by the end.
        place(yaw + (float) Math.sin(ticks * 0.3) * 20.0f * (float) (1.0 - progress * 0.6));

        pullParticles(level, 2);
        tickCracks(level);
        if (cfg.deathSpectacle) {
            if (ticks % 10 == 0) {
                Vec3 part = randomPart();
                DragonFx.particles(level, ParticleTypes.f_123813_, part.f_82479_, part.f_82480_, part.f_82481_,
                        3, 1.0, 1.0, 1.0, 0);
                level.m_6263_(null, part.f_82479_, part.f_82480_, part.f_82481_,
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0f, 0.7f + dragon.m_217043_().m_188501_() * 0.3f);
            }
            if (ticks % 30 == 15) {
                List<SpikeFeature.EndSpike> spikes = SpikeFeature.m_66858_(level);
                if (!spikes.isEmpty()) {
                    SpikeFeature.EndSpike spike = spikes.get(dragon.m_217043_().m_188503_(spikes.size()));
                    DragonFx.visualLightning(level, new Vec3(spike.m_66886_() + 0.5, PillarStyle.crystalY(spike),
                            spike.m_66893_() + 0.5));
                }
            }
        }

        if (ticks >= STRUGGLE_TICKS) {
            state = State.PULLED;
            // Reset so MAX_PULL_TICKS and the speed ramp count from the start of the pull.
            ticks = 0;
            // Speed ramps to reach the rift in about three seconds, clamped to what is readable.
            double distance = pos.m_82554_(rift.center()) + LINE_UP_DISTANCE;
            // Example: 40 blocks to the centre + 10 = 50, and 50 / 60 ≈ 0.83, so it is clamped up
            // to 1.1. A 150-block gap gives 2.5, clamped to 2.4.
            pullTopSpeed = Mth.m_14008_(distance / PULL_TICKS_TO_RIFT, PULL_MIN_TOP_SPEED, PULL_MAX_TOP_SPEED);
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    SoundEvents.f_11894_, SoundSource.HOSTILE, 10.0f, 0.5f);
        }
    }

    /** Pulled toward and through the rift, then swallowed. */
    private void tickPulled(ServerLevel level) {
        Vec3 center = rift.center();
        // Accelerating pull, capped at the top speed.
        double speed = Math.min(pullTopSpeed, PULL_START_SPEED + ticks * PULL_ACCELERATION);
        // Signed distance along dir from the rift plane: negative while in front, positive once
        // past it.
        double depth = pos.m_82546_(center).m_82526_(dir);
        Vec3 lineUp = center.m_82546_(dir.m_82490_(LINE_UP_DISTANCE));
        // linedUp is only ever set here and never cleared, so the aim never switches back to the
        // line-up point.
        if (!linedUp && (depth >= -LINE_UP_DISTANCE || pos.m_82554_(lineUp) <= speed)) {
            linedUp = true; // close enough to the plane: head straight through from here
        }
        // First to the line-up point in front of the rift, then straight through along its normal.
        Vec3 aim = linedUp ? center.m_82549_(dir.m_82490_(RIFT_AHEAD + 16.0)) : lineUp;
        Vec3 step = aim.m_82546_(pos);
        // The step is clamped to speed but never lengthened, so it cannot overshoot the aim.
        if (step.m_82553_() > speed) {
            step = step.m_82541_().m_82490_(speed);
        }
        pos = pos.m_82549_(step);
        // Yaw is only updated for a non-negligible step, so it is never derived from a zero
        // vector. 57.295776 converts radians to degrees.
        if (step.m_165925_() > 1.0e-4) {
            yaw = Mth.m_14148_(yaw, 180.0f - (float) Mth.m_14136_(step.f_82479_, step.f_82481_) * 57.295776f, 6.0f);
        }
        place(yaw);

        pullParticles(level, 3);
        if (crossing != null) {
            crossing.tick(level);
        }
        boolean through = crossing != null
                ? crossing.done()
                : dragon.m_20182_().m_82546_(center).m_82526_(dir) > 0.0;
        // MAX_PULL_TICKS ends the retreat even if the dragon never crosses, e.g. when stuck short
        // of the plane.
        if (through || ticks >= MAX_PULL_TICKS) {
            controller.debug("Death retreat: {} after {} pull ticks",
                    through ? "all the way through the rift" : "pull timed out", ticks);
            consume(level);
        }
    }

    /**
     * Swallowed by the rift: the dragon is moved to {@code minY - HIDE_BELOW_MIN_Y}, its death timer
     * is advanced and its health set to 0, so the death finishes out of sight.
     */
    private void consume(ServerLevel level) {
        Vec3 c = rift.center();
        for (int i = 0; i < 48; i++) { // particles flying into the rift
            Vec3 offset = new Vec3(dragon.m_217043_().m_188583_(), dragon.m_217043_().m_188583_(),
                    dragon.m_217043_().m_188583_());
            // A near-zero random offset cannot be normalised, so it is replaced by a straight-up
            // one.
            offset = offset.m_82556_() > 1.0e-4
                    ? offset.m_82541_().m_82490_(10.0 + dragon.m_217043_().m_188500_() * 4.0)
                    : new Vec3(0, 10, 0);
            DragonFx.particles(level, ParticleTypes.f_123760_, c.f_82479_, c.f_82480_, c.f_82481_,
                    0, offset.f_82479_, offset.f_82480_, offset.f_82481_, 1.0);
        }
        DragonFx.particles(level, ParticleTypes.f_235902_, c.f_82479_, c.f_82480_, c.f_82481_,
                1, 0, 0, 0, 0);
        DragonFx.particles(level, ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_,
                1, 0, 0, 0, 0);
        DragonFx.particles(level, ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_,
                80, 1.0, 4.0, 1.0, 0.35);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_215771_, SoundSource.HOSTILE, 10.0f, 0.5f);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_12287_, SoundSource.HOSTILE, 3.0f, 0.6f);

        rift.close(30);
        dragon.m_7678_(c.f_82479_, level.m_141937_() - HIDE_BELOW_MIN_Y, c.f_82481_, dragon.m_146908_(), 0f);
        dragon.m_20256_(Vec3.f_82478_);
        // 150 is below DeathSequence's 200, so its end-of-death step (kill count) is still ahead.
        dragon.f_31084_ = DEATH_TIME_SKIP; // skip most of the death animation
        // Must be cleared before the health drops: with state NONE and happened set, begin()
        // returns false and no longer defers the death.
        state = State.NONE;
        rift = null;
        crossing = null;
        controller.debug("Death retreat: swallowed by the rift, finishing the death out of sight");
        controller.setHealthDirectly(0.0f); // the kill begin() has been deferring since 0 HP
    }

    /** Moves the dragon to the current position with the given yaw and no motion. */
    private void place(float newYaw) {
        dragon.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, newYaw, 0f);
        dragon.m_20256_(Vec3.f_82478_);
    }

    /** Motes flowing body → rift, like being drawn into a vacuum. */
    private void pullParticles(ServerLevel level, int count) {
        Vec3 c = rift.center();
        for (int i = 0; i < count; i++) {
            Vec3 part = randomPart();
            double jitter = dragon.m_217043_().m_188500_() * 2.0 - 1.0;
            DragonFx.particles(level, ParticleTypes.f_123760_, c.f_82479_, c.f_82480_, c.f_82481_,
                    0, part.f_82479_ - c.f_82479_ + jitter, part.f_82480_ - c.f_82480_ + jitter,
                    part.f_82481_ - c.f_82481_ - jitter, 1.0);
        }
    }

    /**
     * A crack wave along the body: within every {@link #CRACK_EVERY} ticks, one segment every 2 ticks
     * in {@link #HEAD_TO_TAIL} order. Purely cosmetic.
     */
    private void tickCracks(ServerLevel level) {
        int step = ticks % CRACK_EVERY;
        // Even steps 0–14 map to the eight segments. Steps 16 and 18 fall past the table, leaving
        // a 4-tick pause before the next wave.
        if (step % 2 != 0 || step / 2 >= HEAD_TO_TAIL.length) {
            return;
        }
        EnderDragonPart[] parts = dragon.m_31156_();
        int index = HEAD_TO_TAIL[step / 2];
        // Guards against a parts array shorter than the table.
        if (index >= parts.length) {
            return;
        }
        EnderDragonPart part = parts[index];
        double spread = part.m_20205_() * 0.35;
        double y = part.m_20227_(0.5);
        DragonFx.particles(level, CRACK, part.m_20185_(), y, part.m_20189_(),
                10, spread, spread, spread, 0);
        DragonFx.particles(level, ParticleTypes.f_123810_, part.m_20185_(), y, part.m_20189_(),
                3, spread, spread, spread, 0.04);
        DragonFx.particles(level, ParticleTypes.f_175830_, part.m_20185_(), y, part.m_20189_(),
                6, spread, spread, spread, 0.2);
        // One sound per wave, on its first segment only.
        if (step == 0) {
            level.m_6263_(null, part.m_20185_(), y, part.m_20189_(),
                    SoundEvents.f_11895_, SoundSource.HOSTILE, 6.0f, 0.5f);
        }
    }

    private Vec3 randomPart() {
        EnderDragonPart[] parts = dragon.m_31156_();
        EnderDragonPart part = parts[dragon.m_217043_().m_188503_(parts.length)];
        return new Vec3(part.m_20185_(), part.m_20227_(0.5), part.m_20189_());
    }
}
