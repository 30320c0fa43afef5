// Stand-in for Minecraft 1.20.1's StructureTemplateManager: no structure files are installed here, so every
// lookup is empty.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return Optional.empty();
    }
}
