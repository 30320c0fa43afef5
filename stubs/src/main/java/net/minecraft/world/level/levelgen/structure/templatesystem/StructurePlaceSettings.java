// Stand-in for Minecraft 1.20.1's StructurePlaceSettings: how a template is placed; no template exists here,
// so the settings are only taken.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    public StructurePlaceSettings m_74379_(Rotation rotation) {
        return this;
    }

    public StructurePlaceSettings m_74385_(BlockPos pivot) {
        return this;
    }
}
