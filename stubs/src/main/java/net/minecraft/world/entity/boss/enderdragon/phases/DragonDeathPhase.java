// Stand-in for Minecraft 1.20.1's DragonDeathPhase: the beaten dragon flies to the podium at 1 health; close
// to it (or out of reach) its health goes to 0 and it dies.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonDeathPhase extends AbstractDragonPhaseInstance {
    public DragonDeathPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonDeathPhase> getPhase() {
        return EnderDragonPhase.DYING;
    }

    @Override
    public void doServerTick() {
        if (target == null) {
            target = Vec3.atBottomCenterOf(podiumTop());
        }
        double distance = distanceTo(target);
        if (distance >= 100.0 && distance <= 22500.0) {
            this.f_31176_.setHealth(1.0F);
        } else {
            this.f_31176_.setHealth(0.0F);
        }
    }

    @Override
    public float getFlySpeed() {
        return 3.0F;
    }
}
