package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.dragon.RiftCrossing;
import com.bravalor.bosslikeenderdragon.dragon.RiftManager;
import com.bravalor.bosslikeenderdragon.dragon.RiftManagerHolder;
import com.bravalor.bosslikeenderdragon.mixin.DragonChargePlayerPhaseAccessor;
import com.bravalor.bosslikeenderdragon.mixin.DragonHoverPhaseAccessor;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The rift-ambush state machine: the dragon flies into an entry rift, stays hidden while an exit rift
 *  opens near the target player, then bursts out of it and hands off to the dive attack. With
 *  {@link OverhaulConfig#riftBodyEffects} on, the body visibly crosses the rifts. */
public class RiftAmbush {

    private enum State { NONE, ENTER, HIDDEN, EMERGE }

    private final DragonController controller;
    private final EnderDragon dragon;

    // Rift geometry (half extents).
    private static final double RIFT_HALF_HEIGHT = 7.0D;
    private static final double RIFT_HALF_WIDTH = 6.0D;
    /** How far behind the exit rift the dragon starts its burst when body effects are on. */
    private static final double EXIT_START_BEHIND = 7.5D;
    /** Safety cap on the entry when the dragon just flies at the rift center. */
    private static final int ENTER_MAX_TICKS = 60;
    /** Safety cap on the entry while the body-crossing effect plays. */
    private static final int ENTER_MAX_TICKS_PART_BY_PART = 80;
    /** Safety cap on the exit crossing effect. */
    private static final int EXITING_MAX_TICKS = 60;
    private static final double ENTER_SPEED = 1.3D;
    private static final double ENTER_SPEED_THROUGH = 1.8D;

    private State state = State.NONE;
    @Nullable private UUID target;
    private int ticks;
    private RiftManager.@Nullable Rift entry;
    private RiftManager.@Nullable Rift exit;
    /** Where the dragon hovers, still, while hidden. */
    private Vec3 hiddenAt = Vec3.f_82478_;
    /** Burst trajectory: position + direction, driven forward through the portal. */
    private Vec3 emergePos = Vec3.f_82478_;
    private Vec3 emergeDir = new Vec3(0, 0, 1);
    /** Direction the dragon flies into the entry rift. */
    private Vec3 entryDir = new Vec3(0, 0, 1);
    /** Body-crossing effect playing at the entry rift while the body sinks in. */
    @Nullable private RiftCrossing entering;
    /** Body-crossing effect playing at the exit rift during the burst. */
    @Nullable private RiftCrossing exiting;
    private RiftManager.@Nullable Rift exitingRift;
    private int exitingTicks;

    public RiftAmbush(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public boolean isActive() {
        return state != State.NONE;
    }

    /** True while the dragon is hidden between rifts. */
    public boolean isHidden() {
        return state == State.HIDDEN;
    }

    /**
     * Starts an ambush on the given player: an entry rift opens ahead of the dragon along its current
     * heading and the dragon charges into it. Returns false when the level has no rift manager.
     */
    public boolean start(ServerLevel level, OverhaulConfig cfg, ServerPlayer player, String reason) {
        RiftManager rifts = RiftManagerHolder.of(level);
        if (rifts == null) {
            return false;
        }
        // The entry rift opens 16 blocks ahead along the current heading.
        Vec3 forward = DragonFx.forward(dragon);
        // A heading shorter than 0.01 blocks (squared length 1.0E-4) cannot be normalized, so it
        // falls back to +Z.
        entryDir = forward.m_82556_() > 1.0E-4
                ? forward.m_82541_()
                : new Vec3(0, 0, 1);
        // Only the horizontal heading is used. The rift sits 16 blocks ahead and 2 blocks above
        // the dragon's position.
        Vec3 entryCenter = dragon.m_20182_().m_82520_(entryDir.f_82479_ * 16.0, 2, entryDir.f_82481_ * 16.0);
        // The entry rift faces back toward the approaching dragon.
        entry = rifts.open(level, entryCenter, RIFT_HALF_HEIGHT, RIFT_HALF_WIDTH, 15)
                .facing(-entryDir.f_82479_, -entryDir.f_82481_);
        // With body effects off, entering stays null and tickEnter uses the plain distance test.
        entering = cfg.riftBodyEffects ? new RiftCrossing(dragon, entryCenter, RiftCrossing.Mode.ENTER, entryDir) : null;
        exit = null;
        target = player.m_20148_();
        state = State.ENTER;
        ticks = 0;
        // The charge phase keeps it flying straight at the rift.
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31385_);
        dragon.m_31157_().m_31418_(EnderDragonPhase.f_31385_).m_31207_(entryCenter);

        level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11894_,
                SoundSource.HOSTILE, 10.0F, 0.6F);
        controller.debug("Rift Ambush started ({}) at {}", reason, player.m_7755_().getString());
        return true;
    }

    /** Aborts the ambush; a hidden dragon is put back at the entry rift first. */
    public void cancel(String reason) {
        // This runs even when the state is NONE, so a cancel always ends a lingering exit crossing
        // and closes its rift.
        stopExiting(); // an emerge may still have its exit crossing playing
        if (state == State.NONE) {
            return;
        }
        controller.debug("Rift Ambush cancelled in {}: {}", state, reason);
        if (state == State.HIDDEN && entry != null) {
            // Come back out through the entry rift instead of simply popping out of nothing.
            Vec3 back = entry.center();
            // The dragon keeps its yaw and has its pitch reset to 0.
            dragon.m_7678_(back.f_82479_, back.f_82480_, back.f_82481_, dragon.m_146908_(), 0.0F);
            if (dragon.m_9236_() instanceof ServerLevel serverLevel) {
                // This resyncs after the teleport so clients see the jump.
                DragonFx.resync(serverLevel, dragon);
            }
        }
        closeRifts();
        state = State.NONE;
        target = null;
        entering = null;
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        // The exit crossing keeps playing after the ambush itself has ended; it stops on completion,
        // after EXITING_MAX_TICKS, or when the dragon dies.
        if (exiting != null) {
            tickExiting(level);
        }
        // The exit crossing is advanced before this check because it keeps running after the
        // ambush has handed off and the state is already NONE.
        if (state == State.NONE) {
            return;
        }
        ticks++;
        switch (state) {
            case ENTER -> tickEnter(level, cfg);
            case HIDDEN -> tickHidden(level, cfg);
            case EMERGE -> tickEmerge(level, cfg);
            default -> {
            }
        }
    }

    private void tickEnter(ServerLevel level, OverhaulConfig cfg) {
        // The entry rift is also checked, since the aim point below depends on it.
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31385_
                || entry == null) {
            // Something else changed the phase — abandon the ambush.
            cancel("phase changed");
            return;
        }
        ((DragonChargePlayerPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31385_))
                .bosslike$setTimeSinceCharge(0);
        // Aim at the rift center, then past it along the entry direction once the head is through.
        Vec3 center = entry.center();
        Vec3 aim = entering != null && entering.headThrough()
                ? center.m_82549_(entryDir.m_82490_(30.0))
                : center;
        Vec3 toAim = aim.m_82546_(dragon.m_20182_());
        dragon.m_31157_().m_31418_(EnderDragonPhase.f_31385_).m_31207_(aim);
        // The dragon speeds up from 1.3 to 1.8 once the head is through, pushing the rest of the
        // body in.
        double speed = entering != null && entering.headThrough() ? ENTER_SPEED_THROUGH : ENTER_SPEED;
        DragonFx.steer(dragon, toAim, speed, 0.5, cfg.diveTurnSpeed);
        boolean inside;
        int timeout;
        if (entering != null) {
            entering.tick(level);
            inside = entering.done();
            timeout = ENTER_MAX_TICKS_PART_BY_PART;
        } else {
            // Without body effects, the dragon counts as inside once it is within RIFT_HALF_WIDTH
            // (6 blocks) of the center, measured in 3D.
            inside = center.m_82546_(dragon.m_20182_()).m_82553_() < RIFT_HALF_WIDTH;
            timeout = ENTER_MAX_TICKS;
        }
        // The timeout guarantees the dragon hides even if it never reaches the rift. The cap is 60
        // ticks for a plain entry and 80 while the crossing plays.
        if (inside || ticks >= timeout) {
            // Park the dragon just above the bottom of the world while hidden.
            hiddenAt = new Vec3(dragon.m_20185_(), level.m_141937_() + 6.0, dragon.m_20189_());
            // The entry rift closes with a burst of portal particles.
            DragonFx.particles(level, ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                    120, 3.0, 3.0, 3.0, 0.4);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12287_,
                    SoundSource.HOSTILE, 4.0F, 1.4F);
            entry.close(20);
            entering = null;
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
            hold();
            // The state becomes HIDDEN before the target check below on purpose: if that check
            // fails, cancel() sees HIDDEN and puts the dragon back at the entry rift's center
            // instead of leaving it parked near the bottom of the world.
            state = State.HIDDEN;
            ticks = 0;

            ServerPlayer player = targetPlayer(level);
            RiftManager rifts = RiftManagerHolder.of(level);
            if (player == null || rifts == null) {
                cancel("target gone");
                // cancel() never changes the phase, so each caller sets the follow-up phase
                // itself.
                dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
                return;
            }
            Vec3 exitPoint = exitPoint(player, cfg);
            // The rift's open time is floored at 1 tick, even when the configured warning is 0 or
            // negative.
            exit = rifts.open(level, exitPoint, RIFT_HALF_HEIGHT, RIFT_HALF_WIDTH, Math.max(1, cfg.riftAmbushWarningTicks))
                    .facing(player.m_20185_() - exitPoint.f_82479_, player.m_20189_() - exitPoint.f_82481_);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12288_, SoundSource.HOSTILE, 1.0F, 1.6F);
            controller.debug("Rift Ambush: hidden, exit rift opening near {}",
                    player.m_7755_().getString());
        }
    }

    /** Hidden and still; once the exit rift's warning has run out the body bursts out of it. */
    private void tickHidden(ServerLevel level, OverhaulConfig cfg) {
        // Re-pinning every tick stops the hover phase or physics from drifting the hidden dragon.
        hold();
        ServerPlayer player = targetPlayer(level);
        if (exit == null || player == null) {
            cancel("target gone");
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
            return;
        }
        // The counter restarts at 0 on entering HIDDEN and is incremented before this call, so the
        // first hidden tick sees 1. A warning of 0 or less bursts out on that first tick.
        if (ticks < cfg.riftAmbushWarningTicks) {
            return; // wait out the exit rift's warning
        }

        Vec3 out = exit.center();
        Vec3 toPlayer = player.m_20182_().m_82546_(out);
        Vec3 unit = new Vec3(toPlayer.f_82479_, 0, toPlayer.f_82481_);
        unit = unit.m_82556_() > 1.0E-4 ? unit.m_82541_() : new Vec3(0, 0, 1);
        float facingYaw = 180.0F - (float) Mth.m_14136_(toPlayer.f_82479_, toPlayer.f_82481_) * 57.295776F;
        // With body effects the dragon starts behind the exit rift and flies out through it.
        Vec3 start = cfg.riftBodyEffects ? out.m_82546_(unit.m_82490_(EXIT_START_BEHIND)) : out;

        emergePos = start;
        emergeDir = unit;
        dragon.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, facingYaw, 0.0F);
        dragon.m_20256_(Vec3.f_82478_);
        DragonFx.resync(level, dragon);
        DragonFx.particles(level, ParticleTypes.f_235902_, out.f_82479_, out.f_82480_, out.f_82481_, 1, 0, 0, 0, 0);
        level.m_6263_(null, out.f_82479_, out.f_82480_, out.f_82481_, SoundEvents.f_215771_, SoundSource.HOSTILE, 8.0F, 0.7F);
        level.m_6263_(null, out.f_82479_, out.f_82480_, out.f_82481_, SoundEvents.f_11894_, SoundSource.HOSTILE, 10.0F, 1.0F);

        if (cfg.riftBodyEffects) {
            exiting = new RiftCrossing(dragon, out, RiftCrossing.Mode.EMERGE, unit);
            // This keeps a handle on the exit rift so it stays open until the crossing finishes.
            exitingRift = exit;
            exitingTicks = 0;
        } else {
            exit.close(20);
        }
        // The exit rift is cleared here so a later cancel() does not close it. With body effects
        // it now belongs to exitingRift, which stopExiting() closes once the crossing ends.
        exit = null;
        state = State.EMERGE;
        ticks = 0;
        controller.debug("Rift Ambush: burst out at {}", player.m_7755_().getString());
        // A non-positive emerge duration skips the burst flight and dives in this same tick.
        if (cfg.riftAmbushEmergeTicks <= 0) {
            diveAt(level, cfg, player);
        }
    }

    /**
     * The burst: the dragon is driven forward along the emerge direction with a speed ramp while turning
     * toward the player, and a portal ring marks the player's ground. Once
     * {@link OverhaulConfig#riftAmbushEmergeTicks} have passed, {@link #diveAt} hands off to the dive.
     */
    private void tickEmerge(ServerLevel level, OverhaulConfig cfg) {
        ServerPlayer player = targetPlayer(level);
        if (player == null) {
            cancel("target gone");
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
            return;
        }
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31387_) {
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        }
        // The speed ramps by 0.05 per tick from 0.4 and is capped at 1.0. For example, tick 1
        // gives 0.45 and tick 12 reaches the 1.0 cap.
        double speed = Math.min(1.0D, 0.4D + ticks * 0.05D);
        emergePos = emergePos.m_82549_(emergeDir.m_82490_(speed));
        // Turn toward the player a limited amount per tick.
        Vec3 toPlayer = player.m_20182_().m_82546_(emergePos);
        // Here 8.0 is the per-tick turning limit. The atan2 result is converted from radians to
        // degrees by 57.295776.
        float yaw = Mth.m_14148_(dragon.m_146908_(),
                180.0F - (float) Mth.m_14136_(toPlayer.f_82479_, toPlayer.f_82481_) * 57.295776F, 8.0F);
        dragon.m_7678_(emergePos.f_82479_, emergePos.f_82480_, emergePos.f_82481_, yaw, 0.0F);
        // Position is driven directly each tick, so velocity stays zero until the hand-off gives
        // it the burst momentum.
        dragon.m_20256_(Vec3.f_82478_);
        ((DragonHoverPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_))
                .bosslike$setTargetLocation(emergePos);
        // Telegraph: a portal ring on the ground below the player.
        if (ticks % 3 == 1) {
            Vec3 ground = DragonFx.findGround(level, player.m_20182_().m_82520_(0, 1, 0), 16);
            Vec3 ringAt = ground != null ? ground : player.m_20182_(); // fallback to wherever you're standing
            DragonFx.ring(level, ParticleTypes.f_123789_,
                    ringAt.m_82520_(0, 0.2, 0), cfg.diveImpactRadius, 40);
        }
        if (ticks >= cfg.riftAmbushEmergeTicks) {
            // Carry the burst momentum into the dive.
            dragon.m_20256_(emergeDir.m_82490_(speed));
            diveAt(level, cfg, player);
        }
    }

    /** Ends the ambush and hands the player to the dive attack, using the ambush lock distance. */
    private void diveAt(ServerLevel level, OverhaulConfig cfg, ServerPlayer player) {
        // The state is cleared before the hand-off, so the ambush is no longer active while the
        // dive starts.
        state = State.NONE;
        target = null;
        controller.dive().startDiveNow(level, cfg, player, "rift ambush", cfg.riftAmbushDiveLockDistance);
    }

    /** Advances the exit crossing one tick and stops it once it is done, timed out, or the dragon is dead. */
    private void tickExiting(ServerLevel level) {
        exitingTicks++;
        exiting.tick(level);
        // The crossing is cut short after 60 ticks, or at once if the dragon dies.
        if (exiting.done() || exitingTicks >= EXITING_MAX_TICKS || !dragon.m_6084_()) {
            stopExiting();
        }
    }

    /** Closes the exit rift and drops the exit crossing. */
    private void stopExiting() {
        if (exitingRift != null) {
            // The exit rift closes over 20 ticks here, while closeRifts() uses 15.
            exitingRift.close(20);
        }
        exiting = null;
        exitingRift = null;
    }

    /** Holds the dragon frozen at its hidden position. */
    private void hold() {
        dragon.m_7678_(hiddenAt.f_82479_, hiddenAt.f_82480_, hiddenAt.f_82481_, dragon.m_146908_(), 0.0F);
        dragon.m_20256_(Vec3.f_82478_);
        ((DragonHoverPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_))
                .bosslike$setTargetLocation(hiddenAt);
    }

    private Vec3 exitPoint(ServerPlayer player, OverhaulConfig cfg) {
        // A random heading places the exit rift anywhere on a circle of radius riftAmbushDistance
        // around the player, raised by riftAmbushHeight.
        double yaw = dragon.m_217043_().m_188500_() * Math.PI * 2.0D;
        return player.m_20182_().m_82520_(Math.cos(yaw) * cfg.riftAmbushDistance, cfg.riftAmbushHeight,
                Math.sin(yaw) * cfg.riftAmbushDistance);
    }

    private void closeRifts() {
        if (entry != null) {
            entry.close(15);
        }
        if (exit != null) {
            exit.close(15);
        }
    }

    @Nullable
    private ServerPlayer targetPlayer(ServerLevel level) {
        if (target == null) {
            return null;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(target);
        // Only a live player in this same level counts. Anything else reads as "target gone" and
        // cancels the ambush.
        return player != null && player.m_6084_() && !player.m_5833_() && player.m_9236_() == level ? player : null;
    }
}
