// Stand-in for Minecraft 1.20.1's DragonFireball: on impact it leaves a dragon's-breath cloud that harms.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<DragonFireball> type, Level level) {
        super(type, level);
    }

    public DragonFireball(Level level, LivingEntity owner, double dx, double dy, double dz) {
        this(EntityType.DRAGON_FIREBALL, level);
        setOwner(owner);
        m_7678_(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
        aim(dx, dy, dz);
    }

    @Override
    protected void onHit(HitResult result) {
        Entity hit = result.getEntity();
        if (hit == null || hit != m_19749_()) {
            AreaEffectCloud cloud = new AreaEffectCloud(level(), getX(), getY(), getZ());
            if (m_19749_() instanceof LivingEntity owner) {
                cloud.m_19718_(owner);
            }
            cloud.m_19724_(ParticleTypes.f_123799_);
            cloud.m_19712_(3.0F);
            cloud.m_19734_(600);
            cloud.m_19738_((7.0F - cloud.m_19743_()) / 600);
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19602_, 1, 1));
            if (hit != null) {
                cloud.m_6034_(hit.getX(), hit.getY(), hit.getZ());
            }
            // Minecraft also sends a level event here for the breath's sound and particles; this
            // stub only adds the cloud.
            this.level().addFreshEntity(cloud);
            remove();
        }
    }
}
