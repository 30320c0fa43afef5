/*
 * Runs a dive-bomb as a small state machine on top of the vanilla charge phase: start enters CLIMB
 * toward a point above the target on the dragon's side, startDiveNow goes straight to DIVE, impact
 * moves to RECOVER, and end returns to NONE. tick must run each server tick; while a state is
 * active it cancels if the dragon leaves the charge phase, and otherwise keeps resetting the
 * charge timer, feeding the phase a target position and steering the dragon's velocity and yaw
 * itself. cooldown counts down only while idle; end sets it from config and switches the phase,
 * while cancel does neither.
 */
package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.dragon.FightStage;
import com.bravalor.bosslikeenderdragon.mixin.DragonChargePlayerPhaseAccessor;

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
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dive bomb attack.
 *
 * <p>The dragon climbs to a point above and behind its target, then dives at a
 * ground point near the target. The impact knocks back nearby participants and
 * is followed by a short recovery climb.
 */
public class DiveAttack {
    private enum State {
        NONE,
        /** Climbing to a point above and behind the target. */
        CLIMB,
        /** Diving at the impact point. */
        DIVE,
        /** Climbing away after the impact. */
        RECOVER
    }

    private final DragonController controller;
    private final EnderDragon dragon;

    private State state = State.NONE;
    /**
     * Held as a UUID and resolved again each tick by targetPlayer, so a player who leaves ends the
     * climb or freezes the dive point.
     */
    private @Nullable UUID target;
    /**
     * Counts ticks in the current state; reset on each state change and checked against the
     * config's climb, dive and recover limits.
     */
    private int ticks;
    /**
     * Counts down in tick only while the state is NONE, so it cannot run out during a dive.
     */
    private int cooldown;
    /**
     * While the head is farther than this from the impact point, the impact
     * point keeps following the target; zero keeps the point fixed.
     */
    private double lockDistance;
    /**
     * One block above the ground found under the target; the ring, shockwaves and cloud are placed
     * relative to it.
     */
    private Vec3 impactPoint = Vec3.f_82478_;

