package com.bravalor.bosslikeenderdragon.dragon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;

import org.jspecify.annotations.Nullable;

/**
 * The end spikes keep their ten spots; only the shape at each spot varies:
 * some spots roll short and some roll tall, so every respawn reads
 * differently. The previous layout is remembered alongside the current one
 * so its spots can still be cleared.
 */
public final class PillarLayout {

    /**
     * The override is used only when a saved layout has exactly this many spikes. Any other size
     * falls back to vanilla's ten.
     */
    private static final int NUMBER_OF_SPIKES = 10;
    private static final int MIN_HEIGHT = 76;
    private static final int HEIGHT_VARIATION = 3;

    /**
     * The spots this fight keeps, and the spots the previous fight kept.
     */
    public record Saved(List<SpikeFeature.EndSpike> current, List<SpikeFeature.EndSpike> previous) {
        public static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                SpikeFeature.EndSpike.f_66872_.listOf().optionalFieldOf("current", List.of()).forGetter(Saved::current),
                SpikeFeature.EndSpike.f_66872_.listOf().optionalFieldOf("previous", List.of()).forGetter(Saved::previous)
        ).apply(i, Saved::new));
    }

    private PillarLayout() {
    }

    /**
     * What the portal should build this respawn, or null for vanilla's ten.
     * Skipped while BetterEndIsland is active.
     */
    public static @Nullable List<SpikeFeature.EndSpike> override(WorldGenLevel level) {
        if (BetterEndIsland.active()) return null;
        Saved layout = Platform.get().pillarLayout(level.m_6018_());
        // A saved list of any other length falls back to vanilla. This includes the empty list
        // written when the randomizer is off.
        return layout != null && layout.current().size() == NUMBER_OF_SPIKES ? layout.current() : null;
    }

    /**
     * Time for the next respawn: keep the standing layout as the previous one,
     * then roll a new one and save both. Without a saved layout the standing
     * spikes are vanilla's.
     */
    public static void onRespawnPreparingPillars(ServerLevel end) {
        if (BetterEndIsland.active()) return;
        Saved saved = Platform.get().pillarLayout(end);
        // With no full saved layout, vanilla's spikes are what stand now, so they become the
        // previous layout that clearing must cover.
        List<SpikeFeature.EndSpike> nowStanding = saved != null && saved.current().size() == NUMBER_OF_SPIKES
                ? saved.current() : List.copyOf(SpikeFeature.m_66858_(end));
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // Only roll a new layout when the fight and the randomizer are both on.
        List<SpikeFeature.EndSpike> next = cfg.fight() && cfg.randomPillarLayout
                ? roll(end.m_213780_(), nowStanding) : List.of();
        // Saved even when next is empty, so the standing spikes stay recorded as previous and
        // clearing still reaches them.
        Platform.get().setPillarLayout(end, new Saved(next, nowStanding));
        if (!next.isEmpty()) {
            // The standing pillars' crystals go with their layout: vanilla's blast at a new top
            // reaches only about 10 blocks, and a pillar is never given a second crystal.
            for (SpikeFeature.EndSpike spike : nowStanding) {
                for (EndCrystal crystal : end.m_45976_(EndCrystal.class, spike.m_66905_())) {
                    crystal.m_146870_();
                }
            }
            StringBuilder heights = new StringBuilder();
            for (SpikeFeature.EndSpike spike : next) {
                heights.append(heights.isEmpty() ? "" : ", ").append(spike.m_66899_());
            }
            BosslikeEnderDragon.LOGGER.info("New pillar layout for this respawn (heights: {})", heights);
        }
    }

    /**
     * Shuffle the sizes 0..9 over the spots; each size sets the spike's radius,
     * its height (with a little jitter) and whether it is guarded.
     */
    private static List<SpikeFeature.EndSpike> roll(RandomSource random, List<SpikeFeature.EndSpike> spots) {
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_SPIKES; i++) sizes.add(i);
        // Fisher–Yates shuffle, so each of the ten sizes lands on exactly one spot.
        for (int i = sizes.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            // The inner set returns the old value at j, which the outer set stores at i: a swap in
            // one line.
            sizes.set(i, sizes.set(j, sizes.get(i)));
        }
        List<SpikeFeature.EndSpike> rolled = new ArrayList<>();
        // Bounded by both lists, so fewer than ten spots yield fewer spikes, and override then
        // rejects the layout.
        for (int i = 0; i < spots.size() && i < sizes.size(); i++) {
            SpikeFeature.EndSpike spike = spots.get(i);
            int step = sizes.get(i);
            // Base height rises 3 per step: step 0 gives 76 and step 9 gives 103. The clamp keeps
            // the jitter from pulling any spike below 76.
            int height = Math.max(MIN_HEIGHT, MIN_HEIGHT + step * HEIGHT_VARIATION + random.m_188503_(7) - 3);
            // Radius is 2 + step / 3 with integer division: steps 0–2 give 2, 3–5 give 3, 6–8 give
            // 4 and 9 gives 5. Only steps 1 and 2 are guarded.
            rolled.add(new SpikeFeature.EndSpike(spike.m_66886_(), spike.m_66893_(),
                    2 + step / HEIGHT_VARIATION, height, step == 1 || step == 2));
        }
        return List.copyOf(rolled);
    }

    /**
     * Widen the spike to the largest radius and height that either saved
     * layout had at the same spot, so clearing covers both. While
     * BetterEndIsland is active, spikes pass through untouched.
     */
    public static SpikeFeature.EndSpike clearingSpike(ServerLevel end, SpikeFeature.EndSpike asked) {
        Saved saved = Platform.get().pillarLayout(end);
        if (saved == null || BetterEndIsland.active()) return asked;
        int radius = asked.m_66896_();
        int height = asked.m_66899_();
        for (List<SpikeFeature.EndSpike> layout : List.of(saved.current(), saved.previous())) {
            for (SpikeFeature.EndSpike spike : layout) {
                // Spots are matched by center only. A spot found in neither list keeps the asked
                // size.
                if (spike.m_66886_() != asked.m_66886_() || spike.m_66893_() != asked.m_66893_()) continue;
                radius = Math.max(radius, spike.m_66896_());
                height = Math.max(height, spike.m_66899_());
            }
        }
        // Returns the same instance when nothing grew. The guarded flag always comes from asked.
        return radius == asked.m_66896_() && height == asked.m_66899_()
                ? asked
                : new SpikeFeature.EndSpike(asked.m_66886_(), asked.m_66893_(), radius, height, asked.m_66902_());
    }

}
