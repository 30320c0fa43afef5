// Stand-in for Minecraft 1.20.1's SpikeFeature: the End's obsidian pillars, each topped by a crystal on bedrock.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.SpikeConfiguration;
import net.minecraft.world.phys.AABB;

public class SpikeFeature extends Feature<SpikeConfiguration> {
    private static final Map<Long, List<EndSpike>> SPIKE_CACHE = new ConcurrentHashMap<>();

    /** Ten spikes on a circle of radius 42, their sizes shuffled by the level's seed. */
    public static List<EndSpike> getSpikesForLevel(WorldGenLevel level) {
        long key = RandomSource.m_216335_(level.m_7328_()).nextLong() & 0xFFFFL;
        return SPIKE_CACHE.computeIfAbsent(key, SpikeFeature::spikes);
    }

    public static List<EndSpike> m_66858_(WorldGenLevel level) {
        return getSpikesForLevel(level);
    }

    private static List<EndSpike> spikes(long key) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            sizes.add(i);
        }
        // Minecraft shuffles with its own seeded RandomSource, not java.util.Random, so a seed's
        // spike sizes here need not match the game's.
        Collections.shuffle(sizes, new Random(key));
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double angle = 2.0 * (-Math.PI + Math.PI / 10.0 * i);
            int size = sizes.get(i);
            spikes.add(new EndSpike(Mth.m_14107_(42.0 * Math.cos(angle)), Mth.m_14107_(42.0 * Math.sin(angle)),
                    2 + size / 3, 76 + size * 3, size == 1 || size == 2));
        }
        return List.copyOf(spikes);
    }

    @Override
    public boolean place(FeaturePlaceContext<SpikeConfiguration> context) {
        SpikeConfiguration config = context.m_159778_();
        List<EndSpike> spikes = config.m_68119_();
        if (spikes.isEmpty()) {
            spikes = getSpikesForLevel(context.m_159774_());
        }
        BlockPos origin = context.m_159777_();
        for (EndSpike spike : spikes) {
            if (spike.getCenterX() >> 4 == origin.getX() >> 4 && spike.getCenterZ() >> 4 == origin.getZ() >> 4) {
                placeSpike(context.m_159774_(), context.random(), config, spike);
            }
        }
        return true;
    }

    private void placeSpike(ServerLevelAccessor level, RandomSource random, SpikeConfiguration config, EndSpike spike) {
        int radius = spike.m_66896_();
        int cx = spike.getCenterX();
        int cz = spike.getCenterZ();
        int height = spike.getHeight();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                boolean inside = (x - cx) * (x - cx) + (z - cz) * (z - cz) <= radius * radius + 1;
                for (int y = level.m_141937_(); y <= height + 10; y++) {
                    pos.m_122178_(x, y, z);
                    if (inside && y < height) {
                        level.m_7731_(pos, Blocks.f_50080_.m_49966_(), 3);
                    } else if (y > 65) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
        if (spike.isGuarded()) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dy = 0; dy <= 3; dy++) {
                        boolean side = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                        if (side || dy == 3) {
                            level.m_7731_(new BlockPos(cx + dx, height + dy, cz + dz), Blocks.f_50183_.m_49966_(), 3);
                        }
                    }
                }
            }
        }
        // In Minecraft a null result from create skips the crystal and the bedrock under it; here
        // a null crystal throws on the next line.
        EndCrystal crystal = EntityType.END_CRYSTAL.create(level.m_6018_());
        crystal.setBeamTarget(config.getCrystalBeamTarget());
        crystal.setInvulnerable(config.isCrystalInvulnerable());
        crystal.m_7678_(cx + 0.5, height + 1, cz + 0.5, random.nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(crystal);
        level.m_7731_(new BlockPos(cx, height, cz), Blocks.BEDROCK.m_49966_(), 3);
    }

    public static class EndSpike {
        public static final Codec<EndSpike> f_66872_ = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("centerX").forGetter(EndSpike::getCenterX),
                Codec.INT.fieldOf("centerZ").forGetter(EndSpike::getCenterZ),
                Codec.INT.fieldOf("radius").forGetter(EndSpike::m_66896_),
                Codec.INT.fieldOf("height").forGetter(EndSpike::getHeight),
                Codec.BOOL.fieldOf("guarded").forGetter(EndSpike::isGuarded)
        ).apply(i, EndSpike::new));

        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int height;
        private final boolean guarded;
        private final AABB topBoundingBox;

        public EndSpike(int centerX, int centerZ, int radius, int height, boolean guarded) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.height = height;
            this.guarded = guarded;
            // Minecraft spans this box from DimensionType.MIN_Y to MAX_Y (-2032 to 2031), not
            // -2048 to 2048 as here.
            this.topBoundingBox = new AABB(centerX - radius, -2048, centerZ - radius, centerX + radius, 2048, centerZ + radius);
        }

        public int getCenterX() {
            return centerX;
        }

        public int m_66886_() {
            return getCenterX();
        }

        public int getCenterZ() {
            return centerZ;
        }

        public int m_66893_() {
            return getCenterZ();
        }

        public int m_66896_() {
            return radius;
        }

        public int getHeight() {
            return height;
        }

        public int m_66899_() {
            return getHeight();
        }

        public boolean isGuarded() {
            return guarded;
        }

        public boolean m_66902_() {
            return isGuarded();
        }

        public AABB getTopBoundingBox() {
            return topBoundingBox;
        }

        public AABB m_66905_() {
            return getTopBoundingBox();
        }
    }
}
