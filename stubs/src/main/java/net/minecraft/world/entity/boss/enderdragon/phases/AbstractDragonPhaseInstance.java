// Stand-in for Minecraft 1.20.1's AbstractDragonPhaseInstance: a phase of one dragon, flying by default.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class AbstractDragonPhaseInstance implements DragonPhaseInstance {
    protected final EnderDragon f_31176_;
    /** Where the phase flies the dragon; null keeps it where it is. */
    protected @Nullable Vec3 target;

    public AbstractDragonPhaseInstance(EnderDragon dragon) {
        this.f_31176_ = dragon;
    }

    @Override
    public boolean isSitting() {
        return false;
    }

    @Override
    public void doServerTick() {
    }

    @Override
    public void begin() {
        target = null;
    }

    @Override
    public void end() {
    }

    @Override
    public float getFlySpeed() {
        return 0.6F;
    }

    /** Slower turns at speed. */
    @Override
    public float getTurnSpeed() {
        float speed = (float) f_31176_.m_20184_().m_165924_() + 1.0F;
        return 0.7F / Math.min(speed, 40.0F) / speed;
    }

    @Override
    public @Nullable Vec3 getFlyTargetLocation() {
        return target;
    }

    @Override
    public float onHurt(DamageSource source, float amount) {
        return amount;
    }

    /** The top of the podium, where the dragon lands and dies. */
    protected BlockPos podiumTop() {
        return f_31176_.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                EndPodiumFeature.m_287210_(f_31176_.getFightOrigin()));
    }

    /** Squared distance from the dragon to a point. */
    protected double distanceTo(Vec3 point) {
        return f_31176_.m_20238_(point);
    }
}
