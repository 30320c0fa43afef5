// Stand-in for Minecraft 1.20.1's DragonLandingApproachPhase: the dragon heads for a point above the podium and
// lands once it is close.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonLandingApproachPhase extends AbstractDragonPhaseInstance {
    public DragonLandingApproachPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonLandingApproachPhase> getPhase() {
        return EnderDragonPhase.LANDING_APPROACH;
    }

    @Override
    public void doServerTick() {
        if (target == null) {
            navigateToNextPathNode();
        }
        double dx = target.x - f_31176_.getX();
        double dz = target.z - f_31176_.getZ();
        if (dx * dx + dz * dz < 16.0 * 16.0) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.LANDING);
        }
    }

    /**
     * Minecraft pathfinds there by nodes; this stub aims straight at up to 20 blocks above the
     * podium top.
     */
    private void navigateToNextPathNode() {
        BlockPos top = podiumTop();
        target = new Vec3(top.getX() + 0.5, top.getY() + f_31176_.getRandom().nextFloat() * 20.0F, top.getZ() + 0.5);
    }
}
