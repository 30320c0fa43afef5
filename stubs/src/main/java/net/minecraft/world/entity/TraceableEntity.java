// Stand-in for Minecraft 1.20.1's TraceableEntity: an entity with an owner.
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

public interface TraceableEntity {
    @Nullable
    Entity m_19749_();
}
