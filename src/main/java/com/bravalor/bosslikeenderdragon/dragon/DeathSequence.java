/*
 * Adds particle and sound effects to the dragon's death and counts the kill, all driven by the
 * dragon's death timer read each tick. Once the death retreat has happened, these effects and the
 * onDefeated call here are skipped, because the retreat already called onDefeated and ran its own
 * effects. The kill count still rises at tick 200 on both paths, as long as the dragon has a
 * fight. Effects need both the fight and the death spectacle options on.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.Vec3;

public class DeathSequence {
    private static final int VANILLA_DEATH_TICKS = 200;

    private final DragonController controller;
    private final EnderDragon dragon;

    public DeathSequence(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        int time = dragon.f_31084_;
        boolean retreat = controller.deathRetreat().happened();
        boolean spectacle = cfg.fight() && cfg.deathSpectacle;

        // Runs only on the first death tick. After a retreat it is skipped, because begin already
        // called onDefeated.
        if (time == 1 && !retreat) {
            controller.onDefeated(level);
        }

        if (spectacle && !retreat && time < VANILLA_DEATH_TICKS) {
            Vec3 pos = dragon.m_20182_().m_82520_(0, 2, 0);
            if (time % 20 == 0) {
                // The ring grows 3 blocks every 20 ticks: radius 4 at time 0, 19 at time 100, and
                // 31 at time 180.
                double r = 4.0 + (time / 20.0) * 3.0;
                DragonFx.ring(level, ParticleTypes.f_123789_, pos, r, 48);
                level.m_8767_(DragonFx.BREATH, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        80, 4.0, 3.0, 4.0, 0.1);
            }
            if (time % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        12, 1.0, 1.0, 1.0, 0.4);
            }
            // Fires at ticks 15, 45 and so on up to 195, the same offset the retreat's struggle
            // uses for its lightning.
            if (time % 30 == 15) {
                List<SpikeFeature.EndSpike> spikes = SpikeFeature.m_66858_(level);
                if (!spikes.isEmpty()) {
                    SpikeFeature.EndSpike spike = spikes.get(dragon.m_217043_().m_188503_(spikes.size()));
                    DragonFx.visualLightning(level, new Vec3(spike.m_66886_() + 0.5,
                            PillarStyle.crystalY(spike), spike.m_66893_() + 0.5));
                }
            }
            // Only in the later half, at ticks 110 through 190.
            if (time > 100 && time % 10 == 0) {
                level.m_8767_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        1, 5.0, 3.0, 5.0, 0);
                level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0f,
                        0.6f + dragon.m_217043_().m_188501_() * 0.3f);
            }
        }

        // After a retreat the timer starts at 150, so it still reaches this tick and the kill is
        // counted.
        if (time == VANILLA_DEATH_TICKS) {
            if (spectacle && !retreat) {
                Vec3 pos = dragon.m_20182_().m_82520_(0, 2, 0);
                level.m_8767_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        12, 6.0, 4.0, 6.0, 0);
                level.m_8767_(DragonFx.BREATH, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        300, 8.0, 6.0, 8.0, 0.3);
            }
            if (dragon.m_31158_() != null) {
                Ascension.setKills(level, Ascension.kills(level) + 1);
            }
        }
    }
}
