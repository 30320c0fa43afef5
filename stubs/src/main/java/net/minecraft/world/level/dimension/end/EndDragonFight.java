// Stand-in for Minecraft 1.20.1's EndDragonFight: the End's boss bar, the dragon it tracks, the exit portal,
// the respawn with four crystals, and the state saved with the level.
package net.minecraft.world.level.dimension.end;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EndDragonFight {
    private static final int ARENA_RADIUS = 192;

    private final ServerLevel f_64061_;
    private final BlockPos f_286985_;
    private final ServerBossEvent f_64060_ = new ServerBossEvent(Component.translatable("entity.minecraft.ender_dragon"),
            BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);
    private @Nullable DragonRespawnAnimation f_64073_;
    private int f_64074_;
    private boolean f_64068_;
    private boolean f_64069_;
    private @Nullable UUID f_64070_;
    private @Nullable BlockPos f_64072_;
    private @Nullable List<EndCrystal> f_64075_;
    private boolean needsStateScanning = true;
    private int ticksSinceDragonSeen;
    private int ticksSinceCrystalsScanned;
    private int ticksSinceLastPlayerScan = 21;
    private int crystalsAlive;

    public EndDragonFight(ServerLevel level, BlockPos origin, CompoundTag saved) {
        this.f_64061_ = level;
        this.f_286985_ = origin;
        if (saved.contains("NeedsStateScanning")) {
            needsStateScanning = saved.getBoolean("NeedsStateScanning");
            f_64068_ = saved.getBoolean("DragonKilled");
            f_64069_ = saved.getBoolean("PreviouslyKilled");
            if (saved.contains("Dragon")) {
                f_64070_ = UUID.fromString(saved.getString("Dragon"));
            }
            if (saved.contains("ExitPortalX")) {
                f_64072_ = new BlockPos(saved.getInt("ExitPortalX"), saved.getInt("ExitPortalY"), saved.getInt("ExitPortalZ"));
            }
        }
    }

    /** The fight as saved: never mid-respawn. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("NeedsStateScanning", needsStateScanning);
        tag.putBoolean("DragonKilled", f_64068_);
        tag.putBoolean("PreviouslyKilled", f_64069_);
        if (f_64070_ != null) {
            tag.putString("Dragon", f_64070_.toString());
        }
        if (f_64072_ != null) {
            tag.putInt("ExitPortalX", f_64072_.getX());
            tag.putInt("ExitPortalY", f_64072_.getY());
            tag.putInt("ExitPortalZ", f_64072_.getZ());
        }
        return tag;
    }

    public BlockPos origin() {
        return f_286985_;
    }

    public @Nullable BlockPos exitPortal() {
        return f_64072_;
    }

    public ServerBossEvent bossEvent() {
        return f_64060_;
    }

    public void tick() {
        f_64060_.setVisible(!f_64068_);
        if (++ticksSinceLastPlayerScan >= 20) {
            updatePlayers();
            ticksSinceLastPlayerScan = 0;
        }
        // Minecraft also adds a chunk ticket around the arena while players are in range and
        // removes it when none are; this stub keeps no tickets.
        if (!f_64060_.m_8324_().isEmpty()) {
            boolean arena = m_64106_();
            if (needsStateScanning && arena) {
                scanState();
                needsStateScanning = false;
            }
            if (f_64073_ != null && f_64075_ == null && arena) {
                f_64073_ = null;
                tryRespawn();
            }
            if (f_64073_ != null) {
                f_64073_.tick(f_64061_, this, f_64075_, f_64074_++, f_64072_);
            }
            if (!f_64068_) {
                if ((f_64070_ == null || ++ticksSinceDragonSeen >= 1200) && arena) {
                    findOrCreateDragon();
                    ticksSinceDragonSeen = 0;
                }
                if (++ticksSinceCrystalsScanned >= 100 && arena) {
                    updateCrystalCount();
                    ticksSinceCrystalsScanned = 0;
                }
            }
        }
    }

    private void scanState() {
        boolean active = hasActiveExitPortal();
        f_64069_ = active;
        if (!active && findExitPortal() == null) {
            spawnExitPortal(false);
        }
        List<? extends EnderDragon> dragons = f_64061_.m_8857_();
        if (dragons.isEmpty()) {
            f_64068_ = true;
        } else {
            EnderDragon dragon = dragons.get(0);
            f_64070_ = dragon.getUUID();
            f_64068_ = false;
            if (!active) {
                dragon.m_146870_();
                f_64070_ = null;
            }
        }
        if (!f_64069_ && f_64068_) {
            f_64068_ = false;
        }
    }

    private boolean hasActiveExitPortal() {
        // Looks only for end_portal blocks within 8 blocks of the origin column; Minecraft scans
        // the block entities of the chunks from -8 to 8 on each axis.
        BlockPos from = new BlockPos(f_286985_.getX() - 8, f_64061_.m_141937_(), f_286985_.getZ() - 8);
        BlockPos to = new BlockPos(f_286985_.getX() + 8, f_64061_.m_151558_() - 1, f_286985_.getZ() + 8);
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            if (f_64061_.m_8055_(pos).m_60713_(Blocks.f_50257_)) {
                return true;
            }
        }
        return false;
    }

    /** The podium: bedrock at the origin column with its bedrock ring three blocks out. */
    private @Nullable BlockPos findExitPortal() {
        if (f_64072_ != null) {
            return f_64072_;
        }
        // Matches just two bedrock blocks, scanning down from the build height; Minecraft matches
        // the whole podium pattern, first around end portal block entities, then down from the
        // heightmap top.
        for (int y = f_64061_.m_151558_() - 1; y >= f_64061_.m_141937_(); y--) {
            BlockPos pos = new BlockPos(f_286985_.getX(), y, f_286985_.getZ());
            if (f_64061_.m_8055_(pos).m_60713_(Blocks.BEDROCK) && f_64061_.m_8055_(pos.m_7918_(3, 0, 0)).m_60713_(Blocks.BEDROCK)) {
                f_64072_ = pos;
                return pos;
            }
        }
        return null;
    }

    private void updatePlayers() {
        List<ServerPlayer> near = f_64061_.m_8795_(player -> player.isAlive()
                && player.m_20238_(new Vec3(0.0, 128.0, 0.0)) <= ARENA_RADIUS * ARENA_RADIUS);
        for (ServerPlayer player : List.copyOf(f_64060_.m_8324_())) {
            if (!near.contains(player)) {
                f_64060_.m_6539_(player);
            }
        }
        for (ServerPlayer player : near) {
            f_64060_.m_6543_(player);
        }
    }

    private void updateCrystalCount() {
        crystalsAlive = 0;
        for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(f_64061_)) {
            crystalsAlive += f_64061_.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox()).size();
        }
    }

    public int getCrystalsAlive() {
        return crystalsAlive;
    }

    private void findOrCreateDragon() {
        List<? extends EnderDragon> dragons = f_64061_.m_8857_();
        if (dragons.isEmpty()) {
            createNewDragon();
        } else {
            EnderDragon dragon = dragons.get(0);
            f_64070_ = dragon.getUUID();
            dragon.setDragonFight(this, f_286985_);
        }
    }

    private EnderDragon createNewDragon() {
        EnderDragon dragon = EntityType.f_20565_.create(f_64061_);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        dragon.m_7678_(f_286985_.getX(), 128 + f_286985_.getY(), f_286985_.getZ(), f_64061_.m_213780_().nextFloat() * 360.0F, 0.0F);
        dragon.setDragonFight(this, f_286985_);
        f_64061_.addFreshEntity(dragon);
        f_64070_ = dragon.getUUID();
        return dragon;
    }

    /** The dragon reports its health to the bar, and is seen. */
    public void updateDragon(EnderDragon dragon) {
        if (dragon.getUUID().equals(f_64070_)) {
            f_64060_.m_142711_(dragon.getHealth() / dragon.getMaxHealth());
            ticksSinceDragonSeen = 0;
        }
    }

    public void setDragonKilled(EnderDragon dragon) {
        if (dragon.getUUID().equals(f_64070_)) {
            f_64060_.m_142711_(0.0F);
            f_64060_.setVisible(false);
            spawnExitPortal(true);
            // No end gateway is made here; Minecraft also spawns a new gateway after placing the
            // exit portal.
            if (!f_64069_) {
                f_64061_.setBlockAndUpdate(f_64061_.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                        EndPodiumFeature.m_287210_(f_286985_)), Blocks.f_50260_.m_49966_());
            }
            f_64069_ = true;
            f_64068_ = true;
        }
    }

    public boolean hasPreviouslyKilledDragon() {
        return f_64069_;
    }

    public @Nullable UUID dragonUUID() {
        return f_64070_;
    }

    /** The newer name of EndPodiumFeature.getLocation. */
    public static BlockPos getPodiumLocation(BlockPos origin) {
        return EndPodiumFeature.m_287210_(origin);
    }

    private void spawnExitPortal(boolean active) {
        if (f_64072_ == null) {
            f_64072_ = f_64061_.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, EndPodiumFeature.m_287210_(f_286985_)).m_7495_();
            while (f_64061_.m_8055_(f_64072_).m_60713_(Blocks.BEDROCK) && f_64072_.getY() > f_64061_.getSeaLevel()) {
                f_64072_ = f_64072_.m_7495_();
            }
        }
        new EndPodiumFeature(active).m_225028_(NoneFeatureConfiguration.INSTANCE, f_64061_, new ChunkGenerator(),
                RandomSource.create(), f_64072_);
    }

    private void m_64093_(boolean active) {
        spawnExitPortal(active);
    }

    /**
     * Always true in this stub; Minecraft requires the chunks from -8 to 8 on each axis to be
     * loaded and ticking.
     */
    private boolean m_64106_() {
        return true;
    }

    /** Four crystals on the exit portal's edge start the respawn. */
    public void tryRespawn() {
        if (!f_64068_ || f_64073_ != null) {
            return;
        }
        BlockPos portal = f_64072_ != null ? f_64072_ : findExitPortal();
        if (portal == null) {
            spawnExitPortal(true);
            portal = f_64072_;
        }
        List<EndCrystal> crystals = new ArrayList<>();
        BlockPos center = portal.m_7494_();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            List<EndCrystal> found = f_64061_.getEntitiesOfClass(EndCrystal.class, new AABB(center.m_5484_(direction, 2)));
            if (found.isEmpty()) {
                return;
            }
            crystals.addAll(found);
        }
        m_64091_(crystals);
    }

    private void m_64091_(List<EndCrystal> crystals) {
        if (f_64068_ && f_64073_ == null) {
            if (f_64072_ != null) {
                // Clears a fixed box around the saved portal once; Minecraft replaces the blocks
                // of each matched podium pattern, repeating until none is found.
                for (BlockPos pos : BlockPos.m_121940_(f_64072_.m_7918_(-3, -1, -3), f_64072_.m_7918_(3, 4, 3))) {
                    BlockState state = f_64061_.m_8055_(pos);
                    if (state.m_60713_(Blocks.BEDROCK) || state.m_60713_(Blocks.f_50257_)) {
                        f_64061_.setBlockAndUpdate(pos, Blocks.f_50259_.m_49966_());
                    }
                }
            }
            f_64073_ = DragonRespawnAnimation.START;
            f_64074_ = 0;
            spawnExitPortal(false);
            f_64075_ = crystals;
        }
    }

    public void setRespawnStage(DragonRespawnAnimation stage) {
        // There is no check that a respawn is running; Minecraft throws IllegalStateException when
        // none is.
        f_64074_ = 0;
        if (stage == DragonRespawnAnimation.END) {
            f_64073_ = null;
            f_64068_ = false;
            createNewDragon();
        } else {
            f_64073_ = stage;
        }
    }

    public void m_64101_() {
        for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(f_64061_)) {
            for (EndCrystal crystal : f_64061_.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox())) {
                crystal.setInvulnerable(false);
                crystal.setBeamTarget(null);
            }
        }
    }

    public void onCrystalDestroyed(EndCrystal crystal, DamageSource source) {
        if (f_64073_ != null && f_64075_ != null && f_64075_.contains(crystal)) {
            f_64073_ = null;
            f_64074_ = 0;
            m_64101_();
            spawnExitPortal(true);
        } else {
            updateCrystalCount();
            Entity dragon = f_64070_ == null ? null : f_64061_.m_8791_(f_64070_);
            if (dragon instanceof EnderDragon enderDragon) {
                enderDragon.onCrystalDestroyed(crystal, crystal.m_20183_(), source);
            }
        }
    }
}
