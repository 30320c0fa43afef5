package com.bravalor.bosslikeenderdragon.mixin;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.BetterEndIsland;
import com.bravalor.bosslikeenderdragon.dragon.DragonFightTicker;
import com.bravalor.bosslikeenderdragon.dragon.ExitPortalAltar;
import com.bravalor.bosslikeenderdragon.dragon.FirstDragonIntro;
import com.bravalor.bosslikeenderdragon.dragon.PillarAnimator;
import com.bravalor.bosslikeenderdragon.dragon.PillarAnimatorHolder;
import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;
import com.bravalor.bosslikeenderdragon.dragon.RespawnAnimation;
import com.bravalor.bosslikeenderdragon.dragon.RiftManager;
import com.bravalor.bosslikeenderdragon.dragon.RiftManagerHolder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds to the vanilla End dragon fight: the first-dragon intro, the respawn animation,
 * a dragon egg for every kill, the exit portal altar, the rift and the pillar animation.
 *
 * <p>When {@link BetterEndIsland} is active, the respawn stage is read from it instead of
 * the vanilla fight.
 */
@Mixin(EndDragonFight.class)
public abstract class EnderDragonFightMixin implements PillarAnimatorHolder, RiftManagerHolder, DragonFightTicker {

    @Shadow
    private ServerLevel f_64061_;
    @Shadow
    private BlockPos f_286985_;
    @Shadow
    private ServerBossEvent f_64060_;

    @Shadow
    private @Nullable DragonRespawnAnimation f_64073_;

    @Shadow
    private int f_64074_;

    @Shadow
    private boolean f_64068_;

    @Shadow
    private boolean f_64069_;

    @Shadow
    private @Nullable UUID f_64070_;

    @Shadow
    private @Nullable BlockPos f_64072_;

    @Shadow
    private @Nullable List<EndCrystal> f_64075_;

    @Shadow
    private boolean m_64106_() {
        throw new AssertionError();
    }

    @Shadow
    private void m_64091_(List<EndCrystal> crystals) {
        throw new AssertionError();
    }

    @Shadow
    private void m_64093_(boolean activated) {
        throw new AssertionError();
    }

    @Shadow
    public void m_64101_() {
        throw new AssertionError();
    }

    @Unique
    private final RespawnAnimation bosslike$respawnAnimation = new RespawnAnimation();
    @Unique
    private final FirstDragonIntro bosslike$firstDragonIntro = new FirstDragonIntro();
    @Unique
    private final PillarAnimator bosslike$pillarAnimator = new PillarAnimator();

    @Override
    public PillarAnimator bosslike$pillarAnimator() {
        return bosslike$pillarAnimator;
    }
    @Unique
    private final RiftManager bosslike$riftManager = new RiftManager();

    @Override
    public RiftManager bosslike$riftManager() {
        return bosslike$riftManager;
    }

    // Captured per tick so a transition can be seen.
    @Unique private @Nullable DragonRespawnAnimation bosslike$stageBefore;
    @Unique private int bosslike$timeBefore;

    // Whether a dragon egg should be placed once this kill has been handled.
    @Unique private boolean bosslike$eggForThisKill;

    // Throttle for the check on an already-spawned portal; see tickExistingPortal.
    @Unique private int bosslike$portalCheckTicks;

    // Set once the existing portal has been checked, so it is moved or decorated at most once.
    @Unique private boolean bosslike$portalChecked;

    // Set after the one check for an interrupted respawn.
    @Unique private boolean bosslike$respawnLeftoversChecked;

    /**
     * While no dragon has been killed yet and none exists or is respawning, marks the dragon
     * as killed so vanilla does not spawn it; {@link #bosslike$tickFirstDragon} runs the intro instead.
     */
    @Inject(method = "scanState", at = @At("RETURN"))
    private void bosslike$holdFirstDragon(CallbackInfo ci) {
        if (!FirstDragonIntro.enabled()) {
            return;
        }
        // Runs after scanState returns, so it overrides whatever the scan left in f_64068_. It
        // leaves the state untouched if any of these four is already set.
        if (f_64069_ || f_64073_ != null || f_64070_ != null || f_64068_) {
            return;
        }
        f_64068_ = true;
    }

