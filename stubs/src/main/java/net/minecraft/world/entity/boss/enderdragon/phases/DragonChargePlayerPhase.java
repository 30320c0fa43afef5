// Stand-in for Minecraft 1.20.1's DragonChargePlayerPhase: the dragon charges at a point at speed; the charge
// ends 10 ticks after it arrives, or when the point is out of reach.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonChargePlayerPhase extends AbstractDragonPhaseInstance {
    private int timeSinceCharge;

    public DragonChargePlayerPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonChargePlayerPhase> getPhase() {
        return EnderDragonPhase.CHARGING_PLAYER;
    }

    @Override
    public void begin() {
        super.begin();
        timeSinceCharge = 0;
    }

    public void m_31207_(Vec3 target) {
        this.target = target;
    }

    @Override
    public void doServerTick() {
        if (target == null) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        } else if (timeSinceCharge > 0 && timeSinceCharge++ >= 10) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        } else {
            double distance = distanceTo(target);
            if (distance < 100.0 || distance > 22500.0) {
                timeSinceCharge++;
            }
        }
    }

    @Override
    public float getFlySpeed() {
        return 3.0F;
    }
}
