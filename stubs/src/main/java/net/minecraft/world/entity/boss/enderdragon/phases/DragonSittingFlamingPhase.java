// Stand-in for Minecraft 1.20.1's DragonSittingFlamingPhase: perched, the dragon breathes a harmful cloud in
// front of its head for 200 ticks; after three breaths it takes off.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.jspecify.annotations.Nullable;

public class DragonSittingFlamingPhase extends AbstractDragonSittingPhase {
    private int flameCount;
    private @Nullable AreaEffectCloud flame;

    public DragonSittingFlamingPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonSittingFlamingPhase> getPhase() {
        return EnderDragonPhase.f_31382_;
    }

    @Override
    public void doServerTick() {
        time++;
        if (time == 10) {
            // Unlike the game, which centres the cloud ahead of the head at ground height found
            // below it, this stub uses the head's x and z with the dragon's y.
            flame = new AreaEffectCloud(f_31176_.level(), f_31176_.f_31080_.getX(), f_31176_.getY(), f_31176_.f_31080_.getZ());
            flame.m_19718_(f_31176_);
            flame.m_19724_(ParticleTypes.f_123799_);
            flame.m_19712_(5.0F);
            flame.m_19734_(200);
            flame.m_19716_(new MobEffectInstance(MobEffects.f_19602_, 1, 0));
            f_31176_.level().addFreshEntity(flame);
        } else if (time >= 200) {
            if (++flameCount >= 3) {
                flameCount = 0;
                f_31176_.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
            } else {
                f_31176_.getPhaseManager().setPhase(EnderDragonPhase.SITTING_SCANNING);
            }
        }
    }

    @Override
    public void end() {
        if (flame != null) {
            flame.m_146870_();
            flame = null;
        }
    }
}
