package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Builds a stepped altar and a blended mound around the exit portal, and moves the portal to the
 * height of the surrounding terrain.
 */
public final class ExitPortalAltar {

    /** Radius of the top tier of the altar. */
    private static final double TOP_RADIUS = 9.5;
    /** Outer radii of the two lower tiers. */
    private static final double TIER_2_RADIUS = 11.0;
    /**
     * Pass 1 starts at this radius and pass 2 stops at it, so the two passes never touch the same
     * column.
     */
    private static final double TIER_3_RADIUS = 12.5;

    /** How far down empty columns are filled below the surface. */
    private static final int FILL_DEPTH = 24;
    /** Extra headroom cleared above the mound. */
    private static final int CLEAR_HEIGHT = 8;

    /**
     * This lies in the middle of the 7.5 to 8.5 band that tierBlock fills with the ring pattern.
     */
    public static final double RUNE_RADIUS = 8.0;
    /** Radius up to which the mound stays at plateau height. */
    private static final double FLAT_RADIUS = 15.5;
    /** Radius at which the mound has blended back into the natural surface. */
    private static final double BLEND_RADIUS = 30.0;
    /** Largest upward move of the portal origin. */
    private static final int MAX_MOVE = 12;

    /** End stone closer than this to the portal column is treated as part of the old podium. */
    private static final double PODIUM_IGNORE_RADIUS = 4.5;

    private ExitPortalAltar() {
    }

    /** The altar is on (fight + toggle) and the Better End island is not active. */
    public static boolean enabled() {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        return cfg.fight() && cfg.decoratedExitPortal && !BetterEndIsland.active();
    }

