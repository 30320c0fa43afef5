// Stand-in for Minecraft 1.20.1's ServerChunkCache: entity tracking, which has nothing to send here.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    public void m_8443_(Entity entity) {
    }

    public void m_8463_(Entity entity) {
    }
}
