package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Shapes and rebuilds the end pillars: styled bodies, optional stairs around the core, a crown on
 * top, a levelled pad at the foot, ground repair around it and a crater when a pillar is gone.
 *
 * When Better End Island is active, most of the shape is delegated to {@link BetterEndIsland}.
 */
public final class PillarStyle {

    /** Pillar body extends this far past the vanilla radius. */
    public static final int EXTRA_RADIUS = 2;

    private static final int MAX_VANILLA_RADIUS = 5;

    /** Pillar block runs longer than this while scanning down are taken as a pillar, not ground. */
    private static final int MAX_RUBBLE_RUN = 4;

    /** Deepest pit-fill scan below the ground. */
    private static final int MAX_PIT_DEPTH = 64;

    /** Width of the ground repair ring outside the pad. */
    private static final int REPAIR_WIDTH = 9;

    /** Samples taken around the repair ring to read the natural surface height. */
    private static final int REPAIR_SAMPLES = 16;

    /** Depth limit for repair fills below the target line. */
    private static final int MAX_REPAIR_DEPTH = 16;

    /** The body bulges out for one row every this many layers. */
    private static final int BAND_EVERY = 7;

    /** Stairs mode starts the stairs at this layer above the ground. */
    private static final int RAMP_START = 1;

    /** Ordered ring cells around the core, cached per core radius. */
    private static final Map<Integer, List<int[]>> STAIR_RINGS = new HashMap<>();

    private PillarStyle() {}

    /** Whether a cell shares a side with the core circle. */
    private static boolean touchesCore(int dx, int dz, int core) {
        return inCircle(dx + 1, dz, core) || inCircle(dx - 1, dz, core)
                || inCircle(dx, dz + 1, core) || inCircle(dx, dz - 1, core);
    }

