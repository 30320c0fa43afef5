// Stand-in for Minecraft 1.20.1's DragonLandingPhase: the dragon descends straight onto the podium's top and sits.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonLandingPhase extends AbstractDragonPhaseInstance {
    private @Nullable Vec3 spot;

    public DragonLandingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonLandingPhase> getPhase() {
        return EnderDragonPhase.LANDING;
    }

    @Override
    public void begin() {
        spot = null;
    }

    @Override
    public void doServerTick() {
        if (spot == null) {
            spot = Vec3.atBottomCenterOf(podiumTop());
        }
        Vec3 toTarget = spot.m_82546_(f_31176_.position());
        double distance = toTarget.m_82553_();
        f_31176_.setDeltaMovement(Vec3.ZERO);
        if (distance < 1.0) {
            f_31176_.m_6034_(spot.x, spot.y, spot.z);
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
            return;
        }
        // Minecraft steers the dragon onto the spot through its fly target; this stub moves it
        // directly, at most 0.6 blocks a tick.
        Vec3 step = toTarget.m_82490_(Math.min(0.6, distance) / distance);
        f_31176_.m_6034_(f_31176_.getX() + step.x, f_31176_.getY() + step.y, f_31176_.getZ() + step.z);
    }
}
