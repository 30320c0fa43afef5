// Stand-in for Minecraft 1.20.1's AbstractDragonSittingPhase: the dragon perched on the podium, with no flight.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public abstract class AbstractDragonSittingPhase extends AbstractDragonPhaseInstance {
    protected int time;

    protected AbstractDragonSittingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public boolean isSitting() {
        return true;
    }

    @Override
    public void begin() {
        time = 0;
    }

    /** The nearest player in survival within 20 blocks, or null. */
    protected @Nullable Player nearbyPlayer() {
        Player nearest = null;
        double best = 20.0 * 20.0;
        for (Player player : f_31176_.level().getEntitiesOfClass(Player.class, f_31176_.m_20191_().m_82400_(20.0))) {
            double distance = player.distanceToSqr(f_31176_);
            if (!player.isCreative() && !player.isSpectator() && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }
}