    /**
     * The Y the portal origin should have: the average surface height in a ring 32 to 38 blocks
     * around {@code center}, plus two and the configured raise. Falls back to the center's own Y
     * when no surface block is found.
     */
    public static int desiredOriginY(LevelAccessor level, BlockPos center) {
        double inner = 32.0;
        double outer = inner + 6.0;
        // The ring is scanned over a square and filtered by squared distance. For example, offset
        // (32, 0) is kept and (27, 27) is dropped, since 1458 exceeds 38 * 38 = 1444.
        int reach = Mth.m_14165_(outer);
        long sum = 0;
        int count = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int distanceSqr = dx * dx + dz * dz;
                if (distanceSqr < inner * inner || distanceSqr > outer * outer) {
                    continue;
                }
                int x = center.m_123341_() + dx;
                int z = center.m_123343_() + dz;
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                // Scans at most 41 blocks down from the top surface block, staying above
                // m_141937_. Only the first f_50259_ in each column counts.
                for (int y = top; y >= top - 40 && y > level.m_141937_(); y--) {
                    if (level.m_8055_(cursor.m_122178_(x, y, z)).m_60713_(Blocks.f_50259_)) {
                        sum += y;
                        count++;
                        break;
                    }
                }
            }
        }
        // This fallback returns the center's Y as is, without the +2 or the configured raise.
        if (count == 0) {
            return center.m_123342_();
        }
        // Example: a ring average of 60.4 rounds to 60, giving 62 plus exitPortalRaise.
        return Math.round((float) sum / count) + 2 + BosslikeEnderDragon.config().exitPortalRaise;
    }

    /**
     * Fills the column under a new portal up to the desired height, at most {@link #MAX_MOVE}
     * blocks above the current top.
     */
    public static void raiseNewPortal(LevelAccessor level, BlockPos podiumLocation) {
        if (!enabled()) {
            return;
        }
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, podiumLocation);
        // The average is taken around the heightmap top, not around podiumLocation. If the result
        // is below the top, the loop below places nothing.
        int desired = Math.min(desiredOriginY(level, top), top.m_123342_() + MAX_MOVE);
        // Inclusive on both ends, so at most MAX_MOVE + 1 = 13 blocks are placed.
        for (int y = top.m_123342_(); y <= desired; y++) {
            level.m_7731_(top.m_175288_(y), Blocks.f_50443_.m_49966_(), 3);
        }
    }

    /**
     * The corrected location for an existing portal, or {@code null} to leave it alone. Upward
     * moves are capped at {@link #MAX_MOVE}; downward moves are not.
     */
    public static @Nullable BlockPos correctedLocation(LevelAccessor level, BlockPos origin) {
        if (!enabled() || !BosslikeEnderDragon.config().raiseExistingPortal) {
            return null;
        }
        int desired = desiredOriginY(level, origin);
        if (desired > origin.m_123342_()) {
            return origin.m_175288_(Math.min(desired, origin.m_123342_() + MAX_MOVE));
        }
        // Returns null when the portal is already at the desired height.
        return desired < origin.m_123342_() ? origin.m_175288_(desired) : null;
    }

    /**
     * Removes the altar blocks and the old podium stone in a cylinder around {@code origin}, from
     * below {@code target} up to above {@code origin}. Returns whether a dragon egg was found.
     */
    public static boolean clearTower(LevelAccessor level, BlockPos origin, BlockPos target) {
        boolean egg = false;
        int reach = Mth.m_14165_(TIER_3_RADIUS) + 2;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The layer range starts 9 below target and ends 6 above origin, so it covers both the old
        // and the new position.
        for (int y = target.m_123342_() - 9; y <= origin.m_123342_() + 6; y++) {
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    int distanceSqr = dx * dx + dz * dz;
                    if (distanceSqr > reach * reach) {
                        continue;
                    }
                    cursor.m_122178_(origin.m_123341_() + dx, y, origin.m_123343_() + dz);
                    BlockState state = level.m_8055_(cursor);
                    // The egg is reported here and then also removed, because f_50260_ is in the
                    // altarBlock list.
                    if (state.m_60713_(Blocks.f_50260_)) {
                        egg = true;
                    }
                    boolean altarBlock = state.m_60713_(Blocks.f_50443_) || state.m_60713_(Blocks.f_50492_)
                            || state.m_60713_(Blocks.f_50442_) || state.m_60713_(Blocks.f_50441_)
                            || state.m_60713_(Blocks.f_50723_) || state.m_60713_(Blocks.f_50489_)
                            || state.m_60713_(Blocks.f_50260_) || state.m_60713_(Blocks.f_50752_)
                            || state.m_60713_(Blocks.f_50257_) || state.m_60713_(Blocks.f_50082_)
                            || state.m_60713_(Blocks.f_50081_);
                    // Squared distance up to 20.25, so offsets with dx² + dz² ≤ 20 are cleared.
                    // Further out, f_50259_ belongs to the mound and is kept.
                    boolean podiumStone = state.m_60713_(Blocks.f_50259_)
                            && distanceSqr <= PODIUM_IGNORE_RADIUS * PODIUM_IGNORE_RADIUS;
                    if (altarBlock || podiumStone) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        return egg;
    }

    /**
     * Removes the portal blocks around {@code origin} and the posts beside the inlays. Removed
     * blocks at or below the origin layer are replaced with the base block, those above with air.
     * Returns whether a dragon egg was found.
     */
    public static boolean clearOldPortal(LevelAccessor level, BlockPos origin) {
        boolean egg = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 5; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    cursor.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    BlockState state = level.m_8055_(cursor);
                    // An egg falls through to the replacement below, just like the listed portal
                    // blocks.
                    if (state.m_60713_(Blocks.f_50260_)) {
                        egg = true;
                    } else if (!state.m_60713_(Blocks.f_50752_)
                            && !state.m_60713_(Blocks.f_50257_)
                            && !state.m_60713_(Blocks.f_50082_)
                            && !state.m_60713_(Blocks.f_50081_)
                            && (!state.m_60713_(Blocks.f_50489_) || dx * dx + dz * dz > 2)) {
                        continue;
                    }
                    // Layers at or below the origin get f_50443_ so the floor stays solid. Higher
                    // layers become air.
                    level.m_7731_(cursor, dy <= 0 ? Blocks.f_50443_.m_49966_() : Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        // This mirrors the posts placed in decorate: f_50441_ one block above and f_50489_ two
        // blocks above, one block to each side of each inlay.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos inlay = origin.m_5484_(direction, 4);
            for (int side = -1; side <= 1; side += 2) {
                BlockPos post = inlay.m_5484_(direction.m_122427_(), side);
                for (int dy = 1; dy <= 2; dy++) {
                    BlockState state = level.m_8055_(post.m_6630_(dy));
                    if (state.m_60713_(Blocks.f_50441_) || state.m_60713_(Blocks.f_50489_)) {
                        level.m_7731_(post.m_6630_(dy), Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
        return egg;
    }

    /** Whether all four inlay markers are in place. */
    public static boolean hasMarkers(LevelAccessor level, BlockPos origin) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!level.m_8055_(origin.m_5484_(direction, 4)).m_60713_(Blocks.f_50723_)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the altar has been built: the markers are present and, on each side, a probe point on
     * the mound is solid with air above it.
     */
    public static boolean isBuilt(LevelAccessor level, BlockPos origin) {
        if (!hasMarkers(level, origin)) {
            return false;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // The probe is 14 out, 3 to the side and 3 down. It lies at distance about 14.3,
            // inside FLAT_RADIUS, at plateau height oy - 3, so a built mound is solid there with
            // air above.
            BlockPos probe = origin.m_5484_(direction, 14).m_5484_(direction.m_122427_(), 3).m_6625_(3);
            if (level.m_8055_(probe).m_60795_() || !level.m_8055_(probe.m_7494_()).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /** Builds the mound, the altar tiers, stairs, inlays, posts and the blocks beside the portal. */
    public static void decorate(LevelAccessor level, BlockPos origin) {
        if (!enabled()) {
            return;
        }
        // Pass order matters. Pass 2 writes tier blocks over the inlay spots at distance 4, and
        // pass 3 then overwrites them with the markers.
        int oy = origin.m_123342_();
        int reach = Mth.m_14165_(BLEND_RADIUS) + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Pass 1: the mound between the altar and the blend radius. It stays at plateau height up to
        // FLAT_RADIUS and then eases into the natural surface.
        int plateau = oy - 3;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Because d is at least TIER_3_RADIUS, it is never zero, so dx / d and dz / d
                // below are defined.
                if (d < TIER_3_RADIUS || d >= BLEND_RADIUS) {
                    continue;
                }
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;

                int slopeTop = plateau;
                if (d >= FLAT_RADIUS) {
                    // t runs from 0 at FLAT_RADIUS to 1 at BLEND_RADIUS. t*t*(3-2t) eases it with
                    // zero slope at both ends. Example: d = 22.75 gives t = 0.5 and a factor of
                    // 0.5.
                    double t = (d - FLAT_RADIUS) / (BLEND_RADIUS - FLAT_RADIUS);
                    int natural = naturalSurface(level, origin, dx / d, dz / d, plateau);
                    slopeTop = (int) Math.round(Mth.m_14139_(t * t * (3 - 2 * t), plateau, natural));
                }

                // Clear terrain above the slope.
                for (int y = slopeTop + 1; y <= Math.max(slopeTop, oy) + 8 + CLEAR_HEIGHT; y++) {
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (state.m_60713_(Blocks.f_50259_) || state.m_60713_(Blocks.f_50490_) || state.m_60713_(Blocks.f_50491_)) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                    }
                }

                // Fill air below the slope down to the first solid block.
                for (int y = slopeTop; y >= slopeTop - FILL_DEPTH; y--) {
                    cursor.m_122178_(x, y, z);
                    if (!level.m_8055_(cursor).m_60795_()) {
                        break;
                    }
                    level.m_7731_(cursor, Blocks.f_50259_.m_49966_(), 2);
                }
            }
        }

        // Pass 2: the three altar tiers.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Columns nearer than 3.5 are skipped so the portal's center is left untouched.
                if (d < 3.5 || d >= TIER_3_RADIUS) {
                    continue;
                }
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                int top = d < TOP_RADIUS ? oy : (d < TIER_2_RADIUS ? oy - 1 : oy - 2);

                for (int y = top + 1; y <= oy + 8; y++) {
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    if (state.m_60713_(Blocks.f_50259_) || state.m_60713_(Blocks.f_50490_) || state.m_60713_(Blocks.f_50491_)) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                    }
                }

                level.m_7731_(cursor.m_122178_(x, top, z), tierBlock(dx, dz, d), 2);
                // Fill below the tier through air and the same clearable blocks.
                for (int y = top - 1; y >= top - FILL_DEPTH; y--) {
                    cursor.m_122178_(x, y, z);
                    BlockState existing = level.m_8055_(cursor);
                    if (!existing.m_60795_() && !existing.m_60713_(Blocks.f_50490_) && !existing.m_60713_(Blocks.f_50491_)) {
                        break;
                    }
                    level.m_7731_(cursor, Blocks.f_50443_.m_49966_(), 2);
                }
            }
        }

        // Pass 3: stairs, inlays, posts and the blocks beside the portal on each side.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState stair = Blocks.f_50442_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, direction.m_122424_());
            int[][] steps = {{ Mth.m_14165_(TOP_RADIUS), oy }, { Mth.m_14165_(TIER_2_RADIUS), oy - 1 }, { Mth.m_14165_(TIER_3_RADIUS), oy - 2 }};
            for (int[] step : steps) {
                for (int w = -1; w <= 1; w++) {
                    BlockPos at = origin.m_5484_(direction, step[0]).m_5484_(direction.m_122427_(), w).m_175288_(step[1]);
                    // A stair is placed only over air or f_50259_, so tier blocks written by pass
                    // 2 are never overwritten.
                    if (level.m_8055_(at).m_60795_() || level.m_8055_(at).m_60713_(Blocks.f_50259_)) {
                        level.m_7731_(at, stair, 2);
                    }
                }
            }

            BlockPos inlay = origin.m_5484_(direction, 4);
            level.m_7731_(inlay, Blocks.f_50723_.m_49966_(), 2);
            for (int side = -1; side <= 1; side += 2) {
                BlockPos post = inlay.m_5484_(direction.m_122427_(), side);
                level.m_7731_(post.m_7494_(), Blocks.f_50441_.m_49966_(), 2);
                level.m_7731_(post.m_6630_(2), Blocks.f_50489_.m_49966_(), 2);
            }

            BlockPos torch = origin.m_6630_(2).m_121945_(direction);
            // The block beside the portal is replaced only if it is f_50082_ or air, and the new
            // one is turned to face outward along direction.
            if (level.m_8055_(torch).m_60713_(Blocks.f_50082_) || level.m_8055_(torch).m_60795_()) {
                level.m_7731_(torch, Blocks.f_50489_.m_49966_().m_61124_(BlockStateProperties.f_61372_, direction), 2);
            }
        }
    }

    /** Surface height 32 blocks out along a horizontal direction, or {@code fallback} if none is found. */
    private static int naturalSurface(LevelAccessor level, BlockPos origin, double dirX, double dirZ, int fallback) {
        // Samples the column 32 blocks out along the direction of the current column, which
        // matches the inner edge of the ring in desiredOriginY.
        int x = origin.m_123341_() + (int) Math.round(dirX * 32.0);
        int z = origin.m_123343_() + (int) Math.round(dirZ * 32.0);
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= top - 40 && y > level.m_141937_(); y--) {
            if (level.m_8055_(cursor.m_122178_(x, y, z)).m_60713_(Blocks.f_50259_)) {
                return y;
            }
        }
        return fallback;
    }

    /** The block on the top face of a tier at the given offset and distance from the portal. */
    private static BlockState tierBlock(int dx, int dz, double d) {
        boolean onAxisOrDiagonal = dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz);
        if (d < TOP_RADIUS) {
            // In the top tier, the 7.5 to 8.5 band alternates: markers on axes and diagonals,
            // f_50492_ between them.
            if (d >= 7.5 && d < 8.5) {
                return onAxisOrDiagonal ? Blocks.f_50723_.m_49966_() : Blocks.f_50492_.m_49966_();
            }
            // Spokes of markers run out along the axes and diagonals from 5.3 to 7.5.
            if (d >= 5.3 && d < 7.5 && onAxisOrDiagonal) {
                return Blocks.f_50723_.m_49966_();
            }
            if (d >= 8.5) {
                return Blocks.f_50492_.m_49966_();
            }
            return Blocks.f_50443_.m_49966_();
        }
        // Tier 2 gets an edge band from 10.2 to 11.0. Tier 3 is plain.
        if (d < TIER_2_RADIUS && d >= TIER_2_RADIUS - 0.8) {
            return Blocks.f_50492_.m_49966_();
        }
        return Blocks.f_50443_.m_49966_();
    }
}
