// Stand-in for Minecraft 1.20.1's EndPodiumFeature: the exit portal's bedrock podium, with or without the portal.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class EndPodiumFeature extends Feature<NoneFeatureConfiguration> {
    private final boolean active;

    public EndPodiumFeature(boolean active) {
        this.active = active;
    }

    public static BlockPos m_287210_(BlockPos origin) {
        return origin;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        BlockPos o = context.m_159777_();
        WorldGenLevel level = context.m_159774_();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(o.getX() - 4, o.getY() - 1, o.getZ() - 4),
                new BlockPos(o.getX() + 4, o.getY() + 32, o.getZ() + 4))) {
            double d = Math.sqrt(Math.pow(pos.getX() - o.getX(), 2) + Math.pow(pos.getY() - o.getY(), 2)
                    + Math.pow(pos.getZ() - o.getZ(), 2));
            if (d >= 3.5) {
                continue;
            }
            if (pos.getY() < o.getY()) {
                level.m_7731_(pos, (d < 2.5 ? Blocks.BEDROCK : Blocks.f_50259_).m_49966_(), 3);
            } else if (pos.getY() > o.getY()) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            } else if (d < 2.5) {
                level.m_7731_(pos, (active ? Blocks.f_50257_ : Blocks.f_50016_).m_49966_(), 3);
            } else {
                level.m_7731_(pos, Blocks.BEDROCK.m_49966_(), 3);
            }
        }
        for (int i = 0; i < 4; i++) {
            level.m_7731_(o.m_6630_(i), Blocks.BEDROCK.m_49966_(), 3);
        }
        BlockPos torchLevel = o.m_6630_(2);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            level.m_7731_(torchLevel.m_121945_(direction),
                    Blocks.f_50082_.m_49966_().m_61124_(BlockStateProperties.f_61372_, direction), 3);
        }
        return true;
    }
}