    public DiveAttack(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public boolean isActive() {
        return state != State.NONE;
    }

    public boolean onCooldown() {
        return cooldown > 0;
    }

    public void startCooldown(int ticks) {
        // Never shortens a pending cooldown: at 40, startCooldown(20) leaves it at 40.
        cooldown = Math.max(cooldown, ticks);
    }

    public boolean isDiving() {
        return state == State.DIVE;
    }

    public void start(ServerLevel level, OverhaulConfig cfg, ServerPlayer player, String reason) {
        state = State.CLIMB;
        // A normal dive locks its impact point once, at the end of the climb.
        lockDistance = 0.0;
        target = player.m_20148_();
        ticks = 0;
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31385_);
        chargePhase().m_31207_(climbPoint(player, cfg));
        level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(),
                SoundEvents.f_11894_, SoundSource.HOSTILE, 10.0f, 1.2f);
        controller.debug("Dive bomb started ({}) at {} (dragon y={}, player y={})",
                reason, player.m_7755_().getString(), (int) dragon.m_20186_(), (int) player.m_20186_());
    }

    /**
     * Starts a dive straight away, skipping the climb.
     */
    public void startDiveNow(
            ServerLevel level,
            OverhaulConfig cfg,
            ServerPlayer player,
            String reason,
            double lockDistance
    ) {
        this.lockDistance = lockDistance;
        target = player.m_20148_();
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31385_);
        Vec3 ground = DragonFx.findGround(
                level,
                player.m_20182_().m_82520_(0.0, 1.0, 0.0),
                16);
        // Falls back to the player's own position when no ground is found within range, then lifts
        // the point one block like the climb path does.
        impactPoint = (ground != null ? ground : player.m_20182_()).m_82520_(0.0, 1.0, 0.0);
        chargePhase().m_31207_(impactPoint);
        state = State.DIVE;
        ticks = 0;
        controller.debug("Dive bomb diving straight away ({}) at {} (dragon y={}, impact y={})",
                reason, player.m_7755_().getString(),
                (int) dragon.m_20186_(), (int) impactPoint.f_82480_);
    }

    /**
     * Leaves cooldown and the dragon's phase untouched, unlike end.
     */
    public void cancel(String reason) {
        if (state != State.NONE) {
            controller.debug("Dive bomb cancelled in {}: {}", state, reason);
        }
        state = State.NONE;
        target = null;
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        if (state == State.NONE) {
            if (cooldown > 0) {
                cooldown--;
            }
            return;
        }
        // Another phase took over; give up the dive.
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31385_) {
            cancel("phase changed to " + dragon.m_31157_().m_31415_().m_7309_());
            return;
        }
        // Keep resetting the vanilla charge timer so it does not end the phase itself.
        ((DragonChargePlayerPhaseAccessor) chargePhase()).bosslike$setTimeSinceCharge(0);
        // Incremented before dispatch, so the first tick of each state sees 1.
        ticks++;

        switch (state) {
            case CLIMB -> tickClimb(level, cfg);
            case DIVE -> tickDive(level, cfg);
            case RECOVER -> tickRecover(cfg);
            default -> {
            }
        }
    }

    private void tickClimb(ServerLevel level, OverhaulConfig cfg) {
        ServerPlayer player = targetPlayer(level);
        if (player == null) {
            end("target gone");
            return;
        }
        // Recomputed every tick so that the climb point follows both the moving player and the
        // dragon's side of them.
        Vec3 climbPoint = climbPoint(player, cfg);
        chargePhase().m_31207_(climbPoint);
        steer(climbPoint.m_82546_(dragon.m_20182_()), cfg.diveClimbSpeed, 0.25, cfg);

        // Telegraph the climb.
        if (ticks % 2 == 0) {
            level.m_8767_(ParticleTypes.f_123789_,
                    dragon.f_31080_.m_20185_(), dragon.f_31080_.m_20186_(), dragon.f_31080_.m_20189_(),
                    15, 1.0, 1.0, 1.0, 0.05);
        }

        // The climb ends within 8 blocks of the climb point or after cfg.diveMaxClimbTicks ticks,
        // whichever comes first.
        if (dragon.m_20182_().m_82554_(climbPoint) < 8.0 || ticks >= cfg.diveMaxClimbTicks) {
            // Lock the impact point on the ground under the target.
            Vec3 ground = DragonFx.findGround(
                    level,
                    player.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    16);
            impactPoint = (ground != null ? ground : player.m_20182_())
                    .m_82520_(0.0, 1.0, 0.0);
            state = State.DIVE;
            ticks = 0;
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(),
                    SoundEvents.f_11894_, SoundSource.HOSTILE, 12.0f, 0.7f);
            level.m_6263_(null, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_,
                    SoundEvents.f_11893_, SoundSource.HOSTILE, 3.0f, 0.6f);
            controller.debug("Dive bomb diving at {} (dragon y={}, impact y={})",
                    BlockPos.m_274446_(impactPoint).m_123344_(),
                    (int) dragon.m_20186_(), (int) impactPoint.f_82480_);
        }
    }

    private void tickDive(ServerLevel level, OverhaulConfig cfg) {
        Vec3 head = dragon.f_31080_.m_20182_();
        // With lockDistance 20 the impact point keeps tracking the player until the head is within
        // 20 blocks of it, then stays fixed for the rest of the dive.
        if (lockDistance > 0.0) {
            ServerPlayer player = targetPlayer(level);
            if (player == null || head.m_82554_(impactPoint) <= lockDistance) {
                lockDistance = 0.0;
            } else {
                Vec3 ground = DragonFx.findGround(
                        level,
                        player.m_20182_().m_82520_(0.0, 1.0, 0.0),
                        16);
                impactPoint = (ground != null ? ground : player.m_20182_())
                        .m_82520_(0.0, 1.0, 0.0);
            }
        }

        chargePhase().m_31207_(impactPoint);
        Vec3 toImpact = impactPoint.m_82546_(head);
        steer(toImpact, cfg.diveSpeed, 0.5, cfg);

        // Mark the impact area.
        if (ticks % 3 == 0) {
            DragonFx.ring(level, ParticleTypes.f_123789_,
                    impactPoint.m_82520_(0.0, -0.8, 0.0), cfg.diveImpactRadius, 40);
        }
        // Breath trail from the head.
        level.m_8767_(DragonFx.BREATH, head.f_82479_, head.f_82480_, head.f_82481_, 8, 0.6, 0.6, 0.6, 0.02);

        Vec3 groundUnderHead = DragonFx.findGround(level, head, 6);
        boolean nearGround = groundUnderHead != null && head.f_82480_ - groundUnderHead.f_82480_ < 3.0;
        // Impact triggers when the head is within 5 blocks of the point, ground lies less than 3
        // blocks under the head, or cfg.diveMaxTicks runs out, so a dive into terrain short of the
        // point still ends.
        if (toImpact.m_82553_() < 5.0 || nearGround || ticks >= cfg.diveMaxTicks) {
            impact(level, cfg);
        }
    }

    private void impact(ServerLevel level, OverhaulConfig cfg) {
        Vec3 p = impactPoint;
        level.m_8767_(ParticleTypes.f_123812_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 1.5, 0.5, 1.5, 0.0);
        level.m_46796_(2006, BlockPos.m_274446_(p), dragon.m_20067_() ? -1 : 1);
        level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 4.0f, 0.7f);
        // Impact ring and knockback for participants in range.
        DragonFx.ring(level, ParticleTypes.f_123796_, p, cfg.diveImpactRadius, 40);
        // The shockwave damage is the configured value scaled by the controller's damage
        // multiplier.
        DragonFx.shockwave(level, dragon, controller.participants(level), p,
                cfg.diveImpactRadius, cfg.diveImpactKnockback, cfg.diveImpactKnockbackUp,
                cfg.diveImpactDamage * controller.damageMultiplier(), true);
        // Travelling ground shockwave from the impact point.
        if (cfg.diveShockwaveRadius > 0.0) {
            controller.groundShockwaves().spawn(
                    p.m_82520_(0.0, -1.0, 0.0), cfg.diveShockwaveRadius,
                    cfg.diveShockwaveSpeed, cfg.diveShockwaveDamage);
        }
        // From the enraged stage on, the impact leaves a breath cloud.
        if (controller.stage().atLeast(FightStage.ENRAGED) && cfg.diveImpactCloudRadius > 0.0f) {
            DragonFx.breathCloud(level, dragon, p.m_82520_(0.0, -1.0, 0.0),
                    cfg.diveImpactCloudRadius, cfg.diveImpactCloudDurationTicks);
        }
        state = State.RECOVER;
        ticks = 0;
        controller.debug("Dive bomb impact at {}", BlockPos.m_274446_(p).m_123344_());
    }

    private void tickRecover(OverhaulConfig cfg) {
        // Climb forward and up out of the dive.
        Vec3 forward = DragonFx.forward(dragon);
        steer(forward.m_82520_(0.0, 0.8, 0.0), 1.0, 0.3, cfg);
        if (ticks >= cfg.diveRecoverTicks) {
            end("recovered");
        }
    }

    private void end(String reason) {
        controller.debug("Dive bomb finished: {}", reason);
        state = State.NONE;
        target = null;
        // Read from the live config at the time the dive ends, not from the config passed to tick.
        cooldown = BosslikeEnderDragon.config().diveCooldownTicks;
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
    }

    /**
     * Blends the dragon's velocity towards the given direction, limits the
     * downward speed and turns the body towards the direction.
     */
    private void steer(Vec3 direction, double speed, double blend, OverhaulConfig cfg) {
        if (direction.m_82556_() < 1.0E-4) {
            return;
        }
        Vec3 desired = direction.m_82541_().m_82490_(speed);
        // Caps only the downward part: a speed of 3 straight down gives (0, -3, 0), which becomes
        // (0, -1.2, 0).
        desired = new Vec3(desired.f_82479_, Math.max(desired.f_82480_, -1.2), desired.f_82481_);
        dragon.m_20256_(dragon.m_20184_().m_165921_(desired, blend));

        // Yaw is only changed when the direction has a horizontal part; 57.295776 converts radians
        // to degrees.
        if (direction.m_165925_() > 1.0E-4) {
            float targetYaw = 180.0f - (float) Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.295776f;
            dragon.m_146922_(Mth.m_14148_(dragon.m_146908_(), targetYaw, cfg.diveTurnSpeed));
            dragon.f_31085_ = 0.0f;
        }
    }

    private Vec3 climbPoint(ServerPlayer player, OverhaulConfig cfg) {
        // Horizontal offset from player to dragon; under 1 squared length, as with the dragon
        // almost straight above, the reverse of the dragon's forward direction is used instead.
        Vec3 away = new Vec3(dragon.m_20185_() - player.m_20185_(), 0.0, dragon.m_20189_() - player.m_20189_());
        away = away.m_82556_() < 1.0 ? DragonFx.forward(dragon).m_82490_(-1.0) : away.m_82541_();
        // With the dragon 30 blocks east of the player, diveClimbBackDistance 20 and
        // diveClimbHeight 25, the point is 20 blocks east of and 25 above the player.
        return player.m_20182_()
                .m_82549_(away.m_82490_(cfg.diveClimbBackDistance))
                .m_82520_(0.0, cfg.diveClimbHeight, 0.0);
    }

    private @Nullable ServerPlayer targetPlayer(ServerLevel level) {
        if (target == null) {
            return null;
        }
        // The target is looked up by UUID every tick. A dead player, a spectator, or one
        // in another level counts as gone.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(target);
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && player.m_9236_() == level ? player : null;
    }

    private DragonChargePlayerPhase chargePhase() {
        // The phase instance for the same constant start and end use, so its target and charge
        // timer can be set directly.
        return dragon.m_31157_().m_31418_(EnderDragonPhase.f_31385_);
    }
}
