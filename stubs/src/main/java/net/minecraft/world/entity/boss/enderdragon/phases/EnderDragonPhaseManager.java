// Stand-in for Minecraft 1.20.1's EnderDragonPhaseManager: the dragon's current phase, one instance per kind.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.jspecify.annotations.Nullable;

public class EnderDragonPhaseManager {
    private final EnderDragon f_31409_;
    private final DragonPhaseInstance[] phases = new DragonPhaseInstance[EnderDragonPhase.getCount()];
    private @Nullable DragonPhaseInstance f_31411_;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.f_31409_ = dragon;
        setPhase(EnderDragonPhase.HOVERING);
    }

    public void setPhase(EnderDragonPhase<?> phase) {
        if (f_31411_ != null && phase == f_31411_.getPhase()) {
            return;
        }
        if (f_31411_ != null) {
            f_31411_.end();
        }
        // Minecraft also writes the new phase's id into the dragon's synced entity data on the
        // server; this stub keeps it only here.
        f_31411_ = getPhase(phase);
        f_31411_.begin();
    }

    public void m_31416_(EnderDragonPhase<?> phase) {
        setPhase(phase);
    }

    public DragonPhaseInstance getCurrentPhase() {
        return f_31411_;
    }

    public DragonPhaseInstance m_31415_() {
        return getCurrentPhase();
    }

    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) {
        int id = phase.getId();
        if (phases[id] == null) {
            phases[id] = phase.createInstance(f_31409_);
        }
        return (T) phases[id];
    }

    public <T extends DragonPhaseInstance> T m_31418_(EnderDragonPhase<T> phase) {
        return getPhase(phase);
    }
}