    /**
     * The cells just outside the core that touch it, sorted by angle. Where two consecutive cells
     * only meet diagonally, a bridging cell is inserted so each step of the ring shares a side.
     */
    private static List<int[]> stairRing(int core) {
        return STAIR_RINGS.computeIfAbsent(core, coreRadius -> {
            List<int[]> edge = new ArrayList<>();
            int reach = coreRadius + 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (!inCircle(dx, dz, coreRadius) && touchesCore(dx, dz, coreRadius)) {
                        edge.add(new int[]{dx, dz});
                    }
                }
            }
            // Sorting by angle measured from +X toward +Z, normalised to 0..2π, puts the cells in
            // one consistent winding order around the core.
            edge.sort(Comparator.comparingDouble(cell -> {
                double angle = Math.atan2(cell[1], cell[0]);
                return angle < 0 ? angle + Math.PI * 2.0 : angle;
            }));
            List<int[]> cells = new ArrayList<>();
            for (int i = 0; i < edge.size(); i++) {
                int[] here = edge.get(i);
                int[] next = edge.get((i + 1) % edge.size());
                cells.add(here);
                // Consecutive cells that differ in both x and z only touch at a corner. Of the two
                // cells that fill that corner, the one outside the core is taken, so the ring
                // never cuts into the core.
                if (here[0] != next[0] && here[1] != next[1]) { // diagonal step: bridge along the core
                    cells.add(inCircle(next[0], here[1], coreRadius) ? new int[]{here[0], next[1]}
                            : new int[]{next[0], here[1]});
                }
            }
            // The cached list cannot be modified, so callers share the same ring and the same
            // array objects for a radius.
            return List.copyOf(cells);
        });
    }

    /** The four cardinal sides. Order decides tie-breaks, so it must stay EAST, WEST, SOUTH, NORTH. */
    private static final Direction[] SIDES = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};

    /**
     * Cells of the top layer that carry a crown post: the four cardinal ends plus the four
     * diagonals at {@link #crownDiagonal}, if they lie inside the circle.
     */
    private static boolean crownPost(int dx, int dz, int radius) {
        if ((Math.abs(dx) == radius && dz == 0) || (Math.abs(dz) == radius && dx == 0)) {
            return true;
        }
        // The diagonal posts only fit on small circles. Radius 2 gives 1 and radius 3 gives 2,
        // both inside, but radius 4 gives 3 (18 > 17) and radius 5 gives 4 (32 > 26), so those get
        // cardinal posts only.
        int diagonal = crownDiagonal(radius);
        return Math.abs(dx) == diagonal && Math.abs(dz) == diagonal && inCircle(dx, dz, radius);
    }

    /** Offset of the diagonal crown posts from the centre. */
    private static int crownDiagonal(int radius) {
        // Math.round on a float rounds halves up, so radius 5 gives round(3.5) = 4. The max keeps
        // the result at least 1.
        return Math.max(1, Math.round(radius * 0.7f));
    }

    /** A top-layer cell a tread can step onto: inside the circle and not a crown post. */
    private static boolean openCrown(int dx, int dz, int core) {
        return inCircle(dx, dz, core) && !crownPost(dx, dz, core);
    }

    /**
     * Facing for the top tread at ring index k: straight on if that leads onto an open crown cell,
     * otherwise the first side (in {@link #SIDES} order) that does. Null if none does.
     */
    private static @Nullable Direction topStairFacing(List<int[]> ring, int k, int core) {
        int[] cell = ring.get(Math.floorMod(k, ring.size()));
        int[] previous = ring.get(Math.floorMod(k - 1, ring.size()));
        Direction straight = Direction.m_122372_(cell[0] - previous[0], 0, cell[1] - previous[1]);
        if (openCrown(cell[0] + straight.m_122429_(), cell[1] + straight.m_122431_(), core)) {
            return straight;
        }
        for (Direction side : SIDES) {
            if (openCrown(cell[0] + side.m_122429_(), cell[1] + side.m_122431_(), core)) {
                return side;
            }
        }
        return null;
    }

    private static final Map<Integer, Integer> TOP_STAIRS = new HashMap<>();

    /**
     * Ring index of the top tread. Prefers the cell just past the end of the straight +Z edge;
     * otherwise a cell with at least two core neighbours and a usable top facing, first one that
     * also leads straight onto the crown. Cached per core radius.
     */
    private static int topStairIndex(List<int[]> ring, int core) {
        // Keyed only by the core radius, because the ring depends on nothing else.
        return TOP_STAIRS.computeIfAbsent(core, coreRadius -> {
            int edgeEnd = 0;
            // Because inCircle allows one block of slack, (1, r) always passes and (2, r) never
            // does, so edgeEnd ends at 1 for every radius and the preferred tread cell is (2,
            // coreRadius).
            while (inCircle(edgeEnd + 1, coreRadius, coreRadius)) {
                edgeEnd++;
            }
            for (int k = 0; k < ring.size(); k++) {
                int[] cell = ring.get(k);
                if (cell[0] == edgeEnd + 1 && cell[1] == coreRadius && topStairFacing(ring, k, coreRadius) != null) {
                    return k;
                }
            }
            // First pass needs a straight approach onto the crown, second pass takes any.
            for (boolean needStraight : new boolean[]{true, false}) {
                for (int k = 0; k < ring.size(); k++) {
                    int[] cell = ring.get(k);
                    int faces = 0;
                    for (Direction side : SIDES) {
                        faces += inCircle(cell[0] + side.m_122429_(), cell[1] + side.m_122431_(), coreRadius) ? 1 : 0;
                    }
                    int[] previous = ring.get(Math.floorMod(k - 1, ring.size()));
                    // Doubling the step from previous to cell gives the cell one step further in
                    // the same direction.
                    boolean straight = openCrown(2 * cell[0] - previous[0], 2 * cell[1] - previous[1], coreRadius);
                    if (faces >= 2 && topStairFacing(ring, k, coreRadius) != null && (straight || !needStraight)) {
                        return k;
                    }
                }
            }
            return 1;
        });
    }

    /** The two ring cells of the stairs at layer ry; each layer lower moves two cells back. */
    private static int[][] stairCells(List<int[]> ring, int core, int ry, int visibleHeight) {
        // One less than the top index, so that the second cell of the top layer, the stair, lands
        // exactly on topStairIndex.
        int topFirst = topStairIndex(ring, core) - 1;
        // Each layer lower steps two ring cells back, wrapped with floorMod. With a ring of 20,
        // top index 5 and visibleHeight 10, ry 9 starts at 4, ry 8 at 2, and ry 1 at -12, which
        // wraps to 8.
        int first = Math.floorMod(topFirst - 2 * (visibleHeight - 1 - ry), ring.size());
        return new int[][]{ring.get(first), ring.get((first + 1) % ring.size())};
    }

    /** Whether the ring changes direction at this cell. */
    private static boolean turnsAt(List<int[]> ring, int index) {
        int[] previous = ring.get(Math.floorMod(index - 1, ring.size()));
        int[] here = ring.get(Math.floorMod(index, ring.size()));
        int[] next = ring.get(Math.floorMod(index + 1, ring.size()));
        return (here[0] - previous[0]) != (next[0] - here[0])
                || (here[1] - previous[1]) != (next[1] - here[1]);
    }

    /** The direction from this ring cell to the next one. */
    private static Direction stairFacing(List<int[]> ring, int index) {
        int[] here = ring.get(index % ring.size());
        int[] next = ring.get((index + 1) % ring.size());
        int dx = next[0] - here[0];
        int dz = next[1] - here[1];
        if (dx > 0) {
            return Direction.EAST;
        }
        if (dx < 0) {
            return Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static boolean styled() {
        return BosslikeEnderDragon.config().fight() && BosslikeEnderDragon.config().styledPillars;
    }

    private static boolean stairs() {
        return styled() && BosslikeEnderDragon.config().pillarStairs;
    }

    /** Radius of the ward ring around a pillar. */
    public static double wardRingRadius(SpikeFeature.EndSpike spike) {
        if (BetterEndIsland.active()) {
            return 10.0;
        }
        return spike.m_66896_() + (styled() ? 4.0 : 3.0);
    }

    /** Y the crystal stands at. */
    public static int crystalY(SpikeFeature.EndSpike spike) {
        return BetterEndIsland.active() ? BetterEndIsland.crystalY(spike) : spike.m_66899_() + 1;
    }

    /** Half-width of the square a pillar may occupy. */
    public static int footprint(SpikeFeature.EndSpike spike) {
        return BetterEndIsland.active() ? BetterEndIsland.REACH
                : spike.m_66896_() + EXTRA_RADIUS + 1;
    }

    /** Radius of the pillar body. */
    public static double bodyRadius(SpikeFeature.EndSpike spike) {
        return BetterEndIsland.active() ? 5.0 : spike.m_66896_();
    }

    /** Top of the pillar as built. */
    public static int builtTop(ServerLevel level, SpikeFeature.EndSpike spike) {
        return BetterEndIsland.active() ? BetterEndIsland.builtTop(level, spike) : spike.m_66899_();
    }

    /** Deterministic 0..1 noise: same position, same value. */
    static double hash(int x, int y, int z) {
        // int multiplication wraps on overflow, which is intended here. The result only needs to
        // be deterministic per position, not unique.
        int h = x * 374761393 + y * 668265263 + z * Integer.MAX_VALUE;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        // Unsigned modulo keeps the value non-negative, giving 0.0000 to 0.9999 in steps of
        // 0.0001.
        return Integer.toUnsignedLong(h) % 10000L / 10000.0;
    }

    /** Circle test with one block of slack so small circles stay round. */
    private static boolean inCircle(int dx, int dz, int radius) {
        // The +1 slack widens the circle. At radius 3 the limit is 10, so (3, 1) is inside while
        // (2, 3) at 13 is not.
        return dx * dx + dz * dz <= radius * radius + 1;
    }

    /** Body radius at a layer: wider at the foot and narrower at the neck, unless in stairs mode. */
    private static int radiusAt(SpikeFeature.EndSpike spike, int ry, int visibleHeight) {
        int radius = spike.m_66896_();
        if (!styled()) {
            return radius;
        }
        if (stairs()) {
            return radius; // the stairs carry the silhouette, the core stays one circle
        }
        // With visibleHeight 30, layers 0 to 5 flare out and layers 24 and up narrow into the
        // neck.
        if (ry < Mth.m_14107_(visibleHeight * 0.20)) {
            return radius + 1; // foot flares out
        }
        if (ry >= Mth.m_14107_(visibleHeight * 0.80)) {
            // The neck never goes below radius 2.
            return Math.max(2, radius - 1); // neck below the top
        }
        return radius;
    }

    /**
     * Intended block for a body position, or null where the pillar has no block.
     */
    static @Nullable BlockState bodyBlock(SpikeFeature.EndSpike spike, int ground, int x, int y, int z) {
        int dx = x - spike.m_66886_();
        int dz = z - spike.m_66893_();
        if (!styled()) {
            return inCircle(dx, dz, spike.m_66896_()) ? Blocks.f_50080_.m_49966_() : null;
        }
        int visibleHeight = Math.max(1, spike.m_66899_() - ground);
        int ry = y - ground;
        int radius = radiusAt(spike, ry, visibleHeight);

        if (stairs()) {
            int core = spike.m_66896_();
            if (ry >= RAMP_START && ry <= visibleHeight - 1) {
                List<int[]> ring = stairRing(core);
                int[][] cells = stairCells(ring, core, ry, visibleHeight);
                // The layer's own step cells are checked before the support cells, so where they
                // overlap a step always wins.
                if (cells[0][0] == dx && cells[0][1] == dz) {
                    return Blocks.f_50469_.m_49966_(); // first cell of the step: a slab
                }
                if (cells[1][0] == dx && cells[1][1] == dz) {
                    // On a turn below the top, a full double slab instead of a stair.
                    int index = ring.indexOf(cells[1]);
                    // Below the top, a turn in the ring gets a double slab, because a stair can
                    // only face one way. At the top layer the stair is kept so that it can face
                    // onto the crown.
                    if (ry < visibleHeight - 1 && turnsAt(ring, index)) {
                        return Blocks.f_50469_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.DOUBLE);
                    }
                    // The top tread faces onto the crown where it can.
                    Direction top = ry == visibleHeight - 1 ? topStairFacing(ring, index, core) : null;
                    Direction facing = top != null ? top : stairFacing(ring, index);
                    return Blocks.f_50442_.m_49966_().m_61124_(StairBlock.f_56841_, facing);
                }
                // The cells the next layer up will use for its step are filled with a support
                // block, so every slab and stair rests on something. The top layer has no layer
                // above it and gets no supports.
                int[][] under = ry < visibleHeight - 1 ? stairCells(ring, core, ry + 1, visibleHeight) : new int[0][];
                for (int[] cell : under) {
                    if (cell[0] == dx && cell[1] == dz) {
                        return Blocks.f_50492_.m_49966_(); // support under the next layer's step
                    }
                }
            }
            if (!inCircle(dx, dz, core)) {
                return null; // outside the core only the stair cells are placed
            }
            if (ry == visibleHeight - 1) {
                return Blocks.f_50443_.m_49966_();
            }
            // Accent streaks that wander a little in y, plus extra accents near the base.
            boolean vein = hash(x, Mth.m_14107_((ry + hash(x, 0, z) * 6) / 5.0), z) < 0.17;
            // The chance falls from 0.30 at ry 0 through 0.24 and 0.18 to 0.12 at ry 3.
            boolean nearBase = ry >= 0 && ry < 4 && hash(x, ry, z) < 0.30 - ry * 0.06;
            return (vein || nearBase) ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_();
        }

        // Bands bulge the body out by one for a row.
        boolean band = ry >= 0 && ry % BAND_EVERY == BAND_EVERY / 2 && ry < visibleHeight - 3;
        int outer = band ? radius + 1 : radius;
        if (!inCircle(dx, dz, outer)) {
            return null;
        }
        if (inCircle(dx, dz, outer - 1)) {
            return Blocks.f_50080_.m_49966_(); // interior
        }
        // Outer shell from here on.
        if (band) {
            return Blocks.f_50492_.m_49966_();
        }
        if (ry == visibleHeight - 1) {
            return Blocks.f_50443_.m_49966_();
        }
        boolean streak = hash(x, Mth.m_14107_((ry + hash(x, 0, z) * 6) / 5.0), z) < 0.17;
        boolean nearBase = ry >= 0 && ry < 4 && hash(x, ry, z) < 0.30 - ry * 0.06;
        // The extra 3% chance scatters single accents over the rest of the shell.
        return (streak || nearBase || hash(x, ry, z) < 0.03)
                ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_();
    }

    /** Blocks that any pillar style may have placed. */
    static boolean isPillarBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50080_) || state.m_60713_(Blocks.f_50723_)
                || state.m_60713_(Blocks.f_50492_) || state.m_60713_(Blocks.f_50442_)
                || state.m_60713_(Blocks.f_50469_) || state.m_60713_(Blocks.f_50443_)
                || state.m_60713_(Blocks.f_50489_) || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50183_)
                || (BetterEndIsland.active() && BetterEndIsland.isPillarBlock(state));
    }

    /**
     * Writes the body layers from {@code from} up to (not including) {@code to}, capped at the
     * pillar height. Only changed cells are written; pillar blocks no longer part of the body are
     * removed. Bedrock is never touched.
     */
    static void placeLayers(LevelAccessor level, SpikeFeature.EndSpike spike, int ground,
                            int from, int to, int flags) {
        if (BetterEndIsland.active()) {
            BetterEndIsland.placeLayers(level, spike, from, to, flags);
            return;
        }
        // One past the widest body circle (radius + EXTRA_RADIUS), so that leftovers on the
        // outermost slack cells are also seen.
        int reach = spike.m_66896_() + EXTRA_RADIUS + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = from; y < to && y < spike.m_66899_(); y++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    int x = spike.m_66886_() + dx;
                    int z = spike.m_66893_() + dz;
                    pos.m_122178_(x, y, z);
                    BlockState wanted = bodyBlock(spike, ground, x, y, z);
                    BlockState current = level.m_8055_(pos);
                    if (wanted != null) {
                        // Comparing BlockState by reference works because Minecraft keeps one
                        // shared instance per state. This check skips rewriting cells that already
                        // hold the wanted block.
                        if (current != wanted && !current.m_60713_(Blocks.f_50752_)) {
                            level.m_7731_(pos, wanted, flags);
                        }
                    } else if (y >= ground && isPillarBlock(current) && !current.m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags); // not part of the body any more
                    }
                }
            }
        }
    }

    /**
     * Places the crown on a styled vanilla pillar: a three-high post at each cardinal end of the
     * top layer and a single block at each diagonal that lies inside the circle.
     */
    static void placeCrown(LevelAccessor level, SpikeFeature.EndSpike spike, int ground, int flags) {
        if (!styled() || BetterEndIsland.active()) {
            return;
        }
        int height = spike.m_66899_();
        // The radius is computed for the top body layer, so the posts sit on its rim, which may be
        // the narrowed neck.
        int radius = radiusAt(spike, height - 1 - ground, Math.max(1, height - ground));
        int cx = spike.m_66886_();
        int cz = spike.m_66893_();
        int[][] points = {{radius, 0}, {-radius, 0}, {0, radius}, {0, -radius}};
        for (int[] p : points) {
            // Posts start at m_66899_, one above the last body layer, because placeLayers stops
            // below m_66899_.
            level.m_7731_(new BlockPos(cx + p[0], height, cz + p[1]), Blocks.f_50080_.m_49966_(), flags);
            level.m_7731_(new BlockPos(cx + p[0], height + 1, cz + p[1]), Blocks.f_50723_.m_49966_(), flags);
            level.m_7731_(new BlockPos(cx + p[0], height + 2, cz + p[1]), Blocks.f_50489_.m_49966_(), flags);
        }
        int diagonal = crownDiagonal(radius);
        int[][] corners = {{diagonal, diagonal}, {-diagonal, diagonal}, {diagonal, -diagonal}, {-diagonal, -diagonal}};
        for (int[] c : corners) {
            if (inCircle(c[0], c[1], radius)) {
                level.m_7731_(new BlockPos(cx + c[0], height, cz + c[1]), Blocks.f_50723_.m_49966_(), flags);
            }
        }
    }

    /** Restyles a standing vanilla pillar in place: pad, body and crown. */
    public static void restyle(LevelAccessor level, SpikeFeature.EndSpike spike) {
        if (!styled() || BetterEndIsland.active()) {
            return;
        }
        int ground = groundY(level, spike);
        // No clearing happens here. placeLayers itself removes pillar blocks that fall outside the
        // new body.
        levelPad(level, spike, ground, 3);
        placeLayers(level, spike, ground, ground, spike.m_66899_(), 3);
        placeCrown(level, spike, ground, 3);
    }

    /**
     * Clears the old pillar, fills the pit under it, and builds it again with pad, body, crown and
     * ground repair. Bedrock on the pillar top is put back if it was there before.
     */
    public static void rebuildNow(LevelAccessor level, SpikeFeature.EndSpike spike) {
        int ground = groundY(level, spike);
        BlockPos top = new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_());
        // Read before clearLayers, because isPillarBlock includes f_50752_ and clearing would
        // remove it. It is put back after placeLayers, which stops below m_66899_ and so never
        // writes this cell.
        boolean hadBedrock = level.m_8055_(top).m_60713_(Blocks.f_50752_);
        SpikeFeature.EndSpike clearing = level instanceof ServerLevel serverLevel
                ? PillarLayout.clearingSpike(serverLevel, spike) : spike;
        // The clearing spike and topY can reach wider and higher than the rebuilt pillar, so
        // leftovers of a larger old shape are removed as well.
        clearLayers(level, clearing, ground, topY(clearing), 3);
        // fillPit runs before levelPad because it scans up to MAX_PIT_DEPTH down, while levelPad
        // only reaches MAX_REPAIR_DEPTH. Ground repair comes last so that it blends against the
        // finished pad.
        fillPit(level, clearing, ground, 3);
        levelPad(level, spike, ground, 3);
        placeLayers(level, spike, ground, ground, spike.m_66899_(), 3);
        if (hadBedrock) {
            level.m_7731_(top, Blocks.f_50752_.m_49966_(), 3);
        }
        placeCrown(level, spike, ground, 3);
        repairGround(level, spike, ground, 3);
    }

    /** Replaces every pillar block in the footprint between the two heights with air. */
    static void clearLayers(LevelAccessor level, SpikeFeature.EndSpike spike, int from, int to, int flags) {
        int reach = footprint(spike);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both bounds are inclusive.
        for (int y = from; y <= to; y++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    pos.m_122178_(spike.m_66886_() + dx, y, spike.m_66893_() + dz);
                    if (isPillarBlock(level.m_8055_(pos))) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
    }

    /** Fills air below the ground under the pillar with end stone, down to the first solid block. */
    static void fillPit(LevelAccessor level, SpikeFeature.EndSpike spike, int ground, int flags) {
        if (BetterEndIsland.active()) {
            return;
        }
        int reach = spike.m_66896_() + 2;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState endStone = Blocks.f_50259_.m_49966_();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (!inCircle(dx, dz, reach)) {
                    continue;
                }
                int x = spike.m_66886_() + dx;
                int z = spike.m_66893_() + dz;
                // MIN_VALUE marks a column with no solid block within the scan; such columns are
                // left unfilled.
                int bottom = Integer.MIN_VALUE;
                // Scan is capped relative to the ground; with no solid block found nothing is filled.
                for (int y = ground - 1; y >= Math.max(level.m_141937_(), ground - MAX_PIT_DEPTH); y--) {
                    if (!level.m_8055_(pos.m_122178_(x, y, z)).m_60795_()) {
                        bottom = y;
                        break;
                    }
                }
                // Filling stops below ground. levelPad fills the ground layer itself.
                for (int y = bottom + 1; bottom != Integer.MIN_VALUE && y < ground; y++) {
                    level.m_7731_(pos.m_122178_(x, y, z), endStone, flags);
                }
            }
        }
    }

    /**
     * Levels the pad at the pillar foot to the ground height: end stone up to three blocks above
     * it is removed, and air down to the first solid block below it is filled with end stone.
     */
    static void levelPad(LevelAccessor level, SpikeFeature.EndSpike spike, int ground, int flags) {
        if (!BosslikeEnderDragon.config().fight() || !BosslikeEnderDragon.config().pillarRepairsGround
                || BetterEndIsland.active()) {
            return;
        }
        int pad = spike.m_66896_() + 2;
        int cx = spike.m_66886_();
        int cz = spike.m_66893_();
        BlockState endStone = Blocks.f_50259_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -pad; dx <= pad; dx++) {
            for (int dz = -pad; dz <= pad; dz++) {
                if (!inCircle(dx, dz, pad)) {
                    continue;
                }
                int x = cx + dx;
                int z = cz + dz;
                // Only f_50259_ is removed above the pad. Pillar blocks there are left for
                // placeLayers.
                for (int y = ground + 1; y <= ground + 3; y++) {
                    BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                    if (state.m_60713_(Blocks.f_50259_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
                int bottom = Integer.MIN_VALUE;
                for (int y = ground; y >= Math.max(level.m_141937_(), ground - MAX_REPAIR_DEPTH); y--) {
                    if (!level.m_8055_(pos.m_122178_(x, y, z)).m_60795_()) {
                        bottom = y;
                        break;
                    }
                }
                for (int y = bottom + 1; bottom != Integer.MIN_VALUE && y <= ground; y++) {
                    level.m_7731_(pos.m_122178_(x, y, z), endStone, flags);
                }
            }
        }
    }

    /** Highest end stone in the column between ground + 12 and ground - 16, or MIN_VALUE. */
    private static int naturalSurface(LevelAccessor level, int x, int z, int ground, BlockPos.MutableBlockPos pos) {
        for (int y = ground + 12; y >= ground - 16; y--) {
            if (level.m_8055_(pos.m_122178_(x, y, z)).m_60713_(Blocks.f_50259_)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Blends the ground around the pad back into the surrounding terrain. The natural surface is
     * sampled on a circle outside the repair ring; each column is then eased from the pad height
     * to an inverse-distance average of the samples. Players left inside end stone are lifted out.
     */
    static void repairGround(LevelAccessor level, SpikeFeature.EndSpike spike, int ground, int flags) {
        if (!BosslikeEnderDragon.config().fight() || !BosslikeEnderDragon.config().pillarRepairsGround) {
            return;
        }
        int inner = BetterEndIsland.active() ? 9 : spike.m_66896_() + 2;
        int outer = inner + REPAIR_WIDTH;
        int cx = spike.m_66886_();
        int cz = spike.m_66893_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        List<double[]> samples = new ArrayList<>();
        for (int i = 0; i < REPAIR_SAMPLES; i++) {
            double angle = Math.PI * 2.0 * i / REPAIR_SAMPLES;
            // Samples sit two blocks outside the repair ring, so they read terrain this method
            // does not change.
            int sx = cx + (int) Math.round(Math.cos(angle) * (outer + 2));
            int sz = cz + (int) Math.round(Math.sin(angle) * (outer + 2));
            int surface = naturalSurface(level, sx, sz, ground, pos);
            if (surface != Integer.MIN_VALUE) {
                samples.add(new double[]{sx, sz, surface});
            }
        }
        // Fewer than four readable samples, or fewer than three after outlier removal, leaves the
        // ground untouched rather than blending toward a guess.
        if (samples.size() < 4) {
            return;
        }
        // Drop samples far from the median height.
        List<Double> heights = new ArrayList<>();
        for (double[] sample : samples) {
            heights.add(sample[2]);
        }
        heights.sort(null);
        // For an even count this takes the upper of the two middle heights.
        double median = heights.get(heights.size() / 2);
        samples.removeIf(sample -> Math.abs(sample[2] - median) > 4.0);
        if (samples.size() < 3) {
            return;
        }

        BlockState endStone = Blocks.f_50259_.m_49966_();
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                if (!inCircle(dx, dz, outer)) {
                    continue;
                }
                int x = cx + dx;
                int z = cz + dz;
                // Inverse-distance blend of the sampled natural heights.
                double weights = 0;
                double sum = 0;
                for (double[] sample : samples) {
                    // The +1 keeps each weight at most 1 and finite even when a sample lies on the
                    // column.
                    double distanceSqr = Mth.m_144952_(sample[0] - x) + Mth.m_144952_(sample[1] - z) + 1;
                    weights += 1 / distanceSqr;
                    sum += sample[2] / distanceSqr;
                }
                double natural = sum / weights;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // blend is 0 at the pad edge (inner) and 1 at the ring edge (outer).
                double blend = Mth.m_14008_((distance - inner) / Math.max(1, outer - inner), 0, 1);
                // Smoothstep, 3b² - 2b³. With inner 7 and outer 16, a column at distance 11.5 has
                // blend 0.5 and eased 0.5, so its target lies halfway between the pad height and
                // the sampled height.
                double eased = blend * blend * (3 - 2 * blend);
                int target = (int) Math.round(Mth.m_14139_(eased, ground, natural));

                // Outside the pad, pillar debris above the target becomes air and below it end stone.
                if (!inCircle(dx, dz, inner)) {
                    for (int y = target + 1; y <= target + 4; y++) {
                        BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                        if (state.m_60713_(Blocks.f_50080_) || state.m_60713_(Blocks.f_50723_)) {
                            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags);
                        }
                    }
                    for (int y = target - 3; y <= target; y++) {
                        BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
                        if (state.m_60713_(Blocks.f_50080_) || state.m_60713_(Blocks.f_50723_)) {
                            level.m_7731_(pos, endStone, flags);
                        }
                    }
                }

                int bottom = Integer.MIN_VALUE;
                for (int y = target; y >= Math.max(level.m_141937_(), target - MAX_REPAIR_DEPTH); y--) {
                    if (!level.m_8055_(pos.m_122178_(x, y, z)).m_60795_()) {
                        bottom = y;
                        break;
                    }
                }
                for (int y = bottom + 1; bottom != Integer.MIN_VALUE && y <= target; y++) {
                    level.m_7731_(pos.m_122178_(x, y, z), endStone, flags);
                }
            }
        }

        // Move players stuck in end stone up to the first two-high air gap.
        AABB area = new AABB(cx - outer, ground - MAX_REPAIR_DEPTH - 1, cz - outer,
                cx + outer + 1, ground + MAX_REPAIR_DEPTH, cz + outer + 1);
        for (Player player : level.m_45976_(Player.class, area)) {
            // Only players whose block position is f_50259_ are moved, and only those for whom
            // m_5833_ is false.
            if (player.m_5833_() || !level.m_8055_(pos.m_122178_(player.m_146903_(), player.m_146904_(), player.m_146907_())).m_60713_(Blocks.f_50259_)) {
                continue;
            }
            int y = player.m_146904_();
            // The search climbs until two stacked air cells are found, but never past ground +
            // MAX_REPAIR_DEPTH.
            while (y < ground + MAX_REPAIR_DEPTH && (!level.m_8055_(pos.m_122178_(player.m_146903_(), y, player.m_146907_())).m_60795_()
                    || !level.m_8055_(pos.m_7494_()).m_60795_())) {
                y++;
            }
            player.m_6021_(player.m_20185_(), y, player.m_20189_());
        }
    }

    /** Highest layer a rebuild clears. */
    static int topY(SpikeFeature.EndSpike spike) {
        if (BetterEndIsland.active()) {
            return BetterEndIsland.maxTop();
        }
        return spike.m_66899_() + 3;
    }

    /**
     * Leaves a crater where a pillar stood: scattered pillar blocks on the surface around it and
     * a low random stump inside the old circle.
     */
    static void leaveCrater(LevelAccessor level, SpikeFeature.EndSpike spike, int ground) {
        if (!BosslikeEnderDragon.config().fight() || !BosslikeEnderDragon.config().pillarCraters) {
            return;
        }
        int radius = BetterEndIsland.active() ? 6 : spike.m_66896_();
        int reach = radius + 5;
        int cx = spike.m_66886_();
        int cz = spike.m_66893_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // Outside the old circle the surface gets scattered debris; inside it a stump
                // grows upward from the ground.
                if (!inCircle(dx, dz, radius)) {
                    // Find the end stone surface near the ground, with air above it.
                    int surface = Integer.MIN_VALUE;
                    for (int y = ground + 2; y >= ground - 3; y--) {
                        pos.m_122178_(x, y, z);
                        if (level.m_8055_(pos).m_60713_(Blocks.f_50259_) && level.m_8055_(pos.m_7494_()).m_60795_()) {
                            surface = y;
                            break;
                        }
                    }
                    if (surface != Integer.MIN_VALUE) {
                    // The scatter chance falls linearly from 0.75 at the centre to 0.15 at
                    // distance radius + 4.
                    if (distance <= radius + 4 && hash(x, -1, z) < 0.75 - 0.60 * (distance / (radius + 4))) {
                        level.m_7731_(pos.m_122178_(x, surface, z), Blocks.f_50723_.m_49966_(), 3);
                    }
                    // The different y seeds (-1, 3, 5 with x and z swapped, and 7) keep the
                    // separate decisions for one column independent of each other.
                    if (distance > radius + 0.5 && hash(x, 3, z) < 0.14) {
                        level.m_7731_(pos.m_122178_(x, surface + 1, z), (hash(z, 5, x) < 0.55 ? Blocks.f_50723_ : Blocks.f_50080_).m_49966_(), 3);
                    }
                }
                } else {
                    // The stump is 0 to 2 blocks high and only fills air.
                    int stump = Mth.m_14107_(hash(x, 7, z) * 3.0);
                    for (int y = 0; y < stump; y++) {
                        pos.m_122178_(x, ground + y, z);
                        if (level.m_8055_(pos).m_60795_()) {
                            level.m_7731_(pos, (hash(x, y, z) < 0.5 ? Blocks.f_50723_ : Blocks.f_50080_).m_49966_(), 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ground height at a pillar, read from eight columns around it. Each column is scanned down
     * from above the pillar top to the first non-air, non-pillar block, or to the top of a run of
     * pillar blocks longer than {@link #MAX_RUBBLE_RUN}. Isolated low readings are dropped, the
     * lowest remaining one is used, clamped to 4..60 below the pillar top.
     */
    public static int groundY(LevelReader level, SpikeFeature.EndSpike spike) {
        int reach = BetterEndIsland.active() ? 10
                : Math.max(spike.m_66896_(), MAX_VANILLA_RADIUS) + EXTRA_RADIUS + 1;
        // 0.7071 places the diagonal columns at about the same distance as the cardinal ones. A
        // reach of 8 gives 6.
        int diagonal = (int) Math.round(reach * 0.7071);
        // The scan starts three above m_66899_ and goes no lower than 80 below it.
        int lowestScan = Math.max(level.m_141937_(), spike.m_66899_() - 60 - 20);
        int[][] sides = {{reach, 0}, {-reach, 0}, {0, reach}, {0, -reach}, {diagonal, diagonal}, {-diagonal, diagonal}, {diagonal, -diagonal}, {-diagonal, -diagonal}};
        List<Integer> grounds = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int[] side : sides) {
            int pillarRun = 0;
            for (int y = spike.m_66899_() + 3; y >= lowestScan; y--) {
                BlockState state = level.m_8055_(pos.m_122178_(spike.m_66886_() + side[0], y, spike.m_66893_() + side[1]));
                if (isPillarBlock(state)) {
                    // A run of more than MAX_RUBBLE_RUN counts as a pillar. For a run occupying y
                    // 70 to 74, the fifth block is found at y 70 and 75 is recorded, the cell just
                    // above the run.
                    if (++pillarRun > MAX_RUBBLE_RUN) {
                        grounds.add(y + pillarRun);
                        break;
                    }
                } else {
                    pillarRun = 0;
                    if (!state.m_60795_()) {
                        grounds.add(y + 1);
                        break;
                    }
                }
            }
        }
        if (grounds.isEmpty()) {
            // When every column is air down to lowestScan, the fallback is 30 below m_66899_,
            // which already lies inside the 4..60 clamp.
            return Mth.m_14045_(spike.m_66899_() - 30, spike.m_66899_() - 60, spike.m_66899_() - 4);
        }
        grounds.sort(null);
        // Low readings are dropped only while more than six remain, so at most two of the eight
        // are discarded. A reading counts as isolated when it is more than 3 below the next one.
        while (grounds.size() > 6 && grounds.get(0) < grounds.get(1) - 3) {
            grounds.remove(0);
        }
        return Mth.m_14045_(grounds.get(0), spike.m_66899_() - 60, spike.m_66899_() - 4);
    }
}
