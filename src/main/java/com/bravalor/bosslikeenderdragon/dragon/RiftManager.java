/*
 * Keeps every live rift and advances them once per server tick. open adds a rift that widens over
 * its open time with a sound, and adopt adds one that is already fully open and facing a fixed
 * direction. tick ages each rift, forces a close after MAX_AGE, plays an ambient sound every 20
 * ticks, draws on even ages and drops the rift once its close animation reaches zero openness.
 * Openness scales the drawn width, ramping up over openTicks and back down over closeTicks. draw
 * writes the facing into the rift's own normal array, so callers holding normal() see it turn.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Rift lifecycle and drawing: opening, the ambient sound, the particle outline, and closing. What
 * comes <em>through</em> a rift is {@link RiftCrossing}'s business.
 */
public class RiftManager {
    /** Edge dust. */
    private static final DustParticleOptions EDGE = DragonFx.dust(11550975, 2.0F);

    /** The dark fill. */
    private static final DustParticleOptions VOID = DragonFx.dust(655380, 3.0F);

    /**
     * 600 ticks; past this, tick calls close(30) every tick, which only takes effect the first
     * time.
     */
    private static final int MAX_AGE = 20 * 30;

    /** One rift. Several can be alive at once. */
    public static final class Rift {
        /**
         * Mutable through setCenter; tick and draw read it fresh each tick.
         */
        private Vec3 center;
        /** Half height and half width of the slit. */
        private final double halfHeight, halfWidth;
        /**
         * At least 1, so openness never divides by zero.
         */
        private final int openTicks;
        private int age;
        /**
         * The age at which closing began, or -1 while not closing.
         */
        private int closeAt = -1;
        /**
         * Replaced by the value passed to the first close call.
         */
        private int closeTicks = 20;
        /**
         * Horizontal facing as {x, z}, starting at +Z; shared with draw, which may rewrite it.
         */
        private final double[] normal = new double[]{0, 1};
        /**
         * While true, draw turns the normal toward the nearest player each time it runs.
         */
        private boolean faceNearest = true;

        private Rift(Vec3 center, double halfHeight, double halfWidth, int openTicks) {
            this.center = center;
            this.halfHeight = halfHeight;
            this.halfWidth = halfWidth;
            this.openTicks = Math.max(1, openTicks);
        }

        public Vec3 center() {
            return center;
        }

        /** Face a fixed direction instead of the nearest player. */
        public Rift facing(double x, double z) {
            // A near-zero direction keeps the previous normal, but nearest-player facing is still
            // turned off.
            double len = Math.sqrt(x * x + z * z);
            if (len > 1.0E-4) {
                normal[0] = x / len;
                normal[1] = z / len;
            }
            faceNearest = false;
            return this;
        }

        public double halfHeight() {
            return halfHeight;
        }

        public double halfWidth() {
            return halfWidth;
        }

        /** Moves the rift. */
        public void setCenter(Vec3 center) {
            this.center = center;
        }

        public double[] normal() {
            return normal;
        }

        /** Start the close animation (idempotent; the manager removes the rift when it finishes). */
        public void close(int closeTicks) {
            // Only the first call records its start age and duration.
            if (closeAt < 0) {
                closeAt = age;
                this.closeTicks = Math.max(1, closeTicks);
            }
        }

        public boolean isOpen() {
            // True only once fully opened and before any close.
            return closeAt < 0 && age >= openTicks;
        }

        double openness() {
            if (closeAt >= 0) {
                // Fades from 1 to 0 over closeTicks: with closeTicks 30, 15 ticks after close
                // gives 0.5, and 30 or more gives 0.
                return Math.max(0, 1.0 - (double) (age - closeAt) / closeTicks);
            }
            // The +1 makes the first tick visible: with openTicks 10, age 4 gives 0.5 and age 9
            // reaches 1.
            return Math.min(1.0, (double) (age + 1) / openTicks);
        }
    }

    private final List<Rift> rifts = new ArrayList<>();

