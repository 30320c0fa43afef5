/*
 * Moves the dragon out of a rift as a scripted arrival. start places it 7.5 blocks behind the rift
 * center, opposite the direction toward the player, forces the hover phase and builds an EMERGE
 * RiftCrossing at the center. Each tick then holds still for HOLD_TICKS, speeds up along that
 * direction with a slight climb, and re-places the dragon with zero motion. It also points the
 * hover target at the same spot so the phase does not pull it elsewhere. Once every part is
 * through or MAX_TICKS pass, it plays the finish effects, closes the rift over 30 ticks and
 * changes phase.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.mixin.DragonHoverPhaseAccessor;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The dragon coming out of a rift: held in the hover phase and moved along a straight path until
 * every part has crossed the rift plane.
 */
public class RiftArrival {
    private final DragonController controller;
    private final EnderDragon dragon;

    /**
     * Blocks behind the rift center, against the travel direction, where the dragon starts; its
     * depth relative to the crossing plane is -7.5.
     */
    private static final double START_BEHIND = 7.5;
    /** Ticks the dragon holds still before it starts moving out. */
    private static final int HOLD_TICKS = 12;
    /**
     * Ends the arrival after 140 ticks even if the crossing has not counted every part through.
     */
    private static final int MAX_TICKS = 140;

    /**
     * Non-null exactly while the arrival runs; isActive and tick depend on it.
     */
    private RiftManager.@Nullable Rift rift;
    @Nullable private RiftCrossing crossing;

    /**
     * Normalized horizontal travel direction; yaw is derived from it once in start and reapplied
     * by place.
     */
    private Vec3 dir = new Vec3(0, 0, 1);
    private Vec3 pos = Vec3.f_82478_;
    private float yaw;
    private int ticks;

    public RiftArrival(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public boolean isActive() {
        return rift != null;
    }

    public void start(RiftManager.Rift assignedRift, double towardPlayerX, double towardPlayerZ) {
        Vec3 dir = new Vec3(towardPlayerX, 0, towardPlayerZ);
        // A horizontal vector shorter than 0.01 blocks falls back to +Z.
        this.dir = dir.m_82556_() > 1.0E-4 ? dir.m_82541_() : new Vec3(0, 0, 1);
        this.rift = assignedRift;
        this.ticks = 0;

        this.pos = assignedRift.center().m_82546_(this.dir.m_82490_(START_BEHIND));
        // Face along the travel direction.
        this.yaw = RiftManager.yawFacing(new double[]{this.dir.f_82479_, this.dir.f_82481_});
        this.crossing = new RiftCrossing(this.dragon, assignedRift.center(),
                RiftCrossing.Mode.EMERGE, this.dir);

        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        place();
        if (dragon.m_9236_() instanceof ServerLevel sl) DragonFx.resync(sl, dragon);
        controller.debug("Rift arrival: coming out of the respawn rift");
    }

    public void tick(ServerLevel level) {
        if (rift == null || crossing == null) return;
        // Counts from 1 on the first tick after start.
        ticks++;

        if (ticks > HOLD_TICKS) {
            // Speed grows 0.025 per tick after the hold: tick 13 gives 0.175 blocks, and the 0.80
            // cap is reached at tick 38.
            double speed = Math.min(0.80, 0.15 + (ticks - HOLD_TICKS) * 0.025);
            pos = pos.m_82549_(dir.m_82490_(speed)).m_82520_(0, 0.04, 0);
        }

        // Keep the dragon in the hover phase for the whole arrival, reapplying it if anything switched it.
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31387_) {
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        }
        place();
        crossing.tick(level);

        // The crossing is ticked after place, so it checks part positions against this tick's
        // placement.
        if (crossing.done() || ticks >= MAX_TICKS) {
            Vec3 c = rift.center();
            DragonFx.particles(level, ParticleTypes.f_235902_,
                    c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
            level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_215771_, SoundSource.HOSTILE, 10.0F, 0.6F);
            level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11894_, SoundSource.HOSTILE, 10.0F, 0.9F);
            // Clearing rift and crossing makes isActive false and later ticks return early; the
            // closing rift is left to its manager.
            rift.close(30);
            rift = null;
            crossing = null;
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31381_);
            controller.debug("Rift arrival: all the way out ({} ticks)", ticks);
        }
    }

    private void place() {
        dragon.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0);
        // Zero motion stops any velocity from moving the dragon off the scripted path between
        // placements.
        dragon.m_20256_(Vec3.f_82478_);
        ((DragonHoverPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_))
                .bosslike$setTargetLocation(pos);
    }
}
