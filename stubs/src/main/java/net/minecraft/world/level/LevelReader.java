// Stand-in for Minecraft 1.20.1's LevelReader: blocks and heightmaps.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter, LevelHeightAccessor {
    /** The first y above the column's top block that counts for the heightmap; the minimum y when none does. */
    int m_6924_(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), m_6924_(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return getHeightmapPos(type, pos);
    }
}