    /**
     * Notes, before vanilla handles the kill, whether this is a repeat kill of the fight's
     * dragon that should leave an egg.
     */
    @Inject(method = "setDragonKilled", at = @At("HEAD"))
    private void bosslike$noteLaterKill(EnderDragon dragon, CallbackInfo ci) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // Read at HEAD, so f_64069_ and f_64070_ are seen before setDragonKilled changes anything.
        // Only a dragon whose UUID equals f_64070_ counts, and a null f_64070_ never matches.
        bosslike$eggForThisKill = cfg.enabled
                && cfg.dragonEggEveryKill
                && !BetterEndIsland.active()
                && f_64069_
                && dragon.m_20148_().equals(f_64070_);
    }

    /**
     * Places a dragon egg on top of the podium for a repeat kill, unless an egg is already there.
     */
    @Inject(method = "setDragonKilled", at = @At("RETURN"))
    private void bosslike$eggEveryKill(EnderDragon dragon, CallbackInfo ci) {
        if (!bosslike$eggForThisKill) {
            return;
        }
        // Cleared before the early return below, so the flag never carries over to a later kill.
        bosslike$eggForThisKill = false;
        // The top of the motion-blocking column above the podium position derived from f_286985_.
        BlockPos spot = f_64061_.m_5452_(
                Heightmap.Types.MOTION_BLOCKING,
                EndPodiumFeature.m_287210_(f_286985_)
        );
        // The block under the spot is checked, so repeated kills never stack a second egg on the
        // first.
        if (f_64061_.m_8055_(spot.m_7495_()).m_60713_(Blocks.f_50260_)) {
            return;
        }
        f_64061_.m_46597_(spot, Blocks.f_50260_.m_49966_());
        BosslikeEnderDragon.LOGGER.info("Placed a dragon egg for this kill at {}", spot.m_123344_());
    }

    /**
     * Raises the altar for a new exit portal the first time the portal is spawned.
     */
    @Inject(method = "spawnExitPortal", at = @At("HEAD"))
    private void bosslike$raiseNewPortal(boolean activated, CallbackInfo ci) {
        if (f_64072_ != null) {
            return; // Already placed; never build a second altar.
        }
        ExitPortalAltar.raiseNewPortal(
                f_64061_, EndPodiumFeature.m_287210_(f_286985_)
        );
    }

    /**
     * The current respawn stage, taken from {@link BetterEndIsland} when it is active.
     */
    @Unique
    private @Nullable DragonRespawnAnimation bosslike$stage() {
        // The cast through Object is needed because the mixin class is not statically an
        // EndDragonFight.
        return BetterEndIsland.active() ? BetterEndIsland.respawnStage((EndDragonFight) (Object) this) : f_64073_;
    }

    /**
     * Runs the fight-tick hooks of {@link DragonFightTicker} around vanilla's tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void bosslike$tickHead(CallbackInfo ci) {
        bosslike$beforeTick();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void bosslike$tickTail(CallbackInfo ci) {
        bosslike$afterTick();
    }

    @Override
    public void bosslike$beforeTick() {
        // Uses the same source as afterTick, so both sides of the comparison agree when
        // BetterEndIsland is active.
        bosslike$stageBefore = bosslike$stage();
        bosslike$timeBefore = f_64074_;
    }

    @Override
    public void bosslike$afterTick() {
        bosslike$tickFirstDragon();
        bosslike$tickExistingPortal();
        bosslike$riftManager.tick(f_64061_);
        bosslike$cleanUpInterruptedRespawn();

        // Pillar animations only run while no respawn is in progress.
        DragonRespawnAnimation stage = bosslike$stage();
        if (stage != null) {
            // Called on every tick that has a stage, not only on the first one.
            bosslike$pillarAnimator.cancelAll();
        } else {
            bosslike$pillarAnimator.tick(f_64061_);
        }

        // Outside a respawn the animation still ticks, with an empty state.
        if (bosslike$stageBefore == null && stage == null) {
            bosslike$respawnAnimation.tick(f_64061_, f_64060_, null, 0, null, 0, f_64068_, f_64072_, List.of());
            return;
        }

        // Lay out the pillars when the respawn moves on to preparing them.
        if (bosslike$stageBefore == DragonRespawnAnimation.START && stage == DragonRespawnAnimation.PREPARING_TO_SUMMON_PILLARS) {
            // Fires only on the exact START to PREPARING_TO_SUMMON_PILLARS step, so at most once
            // per respawn. Any other previous stage skips the layout.
            PillarLayout.onRespawnPreparingPillars(f_64061_);
        }

        // A null crystal list becomes empty, and crystals whose m_213877_() is true are dropped
        // before the animation sees them.
        List<EndCrystal> crystals = f_64075_ == null
                ? List.of()
                : f_64075_.stream()
                .filter(crystal -> !crystal.m_213877_())
                .toList();
        bosslike$respawnAnimation.tick(
                f_64061_,
                f_64060_,
                bosslike$stageBefore,
                bosslike$timeBefore,
                stage,
                f_64074_,
                f_64068_,
                f_64072_,
                crystals
        );
    }

    /**
     * Checks once, with players present, the dragon killed and no respawn running, whether an
     * interrupted respawn left the pillar crystals invulnerable. If so, unlocks them and removes
     * the crystals that were placed around the exit portal.
     */
    @Unique
    private void bosslike$cleanUpInterruptedRespawn() {
        if (bosslike$respawnLeftoversChecked
                || bosslike$stage() != null
                || !f_64068_
                || f_64060_.m_8324_().isEmpty()
                || !m_64106_()) {
            return;
        }
        // Set before the scan, so the check runs at most once per instance even when nothing is
        // found.
        bosslike$respawnLeftoversChecked = true;

        boolean stuck = false;
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(f_64061_)) {
            for (EndCrystal crystal : f_64061_.m_45976_(EndCrystal.class, spike.m_66905_())) {
                // A single matching crystal on any spike is enough to trigger the cleanup.
                stuck |= crystal.m_20147_();
            }
        }
        if (!stuck) {
            return;
        }

        m_64101_(); // Unlocks the pillar crystals.
        int removed = 0;
        if (f_64072_ != null) {
            // The unit block at f_64072_ grown by 5, 3 and 5 on each side, giving an 11 by 7 by 11
            // block box.
            var box = new AABB(f_64072_).m_82377_(5.0, 3.0, 5.0);
            for (EndCrystal crystal : f_64061_.m_45976_(EndCrystal.class, box)) {
                // Only crystals whose m_31064_() is non-null are removed; any other crystal in the
                // box stays.
                if (crystal.m_31064_() != null) {
                    crystal.m_146870_();
                    removed++;
                }
            }
        }
        BosslikeEnderDragon.LOGGER.info(
                "Cleaned up an interrupted dragon respawn: unlocked the pillar crystals and removed {} portal crystal(s)",
                removed);
    }

    /**
     * Every 100 ticks, while players are present and no respawn runs, checks an existing exit
     * portal once: moves it to a corrected location if needed, otherwise decorates it.
     */
    @Unique
    private void bosslike$tickExistingPortal() {
        // The counter reaches 100 on every hundredth call, then resets. The reset also happens
        // when a guard below returns, so a failed guard waits another 100 calls.
        if (++bosslike$portalCheckTicks < 100) {
            return;
        }
        bosslike$portalCheckTicks = 0;
        if (!ExitPortalAltar.enabled()
                || f_64072_ == null
                || bosslike$stage() != null
                || f_64060_.m_8324_().isEmpty()
                || !m_64106_()) {
            return;
        }
        // Once this is set, only the counter above keeps running.
        if (bosslike$portalChecked) {
            return;
        }

        // A portal with markers is never moved. correctedLocation may also return null, which
        // keeps the portal in place.
        BlockPos corrected = ExitPortalAltar.hasMarkers(f_64061_, f_64072_)
                ? null
                : ExitPortalAltar.correctedLocation(f_64061_, f_64072_);
        if (corrected != null) {
            bosslike$portalChecked = true;
            // Read before the clear calls below, since they change the blocks around the old
            // position.
            boolean active = f_64061_.m_8055_(f_64072_.m_122029_()).m_60713_(Blocks.f_50257_);
            // The old portal is cleared only when the new spot is higher; otherwise clearTower
            // works between the two positions. The returned flag decides whether an egg is placed
            // 4 blocks above the new spot.
            boolean egg = corrected.m_123342_() > f_64072_.m_123342_()
                    ? ExitPortalAltar.clearOldPortal(f_64061_, f_64072_)
                    : ExitPortalAltar.clearTower(f_64061_, f_64072_, corrected);
            // Assigned before m_64093_, so that call sees the new position.
            f_64072_ = corrected;
            m_64093_(active); // Builds the exit portal at the new location.
            if (egg) {
                f_64061_.m_46597_(corrected.m_6630_(4), Blocks.f_50260_.m_49966_());
            }
            return;
        }

        // The portal stays where it is; decorate it if that has not been done yet.
        bosslike$portalChecked = true;
        if (!ExitPortalAltar.isBuilt(f_64061_, f_64072_)) {
            ExitPortalAltar.decorate(f_64061_, f_64072_);
        }
    }

    @Unique
    private void bosslike$tickFirstDragon() {
        // With BetterEndIsland active, the hold is neither released nor run here.
        if (BetterEndIsland.active()) {
            return;
        }
        if (!f_64068_ || f_64069_ || f_64073_ != null) {
            return;
        }
        if (!FirstDragonIntro.enabled()) {
            // Intro disabled: release the hold so vanilla spawns the dragon.
            f_64068_ = false;
            return;
        }
        // A copy, so the intro works on a fixed list for this tick.
        List<ServerPlayer> players = List.copyOf(f_64060_.m_8324_());
        if (players.isEmpty() || !m_64106_()) {
            return;
        }

        List<EndCrystal> crystals =
                bosslike$firstDragonIntro.tick(f_64061_, players, f_286985_, f_64072_);
        // A null result sends nothing to m_64091_.
        if (crystals != null) {
            m_64091_(crystals);
        }
    }
}
