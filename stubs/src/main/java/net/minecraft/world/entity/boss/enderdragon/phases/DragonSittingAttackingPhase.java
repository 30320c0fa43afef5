// Stand-in for Minecraft 1.20.1's DragonSittingAttackingPhase: perched, the dragon roars for 40 ticks, then breathes.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class DragonSittingAttackingPhase extends AbstractDragonSittingPhase {
    public DragonSittingAttackingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonSittingAttackingPhase> getPhase() {
        return EnderDragonPhase.SITTING_ATTACKING;
    }

    @Override
    public void doServerTick() {
        if (++time >= 40) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.f_31382_);
        }
    }
}
