// Stand-in for Minecraft 1.20.1's DragonHoverPhase: the dragon holds around a point, counted as sitting.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DragonHoverPhase extends AbstractDragonPhaseInstance {
    private @Nullable Vec3 targetLocation;

    public DragonHoverPhase(EnderDragon dragon) {
        super(dragon);
    }

    @Override
    public EnderDragonPhase<DragonHoverPhase> getPhase() {
        return EnderDragonPhase.HOVERING;
    }

    @Override
    public boolean isSitting() {
        return true;
    }

    @Override
    public void begin() {
        targetLocation = null;
    }

    @Override
    public void doServerTick() {
        if (targetLocation == null) {
            targetLocation = f_31176_.position();
        }
    }

    @Override
    public float getFlySpeed() {
        return 1.0F;
    }

    @Override
    public @Nullable Vec3 getFlyTargetLocation() {
        return targetLocation;
    }
}
