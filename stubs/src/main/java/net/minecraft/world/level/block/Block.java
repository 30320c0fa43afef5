// Stand-in for Minecraft 1.20.1's Block: a block kind, solid (a full collision box) or not.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final Map<String, Block> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
        this.defaultState = BlockState.defaultOf(this);
        BY_NAME.put(name, this);
    }

    /** The block saved under this name. */
    public static Block byName(String name) {
        return BY_NAME.get(name);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public BlockState m_49966_() {
        return defaultBlockState();
    }

    public boolean isSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
