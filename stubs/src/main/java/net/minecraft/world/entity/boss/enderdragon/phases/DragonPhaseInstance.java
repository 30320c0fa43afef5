// Stand-in for Minecraft 1.20.1's DragonPhaseInstance: what the dragon does in one phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public interface DragonPhaseInstance {
    boolean isSitting();

    default boolean m_7080_() {
        return isSitting();
    }

    void doServerTick();

    void begin();

    void end();

    /** How steeply the dragon may climb or dive toward its target. */
    float getFlySpeed();

    float getTurnSpeed();

    /** Where the dragon flies; null keeps it where it is. */
    @Nullable
    Vec3 getFlyTargetLocation();

    float onHurt(DamageSource source, float amount);

    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();

    default EnderDragonPhase<? extends DragonPhaseInstance> m_7309_() {
        return getPhase();
    }
}
