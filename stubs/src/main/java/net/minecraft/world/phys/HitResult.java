// Stand-in for Minecraft 1.20.1's HitResult: where a projectile hit, and the entity it hit (null for a block).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class HitResult {
    private final Vec3 location;
    private final @Nullable Entity entity;

    public HitResult(Vec3 location, @Nullable Entity entity) {
        this.location = location;
        this.entity = entity;
    }

    public Vec3 getLocation() {
        return location;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }
}
