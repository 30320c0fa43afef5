/*
 * Runs a tick-driven summoning sequence in three stages, held in two counters. While warningTicks
 * is negative it waits for a player to come within the trigger radius of the origin, or for the
 * maximum wait to run out. It then counts the warning down while playing sounds and particles.
 * When the count reaches zero it places the crystals and resets both counters. The caller must
 * call tick every server tick and use the crystal list on the one call that returns it.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Summons the first dragon: once a player comes near the island centre (or the wait runs out),
 *  a warning plays, then a crystal appears on each side of the portal. */
public class FirstDragonIntro {

    /**
     * Counts the calls made in the waiting stage only; it is cleared once the crystals are placed.
     */
    private int waitTicks;
    /**
     * -1 means the sequence has not been triggered. A positive value is the warning ticks left,
     * and 0 means the crystals are placed on the next call.
     */
    private int warningTicks = -1;

    public static boolean enabled() {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        return cfg.fight() && cfg.firstDragonSummoning && !BetterEndIsland.active();
    }

    /** Returns the new crystals on the tick they are placed, otherwise null. */
    public @Nullable List<EndCrystal> tick(ServerLevel level, List<ServerPlayer> players, BlockPos origin,
                                           @Nullable BlockPos portal) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // With no portal or no players, nothing advances, so waitTicks does not grow while the
        // island is empty.
        if (portal == null || players.isEmpty()) {
            return null;
        }
        if (warningTicks < 0) {
            waitTicks++;
            boolean close = false;
            // Squared offsets are compared with the squared radius, so no square root is needed;
            // players for whom m_5833_ is true never count as close.
            double radiusSqr = cfg.firstDragonTriggerRadius * cfg.firstDragonTriggerRadius;
            for (ServerPlayer player : players) {
                double dx = player.m_20185_() - (origin.m_123341_() + 0.5);
                double dz = player.m_20189_() - (origin.m_123343_() + 0.5);
                if (!player.m_5833_() && dx * dx + dz * dz <= radiusSqr) {
                    close = true;
                    break;
                }
            }
            // A maximum wait of zero or less disables the timeout. With a maximum of 600,
            // waitTicks reaches 600 on the 600th waiting call, and the sequence triggers even with
            // nobody close.
            if (!close && (cfg.firstDragonMaxWaitTicks <= 0 || waitTicks < cfg.firstDragonMaxWaitTicks)) {
                return null;
            }
            // The trigger falls straight through into the countdown below on the same call. A
            // warning of 0 therefore places the crystals at once.
            warningTicks = cfg.firstDragonWarningTicks;
            DragonFx.message(players, cfg.messageFirstDragonWarning);
            for (ServerPlayer player : players) {
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11894_, SoundSource.HOSTILE, 0.6F, 0.5F);
            }
        }
        // With a warning of 60, the sounds play at 60, 40 and 20. Sixty calls return null, and the
        // 61st call, counting the trigger, places the crystals.
        if (warningTicks > 0) {
            if (warningTicks % 20 == 0) {
                for (ServerPlayer player : players) {
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12090_, SoundSource.HOSTILE, 0.5F, 0.5F);
                }
                DragonFx.particles(level, ParticleTypes.f_123789_, portal.m_123341_() + 0.5, portal.m_123342_() + 2.0,
                        portal.m_123343_() + 0.5, 60, 3.0, 1.0, 3.0, 0.1);
            }
            warningTicks--;
            return null;
        }
        // Place a crystal on each side of the portal.
        List<EndCrystal> crystals = new ArrayList<>();
        BlockPos center = portal.m_7494_();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos pos = center.m_5484_(direction, 3);
            EndCrystal crystal = new EndCrystal(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            crystal.m_31056_(false);
            level.m_7967_(crystal);
            DragonFx.visualLightning(level, new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5));
            crystals.add(crystal);
        }
        // Both counters go back to their starting values, so a later intro begins again from the
        // waiting stage.
        waitTicks = 0;
        warningTicks = -1;
        return crystals;
    }
}
