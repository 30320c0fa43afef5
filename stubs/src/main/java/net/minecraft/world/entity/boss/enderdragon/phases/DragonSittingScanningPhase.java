// Stand-in for Minecraft 1.20.1's DragonSittingScanningPhase: perched, the dragon looks for a player nearby;
// with none, it takes off after 100 ticks.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class DragonSittingScanningPhase extends AbstractDragonSittingPhase {
    public DragonSittingScanningPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonSittingScanningPhase> getPhase() {
        return EnderDragonPhase.SITTING_SCANNING;
    }

    @Override
    public void doServerTick() {
        time++;
        if (time > 25 && nearbyPlayer() != null) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.SITTING_ATTACKING);
        } else if (time >= 100) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
        }
    }
}