    public Rift open(ServerLevel level, Vec3 center, double halfHeight, double halfWidth, int openTicks) {
        Rift rift = new Rift(center, halfHeight, halfWidth, openTicks);
        rifts.add(rift);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11736_, SoundSource.HOSTILE, 10.0F, 0.5F);
        return rift;
    }

    /** Track a rift that is already open, facing a fixed direction, without the opening sound. */
    public Rift adopt(Vec3 center, double halfHeight, double halfWidth, double[] normal) {
        // An openTicks of 1 with age 1 yields full openness and isOpen from the first tick.
        Rift rift = new Rift(center, halfHeight, halfWidth, 1);
        rift.age = 1;
        rift.facing(normal[0], normal[1]);
        rifts.add(rift);
        return rift;
    }

    public void tick(ServerLevel level) {
        // Skips the player lookup when there is nothing to update.
        if (rifts.isEmpty()) {
            return;
        }
        List<ServerPlayer> players = level.m_6907_();
        rifts.removeIf(rift -> {
            // The removeIf predicate also advances state, so each rift ages exactly once per tick.
            rift.age++;
            if (rift.age > MAX_AGE) {
                rift.close(30);
            }
            Vec3 c = rift.center;

            // Ambient sound at ages 10, 30, 50 and so on, only while not closing.
            if (rift.closeAt < 0 && rift.age % 20 == 10) {
                level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                        SoundEvents.f_12286_, SoundSource.HOSTILE, 8.0F, 0.5F);
            }

            double openness = rift.openness();
            if (rift.age % 2 == 0) {
                // Drawn every other tick.
                draw(level, rift.faceNearest ? players : List.of(), c, openness,
                        rift.halfHeight, rift.halfWidth, rift.normal);
            }

            // Removal comes with a final burst and sound once the close fade hits zero.
            if (rift.closeAt >= 0 && openness <= 0.0) {
                DragonFx.particles(level, ParticleTypes.f_123810_,
                        c.f_82479_, c.f_82480_, c.f_82481_, 60,
                        0.5, rift.halfHeight * 0.4, 0.5, 0.25);
                level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                        SoundEvents.f_11738_, SoundSource.HOSTILE, 8.0F, 0.5F);
                return true;
            }
            return false;
        });
    }

    /**
     * Draws the rift: two edge columns and a dark fill, narrowing toward the top and bottom and scaled
     * by {@code openness}. If a player is within 256 blocks, the normal is first turned toward the
     * nearest one.
     */
    public static void draw(ServerLevel level, List<ServerPlayer> players, Vec3 center, double openness, double halfHeight, double halfWidth, double[] normal) {
        ServerPlayer nearest = null;
        // Only players closer than 256 blocks, compared by squared distance, count as nearest.
        double nearestD = 256.0 * 256.0;
        for (ServerPlayer p : players) {
            double d = p.m_20238_(center);
            if (d < nearestD) {
                nearestD = d;
                nearest = p;
            }
        }
        if (nearest != null) {
            double dx = nearest.m_20185_() - center.f_82479_;
            double dz = nearest.m_20189_() - center.f_82481_;
            double len = Math.sqrt(dx * dx + dz * dz);
            // A player nearly straight above or below the center keeps the previous normal.
            if (len > 0.01) {
                normal[0] = dx / len;
                normal[1] = dz / len;
            }
        }

        // Horizontal axis perpendicular to the normal, along which the slit widens.
        double lx = -normal[1], lz = normal[0];
        // One row of particles every 0.5 blocks from bottom to top.
        for (double y = -halfHeight; y <= halfHeight; y += 0.5) {
            double t = Math.abs(y / halfHeight);
            // Parabolic profile: with halfWidth 2 and full openness, a row halfway up is 2 * (1 -
            // 0.25) = 1.5 wide; the 0.05 floor keeps the tips and a closed rift drawn.
            double w = Math.max(0.05, halfWidth * openness * (1.0 - t * t));
            for (int side = -1; side <= 1; side += 2) {
                double px = center.f_82479_ + lx * w * side;
                double py = center.f_82480_ + y;
                double pz = center.f_82481_ + lz * w * side;
                DragonFx.particles(level, EDGE, px, py, pz, 1, 0, 0, 0, 0);
                if (level.m_213780_().m_188503_(3) == 0)
                    DragonFx.particles(level, ParticleTypes.f_123810_, px, py, pz, 1, 0, 0, 0, 0);
            }

            // The dark fill and its extra particles only show in rows wider than 0.4 blocks.
            if (w > 0.4) {
                for (int i = 0; i < 2; i++) {
                    double h = (level.m_213780_().m_188500_() * 2 - 1) * w * 0.85;
                    DragonFx.particles(level, VOID,
                            center.f_82479_ + lx * h, center.f_82480_ + y, center.f_82481_ + lz * h,
                            1, 0, 0, 0, 0);
                }
                if (level.m_213780_().m_188503_(4) == 0) {
                    double h = (level.m_213780_().m_188500_() * 2 - 1) * w * 0.6;
                    DragonFx.particles(level, ParticleTypes.f_123789_,
                            center.f_82479_ + lx * h, center.f_82480_ + y, center.f_82481_ + lz * h,
                            0, normal[0] * 0.3, 0, normal[1] * 0.3, 1);
                }
            }
        }

        // Four random sparks per draw, placed on the same width curve on a randomly chosen side.
        for (int i = 0; i < 4; i++) {
            double y = (level.m_213780_().m_188500_() * 2 - 1) * halfHeight;
            double t = Math.abs(y / halfHeight);
            double w = halfWidth * openness * (1.0 - t * t)
                    * (level.m_213780_().m_188499_() ? 1 : -1);
            DragonFx.particles(level, ParticleTypes.f_175830_,
                    center.f_82479_ + lx * w, center.f_82480_ + y, center.f_82481_ + lz * w,
                    3, 0.2, 0.2, 0.2, 0.05);
        }
    }

    /** Dragon yaw for heading along the given horizontal direction. */
    public static float yawFacing(double[] normal) {
        // Normal (0, 1) gives yaw 180 and normal (1, 0) gives 90.
        return 180.0f - (float) Math.toDegrees(Math.atan2(normal[0], normal[1]));
    }
}
