/*
 * Runs a two-stage vortex attack, advanced by calling tick each server tick after start. start
 * anchors the vortex on ground near the player, switches the dragon to the hover phase and aims
 * the hover above the centre. FORM grows the vortex drawing over the warning time. PULL draws a
 * beam and drags nearby players inward every other tick; when its time runs out, burst damages and
 * throws players, starts the dive cooldown and leaves the hover. Leaving the hover phase by other
 * means cancels the attack on the next tick.
 */
package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.mixin.DragonHoverPhaseAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.phys.Vec3;

/**
 * Gather-then-burst: a void vortex forms around a player, the dragon channels a beam at its
 * core pulling everyone inward, then detonates it as a shockwave and leaves the hover.
 */
public class VoidPull {
    private enum State { NONE, FORM, PULL }

    /**
     * Dust drawn at the vortex core only once it is fully formed.
     */
    private static final DustParticleOptions VOID = DragonFx.dust(0x12001F, 2.5F);

    private final DragonController controller;
    private final EnderDragon dragon;
    private State state = State.NONE;
    private int ticks;
    /**
     * Ground anchor of the vortex, set once in start; hover, pull and burst all measure from it.
     */
    private Vec3 center = Vec3.f_82478_;

    public VoidPull(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public boolean isActive() {
        return state != State.NONE;
    }

    public void start(ServerLevel level, OverhaulConfig cfg, ServerPlayer player, String reason) {
        Vec3 ground = DragonFx.findGround(level, player.m_20182_().m_82520_(0, 1, 0), 16);
        // If no ground is found within the search limit of 16, the player's own position becomes
        // the centre.
        center = ground != null ? ground : player.m_20182_();
        state = State.FORM;
        ticks = 0;
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        // Sets the hover target right away, so the dragon heads above the centre on the first
        // tick.
        hover();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12288_, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 10.0F, 0.5F);
        controller.debug("Void Pull started ({}) at {}", reason, player.m_7755_().getString());
    }

    public void cancel(String reason) {
        if (state != State.NONE) {
            controller.debug("Void Pull cancelled in {}: {}", state, reason);
        }
        state = State.NONE;
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        if (state == State.NONE) {
            return;
        }
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31387_) {
            cancel("phase changed");
            return;
        }
        ticks++;
        // Re-asserts the hover target every tick so the dragon stays over the centre.
        hover();
        if (state == State.FORM) {
            if (ticks % 2 == 0) {
                // Formed fraction is ticks over warning time, capped at 1; Math.max avoids
                // division by zero when the warning time is 0. With 40 warning ticks, tick 10
                // draws 0.25 of the vortex.
                drawVortex(level, cfg, Math.min(1.0, (double) ticks / Math.max(1, cfg.voidPullWarningTicks)));
            }
            if (ticks >= cfg.voidPullWarningTicks) {
                state = State.PULL;
                ticks = 0;
                // The cloud lasts 40 ticks longer than the pull, so it is still present at the
                // burst.
                DragonFx.breathCloud(level, dragon, center, cfg.voidPullCloudRadius, cfg.voidPullTicks + 40);
                level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11736_, SoundSource.HOSTILE, 6.0F, 0.5F);
            }
            // Returning here keeps FORM ticks from pulling players.
            return;
        }
        if (ticks % 2 == 0) {
            drawVortex(level, cfg, 1.0);
            Vec3 head = dragon.f_31080_.m_20182_();
            DragonFx.line(level, DragonFx.BREATH, head, center.m_82520_(0, 1, 0), 14, 0.2);
            pullPlayers(level, cfg);
        }
        // Plays on ticks 10, 30, 50 and so on during the pull.
        if (ticks % 20 == 10) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12286_, SoundSource.HOSTILE, 4.0F, 0.6F);
        }
        if (ticks >= cfg.voidPullTicks) {
            burst(level, cfg);
        }
    }

    private void pullPlayers(ServerLevel level, OverhaulConfig cfg) {
        for (ServerPlayer player : controller.participants(level)) {
            double dx = center.f_82479_ - player.m_20185_();
            double dz = center.f_82481_ - player.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Players outside the radius are ignored, as are those within 0.5 blocks, so the
            // division below never uses a tiny distance.
            if (distance > cfg.voidPullRadius || distance < 0.5) {
                continue;
            }
            if (Math.abs(player.m_20186_() - center.f_82480_) > 8.0) {
                continue;
            }
            // Speed rises from 60% of strength at the edge to 100% at the centre: strength 0.5,
            // radius 10, distance 5 gives 0.5 × 0.8 = 0.4.
            double speed = cfg.voidPullStrength * (0.6 + 0.4 * (1.0 - distance / cfg.voidPullRadius));
            // Replaces the player's velocity outright, including zeroing vertical motion.
            player.m_20334_(dx / distance * speed, 0, dz / distance * speed);
            player.f_19864_ = true;
        }
    }

    private void burst(ServerLevel level, OverhaulConfig cfg) {
        Vec3 p = center.m_82520_(0, 1, 0);
        DragonFx.particles(level, ParticleTypes.f_123812_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 1.0, 0.5, 1.0, 0.0);
        DragonFx.particles(level, ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 200, 1.0, 1.0, 1.0, 0.8);
        level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 5.0F, 0.5F);
        DragonFx.shockwave(level, dragon, controller.participants(level), p, cfg.voidPullBurstRadius,
                cfg.voidPullBurstKnockback, cfg.voidPullBurstKnockbackUp,
                cfg.voidPullBurstDamage * controller.damageMultiplier(), true);
        controller.debug("Void Pull burst at {}", BlockPos.m_274446_(p).m_123344_());
        // The state is cleared before the phase changes.
        state = State.NONE;
        controller.dive().startCooldown(cfg.diveCooldownTicks);
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
    }

    private void hover() {
        // Hover height is read from the global config, not from the cfg passed to tick.
        Vec3 hoverAt = center.m_82520_(0, BosslikeEnderDragon.config().voidPullHoverHeight, 0);
        ((DragonHoverPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_))
                .bosslike$setTargetLocation(hoverAt);
    }

    private void drawVortex(ServerLevel level, OverhaulConfig cfg, double formed) {
        double radius = cfg.voidPullRadius;
        // Spin angle in radians grows with the dragon's tick count mod 360, times 0.25.
        double spin = (dragon.f_19797_ % 360) * 0.25;
        double y = center.f_82480_ + 0.3;
        for (int arm = 0; arm < 3; arm++) {
            // Each arm is drawn from the outer radius inward, as far as the formed fraction
            // allows: at 0.25, s takes 1.0, 0.92, 0.84 and 0.76; at 1.0, about 13 steps reach near
            // the centre.
            for (double s = 1.0; s >= 1.0 - formed; s -= 0.08) {
                double r = radius * s;
                // Arms are 120° apart, and the s × 4 term twists each arm into a spiral.
                double angle = spin + arm * (Math.PI * 2 / 3) + s * 4.0;
                DragonFx.particles(level, ParticleTypes.f_123760_, center.f_82479_ + Math.cos(angle) * r, y,
                        center.f_82481_ + Math.sin(angle) * r, 0, Math.cos(angle) * 1.2, 0.2, Math.sin(angle) * 1.2, 1.0);
            }
        }
        DragonFx.ring(level, ParticleTypes.f_123789_, new Vec3(center.f_82479_, y, center.f_82481_), radius, 32);
        if (formed >= 1.0) {
            DragonFx.particles(level, VOID, center.f_82479_, y + 0.5, center.f_82481_, 12, 1.2, 0.4, 1.2, 0.0);
        }
    }
}
