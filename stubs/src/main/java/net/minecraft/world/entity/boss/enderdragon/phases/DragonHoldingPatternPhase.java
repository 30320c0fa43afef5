// Stand-in for Minecraft 1.20.1's DragonHoldingPatternPhase: the dragon circles the island on a ring of
// waypoints; at a waypoint it may head for the podium or strafe a nearby player.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonHoldingPatternPhase extends AbstractDragonPhaseInstance {
    private static final int NODES = 12;
    private static final int RING_RADIUS = 60;

    private int node;

    public DragonHoldingPatternPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonHoldingPatternPhase> getPhase() {
        return EnderDragonPhase.HOLDING_PATTERN;
    }

    @Override
    public void doServerTick() {
        if (target == null) {
            navigateToNextPathNode();
            return;
        }
        double distance = distanceTo(target);
        if (distance < 100.0 || distance > 22500.0) {
            findNewTarget();
        }
    }

    /** At a waypoint: land with a chance that grows as the crystals go, or strafe a nearby player, or fly on. */
    private void findNewTarget() {
        EndDragonFight fight = f_31176_.getDragonFight();
        int crystals = fight == null ? 0 : fight.getCrystalsAlive();
        if (f_31176_.getRandom().nextInt(crystals + 3) == 0) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.LANDING_APPROACH);
            return;
        }
        Player player = nearestPlayer();
        if (player != null && f_31176_.getRandom().nextInt(3) == 0) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.STRAFE_PLAYER);
            f_31176_.getPhaseManager().getPhase(EnderDragonPhase.STRAFE_PLAYER).setTarget(player);
            return;
        }
        navigateToNextPathNode();
    }

    private @Nullable Player nearestPlayer() {
        Player nearest = null;
        double best = 128.0 * 128.0;
        for (Player player : f_31176_.level().getEntitiesOfClass(Player.class, f_31176_.m_20191_().m_82400_(128.0))) {
            double distance = player.distanceToSqr(f_31176_);
            if (!player.isCreative() && !player.isSpectator() && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Minecraft follows the dragon's pathfinding nodes around the island, but this stub steps
     * round a fixed ring of 12 points, 60 blocks from the fight origin. For example, node 3 lies
     * at 90 degrees, which is 60 blocks along +z.
     */
    private void navigateToNextPathNode() {
        node = (node + 1) % NODES;
        double angle = node * 2.0 * Math.PI / NODES;
        BlockPos origin = f_31176_.getFightOrigin();
        int x = origin.getX() + (int) (RING_RADIUS * Math.cos(angle));
        int z = origin.getZ() + (int) (RING_RADIUS * Math.sin(angle));
        int nodeY = Math.max(podiumTop().getY(), f_31176_.level().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)) + 20;
        target = new Vec3(x, nodeY + f_31176_.getRandom().nextFloat() * 20.0F, z);
    }
}
