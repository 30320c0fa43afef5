/*
 * Bridges the dragon fight to YUNG's Better End Island when that mod is loaded. It reads the
 * island's respawn stage and kill count by reflection, and rebuilds the island's pillars from its
 * structure templates. blocks loads each spike's template blocks once and caches them per spike,
 * level seed and intact/broken state. place writes them layer by layer, varying each block by a
 * position hash and the kill count. placeLayers raises the intact template, breakOpen swaps in the
 * broken one, and standingTop and builtTop report current and full tower heights, all measured
 * from baseY and a per-spike variant.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.mixin.EnderDragonFightAccessor;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

public final class BetterEndIsland {
    /**
     * Checked by active() and used as the namespace of every template addTemplate loads.
     */
    public static final String MOD_ID = "betterendisland";
    /**
     * Half-width of the square around a spike center: standingTop scans -9..9 on x and z, and
     * addTemplate uses it as the rotation pivot.
     */
    public static final int REACH = 9;
    /**
     * Added to baseY for maxTop: 60 + 69 = 129, or 139 when baseY is 70.
     */
    private static final int TEMPLATE_HEIGHT = 69;

    /**
     * Null until first checked, then fixed, so the platform is asked and the info line is logged
     * once; betterEnd works the same way for baseY.
     */
    private static @Nullable Boolean loaded;
    private static @Nullable Boolean betterEnd;
    /**
     * Per runtime class, the getter call() resolved. A failed lookup stores nothing, so it is
     * retried on every later read.
     */
    private static final Map<Class<?>, Method> STAGE_GETTERS = new HashMap<>();
    private static final Map<Class<?>, Method> KILL_GETTERS = new HashMap<>();
    /**
     * Template block lists keyed as built in blocks(), cleared whole once they exceed 32 entries.
     */
    private static final Map<Long, List<StructureTemplate.StructureBlockInfo>> BLOCKS = new HashMap<>();
    /**
     * Shared by call() and addTemplate, so only the first warning of either kind is ever logged.
     */
    private static boolean warned;
    /**
     * Start of breakOpen's rebuild below the crystal: variant 3 at base 60 gives 86 - 12 = 74.
     */
    private static final int BREAK_DEPTH = 12;

    private BetterEndIsland() {}

    public static boolean active() {
        if (loaded == null) {
            loaded = Platform.get().isModLoaded(MOD_ID);
            if (loaded) BosslikeEnderDragon.LOGGER.info("YUNG's Better End Island found: using its tower, portal and pillars");
        }
        return loaded;
    }

    /**
     * The vanilla respawn stage, or, while YUNG's Better End Island runs, the island's stage
     * mapped onto DragonRespawnAnimation.
     */
    public static @Nullable DragonRespawnAnimation respawnStage(EndDragonFight fight) {
        // Without the island mod the accessor gives the stage directly; otherwise the stage object
        // is read by reflection, trying the plain getter name before the prefixed one.
        if (!active()) return ((EnderDragonFightAccessor) fight).bosslike$getRespawnStage();
        Object stage = call(STAGE_GETTERS, fight, "getDragonRespawnStage", "betterendisland$getDragonRespawnStage");
        // A failed read gives null here, and so does any name outside the five mapped below.
        if (!(stage instanceof StringRepresentable named)) return null;
        return switch (named.m_7912_()) {
            case "start" -> DragonRespawnAnimation.START;
            case "preparing_to_summon_pillars" -> DragonRespawnAnimation.PREPARING_TO_SUMMON_PILLARS;
            case "summoning_pillars" -> DragonRespawnAnimation.SUMMONING_PILLARS;
            case "summoning_dragon" -> DragonRespawnAnimation.SUMMONING_DRAGON;
            case "end" -> DragonRespawnAnimation.END;
            default -> null;
        };
    }

    private static int kills(ServerLevel level) {
        // A missing fight or failed read counts as zero kills, which sets place's crying threshold
        // from zero.
        EndDragonFight fight = level.m_8586_();
        return fight != null && call(KILL_GETTERS, fight, "getNumTimesDragonKilled",
                "betterendisland$numTimesDragonKilled") instanceof Integer kills ? kills : 0;
    }

    /** Calls the first no-argument method found under any of the given names, caching it per class. */
    private static @Nullable Object call(Map<Class<?>, Method> cache, Object target, String... names) {
        try {
            // Keyed by the target's class, so each runtime class resolves its getter once.
            Method method = cache.get(target.getClass());
            if (method == null) {
                // Names are tried in order and the first public no-argument match wins; getMethod
                // also finds inherited public methods.
                for (String name : names) {
                    try {
                        method = target.getClass().getMethod(name);
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                // Thrown into the outer catch so the miss is logged like any other failure and
                // nothing is cached.
                if (method == null) throw new NoSuchMethodException(String.join(" or ", names));
                cache.put(target.getClass(), method);
            }
            // An exception from the getter itself arrives wrapped in InvocationTargetException and
            // likewise yields null.
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!warned) {
                warned = true;
                BosslikeEnderDragon.LOGGER.warn("Couldn't read YUNG's Better End Island's {} ({}); treating it as not running", names[0], e.toString());
            }
            return null;
        }
    }

    private static int baseY() {
        if (betterEnd == null) betterEnd = Platform.get().isModLoaded("betterend");
        // Every height here, including crystalY, maxTop and template placement, starts from this
        // 70 or 60.
        return betterEnd ? 70 : 60;
    }

    private static int variant(SpikeFeature.EndSpike spike) {
        // Integer division of the spike's m_66899_() value: (82 - 73) / 3 = 3, which then goes to
        // Mth.m_14045_ with bounds 1 and 9.
        return Mth.m_14045_((spike.m_66899_() - 73) / 3, 1, 9);
    }

    /** The crystal's y for the island's pillar template variant. */
    public static int crystalY(SpikeFeature.EndSpike spike) {
        // The default arm covers variant 9 and any other value; variant 4 at base 60 puts the
        // crystal at 87.
        int offset = switch (variant(spike)) {
            case 1, 2 -> 22;
            case 3 -> 26;
            case 4, 5 -> 27;
            case 6, 7, 8 -> 32;
            default -> 38;
        };
        return baseY() + offset;
    }

    public static int maxTop() {
        return baseY() + TEMPLATE_HEIGHT;
    }

    public static boolean isPillarBlock(BlockState state) {
        // Fourteen types count: the twelve in TEMPLATE_BLOCKS plus Blocks.f_50752_ and
        // Blocks.f_50083_, so the block breakOpen sets under the crystal counts for standingTop.
        return state.m_60713_(Blocks.f_50080_)
                || state.m_60713_(Blocks.f_50723_)
                || state.m_60713_(Blocks.f_50443_)
                || state.m_60713_(Blocks.f_50614_)
                || state.m_60713_(Blocks.f_50648_)
                || state.m_60713_(Blocks.f_50634_)
                || state.m_60713_(Blocks.f_50183_)
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50497_)
                || state.m_60713_(Blocks.f_50500_)
                || state.m_60713_(Blocks.f_50289_)
                || state.m_60713_(Blocks.f_50288_)
                || state.m_60713_(Blocks.f_50064_);
    }

    /** How tall the standing tower is, read from the blocks themselves (crystal level if none is found). */
    public static int standingTop(LevelAccessor level, SpikeFeature.EndSpike spike) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Stops at the first layer from the top holding any pillar block in the 19 by 19 square;
        // the crystalY layer itself is never scanned, and at most (maxTop - crystalY) * 361 blocks
        // are read.
        for (int y = maxTop(); y > crystalY(spike); y--) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                for (int dz = -REACH; dz <= REACH; dz++) {
                    if (isPillarBlock(level.m_8055_(pos.m_122178_(spike.m_66886_() + dx, y, spike.m_66893_() + dz)))) return y;
                }
            }
        }
        return crystalY(spike);
    }

    /** How tall the intact pillar template is (above its highest block, at least the crystal level). */
    public static int builtTop(ServerLevel level, SpikeFeature.EndSpike spike) {
        int top = crystalY(spike);
        // Reads the cached intact list, not the world; the +1 makes the result the first layer
        // above the template's top block.
        for (StructureTemplate.StructureBlockInfo info : blocks(level, spike, true)) {
            top = Math.max(top, info.f_74675_().m_123342_() + 1);
        }
        return top;
    }

    /** Places the intact template's layers from {@code from} up to {@code to} (exclusive). */
    static void placeLayers(LevelAccessor level, SpikeFeature.EndSpike spike, int from, int to, int flags) {
        // place needs a ServerLevel for templates and the kill count, so other level types get
        // nothing.
        if (level instanceof ServerLevel serverLevel) place(serverLevel, spike, true, from, to, flags);
    }

    /**
     * On death: pull down whatever had risen, rebuild the broken template, and put a bedrock
     * block just below where its crystal was.
     */
    static void breakOpen(ServerLevel level, SpikeFeature.EndSpike spike, int flags) {
        // Blocks below this height keep whatever they hold.
        int from = crystalY(spike) - BREAK_DEPTH;
        PillarStyle.clearLayers(level, spike, from, maxTop(), flags);
        // to is exclusive in place, so maxTop + 1 includes the layer at maxTop.
        place(level, spike, false, from, maxTop() + 1, flags);
        BlockPos bedrock = new BlockPos(spike.m_66886_(), crystalY(spike) - 1, spike.m_66893_());
        // Set after place so it overrides any template block there; place then skips this block
        // type on later passes.
        level.m_7731_(bedrock, Blocks.f_50752_.m_49966_(), flags);
        double cx = spike.m_66886_() + 0.5;
        double cy = crystalY(spike);
        double cz = spike.m_66893_() + 0.5;
        // effects: one particle at each corner, block dust around the pillar, one sound
        for (int[] corner : new int[][]{{-5, -5}, {-5, 5}, {5, -5}, {5, 5}}) {
            DragonFx.particles(level, ParticleTypes.f_123812_, cx + corner[0], cy, cz + corner[1], 1, 0.0, 0.0, 0.0, 0.0);
        }
        DragonFx.particles(level, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50080_.m_49966_()), cx, cy + 4.0, cz, 80, 3.0, 5.0, 3.0, 0.4);
        level.m_6263_(null, cx, cy, cz, SoundEvents.f_11913_, SoundSource.BLOCKS, 8.0f, 0.8f);
    }

    private static void place(ServerLevel level, SpikeFeature.EndSpike spike, boolean intact, int from, int to, int flags) {
        // An empty or inverted range, such as from 74 to 74, places nothing.
        if (from >= to) return;
        // the more dragon kills, the more crying obsidian
        float crying = Mth.m_14179_(Mth.m_14045_(kills(level), 0, 10) / 10.0f, 0.0f, 0.5f);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (StructureTemplate.StructureBlockInfo info : blocks(level, spike, intact)) {
            int y = info.f_74675_().m_123342_();
            // Half-open range [from, to) on world y; both template pieces share this one list.
            if (y < from || y >= to) continue;
            BlockState wanted = processed(info.f_74676_(), info.f_74675_(), crying);
            // Null means processed leaves this position untouched.
            if (wanted == null) continue;
            BlockState current = level.m_8055_(pos.m_122190_(info.f_74675_()));
            // The identity check skips writing a state already present, so repeated passes over
            // the same layers don't set blocks again.
            if (current == wanted || current.m_60713_(Blocks.f_50752_)) continue; // never replace bedrock
            level.m_7731_(pos, wanted, flags);
        }
    }

    /** Varies the template's blocks by position: crying obsidian, obsidian, the block itself, or nothing (null). */
    private static @Nullable BlockState processed(BlockState state, BlockPos pos, float crying) {
        double noise = PillarStyle.hash(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (state.m_60713_(Blocks.f_50288_)) {
            // Under 0.3 gives Blocks.f_50723_, otherwise Blocks.f_50080_.
            return noise < 0.3 ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_();
        }
        if (state.m_60713_(Blocks.f_50289_)) {
            // Under 0.1 gives Blocks.f_50723_, 0.1 up to 0.2 gives Blocks.f_50080_, and 0.2 or
            // more places nothing.
            return noise < 0.1 ? Blocks.f_50723_.m_49966_() : noise < 0.2 ? Blocks.f_50080_.m_49966_() : null;
        }
        if (state.m_60713_(Blocks.f_50500_) || state.m_60713_(Blocks.f_50497_) || state.m_60713_(Blocks.f_50080_)) {
            // A separate hash, with x and z swapped and y shifted by 11, is tested against the
            // kill-based threshold: below it gives Blocks.f_50723_, else Blocks.f_50080_.
            return PillarStyle.hash(pos.m_123343_(), pos.m_123342_() + 11, pos.m_123341_()) < crying
                    ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_();
        }
        return state;
    }

    private static List<StructureTemplate.StructureBlockInfo> blocks(ServerLevel level, SpikeFeature.EndSpike spike, boolean intact) {
        // The spike's packed position xored with level.m_7328_(), doubled, plus 1 for intact, so
        // one spike's intact and broken lists get distinct keys.
        long key = (BlockPos.m_121882_(spike.m_66886_(), spike.m_66899_(), spike.m_66893_()) ^ level.m_7328_()) * 2L + (intact ? 1 : 0);
        List<StructureTemplate.StructureBlockInfo> cached = BLOCKS.get(key);
        if (cached != null) return cached;
        int variant = variant(spike);
        // The seed uses only the level value and the spike's x and z, so both lists of one spike
        // get the same rotation input.
        Rotation rotation = Rotation.m_221990_(RandomSource.m_216335_(level.m_7328_() ^ spike.m_66886_() ^ spike.m_66893_()));
        BlockPos top = new BlockPos(spike.m_66886_(), baseY(), spike.m_66893_());
        List<StructureTemplate.StructureBlockInfo> result = new ArrayList<>();
        // The upper piece is centered at baseY; the bottom piece uses top.m_6625_(67) with the
        // same rotation.
        addTemplate(level, (intact ? "pillar_initial_" : "pillar_broken_") + variant, top, rotation, result);
        addTemplate(level, "pillar_bottom_" + variant, top.m_6625_(67), rotation, result);
        // Clearing before the put caps the map at 33 entries; this first caller gets the mutable
        // list, later callers the unmodifiable copy.
        if (BLOCKS.size() > 32) BLOCKS.clear();
        BLOCKS.put(key, List.copyOf(result));
        return result;
    }

    /**
     * Only these types are pulled from a template; blocks of other types are never placed.
     */
    private static final Block[] TEMPLATE_BLOCKS = {
            Blocks.f_50080_, Blocks.f_50723_, Blocks.f_50443_, Blocks.f_50614_,
            Blocks.f_50648_, Blocks.f_50634_, Blocks.f_50500_, Blocks.f_50289_,
            Blocks.f_50288_, Blocks.f_50497_, Blocks.f_50183_, Blocks.f_50064_
    };

    private static void addTemplate(ServerLevel level, String name, BlockPos center, Rotation rotation, List<StructureTemplate.StructureBlockInfo> into) {
        // A missing template leaves just this piece out; the other piece may still load.
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(new ResourceLocation(MOD_ID, name));
        if (template.isEmpty()) {
            if (!warned) {
                warned = true;
                BosslikeEnderDragon.LOGGER.warn("YUNG's Better End Island has no pillar template {}; its pillars will appear without rising", name);
            }
            return;
        }
        StructureTemplate t = template.get();
        // Java division truncates, so a template size of 19 on x and z shifts the corner by -9 on
        // both axes.
        BlockPos corner = center.m_7918_(-t.m_163801_().m_123341_() / 2, 0, -t.m_163801_().m_123343_() / 2);
        // Rotation pivots around (9, 0, 9) relative to the corner.
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation).m_74385_(new BlockPos(REACH, 0, REACH));
        // Filled one block type at a time, so the list follows TEMPLATE_BLOCKS order rather than
        // height.
        for (Block block : TEMPLATE_BLOCKS) into.addAll(t.m_74603_(corner, settings, block));
    }
}
