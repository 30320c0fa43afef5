package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.dragon.FightStage;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The three <b>perched</b> attacks: wing buffet, ground pound and tail swipe. A cooldown shared
 * between them starts when one of them finishes ({@link #startSharedCooldown}), so they don't
 * stack on a perched dragon.
 *
 * <ul>
 *   <li><b>Wing buffet</b> - from ENRAGED on, every {@code wingBuffetIntervalTicks}: a visible
 *       ring wind-up, then a shockwave around the dragon.</li>
 *   <li><b>Ground pound</b> - once a player has stood underneath long enough: the dragon lifts
 *       off, hovers, slams down, knocks back everyone underneath and leaves a breath cloud. A
 *       player with a ceiling over the head is shoved out sideways instead.</li>
 *   <li><b>Tail swipe</b> - from ENRAGED on, for a player in reach outside the forward cone: the
 *       dragon coils its tail to one side, then spins round while the lagged tail angle sweeps an
 *       arc that throws and damages each player in it once.</li>
 * </ul>
 */
public class PerchAttacks {

    private static final int TAIL_3 = 5; // index of the last tail part in the dragon's sub-entities

    /** How many ticks back the lagged tail angle is read. */
    private static final int TAIL_LAG_TICKS = 12;

    /** Ticks the slam's descent takes. */
    private static final int POUND_SLAM_TICKS = 3;

    private final DragonController controller;
    private final EnderDragon dragon;

    // --- wing buffet ---
    private int buffetTimer = -1;

    // --- tail swipe ---
    private int swipeCooldown;
    private int swipeTicks = -1;
    private float swipeBaseYaw;
    private int swipeDirection; // +1 / -1
    private final Set<UUID> swipeHits = new HashSet<>();
    private float tailAngle = Float.NaN; // swept tail angle, unwrapped (degrees)
    private float lastLaggedYaw;

    // --- ground pound ---
    private int poundCooldown;
    private int sharedCooldown;
    /** Consecutive ticks with a player underneath. */
    private int poundUnderTicks;
    private int poundTicks = -1;
    private double poundBaseY;

    // --- held phase change ---
    /** A phase change requested while a pound or swipe was running, applied once it finishes. */
    private @Nullable EnderDragonPhase<?> deferredPhase;

    public PerchAttacks(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    // --- state persistence / cleanup ---

    /** Cancels everything in progress and puts the dragon back on its base pose. */
    public void reset() {
        buffetTimer = -1;
        if (swipeTicks >= 0) {
            dragon.m_146922_(swipeBaseYaw);
        }
        swipeTicks = -1;
        if (poundTicks >= 0) {
            dragon.m_6034_(dragon.m_20185_(), poundBaseY, dragon.m_20189_());
        }
        poundTicks = -1;
        poundUnderTicks = 0;
        deferredPhase = null;
    }

    /** Saves the base pose of a running pound or swipe. */
    public void save(CompoundTag output) {
        // Only the base pose is saved; counters and cooldowns restart from their defaults after a
        // load.
        if (poundTicks >= 0) {
            output.m_128347_("bosslike_pound_base_y", poundBaseY);
        }
        if (swipeTicks >= 0) {
            output.m_128350_("bosslike_swipe_base_yaw", swipeBaseYaw);
        }
    }

    /**
     * Puts the dragon back on the base pose of a pound or swipe that was running when saved; the
     * move itself is not resumed.
     */
    public void load(CompoundTag input) {
        double baseY = input.m_128425_("bosslike_pound_base_y", 6) // 6 = double tag
                ? input.m_128459_("bosslike_pound_base_y") : Double.NaN;
        // A missing or mistyped key yields NaN, and then nothing is restored.
        if (!Double.isNaN(baseY)) {
            dragon.m_6034_(dragon.m_20185_(), baseY, dragon.m_20189_());
        }
        float baseYaw = input.m_128425_("bosslike_swipe_base_yaw", 5) // 5 = float tag
                ? input.m_128457_("bosslike_swipe_base_yaw") : Float.NaN;
        if (!Float.isNaN(baseYaw)) {
            dragon.m_146922_(baseYaw);
        }
    }

    /** True while a ground pound or tail swipe is running. */
    public boolean isBusy() {
        return swipeTicks >= 0 || poundTicks >= 0;
    }

    /** Remember a phase change requested while busy. */
    public void deferPhase(EnderDragonPhase<?> phase) {
        // Only the latest request is kept; an earlier one is overwritten.
        deferredPhase = phase;
    }

    private void applyDeferredPhase() {
        EnderDragonPhase<?> phase = deferredPhase;
        deferredPhase = null;
        // The held change is dropped rather than kept if a move is still running or the dragon has
        // left the perch.
        if (phase != null && !isBusy() && controller.isPerched()) {
            controller.debug("Applying held phase change to {}", phase);
            dragon.m_31157_().m_31416_(phase);
        }
    }

    /** Per-tick driver. */
    public void tick(ServerLevel level, OverhaulConfig cfg, FightStage stage) {
        // Off the perch every move is cancelled. poundCooldown and swipeCooldown are neither
        // cleared nor counted down here, so they carry over to the next perch.
        if (!controller.isPerched()) {
            reset();
            sharedCooldown = 0;
            return;
        }
        if (sharedCooldown > 0) {
            sharedCooldown--;
        }
        // A pound already in the air always finishes, even if it has since been disabled in the
        // config.
        if (cfg.groundPound || poundTicks >= 0) { // a live pound always finishes
            tickGroundPound(level, cfg, stage);
        }
        // Buffet and tail swipe only from ENRAGED on.
        if (stage.atLeast(FightStage.ENRAGED)) {
            if (cfg.wingBuffet) {
                tickWingBuffet(level, cfg);
            }
            if (cfg.tailSwipe || swipeTicks >= 0) {
                tickTailSwipe(level, cfg);
            }
        }
    }

    /** Blocks a new attack during the shared cooldown or the buffet's wind-up. */
    private boolean otherAttackBlocks() {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // The wind-up is the window where the timer is in (0, wingBuffetWarningTicks].
        boolean buffetWindingUp = buffetTimer > 0 && buffetTimer <= cfg.wingBuffetWarningTicks;
        return sharedCooldown > 0 || buffetWindingUp;
    }

    /** Called where each shared-cooldown move ends, so they never stack on this perch. */
    private void startSharedCooldown(OverhaulConfig cfg) {
        // A negative config value counts as no cooldown.
        sharedCooldown = Math.max(0, cfg.perchAttackCooldownTicks);
    }

    // --- ground pound ---

    private void tickGroundPound(ServerLevel level, OverhaulConfig cfg, FightStage stage) {
        if (poundCooldown > 0) {
            poundCooldown--;
        }
        if (poundTicks < 0) {
            // While blocked, poundUnderTicks is neither counted nor cleared. It resumes from where
            // it stood once the block lifts.
            if (!cfg.groundPound || swipeTicks >= 0 || poundCooldown > 0 || otherAttackBlocks()) {
                return;
            }
            // The count is of consecutive ticks. A single tick with nobody underneath starts it
            // over from 0.
            poundUnderTicks = playersUnderneath(level, cfg).isEmpty() ? 0 : poundUnderTicks + 1;
            if (poundUnderTicks >= cfg.groundPoundTriggerTicks) {
                poundTicks = 0;
                poundUnderTicks = 0;
                // The height is captured before the rise, so the landing and the slam centre
                // return exactly to it.
                poundBaseY = dragon.m_20186_();
                level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.HOSTILE, 8.0F, 0.6F);
                controller.debug("Ground pound started ({} player(s) underneath)",
                        playersUnderneath(level, cfg).size());
            }
            return;
        }
        poundTicks++;
        int t = poundTicks;
        double rise = cfg.groundPoundRiseHeight;
        // The floor of 1 keeps the division in the rise from dividing by zero.
        int riseTicks = Math.max(1, cfg.groundPoundRiseTicks);
        int holdTicks = Math.max(0, cfg.groundPoundHoldTicks);
        double y;

        // For example, with riseTicks 20 and hold 10: the dragon rises on ticks 1 to 20 and holds
        // on 21 to 30. On tick 31 it is at 8/9 of the rise, on tick 32 at 5/9, and on tick 33 it
        // lands and slams.
        if (t <= riseTicks) {
            // Rise, with a ring of particles below as the warning
            y = poundBaseY + rise * easeInOut((float) t / riseTicks);
            if (t % 2 == 0) {
                DragonFx.ring(level, ParticleTypes.f_123789_,
                        new Vec3(dragon.m_20185_(), poundBaseY - 1.0, dragon.m_20189_()),
                        cfg.groundPoundRadius * 0.6, 24);
            }
        } else if (t <= riseTicks + holdTicks) {
            y = poundBaseY + rise;
        } else if (t < riseTicks + holdTicks + POUND_SLAM_TICKS) {
            // The slam: a fast ease-in descent off the peak
            float p = (t - riseTicks - holdTicks) / (float) POUND_SLAM_TICKS;
            y = poundBaseY + rise * (1.0 - p * p);
        } else {
            // The base height is restored and poundTicks cleared before slam runs.
            // playersUnderneath then measures from the dragon's own height, which must already be
            // poundBaseY. The deferred phase also needs isBusy to be false by then.
            dragon.m_6034_(dragon.m_20185_(), poundBaseY, dragon.m_20189_()); // back on the base height
            poundTicks = -1;
            poundCooldown = cfg.groundPoundCooldownTicks;
            startSharedCooldown(cfg);
            slam(level, cfg, stage);
            applyDeferredPhase();
            return;
        }
        dragon.m_6034_(dragon.m_20185_(), y, dragon.m_20189_());
    }

    /** Impact: shock burst, knockback (sideways under a ceiling), and the breath cloud. */
    private void slam(ServerLevel level, OverhaulConfig cfg, FightStage stage) {
        Vec3 center = new Vec3(dragon.m_20185_(), poundBaseY, dragon.m_20189_());
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                12, cfg.groundPoundRadius / 2.0, 0.5, cfg.groundPoundRadius / 2.0, 0.0);
        DragonFx.ring(level, ParticleTypes.f_123796_, center, cfg.groundPoundRadius, 40);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 5.0F, 0.6F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11893_, SoundSource.HOSTILE, 8.0F, 0.5F);

        List<ServerPlayer> hit = playersUnderneath(level, cfg);
        for (ServerPlayer player : hit) {
            Vec3 away = new Vec3(player.m_20185_() - center.f_82479_, 0.0, player.m_20189_() - center.f_82481_);
            // Within half a block of the centre the direction is unreliable, so forward is used.
            away = away.m_82556_() < 0.25 ? DragonFx.forward(dragon) : away.m_82541_(); // dead-center: forward
            if (DragonFx.hasCeiling(level, player, cfg.groundPoundCeilingCheck)) {
                // Under a roof: shove sideways instead
                DragonFx.knockback(player, away.f_82479_, away.f_82481_,
                        cfg.groundPoundBlockedKnockback, cfg.groundPoundBlockedKnockbackUp);
                controller.debug("Ground pound shoved {} out sideways (ceiling overhead)",
                        player.m_7755_().getString());
            } else {
                DragonFx.knockback(player, away.f_82479_, away.f_82481_,
                        cfg.groundPoundKnockback, cfg.groundPoundKnockbackUp);
            }
            DragonFx.hit(level, dragon, player, cfg.groundPoundDamage * controller.damageMultiplier());
        }

        Vec3 ground = DragonFx.findGround(level, center, 10);
        float cloudRadius = stage.atLeast(FightStage.ENRAGED)
                ? cfg.groundPoundEnragedCloudRadius : cfg.groundPoundCloudRadius;
        // No cloud is made if no ground is found or the cloud radius is 0.
        if (ground != null && cloudRadius > 0.0F) {
            DragonFx.breathCloud(level, dragon, ground, cloudRadius, cfg.groundPoundCloudDurationTicks);
        }
        controller.debug("Ground pound slam hit {} player(s)", hit.size());
    }

    /** Participants horizontally within the pound radius and near the base height. */
    private List<ServerPlayer> playersUnderneath(ServerLevel level, OverhaulConfig cfg) {
        double radiusSqr = cfg.groundPoundRadius * cfg.groundPoundRadius;
        // During a pound the dragon is raised, so players are measured from the captured base
        // height instead.
        double baseY = poundTicks >= 0 ? poundBaseY : dragon.m_20186_();
        return controller.participants(level).stream().filter(player -> {
            double dx = player.m_20185_() - dragon.m_20185_();
            double dz = player.m_20189_() - dragon.m_20189_();
            // From 10 blocks below the base up to 2 above it
            return dx * dx + dz * dz <= radiusSqr && player.m_20186_() <= baseY + 2.0
                    && player.m_20186_() >= baseY - 10.0;
        }).toList();
    }

    // --- wing buffet ---

    private void tickWingBuffet(ServerLevel level, OverhaulConfig cfg) {
        if (buffetTimer < 0) {
            buffetTimer = cfg.wingBuffetIntervalTicks;
        }
        // Hold the wind-up back while a pound, swipe or shared cooldown is running
        if (buffetTimer == cfg.wingBuffetWarningTicks + 1
                && (poundTicks >= 0 || swipeTicks >= 0 || sharedCooldown > 0)) {
            // The timer is frozen one tick before the wind-up, not skipped. The full warning then
            // still plays once the other move or cooldown is over.
            return;
        }
        buffetTimer--;
        if (buffetTimer == cfg.wingBuffetWarningTicks) {
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.HOSTILE, 6.0F, 0.5F);
        }
        if (buffetTimer > 0 && buffetTimer <= cfg.wingBuffetWarningTicks && buffetTimer % 4 == 0) {
            DragonFx.ring(level, ParticleTypes.f_123796_,
                    dragon.m_20182_().m_82520_(0.0, 0.5, 0.0), cfg.wingBuffetRadius, 32);
        }
        if (buffetTimer <= 0) {
            // The buffet re-arms itself and starts the shared cooldown, so a pound or swipe can't
            // follow straight away.
            buffetTimer = cfg.wingBuffetIntervalTicks;
            startSharedCooldown(cfg);
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.HOSTILE, 8.0F, 0.7F);
            level.m_8767_(ParticleTypes.f_123766_, dragon.m_20185_(), dragon.m_20186_() + 1.0, dragon.m_20189_(),
                    24, cfg.wingBuffetRadius / 2.0, 0.5, cfg.wingBuffetRadius / 2.0, 0.0);
            DragonFx.shockwave(level, dragon, controller.participants(level), dragon.m_20182_(),
                    cfg.wingBuffetRadius, cfg.wingBuffetKnockback, cfg.wingBuffetKnockbackUp,
                    cfg.wingBuffetDamage * controller.damageMultiplier(), false);
        }
    }

    // --- tail swipe ---

    private void tickTailSwipe(ServerLevel level, OverhaulConfig cfg) {
        if (swipeCooldown > 0) {
            swipeCooldown--;
        }
        // In this phase no swipe starts and a running one is cancelled.
        boolean flaming = dragon.m_31157_().m_31415_().m_7309_() == EnderDragonPhase.f_31382_;
        if (swipeTicks < 0) {
            List<ServerPlayer> targets = cfg.tailSwipe && !flaming && poundTicks < 0
                    && swipeCooldown <= 0 && !otherAttackBlocks()
                    ? swipeTriggers(level, cfg) : List.of();
            if (!targets.isEmpty()) {
                swipeTicks = 0;
                swipeBaseYaw = dragon.m_146908_();
                swipeDirection = spinDirectionToward(targets.get(0)); // the nearest trigger picks the side
                swipeHits.clear();
                tailAngle = Float.NaN;
                EnderDragonPart tail = dragon.m_31156_()[TAIL_3];
                level.m_6263_(null, tail.m_20185_(), tail.m_20186_(), tail.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.HOSTILE, 3.0F, 1.5F);
                controller.debug("Tail swipe started (direction {}, set off by {}, {} in reach)",
                        swipeDirection, targets.get(0).m_7755_().getString(), targets.size());
            }
            return;
        }
        if (flaming) {
            // reset also clears the buffet timer and any held phase change, not just the swipe.
            reset();
            return;
        }

        swipeTicks++;
        int t = swipeTicks;
        int coil = Math.max(1, cfg.tailSwipeWarningTicks);
        // This is the spin rate in degrees per tick, clamped to 2 to 12.
        float speed = Mth.m_14036_(cfg.tailSwipeSpinSpeed, 2.0F, 12.0F);
        float coilAngle = cfg.tailSwipeCoilAngle;
        float spin = Math.max(30.0F, cfg.tailSwipeSpinAngle); // at least 30 degrees
        // For example, with coil 20, coilAngle 60, spin 360 and speed 10, the spin ends at tick 20
        // + 42 = 62.
        int spinEnd = coil + Mth.m_14167_((coilAngle + spin) / speed);
        // The spin ends off the base yaw by the wrapped remainder; turn that back before settling
        float leftover = Mth.m_14177_(spin);
        int recoverTicks = Mth.m_14167_(Math.abs(leftover) / speed);
        int recoverEnd = spinEnd + recoverTicks;
        // The body is held for TAIL_LAG_TICKS plus 4 more ticks, so the lagged tail angle can
        // finish its sweep and keep hitting before the swipe ends.
        int settleEnd = recoverEnd + TAIL_LAG_TICKS + 4;
        float yawOffset;

        if (t <= coil) {
            // Wind-up: the tail swings wide to the side opposite the spin
            yawOffset = -swipeDirection * coilAngle * easeInOut((float) t / coil);
            if (t % 3 == 0) {
                EnderDragonPart tail = dragon.m_31156_()[TAIL_3];
                level.m_8767_(ParticleTypes.f_123796_, tail.m_20185_(), tail.m_20186_() + 0.5, tail.m_20189_(),
                        6, 1.0, 0.3, 1.0, 0.02);
            }
        } else if (t <= spinEnd) {
            // Spin from the coil past the start by the spin angle
            yawOffset = swipeDirection * (Math.min(spin + coilAngle, (t - coil) * speed) - coilAngle);
        } else if (t <= recoverEnd) {
            // Turn the remainder back to the base yaw
            float p = (float) (t - spinEnd) / recoverTicks;
            // At p = 1 the offset is spin minus the wrapped remainder, which is whole turns from
            // the base yaw. The snap back to swipeBaseYaw at the end therefore makes no visible
            // jump. recoverTicks is never 0 here, because this branch is unreachable when it is.
            yawOffset = swipeDirection * (spin - leftover * p);
        } else if (t <= settleEnd) {
            // Hold while the lagged tail catches up with the body
            yawOffset = swipeDirection * (spin - leftover);
        } else {
            dragon.m_146922_(swipeBaseYaw);
            swipeTicks = -1;
            swipeCooldown = cfg.tailSwipeCooldownTicks;
            startSharedCooldown(cfg);
            controller.debug("Tail swipe finished, hit {} player(s)", swipeHits.size());
            applyDeferredPhase();
            return;
        }
        dragon.m_146922_(swipeBaseYaw + yawOffset);
        dragon.f_31085_ = 0.0F;
        if (t > coil) {
            sweepTail(level, cfg);
        }

        // Whoosh every 8 ticks while spinning
        if (t > coil && t <= spinEnd && (t - coil) % 8 == 1) {
            EnderDragonPart tail = dragon.m_31156_()[TAIL_3];
            level.m_6263_(null, tail.m_20185_(), tail.m_20186_(), tail.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.HOSTILE, 4.0F, 0.5F);
            level.m_6263_(null, tail.m_20185_(), tail.m_20186_(), tail.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.HOSTILE, 5.0F, 1.2F);
        }
    }

    /**
     * Sweeps between this tick's and last tick's lagged tail angles, throwing anyone whose bearing
     * lies within the arc.
     */
    private void sweepTail(ServerLevel level, OverhaulConfig cfg) {
        float lagged = (float) dragon.m_31101_(TAIL_LAG_TICKS, 1.0F)[0];
        // On the first spin tick this only records a reference angle. Nobody can be hit until the
        // next tick gives a sweep.
        if (Float.isNaN(tailAngle)) {
            tailAngle = lagged;
            lastLaggedYaw = lagged;
            return;
        }
        float previous = tailAngle;
        // tailAngle accumulates without wrapping, so a full spin reads as a continuous sweep
        // rather than jumping back across the ±180 seam.
        tailAngle += Mth.m_14177_(lagged - lastLaggedYaw); // unwrap across the ±180 seam
        lastLaggedYaw = lagged;

        float swept = tailAngle - previous; // signed sweep since last tick
        // A sweep under half a degree this tick does nothing, neither particles nor hits.
        if (Math.abs(swept) < 0.5F) {
            return;
        }

        // Particles along the tail's current line
        float rad = tailAngle * 0.017453292F;
        Vec3 tailDir = new Vec3(-Mth.m_14031_(rad), 0.0, Mth.m_14089_(rad));
        Vec3 body = dragon.m_20182_();
        for (double d = 3.0; d <= cfg.tailSwipeRange; d += 3.5) {
            level.m_8767_(ParticleTypes.f_123766_,
                    body.f_82479_ + tailDir.f_82479_ * d, body.f_82480_ + 1.0, body.f_82481_ + tailDir.f_82481_ * d,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        for (ServerPlayer player : controller.participants(level)) {
            double dx = player.m_20185_() - body.f_82479_;
            double dz = player.m_20189_() - body.f_82481_;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // swipeHits makes each player take at most one hit per swipe. It is cleared when a
            // swipe starts.
            if (swipeHits.contains(player.m_20148_()) || dist > cfg.tailSwipeRange
                    || Math.abs(player.m_20186_() - body.f_82480_) > 4.0) {
                continue;
            }
            float bearing = (float) Mth.m_14136_(-dx, dz) * 57.295776F;
            // Angle from the previous tail angle to the player, in the sweep's direction
            float ahead = Mth.m_14091_(swept > 0.0F ? bearing - previous : previous - bearing, 360.0F);
            // This is the angular half-width of the hit width at the player's distance; for
            // example, a width of 2 at 10 blocks gives about 11.3 degrees. The distance is floored
            // at 1 so a player at the body gives a finite angle.
            float width = (float) Mth.m_14136_(cfg.tailSwipeHitWidth, Math.max(dist, 1.0)) * 57.295776F;
            if (ahead > Math.abs(swept) + width && ahead < 360.0F - width) {
                continue; // outside the swept arc
            }
            swipeHits.add(player.m_20148_());
            // A player at the body's centre would give a zero vector, so the tail line is used
            // instead.
            Vec3 away = dist < 0.01 ? tailDir : new Vec3(dx / dist, 0.0, dz / dist);
            // This is perpendicular to the tail line and signed by the sweep, so the push carries
            // the player along the spin as well as outward.
            Vec3 side = new Vec3(-Mth.m_14089_(rad), 0.0, -Mth.m_14031_(rad)).m_82490_(Math.signum(swept));
            Vec3 push = away.m_82549_(side).m_82541_(); // outward plus the sweep direction
            DragonFx.knockback(player, push.f_82479_, push.f_82481_, cfg.tailSwipeKnockback, cfg.tailSwipeKnockbackUp);
            DragonFx.hit(level, dragon, player, cfg.tailSwipeDamage * controller.damageMultiplier());
            level.m_8767_(ParticleTypes.f_123766_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    3, 0.4, 0.3, 0.4, 0.0);
            level.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    20, 0.4, 0.5, 0.4, 0.3);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12314_, SoundSource.HOSTILE, 2.0F, 0.6F);
        }
    }

    /** Participants in tail reach outside the forward trigger cone, nearest first. */
    private List<ServerPlayer> swipeTriggers(ServerLevel level, OverhaulConfig cfg) {
        Vec3 forward = DragonFx.forward(dragon);
        double rangeSqr = cfg.tailSwipeRange * cfg.tailSwipeRange;
        // Players inside the pound radius are left to the ground pound when it is enabled.
        double minDist = cfg.groundPound ? cfg.groundPoundRadius : 1.0; // the pound owns the space underneath
        // For example, an angle of 60 gives a dot limit of 0.5. Players more than that many
        // degrees off the forward direction qualify, and an angle of 0 or less disables the cone.
        double maxDot = Math.cos(cfg.tailSwipeTriggerAngle * 0.017453292F);
        return controller.participants(level).stream().filter(player -> {
            Vec3 to = new Vec3(player.m_20185_() - dragon.m_20185_(), 0.0, player.m_20189_() - dragon.m_20189_());
            if (to.m_82556_() > rangeSqr || to.m_82556_() < minDist * minDist
                    || Math.abs(player.m_20186_() - dragon.m_20186_()) > 6.0) {
                return false;
            }
            return cfg.tailSwipeTriggerAngle <= 0.0F || to.m_82541_().m_82526_(forward) < maxDot;
        }).sorted(Comparator.comparingDouble(player -> player.m_20280_(dragon))).toList();
    }

    /** -1/+1: the spin direction toward the side the target stands on. */
    private int spinDirectionToward(ServerPlayer target) {
        float yaw = dragon.m_146908_() * 0.017453292F;
        double side = (target.m_20185_() - dragon.m_20185_()) * -Mth.m_14089_(yaw)
                + (target.m_20189_() - dragon.m_20189_()) * -Mth.m_14031_(yaw);
        // A target within 1 block of the dragon's line gives no clear side.
        if (Math.abs(side) < 1.0) { // nearly in line: pick a side at random
            return dragon.m_217043_().m_188499_() ? 1 : -1;
        }
        return side > 0.0 ? 1 : -1;
    }

    /** Smoothstep: flat at both ends. */
    private static float easeInOut(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
