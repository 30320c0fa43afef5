// Stand-in for Minecraft 1.20.1's AbstractHurtingProjectile: a fireball that accelerates along its aim and
// hits blocks or entities other than its owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    private Vec3 power = Vec3.ZERO;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    /** Power is 0.1 along the unit aim. */
    protected void aim(double dx, double dy, double dz) {
        power = new Vec3(dx, dy, dz).m_82541_().m_82490_(0.1);
    }

    @Override
    public void tick() {
        Vec3 next = position().m_82549_(m_20184_());
        HitResult hit = findHit(next);
        if (hit != null) {
            onHit(hit);
            return;
        }
        m_6034_(next.x, next.y, next.z);
        setDeltaMovement(m_20184_().m_82549_(power).m_82490_(0.95));
    }

    private HitResult findHit(Vec3 next) {
        // Minecraft traces the path for any pickable entity and may hit the owner once clear of
        // it; this stub checks only nearby living entities, never the owner.
        for (Entity entity : level().getEntitiesOfClass(LivingEntity.class, m_20191_().m_82400_(m_20184_().m_82553_()))) {
            if (entity != m_19749_() && !entity.isSpectator()) {
                return new HitResult(entity);
            }
        }
        BlockPos below = BlockPos.m_274446_(next);
        if (!level().m_8055_(below).m_60795_() || next.y < level().m_141937_()) {
            return new HitResult(null);
        }
        return null;
    }

    protected void onHit(HitResult result) {
    }
}
