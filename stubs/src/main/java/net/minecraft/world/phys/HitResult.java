// Stand-in for Minecraft 1.20.1's HitResult: what a projectile hit, the entity (null for a block).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class HitResult {
    private final @Nullable Entity entity;

    public HitResult(@Nullable Entity entity) {
        this.entity = entity;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }
}
