// Stand-in for Minecraft 1.20.1's Feature: a world-generation feature, placed through a context.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SpikeConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    public static final Feature<SpikeConfiguration> END_SPIKE = new SpikeFeature();

    public abstract boolean place(FeaturePlaceContext<FC> context);

    /**
     * Unlike Minecraft, which returns false unless the level may write at the origin, this stub
     * always calls place.
     */
    public boolean m_225028_(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(new FeaturePlaceContext<>(level, random, origin, config));
    }
}
