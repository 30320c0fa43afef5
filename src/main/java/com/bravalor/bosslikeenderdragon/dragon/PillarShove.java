package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Effects and player handling for a rising pillar: a warning ring before it
 * rises, a shove that flings players in its footprint outward and up, and a
 * rescue that moves players stuck inside pillar blocks out past the footprint.
 */
public final class PillarShove {

    /** horizontal speed of the shove */
    private static final double SHOVE_SPEED = 1.4;
    /** upward speed of the shove */
    private static final double SHOVE_UP = 0.5;
    /** blocks above the top a player can still be caught at */
    private static final int SHOVE_ABOVE_TOP = 3;

    private static final DustParticleOptions RING = DragonFx.dust(0xC050FF, 2.0f);

    private PillarShove() {
    }

    /** Off unless the fight and pillarShovesPlayers are both on. */
    public static boolean enabled() {
        return BosslikeEnderDragon.config().fight() && BosslikeEnderDragon.config().pillarShovesPlayers;
    }

    /** how far the shove reaches: the spike's footprint */
    private static double reach(SpikeFeature.EndSpike spike) {
        return PillarStyle.footprint(spike);
    }

    /**
     * The warning before the pillar rises: a sound on the first tick, a ring of
     * dust around the footprint with a rumble every fourth tick, rock debris
     * every second tick, and dust rising from the base.
     */
    public static void warn(ServerLevel end, SpikeFeature.EndSpike spike, int columnGround, boolean firstTick, int tick) {
        if (!enabled()) return;
        double x = spike.m_66886_() + 0.5;
        double z = spike.m_66893_() + 0.5;
        double reach = reach(spike);
        if (firstTick) {
            end.m_6263_(null, x, columnGround, z, SoundEvents.f_215781_, SoundSource.BLOCKS, 6.0f, 0.7f);
        }
        // Every fourth tick the warning plays a rumble and a 40-point ring, one point every 9
        // degrees, drawn at the footprint radius. This marks how far the shove will reach.
        if (tick % 4 == 0) {
            end.m_6263_(null, x, columnGround, z, SoundEvents.f_144108_, SoundSource.BLOCKS, 6.0f, 0.5f);
            int points = 40;
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2 * i / points;
                DragonFx.particles(end, RING, x + Math.cos(angle) * reach, columnGround + 0.3,
                        z + Math.sin(angle) * reach, 1, 0, 0, 0, 0);
            }
        }
        if (tick % 2 == 0) {
            BlockParticleOption rock = new BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_50080_.m_49966_());
            DragonFx.particles(end, rock, x, columnGround + 0.5, z, 25, reach * 0.45, 0.2, reach * 0.45, 0.3);
        }
        // dust rising from the base
        for (int i = 0; i < 3; i++) {
            double angle = end.m_213780_().m_188500_() * Math.PI * 2;
            // Rising dust stays within the body radius, not the full footprint.
            double r = end.m_213780_().m_188500_() * PillarStyle.bodyRadius(spike);
            DragonFx.particles(end, ParticleTypes.f_123810_, x + Math.cos(angle) * r, columnGround + 0.5,
                    z + Math.sin(angle) * r, 0, 0, 1, 0, 0.6);
        }
    }

    /**
     * Flings every non-spectator player inside the footprint outward and up,
     * with a sound every fifth game tick.
     */
    public static void shove(ServerLevel end, SpikeFeature.EndSpike spike, int columnGround, int topY) {
        if (!enabled()) return;
        double x = spike.m_66886_() + 0.5;
        double z = spike.m_66893_() + 0.5;
        double reach = reach(spike);
        // Square box from one block under the ground to three above the top. It only gathers
        // candidates; the round distance check below decides who is shoved.
        AABB zone = new AABB(x - reach, columnGround - 1, z - reach, x + reach, topY + SHOVE_ABOVE_TOP, z + reach);
        for (ServerPlayer player : end.m_45976_(ServerPlayer.class, zone)) {
            if (player.m_5833_()) {
                continue;
            }
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Box corners lie outside the circle. At reach 5 a corner is about 7.07 from the
            // center and is skipped.
            if (distance > reach) {
                continue;
            }
            if (distance < 0.1) {   // dead center: fling in a random horizontal direction
                double angle = end.m_213780_().m_188500_() * Math.PI * 2;
                dx = Math.cos(angle);
                dz = Math.sin(angle);
                distance = 1;
            }
            // The direction is normalized, so everyone inside gets the same 1.4 horizontal speed
            // however close to the center they stand.
            player.m_20334_(dx / distance * SHOVE_SPEED, SHOVE_UP, dz / distance * SHOVE_SPEED);
            player.f_19864_ = true;
            // Keyed to game time, so every caught player's sound plays on the same ticks.
            if (end.m_46467_() % 5 == 0) {  // sound only every fifth tick
                end.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_144111_, SoundSource.BLOCKS, 2.0f, 0.6f);
            }
        }
    }

    /** Moves any player whose eyes are inside pillar blocks out past the footprint, onto the ground. */
    public static void rescue(ServerLevel end, SpikeFeature.EndSpike spike, int columnGround, int columnTop) {
        if (!enabled()) return;
        double x = spike.m_66886_() + 0.5;
        double z = spike.m_66893_() + 0.5;
        double reach = reach(spike);
        // The zone reaches two blocks above the column top. Only players whose eye block is a
        // pillar block are moved.
        AABB zone = new AABB(x - reach, columnGround - 1, z - reach, x + reach, columnTop + 2, z + reach);
        for (ServerPlayer player : end.m_45976_(ServerPlayer.class, zone)) {
            if (player.m_5833_() || !PillarStyle.isPillarBlock(end.m_8055_(BlockPos.m_274446_(player.m_146892_())))) continue;

            Vec3 away = new Vec3(player.m_20185_() - x, 0, player.m_20189_() - z);
            // A squared length under 0.01 means within 0.1 of the center, the same cutoff the
            // shove uses. Such a player is sent toward +x.
            away = away.m_82556_() > 0.01 ? away.m_82541_() : new Vec3(1, 0, 0);
            // The landing spot is 1.5 blocks beyond the footprint edge, clear of the pillar and
            // the shove zone.
            double outsideX = x + away.f_82479_ * (reach + 1.5);
            double outsideZ = z + away.f_82481_ * (reach + 1.5);
            // Uses the MOTION_BLOCKING surface of the landing column, so the player is set on top
            // rather than inside the ground.
            int y = end.m_5452_(Heightmap.Types.MOTION_BLOCKING, BlockPos.m_274561_(outsideX, 0, outsideZ)).m_123342_();
            player.m_6021_(outsideX, y, outsideZ);
            // Leaves a small outward drift of 0.3 along the same direction.
            player.m_20256_(away.m_82490_(0.3));
            player.f_19864_ = true;
            end.m_6263_(null, outsideX, y, outsideZ, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.8f);
            BosslikeEnderDragon.LOGGER.info("Moved {} out of a rising pillar at {}, {}", player.m_7755_().getString(),
                    spike.m_66886_(), spike.m_66893_());
        }
    }
}
