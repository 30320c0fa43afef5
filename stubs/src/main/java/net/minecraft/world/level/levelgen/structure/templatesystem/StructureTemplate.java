// Stand-in for Minecraft 1.20.1's StructureTemplate: a saved structure's size and blocks.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final Vec3i size;
    private final List<StructureBlockInfo> blocks;

    public StructureTemplate(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.blocks = blocks;
    }

    public Vec3i m_163801_() {
        return size;
    }

    /** The template's blocks of one kind, placed at the given position (rotation is not applied here). */
    public List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.f_74676_().m_60713_(block)) {
                found.add(new StructureBlockInfo(info.f_74675_().m_7918_(pos.getX(), pos.getY(), pos.getZ()), info.f_74676_()));
            }
        }
        return found;
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_) {
    }
}
