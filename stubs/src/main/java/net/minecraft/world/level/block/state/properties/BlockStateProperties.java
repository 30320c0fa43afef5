// Stand-in for Minecraft 1.20.1's BlockStateProperties: the facing property.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final DirectionProperty f_61372_ = new DirectionProperty("facing");

    private BlockStateProperties() {
    }
}
