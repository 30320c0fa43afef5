// Stand-in for Minecraft 1.20.1's StairBlock: the stairs' facing property.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class StairBlock {
    public static final DirectionProperty f_56841_ = new DirectionProperty("facing");

    private StairBlock() {
    }
}
