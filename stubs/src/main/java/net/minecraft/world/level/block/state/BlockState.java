// Stand-in for Minecraft 1.20.1's BlockState: a block with property values; one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** The block's state with no property set. */
    public static BlockState defaultOf(Block block) {
        // The default state here holds no property values; in Minecraft it holds a default value
        // for each of the block's properties.
        return of(block, new TreeMap<>());
    }

    private static BlockState of(Block block, Map<Property<?>, Comparable<?>> values) {
        BlockState state = new BlockState(block, values);
        return STATES.computeIfAbsent(state.toString(), key -> state);
    }

    /** Reads back what {@link #toString()} wrote, e.g. "minecraft:purpur_stairs[facing=north]". */
    public static BlockState parse(String text) {
        // The blocks and properties register their names when their holders load.
        List.of(Blocks.f_50016_, StairBlock.f_56841_, SlabBlock.f_56353_, BlockStateProperties.f_61372_);
        int bracket = text.indexOf('[');
        String name = (bracket < 0 ? text : text.substring(0, bracket)).substring("minecraft:".length());
        BlockState state = Block.byName(name).defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                state = state.with(Property.byName(kv[0]), kv[1]);
            }
        }
        return state;
    }

    private <T extends Comparable<T>> BlockState with(Property<T> property, String value) {
        return m_61124_(property, property.parse(value));
    }

    public Block getBlock() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Only a full cube or nothing, by the block's solid flag; Minecraft gives each block state
        // its own shape.
        return block.isSolid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        // Any property is accepted here; Minecraft throws IllegalArgumentException when the block
        // lacks the property.
        Map<Property<?>, Comparable<?>> changed = new TreeMap<>(values);
        changed.put(property, value);
        return of(block, changed);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) {
            return block.toString();
        }
        StringJoiner joiner = new StringJoiner(",", block + "[", "]");
        values.forEach((property, value) -> joiner.add(property.getName() + "=" + value.toString().toLowerCase()));
        return joiner.toString();
    }
}
