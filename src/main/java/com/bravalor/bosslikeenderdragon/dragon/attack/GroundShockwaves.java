/*
 * Keeps a list of ring waves that `spawn` queues and `tick` advances once per call, drawing each
 * ring and damaging players along it. A wave is dropped once its radius passes its maximum or when
 * `clear` empties the list. The hit check and the ring particles both use `surfaceAt`, so a player
 * is measured against the same floor height the ring is drawn on.
 */
package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Expanding ring waves that run across the arena floor.
 * Each wave expands from its center, tracks surface height under each ring point,
 * and damages each player at most once. Players well above or below the surface
 * at the wave front are not hit, so jumping over a wave is safe.
 */
public class GroundShockwaves {
    private final DragonController controller;
    private final EnderDragon dragon;
    /**
     * Live waves. Only `spawn` adds to this list, and only `tick` (on overshoot) and `clear`
     * remove from it.
     */
    private final List<Wave> waves = new ArrayList<>();

    public GroundShockwaves(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public void spawn(Vec3 groundCenter, double maxRadius, double speed, float damage) {
        // Speed is floored at 0.1 so every wave keeps growing and is eventually removed. With
        // speed 0, radius starting at 1.0 and maxRadius 5, the wave lasts about 41 ticks.
        waves.add(new Wave(groundCenter, maxRadius, Math.max(0.1, speed), damage));
    }

    public void tick(ServerLevel level) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            // Radius grows before the check, so the first ring drawn is at 1 + speed. A wave whose
            // maxRadius is below that is removed on its first tick and has no effect.
            wave.radius += wave.speed;
            if (wave.radius > wave.maxRadius) {
                it.remove();
                continue;
            }

            // Ring arc: sample the wave front around the full circle at ~7 points per block of radius.
            int points = Math.max(16, (int) (wave.radius * 7.0));
            // Post-increment makes the first tick sparkle. With the `i % 2` test, every other
            // point gets a sparkle on alternate ticks.
            boolean sparkle = (wave.age++ % 2) == 0;
            for (int i = 0; i < points; i++) {
                double angle = i * 2.0 * Math.PI / points;
                double x = wave.center.f_82479_ + Math.cos(angle) * wave.radius;
                double z = wave.center.f_82481_ + Math.sin(angle) * wave.radius;
                double y = surfaceAt(level, x, z, wave.center.f_82480_);
                level.m_8767_(DragonFx.BREATH, x, y + 0.2, z, 1, 0.0, 0.0, 0.0, 0.0);
                if (sparkle && i % 2 == 0) {
                    level.m_8767_(ParticleTypes.f_123789_, x, y + 0.5, z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }

            // Each wave keeps its own hit set, so overlapping waves can each damage the same
            // player once.
            for (ServerPlayer player : controller.participants(level)) {
                if (wave.hit.contains(player.m_20148_())) {
                    continue;
                }
                double dx = player.m_20185_() - wave.center.f_82479_;
                double dz = player.m_20189_() - wave.center.f_82481_;
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The lower bound of -2 lets players standing slightly below the clamped surface
                // still be hit.
                double heightAbove = player.m_20186_()
                        - surfaceAt(level, player.m_20185_(), player.m_20189_(), wave.center.f_82480_);
                // Only players at the wave front and close to the surface are hit; jumping over it is safe.
                if (Math.abs(dist - wave.radius) > cfg.shockwaveHitWidth
                        || heightAbove > cfg.shockwaveJumpHeight
                        || heightAbove < -2.0) {
                    continue;
                }
                wave.hit.add(player.m_20148_());
                // With falloff 0.5 at radius 6 of maxRadius 12, damage is scaled by 1 - 0.5 * 0.5
                // = 0.75.
                float falloff = (float) (1.0 - cfg.shockwaveDamageFalloff * (wave.radius / wave.maxRadius));
                DragonFx.breathHit(level, dragon, player, wave.damage * controller.damageMultiplier() * falloff);
                // The 0.5 floor avoids dividing by zero for a player at the center. Closer than
                // 0.5, the push vector is shorter than unit length.
                double len = Math.max(dist, 0.5);
                DragonFx.knockback(player, dx / len, dz / len, cfg.shockwaveKnockback, cfg.shockwaveKnockbackUp);
                level.m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(),
                        10, 0.4, 0.4, 0.4, 0.0);
            }
        }
    }

    public void clear() {
        waves.clear();
    }

    /**
     * Uses the top of the column, ignoring leaves, clamped to within 8 blocks of the center
     * height. With the center at 64 and a column top of 80, this returns 72, so pits and pillars
     * do not pull the ring far off.
     */
    private static double surfaceAt(ServerLevel level, double x, double z, double from) {
        BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.m_274561_(x, from, z));
        return Mth.m_14008_(pos.m_123342_(), from - 8.0, from + 8.0);
    }

    /**
     * Per-wave state. The radius starts at 1.0, and age only drives the sparkle toggle.
     */
    private static final class Wave {
        final Vec3 center;
        final double maxRadius;
        final double speed;
        final float damage;
        final Set<UUID> hit = new HashSet<>();
        double radius = 1.0;
        int age;

        Wave(Vec3 center, double maxRadius, double speed, float damage) {
            this.center = center;
            this.maxRadius = maxRadius;
            this.speed = speed;
            this.damage = damage;
        }
    }
}
