// Stand-in for Minecraft 1.20.1's Heightmap: which blocks count toward a column's height.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** World surface counts any block; the motion kinds count blocks with a collision box. */
        public boolean counts(BlockState state) {
            return this == WORLD_SURFACE ? !state.m_60795_() : state.getBlock().isSolid();
        }
    }
}
