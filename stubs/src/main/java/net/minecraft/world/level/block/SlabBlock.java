// Stand-in for Minecraft 1.20.1's SlabBlock: the slab type property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class SlabBlock {
    public static final EnumProperty<SlabType> f_56353_ = new EnumProperty<>("type", SlabType.class);

    private SlabBlock() {
    }
}
