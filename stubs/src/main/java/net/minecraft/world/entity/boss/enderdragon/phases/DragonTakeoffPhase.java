// Stand-in for Minecraft 1.20.1's DragonTakeoffPhase: the dragon climbs away from the podium, then circles again.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonTakeoffPhase extends AbstractDragonPhaseInstance {
    public DragonTakeoffPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonTakeoffPhase> getPhase() {
        return EnderDragonPhase.TAKEOFF;
    }

    @Override
    public void doServerTick() {
        if (target == null) {
            navigateToNextPathNode();
        } else if (distanceTo(target) < 100.0 || f_31176_.getY() > podiumTop().getY() + 30) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
    }

    /** A point 40 blocks out from the podium, the way the dragon faces, well above it. */
    private void navigateToNextPathNode() {
        BlockPos top = podiumTop();
        double yaw = Math.toRadians(f_31176_.getYRot());
        int nodeY = top.getY() + 20;
        target = new Vec3(top.getX() + Math.sin(yaw) * 40.0, nodeY + f_31176_.getRandom().nextFloat() * 20.0F,
                top.getZ() - Math.cos(yaw) * 40.0);
    }
}
