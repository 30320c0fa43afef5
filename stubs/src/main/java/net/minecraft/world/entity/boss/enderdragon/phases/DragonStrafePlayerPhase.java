// Stand-in for Minecraft 1.20.1's DragonStrafePlayerPhase: the dragon flies at a player and, once close for a
// few ticks, shoots one dragon fireball from its head, then goes back to circling.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonStrafePlayerPhase extends AbstractDragonPhaseInstance {
    private @Nullable LivingEntity f_31353_;
    private int fireballCharge;

    public DragonStrafePlayerPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonStrafePlayerPhase> getPhase() {
        return EnderDragonPhase.STRAFE_PLAYER;
    }

    @Override
    public void begin() {
        super.begin();
        f_31353_ = null;
        fireballCharge = 0;
    }

    public void setTarget(LivingEntity attackTarget) {
        this.f_31353_ = attackTarget;
        this.target = null;
        this.fireballCharge = 0;
    }

    @Override
    public void doServerTick() {
        if (f_31353_ == null || !f_31353_.isAlive()) {
            f_31176_.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            return;
        }
        if (target == null || distanceTo(target) < 100.0) {
            navigateToNextPathNode();
        }
        double dx = f_31353_.getX() - f_31176_.getX();
        double dz = f_31353_.getZ() - f_31176_.getZ();
        // Minecraft counts the charge only while the player is within 64 blocks and in sight, and
        // counts it down otherwise; this stub checks horizontal distance alone, no sight, and
        // never lowers it.
        if (dx * dx + dz * dz > 64.0 * 64.0 || ++fireballCharge < 5) {
            return;
        }
        Vec3 head = f_31176_.f_31080_.position();
        DragonFireball fireball = new DragonFireball(f_31176_.level(), f_31176_,
                f_31353_.getX() - head.x, f_31353_.getY(0.5) - head.y, f_31353_.getZ() - head.z);
        fireball.m_7678_(head.x, head.y, head.z, 0.0F, 0.0F);
        f_31176_.level().addFreshEntity(fireball);
        fireballCharge = 0;
        f_31176_.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
    }

    /** A point above the player. */
    private void navigateToNextPathNode() {
        int nodeY = f_31353_.m_146904_() + 10;
        target = new Vec3(f_31353_.getX(), nodeY + f_31176_.getRandom().nextFloat() * 20.0F, f_31353_.getZ());
    }
}
