package com.bravalor.bosslikeenderdragon.dragon;

import com.mojang.serialization.Codec;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.attack.BreathAttacks;
import com.bravalor.bosslikeenderdragon.dragon.attack.CrystalWards;
import com.bravalor.bosslikeenderdragon.dragon.attack.DiveAttack;
import com.bravalor.bosslikeenderdragon.dragon.attack.GroundShockwaves;
import com.bravalor.bosslikeenderdragon.dragon.attack.PerchAttacks;
import com.bravalor.bosslikeenderdragon.dragon.attack.RiftAmbush;
import com.bravalor.bosslikeenderdragon.dragon.attack.StrafingRun;
import com.bravalor.bosslikeenderdragon.dragon.attack.VoidPull;
import com.bravalor.bosslikeenderdragon.mixin.DragonHoverPhaseAccessor;
import com.bravalor.bosslikeenderdragon.mixin.EnderDragonFightAccessor;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The brain of the overhaul, one per dragon.
 *
 * <p>State machine: {@link FightStage} thresholds (plus the separate Final Stand), each
 * with a transition beat, together with attack scheduling, player-scaled health and the
 * XP share.</p>
 */
public class DragonController {
    private static final ResourceLocation HEALTH_SCALING_ID = BosslikeEnderDragon.id("player_scaling");
    /**
     * Once a second at 20 ticks a second.
     */
    private static final int SCALING_INTERVAL = 20;
    /**
     * Ten seconds at 20 ticks a second.
     */
    private static final int PODIUM_REFRESH_TICKS = 200;
    /** Rift extent when opening over the podium for the transition slam. */
    private static final double SLAM_RIFT_HALF_HEIGHT = 7.0;
    private static final double SLAM_RIFT_HALF_WIDTH = 6.0;

    private final EnderDragon dragon;

    private FightStage stage = FightStage.GUARDIAN;
    private @Nullable FightStage pendingStage;
    private int transitionTicks;

    /** Stage-change slam in progress: vanish, rift over the podium, drop to ground. */
    private @Nullable Vec3 slamGround;
    private SlamState slamState = SlamState.NONE;
    private int slamTicks;
    private float slamYaw;
    private double slamY;
    private RiftManager.@Nullable Rift slamRift;
    /** Where the dragon is held while it is hidden (set when the wind-up ends). */
    private @Nullable Vec3 slamHiddenAt;

    /** One stage-change slam: gone → rift over the podium → drop → ground wave. */
    private enum SlamState {
        NONE,
        /** Waiting out the wind-up before vanishing. */
        WIND_UP,
        /** Hidden below the world; the rift opens above the podium and warns on the ground below. */
        HIDDEN,
        /** Dropping from the rift onto the podium position. */
        DROP,
        /** Landed; the wave is out. Just waiting for the transition to finish. */
        DONE,
    }

    private int peakPlayers = 1;
    private int currentPlayers = 1;
    /** Ascension level. -1 = not initialised yet (set lazily once the dragon fight is known). */
    private int ascension = -1;

    private boolean crystalsReborn;
    private int ticksSincePerch;
    private @Nullable UUID queuedRageTarget;
    private int queuedRageTicks;

    private @Nullable EnderDragonPhase<?> lastPhase;
    /** Cached surface Y at the podium; Integer.MIN_VALUE = unknown. */
    private int podiumY = Integer.MIN_VALUE;

    private long participantsStamp = Long.MIN_VALUE;
    private List<ServerPlayer> participantsCache = List.of();

    private long spikeCrystalsStamp = Long.MIN_VALUE;
    private final List<EndCrystal> spikeCrystalsCache = new ArrayList<>();

    /** Set while setHealthDirectly runs, so clampHealthChange lets the change through. */
    private boolean healthOverride;
    private boolean cagesChecked;
    private boolean bossBarUpdated;
    private int strayHoverTicks;
    private boolean defeated;
    /** Save loaded mid death retreat: resume it on the next tick. */
    private boolean resumeDefeat;
    private Stopped stoppedFor = Stopped.NOT;
    private boolean trueEndingStoodAside;

    /** Per-player contribution, used to decide who gets an XP drop. */
    private final Map<UUID, Float> damageDealt = new java.util.HashMap<>();
    private final Map<UUID, Integer> crystalsBroken = new java.util.HashMap<>();
    private static final Codec<Map<UUID, Float>> DAMAGE_CODEC =
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.FLOAT);
    private static final Codec<Map<UUID, Integer>> CRYSTALS_CODEC =
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.INT);
    private boolean xpLogged;

    /** Why the custom fight is currently stopped, if it is. */
    private enum Stopped { NOT, DISABLED, SCALING_ONLY }

    private final PerchAttacks perchAttacks;
    private final BreathAttacks breathAttacks;
    private final DiveAttack dive;
    private final StrafingRun strafingRun;
    private final RiftAmbush riftAmbush;
    private final VoidPull voidPull;
    private final CrystalWards crystalWards;
    private final GroundShockwaves groundShockwaves;
    private final FinalStand finalStand;
    private final DeathSequence deathSequence;
    private final DeathRetreat deathRetreat;
    private final RiftArrival riftArrival;
    /** Pillars already used as crystal respawn spots this fight. */
    private final Set<Long> usedSpikes = new HashSet<>();

    public DragonController(EnderDragon dragon) {
        this.dragon = dragon;
        this.perchAttacks = new PerchAttacks(this);
        this.breathAttacks = new BreathAttacks(this);
        this.dive = new DiveAttack(this);
        this.strafingRun = new StrafingRun(this);
        this.riftAmbush = new RiftAmbush(this);
        this.voidPull = new VoidPull(this);
        this.crystalWards = new CrystalWards(this);
        this.groundShockwaves = new GroundShockwaves(this);
        this.finalStand = new FinalStand(this);
        this.deathSequence = new DeathSequence(this);
        this.deathRetreat = new DeathRetreat(this);
        this.riftArrival = new RiftArrival(this);
    }

    private static OverhaulConfig cfg() {
        return BosslikeEnderDragon.config();
    }

    public EnderDragon dragon() {
        return dragon;
    }

    /** Server tick: fight systems every tick, scaling work on a batched cadence. */
    public void tick(ServerLevel level) {
        OverhaulConfig cfg = cfg();
        // A dead, dying or AI-less dragon runs none of the overhaul, including the scaling.
        if (dragon.isDeadOrDying() || dragon.isNoAi()) {
            return;
        }
        if (!cfg.fight()) {
            tickWithoutFight(level, cfg);
            return;
        }
        // Reset while the fight runs, so turning it off later runs stopFight again.
        stoppedFor = Stopped.NOT;
        initAscension(level, cfg);
        // Retried every second until the existing cages are confirmed removed, and only once
        // the dragon fight is known.
        if (!cagesChecked && dragon.f_19797_ % SCALING_INTERVAL == 0 && dragon.getDragonFight() != null) {
            cagesChecked = CrystalCages.removeExisting(level, this);
        }
        // bossBarUpdated forces one update on the first tick instead of waiting for the next
        // second.
        if (dragon.f_19797_ % SCALING_INTERVAL == 0 || !bossBarUpdated) {
            bossBarUpdated = true;
            updateScaling(level);
            updateBossBar();
        }
        if (dragon.f_19797_ % 10 == 0) {
            // Refreshed every half second for the shield; modifyIncomingDamage recounts on each
            // hit.
            shieldCrystals = spikeCrystals(level).size();
        }
        // Measured at the podium column, refreshed every 10 seconds; other code treats
        // Integer.MIN_VALUE as unknown.
        if (podiumY == Integer.MIN_VALUE || dragon.f_19797_ % PODIUM_REFRESH_TICKS == 0) {
            podiumY = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                EndDragonFight.getPodiumLocation(dragon.getFightOrigin())).getY();
        }
        logPhaseChanges();
        // Resumed before the retreat check below, so a retreat restarted here ticks in this same
        // tick.
        if (resumeDefeat) {
            resumeDefeat = false;
            resumeDefeat(level, cfg);
        }
        // The retreat, the rift arrival and the dying flight each take over the tick and skip the
        // attacks and the shared effects after the branch.
        if (deathRetreat.isActive()) {
            deathRetreat.tick(level, cfg);
            return;
        }
        if (riftArrival.isActive()) {
            riftArrival.tick(level);
            return;
        }
        if (dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING) {
            tickDyingFlight(level, cfg);
            return;
        }
        // True Ending's final blow: the overhaul stands aside and clears any attack in flight.
        if (TrueEnding.finalBlowRunning(dragon)) {
            standAsideForTrueEnding(level);
            return;
        }
        recoverStrayHover(level);
        if (pendingStage != null) {
            tickTransition(level, cfg);
        } else if (finalStand.isActive()) {
            finalStand.tick(level, cfg);
            // the bombardment keeps going through the Final Stand
            breathAttacks.tickBombardment(level, cfg);
        } else {
            checkThresholds(level, cfg);
            breathAttacks.tickBombardment(level, cfg);
            breathAttacks.tickPerchRain(level, cfg, stage);
            tickPerchTimer(cfg);
            tickDiveTriggers(level, cfg);
            dive.tick(level, cfg);
            strafingRun.tick(level, cfg);
            riftAmbush.tick(level, cfg);
            voidPull.tick(level, cfg);
            perchAttacks.tick(level, cfg, stage);
            // breath sweeps and charge trails only from the Enraged stage on
            if (stage.atLeast(FightStage.ENRAGED)) {
                breathAttacks.tickBreathSweep(level, cfg);
                breathAttacks.tickChargeTrail(level, cfg);
            }
        }
        // Effects, shockwaves and wards keep ticking during transitions and the Final Stand.
        breathAttacks.tickEffects(level, cfg);
        groundShockwaves.tick(level);
        crystalWards.tick(level, cfg);
    }

    private void initAscension(ServerLevel level, OverhaulConfig cfg) {
        if (ascension < 0) {
            // The level is fixed once per dragon; without a dragon fight, or with Ascension off at
            // that point, it stays 0 until a load or setAscension changes it.
            ascension = (!cfg.ascensionEnabled || dragon.getDragonFight() == null)
                ? 0
                : Math.min(Ascension.kills(level), cfg.maxAscension);
        }
    }

    private void tickWithoutFight(ServerLevel level, OverhaulConfig cfg) {
        if (deathRetreat.isActive()) {
            deathRetreat.tick(level, cfg);
            return;
        }
        if (riftArrival.isActive()) {
            riftArrival.tick(level);
            return;
        }
        // The retreat and arrival above keep running even with the custom fight off.
        Stopped mode = cfg.enabled ? Stopped.SCALING_ONLY : Stopped.DISABLED;
        // stopFight runs once per change of mode, not every tick.
        if (stoppedFor != mode) {
            stoppedFor = mode;
            stopFight(level, mode == Stopped.SCALING_ONLY);
        }
        if (mode == Stopped.SCALING_ONLY) {
            initAscension(level, cfg);
            if (dragon.f_19797_ % SCALING_INTERVAL == 0 || !bossBarUpdated) {
                bossBarUpdated = true;
                updateScaling(level);
                updateBossBar();
            }
        }
    }

    /**
     * Clears everything the custom fight may have left running, so the dragon goes back to the
     * vanilla fight.
     * @param keepScaling true = keep scaling + ascension on (custom fight off only)
     */
    private void stopFight(ServerLevel level, boolean keepScaling) {
        cancelAttacks("overhaul disabled");
        groundShockwaves.clear();
        clearTransitionSlam(10);
        if (pendingStage != null) {
            // A pending transition is committed, not dropped, so the stage matches the boss bar
            // colour it already showed.
            stage = pendingStage;
            pendingStage = null;
            transitionTicks = 0;
        }
        if (finalStand.isActive()) {
            finalStand.clearBeams(level);
            finalStand.setState(FinalStand.State.NOT_STARTED);
        }
        if (!keepScaling) {
            removeHealthScaling();
            resetBossBar();
        }
        // Forces the boss bar update on the next tick in scaling-only mode.
        bossBarUpdated = false;
        // A dragon left hovering by the custom fight goes back to circling (lifted above the
        // podium first if it is below it).
        if (dragon.getDragonFight() != null && dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.HOVERING) {
            // Lifted only when well below the podium, 8 or more blocks down, and only if the
            // podium height is known.
            if (podiumY != Integer.MIN_VALUE && dragon.getY() < podiumY - 8) {
                BlockPos podium = EndDragonFight.getPodiumLocation(dragon.getFightOrigin());
                dragon.snapTo(podium.getX() + 0.5, podiumY + 40.0, podium.getZ() + 0.5, dragon.getYRot(), 0.0f);
            }
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }
        debug(keepScaling
            ? "Custom fight off: attacks stopped, vanilla fight with scaling and Ascension"
            : "Overhaul disabled: attacks stopped, health scaling removed, back to vanilla");
    }

    /**
     * A dragon left hovering outside any attack or transition for 60 ticks is sent back to
     * circling.
     */
    private void recoverStrayHover(ServerLevel level) {
        boolean stray = dragon.getDragonFight() != null
            && dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.HOVERING
            && pendingStage == null && !finalStand.isActive() && !voidPull.isActive() && !riftAmbush.isActive();
        if (!stray) {
            strayHoverTicks = 0;
            return;
        }
        // 60 ticks is three seconds at the normal 20 ticks a second.
        if (++strayHoverTicks < 60) {
            return;
        }
        strayHoverTicks = 0;
        // Below the podium: lift it 40 blocks above the podium before it starts circling.
        if (dragon.getY() < podiumY - 8) {
            BlockPos podium = EndDragonFight.getPodiumLocation(dragon.getFightOrigin());
            dragon.snapTo(podium.getX() + 0.5, podiumY + 40.0, podium.getZ() + 0.5, dragon.getYRot(), 0.0f);
        }
        debug("Recovered a dragon left hovering (y={}), back to circling", (int) dragon.getY());
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
    }

    /** Death spectacle while dying: a hurt cry at the start, then explosion sounds around the dragon. */
    private void tickDyingFlight(ServerLevel level, OverhaulConfig cfg) {
        if (!cfg.deathSpectacle) {
            return;
        }
        dyingFlightTicks++;
        if (dyingFlightTicks == 1) {
            level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                SoundEvents.ENDER_DRAGON_HURT, SoundSource.HOSTILE, 10f, 0.6f);
        }
        if (dyingFlightTicks % 10 == 0) {
            // Random spots within 4 blocks sideways and 2 blocks up or down of a point 2 above the
            // dragon, every half second.
            double x = dragon.getX() + (dragon.getRandom().nextDouble() - 0.5) * 8;
            double y = dragon.getY() + 2 + (dragon.getRandom().nextDouble() - 0.5) * 4;
            double z = dragon.getZ() + (dragon.getRandom().nextDouble() - 0.5) * 8;
            level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE,
                SoundSource.HOSTILE, 4f, 0.7f + dragon.getRandom().nextFloat() * 0.3f);
        }
    }

    private int dyingFlightTicks;

    /** Steps back once, when the True Ending's final blow is under way. */
    private void standAsideForTrueEnding(ServerLevel level) {
        // Runs once per dragon; the flag is never cleared.
        if (trueEndingStoodAside) {
            return;
        }
        trueEndingStoodAside = true;
        cancelAttacks("True Ending's final blow");
        clearTransitionSlam(10);
        if (pendingStage != null) {
            stage = pendingStage;
            pendingStage = null;
            transitionTicks = 0;
        }
        if (finalStand.isActive()) {
            finalStand.clearBeams(level);
            // DONE rather than NOT_STARTED, so the floor in nextFloor does not bring the Final
            // Stand back.
            finalStand.setState(FinalStand.State.DONE);
        }
        debug("True Ending's final blow started: the overhaul stands aside until the dragon dies");
    }

    /**
     * Picks up a defeat interrupted by a save: the retreat starts again, or the dragon goes
     * straight to dying if it cannot.
     */
    private void resumeDefeat(ServerLevel level, OverhaulConfig cfg) {
        debug("Loaded mid death retreat (health {}): beaten again", (int) dragon.getHealth());
        pendingStage = null;
        clearTransitionSlam(10);
        finalStand.setState(FinalStand.State.DONE);
        // If the retreat cannot start again the dragon dies at once, at 1 health, past the
        // threshold clamp.
        if (!deathRetreat.begin(level, cfg)) {
            cancelAttacks("defeated (loaded)");
            setHealthDirectly(1);
            dragon.getPhaseManager().setPhase(EnderDragonPhase.DYING);
        }
    }

    /** Dragon beaten: clear the wards, announce it, end the Final Stand and drop the crystal beams. */
    public void onDefeated(ServerLevel level) {
        // Guarded so the message and cleanup run once, including after a reload mid retreat.
        if (defeated) {
            return;
        }
        defeated = true;
        crystalWards.clearAll(level);
        DragonFx.message(participants(level), cfg().messageDefeated,
            "stars", Ascension.stars(ascension()));
        if (finalStand.isActive()) {
            finalStand.clearBeams(level);
            finalStand.setState(FinalStand.State.DONE);
        }
        for (EndCrystal crystal : spikeCrystals(level)) {
            crystal.setBeamTarget(null);
        }
    }

    /**
     * Aborts whatever attack is in flight.
     * @param reason log suffix
     */
    public void cancelAttacks(String reason) {
        perchAttacks.reset();
        breathAttacks.reset();
        dive.cancel(reason);
        strafingRun.cancel(reason);
        riftAmbush.cancel(reason);
        voidPull.cancel(reason);
    }

    /** Ticks the death sequence while the overhaul is enabled. */
    public void tickDeath(ServerLevel level) {
        if (cfg().enabled) {
            deathSequence.tick(level, cfg());
        }
    }

    /**
     * Living, non-spectator, non-creative players within the participant radius of the fight
     * origin; cached per game tick.
     */
    public List<ServerPlayer> participants(ServerLevel level) {
        long now = level.getGameTime();
        // Cached per game tick; the Long.MIN_VALUE start forces a scan on the first call.
        if (now != participantsStamp) {
            participantsStamp = now;
            BlockPos origin = dragon.getFightOrigin();
            double radiusSqr = cfg().participantRadius * cfg().participantRadius;
            // Distance is horizontal only; a player far above or below the origin still counts if
            // inside the radius.
            participantsCache = level.getPlayers(player ->
                player.isAlive()
                    && !player.isSpectator()
                    && !player.isCreative()
                    && Mth.square(player.getX() - origin.getX()) + Mth.square(player.getZ() - origin.getZ()) <= radiusSqr);
        }
        return participantsCache;
    }

    private void updateScaling(ServerLevel level) {
        // At least 1 even with nobody in range, so the scaling counts the solo fight as the
        // minimum.
        currentPlayers = Mth.clamp(participants(level).size(), 1, Math.max(1, cfg().maxScaledPlayers));
        // With scaleToPeakPlayers on the count only rises, so health and damage do not drop when
        // players leave.
        peakPlayers = cfg().scaleToPeakPlayers ? Math.max(peakPlayers, currentPlayers) : currentPlayers;
        applyHealthScaling();
    }

    /** The ascension level in effect: 0 when Ascension is disabled. */
    private int effectiveAscension() {
        // Hides the -1 "not initialised" value from the calculations.
        return cfg().ascensionEnabled ? Math.max(0, ascension) : 0;
    }

    private void applyHealthScaling() {
        AttributeInstance maxHealth = dragon.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        double base = maxHealth.getBaseValue();
        // Example: base 200, 0.25 (50) per extra player, peak 3 players, ascension bonus 0.1 at level 2:
        // 200 + 100 + 40 = 340. The modifier is the gap to the attribute's base value, 140 for a
        // base of 200.
        double target = base
            + cfg().bonusHealthPerExtraPlayer * base * (peakPlayers - 1)
            + cfg().ascensionHealthBonusPerLevel * base * effectiveAscension();
        double bonus = target - maxHealth.getBaseValue();
        AttributeModifier existing = maxHealth.getModifier(HEALTH_SCALING_ID);
        double existingBonus = existing == null ? 0 : existing.amount();
        // A modifier with another operation is replaced even when its amount matches.
        boolean sameOperation = existing == null || existing.operation() == AttributeModifier.Operation.ADD_VALUE;
        // Within the tolerance nothing changes, so the once-a-second update does not reset health
        // each time.
        if (sameOperation && Math.abs(existingBonus - bonus) < 1.0e-4) {
            return;
        }
        // keep the health fraction through max health changes
        float fraction = dragon.getHealth() / dragon.getMaxHealth();
        if (Math.abs(bonus) < 1.0e-4) {
            maxHealth.removeModifier(HEALTH_SCALING_ID);
        } else {
            maxHealth.addOrReplacePermanentModifier(
                new AttributeModifier(HEALTH_SCALING_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
        // Goes past the threshold clamp, or lowering health with the new maximum could be held at
        // a floor.
        setHealthDirectly(fraction * dragon.getMaxHealth());
    }

    /** Removes the scaling modifier, keeping the health fraction. */
    private void removeHealthScaling() {
        AttributeInstance maxHealth = dragon.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null || maxHealth.getModifier(HEALTH_SCALING_ID) == null) {
            return;
        }
        // The fraction is read before the maximum drops, as in applyHealthScaling.
        float fraction = dragon.getHealth() / dragon.getMaxHealth();
        maxHealth.removeModifier(HEALTH_SCALING_ID);
        setHealthDirectly(fraction * dragon.getMaxHealth());
    }

    /**
     * Multiplier for the dragon's damage: base, plus per extra player, plus ascension, stage
     * and low-health bonuses scaled by the base.
     */
    public float damageMultiplier() {
        OverhaulConfig cfg = cfg();
        if (!cfg.enabled) {
            return 1.0f;
        }
        // With the custom fight off the stage gives no bonus, but scaling, ascension and low
        // health still count while the overhaul is enabled.
        double stageBonus = !cfg.fight() ? 0 : switch (stage) {
            case GUARDIAN -> 0;
            case ENRAGED -> cfg.enragedDamageBonus;
            case DESPERATE -> cfg.desperateDamageBonus;
        };
        double missingHealth = 1.0 - Mth.clamp(dragon.getHealth() / dragon.getMaxHealth(), 0, 1);
        double base = 1.0;
        // Only the base and per-player parts are outside the base factor. Example: base 1.0, 0.25
        // per extra player with 3 players, ascension 0.2, stage bonus 0.3, low-health bonus 0.5 at
        // 40% missing: 1.0 + 0.5 + 1.0 × 0.7 = 2.2.
        return (float) (base
            + cfg.bonusDamagePerExtraPlayer * (peakPlayers - 1)
            + base * (cfg.ascensionDamageBonusPerLevel * effectiveAscension()
            + stageBonus
            + cfg.lowHealthDamageBonus * missingHealth));
    }

    /** Flight speed multiplier for the current stage; 1.0 without the custom fight. */
    public float flySpeedMultiplier() {
        if (!cfg().fight()) {
            return 1.0f;
        }
        return switch (stage) {
            case GUARDIAN -> 1.0f;
            case ENRAGED -> (float) cfg().enragedFlySpeedMultiplier;
            case DESPERATE -> (float) cfg().desperateFlySpeedMultiplier;
        };
    }

    /** Pillar crystals counted for the crystal shield, and the last count each player was told about. */
    private int shieldCrystals;
    private final Map<UUID, Integer> shieldMessageCrystals = new java.util.HashMap<>();
    private final Map<UUID, Integer> protectMessageCrystals = new java.util.HashMap<>();

    /** Perched explosion multiplier, then the per-crystal shield reduction. */
    public float modifyIncomingDamage(ServerLevel level, EnderDragonPart part, DamageSource source, float damage) {
        OverhaulConfig cfg = cfg();
        // Damage that bypasses invulnerability is never reduced by the perch multiplier or the
        // shield.
        if (!cfg.fight() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return damage;
        }
        if (isPerched() && source.is(DamageTypeTags.IS_EXPLOSION)) {
            damage *= (float) cfg.perchedExplosionDamageMultiplier;
        }
        if (cfg.crystalShield) {
            // Recounted on each hit while the shield is on, so a crystal destroyed since the last
            // 10-tick refresh no longer counts.
            shieldCrystals = spikeCrystals(level).size();
        }
        // Example: 0.1 per crystal capped at 0.5. Three crystals cut 10 damage to 7; seven
        // crystals hit the cap and cut it to 5.
        double reduction = cfg.crystalShield
            ? Math.min(cfg.crystalShieldMaxReduction, cfg.crystalShieldReductionPerCrystal * shieldCrystals)
            : 0;
        if (reduction > 0 && damage > 0) {
            damage *= (float) (1.0 - reduction);
            // make the absorbed damage visible and audible
            level.sendParticles(ParticleTypes.END_ROD, part.getX(), part.getY(0.5), part.getZ(), 10, 0.6, 0.6, 0.6, 0.08);
            level.playSound(null, part.getX(), part.getY(), part.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.5f, 0.7f);
            // The message is sent per player and again only when that player's crystal count
            // differs from the last one they saw.
            if (source.getEntity() instanceof ServerPlayer player
                && !Integer.valueOf(shieldCrystals).equals(shieldMessageCrystals.get(player.getUUID()))) {
                // only on a change, so it teaches the rule instead of spamming it
                shieldMessageCrystals.put(player.getUUID(), shieldCrystals);
                DragonFx.message(List.of(player), cfg.messageCrystalShield,
                    "percent", (int) Math.round(reduction * 100), "crystals", shieldCrystals);
            }
        }
        return damage;
    }

    /** Health fraction at which each stage is reached. */
    private static double thresholdFor(FightStage stage) {
        return switch (stage) {
            case GUARDIAN -> 1.0;
            case ENRAGED -> cfg().enragedHealthThreshold;
            case DESPERATE -> cfg().desperateHealthThreshold;
        };
    }

    /** Health the dragon may not drop below yet: the next stage threshold or the Final Stand one; 0 = none. */
    private float nextFloor() {
        // True Ending's final blow: no floor.
        if (TrueEnding.finalBlowRunning(dragon)) {
            return 0.0f;
        }
        FightStage next = stage.next();
        if (next != null) {
            return (float) (thresholdFor(next) * dragon.getMaxHealth());
        }
        // After the last stage the Final Stand floor holds only until the Final Stand starts;
        // after that there is no floor.
        if (finalStand.state() == FinalStand.State.NOT_STARTED && cfg().finalStandHealthThreshold > 0) {
            return (float) (cfg().finalStandHealthThreshold * dragon.getMaxHealth());
        }
        return 0.0f;
    }

    /** Whether the dragon should be hidden from players: vanished in a rift ambush or slam, or after a death retreat. */
    public boolean isHiddenFromPlayers() {
        return cfg().fight() && (riftAmbush.isHidden() || slamState == SlamState.HIDDEN
            || deathRetreat.happened() && dragon.isDeadOrDying());
    }

    /**
     * Immune during a stage transition, while hidden in a rift ambush, during a death retreat
     * or rift arrival, and — when "crystals protect the dragon" is on — while any pillar
     * crystal is alive during the Final Stand.
     */
    public boolean isInvulnerable() {
        if (!cfg().fight()) {
            return false;
        }
        if (pendingStage != null || riftAmbush.isHidden() || deathRetreat.isActive() || riftArrival.isActive()) {
            return true;
        }
        return cfg().finalStandCrystalsProtectDragon
            && finalStand.isActive()
            && dragon.level() instanceof ServerLevel level
            && !spikeCrystals(level).isEmpty();
    }

    /** Hit blocked: a clear "no damage" cue, plus a message during the Final Stand. */
    public void onBlockedHit(ServerLevel level, EnderDragonPart part, DamageSource source) {
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, part.getX(), part.getY(0.5), part.getZ(), 8, 0.5, 0.5, 0.5, 0.2);
        if (finalStand.isActive() && source.getEntity() instanceof ServerPlayer player) {
            level.playSound(null, part.getX(), part.getY(), part.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.5f, 0.5f);
            int crystals = spikeCrystals(level).size();
            if (!Integer.valueOf(crystals).equals(protectMessageCrystals.get(player.getUUID()))) {
                protectMessageCrystals.put(player.getUUID(), crystals);
                DragonFx.message(List.of(player), cfg().messageFinalStandProtected, "crystals", crystals);
            }
        }
    }

    /** A sitting phase other than hovering. */
    public boolean isPerched() {
        DragonPhaseInstance phase = dragon.getPhaseManager().getCurrentPhase();
        // Hovering is left out, so the transition and attack hovers do not count as a perch for
        // the explosion multiplier or the perch timer.
        return phase.isSitting() && phase.getPhase() != EnderDragonPhase.HOVERING;
    }

    /** Sets health without the threshold clamp of clampHealthChange. */
    public void setHealthDirectly(float health) {
        healthOverride = true;
        // The finally block clears the flag even if setHealth throws, so later changes are clamped
        // again.
        try {
            dragon.setHealth(health);
        } finally {
            healthOverride = false;
        }
    }

    /**
     * The dragon may never jump over the next threshold, because that would skip the intended
     * transition. Increases bypass the check.
     */
    public float clampHealthChange(float newHealth) {
        // Only lowering health on the server side of a living dragon with the custom fight on is
        // ever clamped.
        if (healthOverride || !cfg().fight() || dragon.level().isClientSide() || dragon.isDeadOrDying()) {
            return newHealth;
        }
        float current = dragon.getHealth();
        float floor = nextFloor();
        // Increases, no floor, or a drop that stays at or above the floor pass through unchanged.
        if (newHealth >= current || floor <= 0 || newHealth >= floor) {
            return newHealth;
        }
        // Never above the current health, so a dragon already below the floor keeps its health
        // instead of healing up to it. Example: floor 198, current 210, new 150 gives 198; current
        // 190, new 150 gives 190.
        float held = Math.min(current, floor);
        debug("Health change {} -> {} would skip the next threshold; holding it at {}", current, newHealth, held);
        return held;
    }

    /** Caps incoming damage so it cannot take the dragon below the next floor. */
    public float clampIncomingDamage(float damage) {
        float floor = nextFloor();
        if (!cfg().fight() || floor <= 0) {
            return damage;
        }
        // Example: health 210, floor 198, damage 30 is cut to 12. Once health is at or below the
        // floor the result is 0, never negative.
        return Math.max(0.0f, Math.min(damage, dragon.getHealth() - floor));
    }

    /** At the floor: begin the next stage transition, or the Final Stand after the last stage. */
    private void checkThresholds(ServerLevel level, OverhaulConfig cfg) {
        float floor = nextFloor();
        // The 0.01 margin lets a health held exactly at the floor by the clamps count as reaching
        // it despite float rounding.
        if (floor <= 0 || dragon.getHealth() > floor + 0.01f) {
            return;
        }
        FightStage next = stage.next();
        if (next != null) {
            beginTransition(next);
        } else {
            dive.cancel("final stand");
            strafingRun.cancel("final stand");
            riftAmbush.cancel("final stand");
            voidPull.cancel("final stand");
            perchAttacks.reset();
            debug("Final Stand started (health {}/{})", (int) dragon.getHealth(), (int) dragon.getMaxHealth());
            finalStand.start(level, cfg);
            updateBossBar();
        }
    }

    /**
     * Starts a stage transition: attacks cancelled, the dragon hovers, roars, knocks players
     * back and starts the slam.
     * @param next the stage being entered
     */
    public void beginTransition(FightStage next) {
        if (!(dragon.level() instanceof ServerLevel level)) {
            return;
        }
        debug("Stage transition to {} started (health {}/{}, y={})",
            next, (int) dragon.getHealth(), (int) dragon.getMaxHealth(), (int) dragon.getY());
        // Set before the bar update, which shows the pending stage's colour.
        pendingStage = next;
        transitionTicks = 0;
        perchAttacks.reset();
        breathAttacks.reset();
        dive.cancel("stage transition");
        strafingRun.cancel("stage transition");
        riftAmbush.cancel("stage transition");
        voidPull.cancel("stage transition");
        // The slam below drives the dragon by moving the hover phase's target, so hovering must be
        // the phase.
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOVERING);
        level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
            SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 8, 0.6f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, dragon.getX(), dragon.getY() + 2, dragon.getZ(), 3, 3, 2, 3, 0);
        DragonFx.message(participants(level), next == FightStage.ENRAGED
            ? cfg().messageEnraged
            : cfg().messageDesperate);
        DragonFx.shockwave(level, dragon, participants(level), dragon.position(),
            cfg().transitionKnockbackRadius, cfg().transitionKnockbackStrength, cfg().transitionKnockbackUp, 0, false);
        slamOnStageChange(level, cfg());
        updateBossBar();
    }

    /** The ground slam finds its landing spot once, up front, then keeps it across the vanish. */
    private void slamOnStageChange(ServerLevel level, OverhaulConfig cfg) {
        // clear any slam still left from an earlier transition
        clearTransitionSlam(20);
        if (!cfg.transitionSlam) {
            return;
        }
        // measured at the podium, not the dragon, so the rift always opens over the podium
        Vec3 podium = Vec3.atBottomCenterOf(
            EndDragonFight.getPodiumLocation(dragon.getFightOrigin()));
        // search down from above the podium; if no ground is found, fall back to the known podium height
        Vec3 ground = DragonFx.findGround(level, podium.add(0, 8, 0), 64);
        slamGround = ground != null ? ground : new Vec3(podium.x, podiumY, podium.z);
        slamState = SlamState.WIND_UP;
    }

    /** Gone → the rift opens over the podium → the drop → the ground wave. */
    private void tickTransitionSlam(ServerLevel level, OverhaulConfig cfg) {
        // The landing spot is checked because clearTransitionSlam nulls it; the hidden and drop
        // steps use it without a check.
        if (slamGround == null || slamState == SlamState.NONE || slamState == SlamState.DONE) {
            return;
        }
        slamTicks++;
        switch (slamState) {
            case WIND_UP -> tickSlamWindUp(level, cfg);
            case HIDDEN -> tickSlamHidden(level, cfg);
            case DROP -> tickSlamDrop(level, cfg);
        }
    }

    // After the wind-up: vanish below the world and open the rift over the podium.
    private void tickSlamWindUp(ServerLevel level, OverhaulConfig cfg) {
        if (slamTicks < cfg.transitionSlamWindUpTicks) {
            return;
        }
        Vec3 at = dragon.position();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, true, false, at.x, at.y + 2, at.z, 120, 3, 3, 3, 0.4);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PORTAL_TRAVEL, SoundSource.HOSTILE, 4f, 1.4f);
        // vanish under the floor
        slamHiddenAt = new Vec3(at.x, level.getMinY() + 6, at.z);
        holdSlamHidden();
        // the rift faces toward where the dragon vanished
        Vec3 above = new Vec3(slamGround.x, slamGround.y + cfg.transitionSlamHeight, slamGround.z);
        RiftManager rifts = RiftManagerHolder.of(level);
        if (rifts != null) {
            // At least one tick of warning, so the rift gets a positive duration even with the
            // warning set to 0.
            slamRift = rifts.open(level, above, SLAM_RIFT_HALF_HEIGHT, SLAM_RIFT_HALF_WIDTH, Math.max(1, cfg.transitionSlamWarningTicks))
                .facing(at.x - above.x, at.z - above.z);
        }
        level.playSound(null, above.x, above.y, above.z, SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 4f, 1.6f);
        slamState = SlamState.HIDDEN;
        slamTicks = 0;
        debug("Stage change slam: gone, rift opening {} blocks over the podium", (int) cfg.transitionSlamHeight);
    }

    /** Hidden while the rift warns; then the dragon appears at the rift and starts the drop. */
    private void tickSlamHidden(ServerLevel level, OverhaulConfig cfg) {
        holdSlamHidden();
        // a shimmering ring on the ground under the rift
        if (slamTicks % 3 == 1) {
            DragonFx.ring(level, ParticleTypes.REVERSE_PORTAL, slamGround.add(0, 0.2, 0), SLAM_RIFT_HALF_WIDTH, 40);
        }
        if (slamTicks < cfg.transitionSlamWarningTicks) {
            return;
        }
        slamY = slamGround.y + cfg.transitionSlamHeight;
        slamYaw = dragon.getYRot();
        // Reappears at the rift, straight above the landing spot.
        dragon.snapTo(slamGround.x, slamY, slamGround.z, slamYaw, 0.0f);
        dragon.setDeltaMovement(Vec3.ZERO);
        if (slamRift != null) {
            slamRift.close(20);
            slamRift = null;
        }
        level.sendParticles(ParticleTypes.SONIC_BOOM, true, false, slamGround.x, slamY, slamGround.z, 1, 0, 0, 0, 0);
        level.playSound(null, slamGround.x, slamY, slamGround.z,
            SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 12f, 0.7f);
        slamState = SlamState.DROP;
        slamTicks = 0;
    }

    // Drops straight down to one block above the ground, then sends out the ground wave.
    private void tickSlamDrop(ServerLevel level, OverhaulConfig cfg) {
        double floor = slamGround.y + 1.0;
        // Never below one block over the ground. Example: height 30 and speed 1.5 land in 20
        // ticks.
        slamY = Math.max(floor, slamY - cfg.transitionSlamDropSpeed);
        Vec3 at = new Vec3(slamGround.x, slamY, slamGround.z);
        dragon.snapTo(at.x, at.y, at.z, slamYaw, 0.0f);
        dragon.setDeltaMovement(Vec3.ZERO);
        // and the hover phase's target, so the phase does not pull the dragon away
        ((DragonHoverPhaseAccessor) dragon.getPhaseManager().getPhase(EnderDragonPhase.HOVERING)).bosslike$setTargetLocation(at);
        if (slamY > floor) {
            return;
        }
        slamState = SlamState.DONE;
        groundShockwaves.spawn(slamGround, cfg.transitionSlamRadius, cfg.transitionSlamSpeed, cfg.transitionSlamDamage);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, slamGround.x, floor, slamGround.z, 3, 3, 0.5, 3, 0);
        level.playSound(null, slamGround.x, slamGround.y, slamGround.z,
            SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE, 10f, 0.5f);
        level.playSound(null, slamGround.x, slamGround.y, slamGround.z,
            SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 10f, 0.5f);
        debug("Stage change slam at {}, {}, {} (fell {} blocks, wave to {} blocks)",
            (int) slamGround.x, (int) slamGround.y, (int) slamGround.z, (int) cfg.transitionSlamHeight, (int) cfg.transitionSlamRadius);
    }

    /** Freezes the dragon at the vanished spot, and the hover phase's target with it. */
    private void holdSlamHidden() {
        // Falls back to the current position if no hidden spot was set.
        Vec3 at = slamHiddenAt != null ? slamHiddenAt : dragon.position();
        dragon.snapTo(at.x, at.y, at.z, dragon.getYRot(), 0.0f);
        dragon.setDeltaMovement(Vec3.ZERO);
        ((DragonHoverPhaseAccessor) dragon.getPhaseManager().getPhase(EnderDragonPhase.HOVERING)).bosslike$setTargetLocation(at);
    }

    /** Ends any slam: a hidden dragon is put back above the podium, the rift closes over closeTicks. */
    private void clearTransitionSlam(int closeTicks) {
        if (slamState == SlamState.HIDDEN && slamGround != null) {
            // A dragon cut off while hidden is put 20 blocks above the landing spot, not left
            // under the world.
            dragon.snapTo(slamGround.x, slamGround.y + 20, slamGround.z, dragon.getYRot(), 0.0f);
        }
        if (slamRift != null) {
            slamRift.close(closeTicks);
            slamRift = null;
        }
        slamGround = null;
        slamHiddenAt = null;
        slamState = SlamState.NONE;
        slamTicks = 0;
    }

    /** True while the vanish/drop script still owns the dragon — keeps the stage timer from expiring underneath it. */
    private boolean slamPending() {
        // WIND_UP, HIDDEN and DROP count as pending; DONE means the wave is out.
        return slamState != SlamState.NONE && slamState != SlamState.DONE;
    }

    /** Transition beats: particles every 3 ticks, reborn crystals halfway into Desperate, stage switch at the end. */
    private void tickTransition(ServerLevel level, OverhaulConfig cfg) {
        FightStage next = pendingStage;
        transitionTicks++;
        tickTransitionSlam(level, cfg);
        if (transitionTicks % 3 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                dragon.getX(), dragon.getY() + 2, dragon.getZ(), 40, 4, 3, 4, 0.2);
        }
        // Halfway through the transition into Desperate, once per fight; crystalsReborn is saved,
        // so a reload does not respawn them again.
        if (next == FightStage.DESPERATE && !crystalsReborn && transitionTicks >= cfg.transitionTicks / 2) {
            crystalsReborn = true;
            // Example: base 2, 0.5 per extra player, peak 4 players: 3.5 floors to 3, then capped
            // by maxRebornCrystals.
            int wanted = (int) Math.floor(cfg.rebornCrystalsBase + cfg.rebornCrystalsPerExtraPlayer * (peakPlayers - 1));
            spawnPillarCrystals(level, Mth.clamp(wanted, 0, cfg.maxRebornCrystals));
        }
        // The stage switches only after the slam has landed, so a slam longer than transitionTicks
        // stretches the transition. The dragon stays invulnerable all that time because
        // pendingStage is set.
        if (transitionTicks >= cfg.transitionTicks && !slamPending()) {
            stage = next;
            pendingStage = null;
            transitionTicks = 0;
            clearTransitionSlam(20);
            dragon.getPhaseManager().setPhase(EnderDragonPhase.TAKEOFF);
            level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 8, 0.8f);
            updateBossBar();
        }
    }

    /**
     * Jumps the fight into a stage. A stage is a health floor, so the health is lowered to
     * match, or the threshold check would undo the change.
     * @param level the level
     * @param target 1 to 3 for a stage, 4 or more for the Final Stand
     * @return false when there is no running fight to change
     */
    public boolean forceStage(ServerLevel level, int target) {
        if (!cfg().fight() || beatenOrArriving()) {
            return false;
        }
        pendingStage = null;
        clearTransitionSlam(10);
        // Cleared so a forced Desperate transition respawns the pillar crystals again.
        crystalsReborn = false;
        if (finalStand.isActive()) {
            finalStand.clearBeams(level);
        }
        finalStand.setState(FinalStand.State.NOT_STARTED);
        finalStand.setRepeats(0);
        perchAttacks.reset();
        dive.cancel("forced stage");
        strafingRun.cancel("forced stage");
        riftAmbush.cancel("forced stage");
        voidPull.cancel("forced stage");
        if (target <= 1) {
            this.stage = FightStage.GUARDIAN;
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
            updateBossBar();
            return true;
        }
        // 4 or more skips the transitions: Desperate, health down to the Final Stand threshold,
        // and the Final Stand started at once.
        if (target >= 4) {
            this.stage = FightStage.DESPERATE;
            float floor = (float) (cfg().finalStandHealthThreshold * dragon.getMaxHealth());
            setHealthDirectly(Math.min(dragon.getHealth(), floor));
            finalStand.start(level, cfg());
            updateBossBar();
            return true;
        }
        FightStage targetStage = FightStage.byNumber(target);
        // Health is lowered to the target's own threshold, or checkThresholds would see the dragon
        // above it. Example: threshold 0.66 of 300 max health gives 198.
        float floor = (float) (thresholdFor(targetStage) * dragon.getMaxHealth());
        setHealthDirectly(Math.min(dragon.getHealth(), floor));
        // start from the stage before, so the transition into the target plays out
        this.stage = targetStage == FightStage.ENRAGED ? FightStage.GUARDIAN : FightStage.ENRAGED;
        beginTransition(targetStage);
        return true;
    }

    /** Vanilla boss bar: pink, with the plain dragon name unless it has a custom one. */
    private void resetBossBar() {
        EndDragonFight fight = dragon.getDragonFight();
        // Only the dragon the fight tracks edits the fight's boss bar, so a second dragon does not
        // repaint it.
        if (fight == null || !dragon.getUUID().equals(fight.dragonUUID())) {
            return;
        }
        ServerBossEvent bar = ((EnderDragonFightAccessor) fight).bosslike$getDragonEvent();
        bar.setColor(BossEvent.BossBarColor.PINK);
        if (!dragon.hasCustomName()) {
            bar.setName(dragon.getType().getDescription());
        }
    }

    /** Boss bar colour and name for the current stage, ascension stars and Final Stand state. */
    private void updateBossBar() {
        EndDragonFight fight = dragon.getDragonFight();
        if (fight == null || !dragon.getUUID().equals(fight.dragonUUID())) {
            return;
        }
        ServerBossEvent bar = ((EnderDragonFightAccessor) fight).bosslike$getDragonEvent();
        OverhaulConfig cfg = cfg();
        if (!cfg.fight()) {
            bar.setColor(BossEvent.BossBarColor.PINK);
            if (!dragon.hasCustomName()) {
                bar.setName(cfg.bossBarNameOnly
                    ? dragon.getType().getDescription()
                    : dragon.getType().getDescription().copy().append(Ascension.stars(effectiveAscension())));
            }
            return;
        }
        FightStage shown = pendingStage != null ? pendingStage : stage;
        bar.setColor(shown.barColor);
        if (dragon.hasCustomName()) {
            return;
        }
        if (cfg.bossBarNameOnly) {
            bar.setName(dragon.getType().getDescription());
            return;
        }
        String suffix;
        if (finalStand.isActive()) {
            suffix = cfg.bossBarFinalStand;
        } else if (finalStand.state() == FinalStand.State.DONE && shown == FightStage.DESPERATE) {
            suffix = cfg.bossBarVulnerable;
        } else {
            suffix = switch (shown) {
                case GUARDIAN -> cfg.bossBarGuardian;
                case ENRAGED -> cfg.bossBarEnraged;
                case DESPERATE -> cfg.bossBarDesperate;
            };
        }
        Component name = dragon.getType().getDescription().copy().append(Ascension.stars(effectiveAscension()));
        if (suffix != null && !suffix.isEmpty()) {
            name = name.copy().append(DragonFx.text(suffix, "seconds", finalStand.secondsLeft()));
        }
        bar.setName(name);
    }

    /** Living crystals on the pillar tops; the scan is cached per game tick. */
    public List<EndCrystal> spikeCrystals(ServerLevel level) {
        long now = level.getGameTime();
        if (now != spikeCrystalsStamp) {
            spikeCrystalsStamp = now;
            spikeCrystalsCache.clear();
            for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(level)) {
                spikeCrystalsCache.addAll(level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox(),
                    Entity::isAlive));
            }
        }
        // Dead crystals are pruned on every call, so a crystal destroyed earlier in the tick drops
        // out without a rescan. Callers get a copy and may change it freely.
        spikeCrystalsCache.removeIf(crystal -> !crystal.isAlive());
        return new ArrayList<>(spikeCrystalsCache);
    }

    /**
     * Respawns up to count crystals on pillars that have none, preferring pillars not used
     * yet this fight.
     * @param level the level
     * @param count how many crystals to spawn at most
     */
    public void spawnPillarCrystals(ServerLevel level, int count) {
        List<SpikeFeature.EndSpike> spikes = new ArrayList<>(SpikeFeature.getSpikesForLevel(level));
        // A pillar with any crystal entity on top is skipped, so a pillar is never given a second
        // crystal.
        spikes.removeIf(spike -> !level.getEntitiesOfClass(EndCrystal.class, spike.getTopBoundingBox()).isEmpty());
        // A java.util.Random seeded from the dragon's own random, because Collections.shuffle
        // takes a java.util.Random.
        Collections.shuffle(spikes, new Random(dragon.getRandom().nextLong()));
        // Prefer a fresh spot; fall back to a used one only once the fresh ones run out.
        spikes.sort((a, b) -> Boolean.compare(usedSpikes.contains(spikeKey(a)), usedSpikes.contains(spikeKey(b))));
        int spawned = 0;
        for (SpikeFeature.EndSpike spike : spikes) {
            if (spawned >= count) {
                break;
            }
            BlockPos top = new BlockPos(spike.getCenterX(), spike.getHeight(), spike.getCenterZ());
            if (!level.isLoaded(top)) {
                // skip pillars in unloaded chunks
                continue;
            }
            EndCrystal crystal = net.minecraft.world.entity.EntityType.END_CRYSTAL.create(level);
            if (crystal == null) {
                continue;
            }
            if (level.getDragonFight() instanceof PillarAnimatorHolder holder) {
                holder.bosslike$pillarAnimator().riseIfMissing(level, spike);
            }
            // Bedrock goes on the top block first, and the crystal stands one block above it.
            level.setBlockAndUpdate(top, Blocks.BEDROCK.defaultBlockState());
            crystal.snapTo(top.getX() + 0.5, top.getY() + 1, top.getZ() + 0.5, dragon.getRandom().nextFloat() * 360.0f, 0.0f);
            // The ward is applied before the crystal joins the level.
            if (cfg().crystalWards) {
                crystalWards.ward(crystal);
            }
            level.addFreshEntity(crystal);
            DragonFx.visualLightning(level, crystal.position());
            usedSpikes.add(spikeKey(spike));
            debug("Crystal respawned on pillar at {}, {}", spike.getCenterX(), spike.getCenterZ());
            spawned++;
        }
        if (spawned > 0) {
            // Invalidates the per-tick cache so the next call rescans and sees the new crystals.
            spikeCrystalsStamp = Long.MIN_VALUE;
            level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4f, 1.2f);
        }
    }

    /**
     * Keyed by the pillar's centre column with Y forced to 0, so a pillar counts as the same spot
     * whatever its height.
     */
    private static long spikeKey(SpikeFeature.EndSpike spike) {
        return BlockPos.asLong(spike.getCenterX(), 0, spike.getCenterZ());
    }

    /** Crystal destroyed: counts it for the player and triggers (or queues) Crystal Rage. */
    public void onCrystalDestroyed(ServerLevel level, EndCrystal crystal, DamageSource source) {
        OverhaulConfig cfg = cfg();
        ServerPlayer player = source.getEntity() instanceof ServerPlayer p ? p : null;
        // Only crystals on a pillar top, broken by a player while the dragon is alive, count
        // toward the XP share.
        if (player != null && !dragon.isDeadOrDying() && onPillar(level, crystal)) {
            crystalsBroken.merge(player.getUUID(), 1, Integer::sum);
        }
        debug("Crystal destroyed by {} (source {}, phase {})",
            player == null ? "non-player" : player.getName().getString(),
            source.getMsgId(), dragon.getPhaseManager().getCurrentPhase().getPhase());
        shieldCrystals = spikeCrystals(level).size();
        if (!cfg.fight() || !cfg.crystalRage || player == null || dragon.isDeadOrDying() || finalStand.isActive()) {
            return;
        }
        if (canStartRageNow()) {
            startCrystalRage(level, cfg, player, "crystal rage");
        } else {
            // Only the latest player is kept; a later crystal replaces an earlier queued target.
            queuedRageTarget = player.getUUID();
            queuedRageTicks = cfg.crystalRageQueueTicks;
            debug("Crystal Rage queued for {}", player.getName().getString());
        }
    }

    /** The rift ambush when the target is far enough, the classic dive otherwise. */
    private void startCrystalRage(ServerLevel level, OverhaulConfig cfg, ServerPlayer player, String reason) {
        if (cfg.riftAmbush && cfg.riftAmbushOnCrystalRage
            && farForRiftAmbush(player, cfg) && riftAmbush.start(level, cfg, player, reason)) {
            return;
        }
        dive.start(level, cfg, player, reason);
    }

    private boolean farForRiftAmbush(ServerPlayer player, OverhaulConfig cfg) {
        return Mth.square(player.getX() - dragon.getX()) + Mth.square(player.getZ() - dragon.getZ())
            >= cfg.riftAmbushMinDistance * cfg.riftAmbushMinDistance;
    }

    /** True when no attack or transition is running and the dragon is in a flying attack-ready phase. */
    private boolean canStartDiveNow() {
        if (pendingStage != null || finalStand.isActive() || dive.isActive() || strafingRun.isActive()
            || riftAmbush.isActive() || voidPull.isActive() || dive.onCooldown()) {
            return false;
        }
        EnderDragonPhase<?> phase = dragon.getPhaseManager().getCurrentPhase().getPhase();
        return phase == EnderDragonPhase.HOLDING_PATTERN
            || phase == EnderDragonPhase.STRAFE_PLAYER
            || phase == EnderDragonPhase.CHARGING_PLAYER;
    }

    /**
     * Like canStartDiveNow, but a landing approach may also be interrupted.
     * @return true when Crystal Rage can begin immediately
     */
    private boolean canStartRageNow() {
        if (canStartDiveNow()) {
            return true;
        }
        // Also accepts a landing approach, so breaking a crystal can pull the dragon out of its
        // descent to the podium.
        return dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.LANDING_APPROACH
            && pendingStage == null && !finalStand.isActive()
            && !dive.isActive() && !strafingRun.isActive() && !riftAmbush.isActive() && !voidPull.isActive() && !dive.onCooldown();
    }

    /** Queued-rage launch, then the dive triggers: vanilla charge conversion + random rolls. */
    private void tickDiveTriggers(ServerLevel level, OverhaulConfig cfg) {
        if (queuedRageTarget != null) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(queuedRageTarget);
            boolean grounded = isPerched() || dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.LANDING
                || dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.TAKEOFF;
            if (!grounded) {
                // A perched, landing or taking-off dragon keeps the rage queued without using up
                // its time.
                queuedRageTicks--; // the queue only runs down while airborne
            }
            // A target who left, died, turned spectator or changed level drops the queue, as does
            // running out of time.
            if (player == null || !player.isAlive() || player.isSpectator() || player.level() != level || queuedRageTicks <= 0) {
                queuedRageTarget = null;
            } else if (canStartRageNow()) {
                queuedRageTarget = null;
                startCrystalRage(level, cfg, player, "queued crystal rage");
                // Returning keeps the random rolls below from starting a second attack on the same
                // tick.
                return;
            }
        }
        // a vanilla charge is turned into a dive or a strafing run at the nearest participant
        if (cfg.vanillaChargeBecomesDive && !dive.isActive() && !strafingRun.isActive() && !riftAmbush.isActive()
            && !dive.onCooldown()
            && dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.CHARGING_PLAYER) {
            ServerPlayer nearest = nearestParticipant(level);
            if (nearest != null) {
                // same strafing-run roll as the random trigger; a failed strafing run
                // falls back to the classic dive
                boolean strafe = cfg.strafingRun
                    && stage.number >= cfg.strafingRunFromStage
                    && dragon.getRandom().nextDouble() < cfg.strafingRunShare;
                if (!strafe || !strafingRun.start(level, cfg, nearest, "vanilla charge")) {
                    dive.start(level, cfg, nearest, "vanilla charge");
                }
                // Returns even when the conversion fails, so a charging dragon gets no random roll
                // on that tick.
                return;
            }
        }
        // A dive already in flight is not checked here; dive.start is left to deal with it.
        if (strafingRun.isActive() || riftAmbush.isActive() || voidPull.isActive() || dive.onCooldown()) {
            return;
        }
        if (dragon.f_19797_ % Math.max(1, cfg.diveRollIntervalTicks) != 0
            || dragon.getPhaseManager().getCurrentPhase().getPhase() != EnderDragonPhase.HOLDING_PATTERN) {
            return;
        }
        double chance = switch (stage) {
            case GUARDIAN -> cfg.guardianDiveChance;
            case ENRAGED -> cfg.enragedDiveChance;
            case DESPERATE -> cfg.desperateDiveChance;
        };
        if (dragon.getRandom().nextDouble() >= chance) {
            return;
        }
        List<ServerPlayer> targets = participants(level);
        if (targets.isEmpty()) {
            return;
        }
        ServerPlayer target = targets.get(dragon.getRandom().nextInt(targets.size()));
        // one roll picks between rift ambush and void pull by their shares
        double special = dragon.getRandom().nextDouble();
        if (cfg.riftAmbush && stage.number >= cfg.riftAmbushFromStage
            && special < cfg.riftAmbushShare) {
            List<ServerPlayer> far = targets.stream().filter(p -> farForRiftAmbush(p, cfg)).toList();
            if (!far.isEmpty() && riftAmbush.start(level, cfg, far.get(dragon.getRandom().nextInt(far.size())), "random roll")) {
                return;
            }
        }
        // The same roll as the rift ambush check, so the two shares are back to back. Example:
        // rift share 0.2 and void share 0.15 give rift below 0.2 and void from 0.2 to below 0.35.
        // A rift ambush that fails keeps its roll below 0.2, so it falls through to the
        // strafe-or-dive choice, not to the void pull.
        if (cfg.voidPull && stage.number >= cfg.voidPullFromStage
            && special >= cfg.riftAmbushShare
            && special < cfg.riftAmbushShare + cfg.voidPullShare) {
            voidPull.start(level, cfg, target, "random roll");
            return;
        }
        boolean strafe = cfg.strafingRun
            && stage.number >= cfg.strafingRunFromStage
            && dragon.getRandom().nextDouble() < cfg.strafingRunShare;
        if (!strafe || !strafingRun.start(level, cfg, target, "random roll")) {
            dive.start(level, cfg, target, "random roll");
        }
    }

    private @Nullable ServerPlayer nearestParticipant(ServerLevel level) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : participants(level)) {
            double d = player.distanceToSqr(dragon);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Forces a landing approach when the dragon has circled too long without perching. */
    private void tickPerchTimer(OverhaulConfig cfg) {
        EnderDragonPhase<?> phase = dragon.getPhaseManager().getCurrentPhase().getPhase();
        if (isPerched() || phase == EnderDragonPhase.LANDING_APPROACH || phase == EnderDragonPhase.LANDING) {
            ticksSincePerch = 0;
            return;
        }
        ticksSincePerch++;
        if (cfg.maxTicksBetweenPerches <= 0 || ticksSincePerch < cfg.maxTicksBetweenPerches
            || phase != EnderDragonPhase.HOLDING_PATTERN) {
            return;
        }
        ticksSincePerch = 0;
        debug("Perch timer: forcing a landing");
        dragon.getPhaseManager().setPhase(EnderDragonPhase.LANDING_APPROACH);
    }

    /** Caps a waypoint's height at the configured altitude above the podium, but never below 6 blocks over the local surface. */
    public double capWaypointAltitude(double x, double y, double z) {
        OverhaulConfig cfg = cfg();
        // Also waits for the podium height to be known.
        if (!cfg.fight() || cfg.maxAltitudeAbovePodium <= 0 || podiumY == Integer.MIN_VALUE
            || !(dragon.level() instanceof ServerLevel level)) {
            return y;
        }
        int surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            BlockPos.containing(x, 0, z)).getY();
        // Never below 6 blocks over the local surface. Example: podium 64 and a 40-block limit cap
        // at 104, but over ground at 110 the cap is 116.
        double cap = Math.max(podiumY + cfg.maxAltitudeAbovePodium, surface + 6);
        if (y <= cap) {
            return y;
        }
        debug("Waypoint altitude capped {} -> {} (podium y={})", (int) y, (int) cap, podiumY);
        return cap;
    }

    private void logPhaseChanges() {
        EnderDragonPhase<?> phase = dragon.getPhaseManager().getCurrentPhase().getPhase();
        if (phase == lastPhase) {
            return;
        }
        debug("Phase {} -> {} (stage {}, y={}, podium y={})",
            lastPhase, phase, stage, (int) dragon.getY(), podiumY);
        lastPhase = phase;
    }

    public void debug(String message, Object... args) {
        if (cfg().debugLogging || Platform.get().isDevelopment()) {
            BosslikeEnderDragon.LOGGER.info("[debug] " + message, args);
        }
    }

    /** Hands a strafe fireball to the breath attacks while the custom fight is on. */
    public void onStrafeFireball(ServerLevel level, DragonFireball fireball, @Nullable LivingEntity target) {
        if (cfg().fight()) {
            breathAttacks.onStrafeFireball(level, cfg(), stage, fireball, target);
        }
    }

    private static boolean onPillar(ServerLevel level, EndCrystal crystal) {
        for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(level)) {
            if (spike.getTopBoundingBox().contains(crystal.position())) {
                return true;
            }
        }
        return false;
    }

    public void recordDamage(ServerPlayer player, float amount) {
        damageDealt.merge(player.getUUID(), amount, Float::sum);
    }

    private boolean earnedXp(ServerPlayer player, OverhaulConfig cfg) {
        if (!cfg.xpRequiresContribution) {
            return true;
        }
        float damage = damageDealt.getOrDefault(player.getUUID(), 0.0f);
        // The damage > 0 check means a minimum fraction of 0 still needs some damage. Example:
        // 0.05 of 300 max health is 15 damage.
        if (damage > 0 && damage >= cfg.xpMinDamageFraction * dragon.getMaxHealth()) {
            return true;
        }
        // The crystal route is off when the minimum is 0 or less.
        return cfg.xpMinCrystals > 0
            && crystalsBroken.getOrDefault(player.getUUID(), 0) >= cfg.xpMinCrystals;
    }

    /**
     * Where a dragon kill's experience lands: at every participant who earned a share, on the
     * podium after a death retreat, or at the vanilla position otherwise.
     * @param level the level
     * @param vanillaPosition the vanilla drop position
     * @return the drop positions
     */
    public List<Vec3> xpDropPositions(ServerLevel level, Vec3 vanillaPosition) {
        OverhaulConfig cfg = cfg();
        List<ServerPlayer> fighters = participants(level);
        List<ServerPlayer> earners = fighters.stream().filter(player -> earnedXp(player, cfg)).toList();
        // logged once per fight
        if (cfg.enabled && !xpLogged) {
            xpLogged = true;
            for (ServerPlayer player : fighters) {
                debug("XP: {} {} (dealt {} damage, broke {} pillar crystal(s))",
                    player.getName().getString(),
                    earners.contains(player) ? "gets a drop" : "gets nothing",
                    (int) damageDealt.getOrDefault(player.getUUID(), 0f).floatValue(),
                    crystalsBroken.getOrDefault(player.getUUID(), 0));
            }
        }
        // One drop per earner, each at that player's position.
        if (cfg.enabled && !earners.isEmpty()) {
            return earners.stream().map(Entity::position).toList();
        }
        if (cfg().fight() && deathRetreat.happened()) {
            // after a death retreat, drop on top of the podium
            BlockPos podium = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                EndDragonFight.getPodiumLocation(dragon.getFightOrigin()));
            return List.of(Vec3.atBottomCenterOf(podium).add(0.0, 1.0, 0.0));
        }
        return List.of(vanillaPosition);
    }

    /**
     * Share of the vanilla dragon XP per drop: the configured total relative to vanilla's,
     * times the per-player share, plus the ascension bonus.
     */
    public double xpShare() {
        OverhaulConfig cfg = cfg();
        if (!cfg.enabled) {
            return 1.0;
        }
        EndDragonFight fight = dragon.getDragonFight();
        // The vanilla dragon XP totals: 12000 for a first kill, 500 for a repeat kill.
        int vanillaXp = fight != null && !fight.hasPreviouslyKilledDragon() ? 12000 : 500;
        double base = cfg.dragonXp > 0
            ? (double) cfg.dragonXp / vanillaXp
            : 1.0;
        // Example: 6000 configured XP on a first kill gives 0.5; with a per-player share of 1.0
        // and a 0.1 bonus at ascension 2 that is 0.5 × 1.2 = 0.6.
        return base * cfg.xpSharePerPlayer
            * (1.0 + Math.max(0.0, cfg.ascensionXpBonusPerLevel) * effectiveAscension());
    }

    public void save(CompoundTag output) {
        output.putInt("bosslike_stage", stage.number);
        // 0 stands for no pending stage.
        output.putInt("bosslike_pending_stage", pendingStage == null ? 0 : pendingStage.number);
        output.putInt("bosslike_peak_players", peakPlayers);
        output.putInt("bosslike_ascension", ascension);
        output.putBoolean("bosslike_crystals_reborn", crystalsReborn);
        // Stored as an ordinal, so reordering FinalStand.State changes what old saves load as; the
        // load clamps it into range.
        output.putInt("bosslike_final_stand", finalStand.state().ordinal());
        output.putInt("bosslike_final_stand_repeats", finalStand.repeats());
        // The timers are written only while the Final Stand runs; load falls back to 0 ticks and
        // -1 extra ticks.
        if (finalStand.isActive()) {
            output.putInt("bosslike_final_stand_ticks", finalStand.ticks());
            output.putInt("bosslike_final_stand_extra_ticks", finalStand.extraTicks());
        }
        perchAttacks.save(output);
        output.store("bosslike_damage_dealt", DAMAGE_CODEC, damageDealt);
        output.store("bosslike_crystals_broken", CRYSTALS_CODEC, crystalsBroken);
        // a save mid death retreat resumes the defeat on load
        output.putBoolean("bosslike_retreating", deathRetreat.isActive());
    }

    public void load(CompoundTag input) {
        stage = FightStage.byNumber(input.getIntOr("bosslike_stage", 1));
        int pending = input.getIntOr("bosslike_pending_stage", 0);
        pendingStage = pending == 0 ? null : FightStage.byNumber(pending);
        // Slam fields are not saved, so a reloaded transition runs its timer without a slam and
        // ends after transitionTicks.
        transitionTicks = 0; // a pending transition restarts from its beginning
        // At least 1, so a missing or bad value cannot give a peak of zero players.
        peakPlayers = Math.max(1, input.getIntOr("bosslike_peak_players", 1));
        // May restore -1, which makes initAscension compute the level again on the next tick.
        ascension = input.getIntOr("bosslike_ascension", -1);
        crystalsReborn = input.getBooleanOr("bosslike_crystals_reborn", false);
        FinalStand.State[] states = FinalStand.State.values();
        finalStand.restore(
            states[Mth.clamp(input.getIntOr("bosslike_final_stand", 0), 0, states.length - 1)],
            input.getIntOr("bosslike_final_stand_ticks", 0),
            input.getIntOr("bosslike_final_stand_extra_ticks", -1));
        finalStand.setRepeats(input.getIntOr("bosslike_final_stand_repeats", 0));
        perchAttacks.load(input);
        damageDealt.clear();
        input.read("bosslike_damage_dealt", DAMAGE_CODEC).ifPresent(damageDealt::putAll);
        crystalsBroken.clear();
        input.read("bosslike_crystals_broken", CRYSTALS_CODEC).ifPresent(crystalsBroken::putAll);
        resumeDefeat = input.getBooleanOr("bosslike_retreating", false);
        // a retreat in progress means the dragon was already defeated (resumeDefeat picks the retreat up on the next tick)
        if (resumeDefeat) {
            defeated = true;
        }
    }

    public FightStage stage() {
        return stage;
    }

    public @Nullable FightStage pendingStage() {
        return pendingStage;
    }

    public FinalStand finalStand() {
        return finalStand;
    }

    public int peakPlayers() {
        return peakPlayers;
    }

    public int currentPlayers() {
        return currentPlayers;
    }

    public int ascension() {
        return effectiveAscension();
    }

    /** Sets the ascension level and applies it to health and the boss bar at once. */
    public void setAscension(int ascension) {
        // Negative values become 0, so setting a level never brings back the "not initialised"
        // state.
        this.ascension = Math.max(0, ascension);
        applyHealthScaling();
        updateBossBar();
    }

    public BreathAttacks breathAttacks() {
        return breathAttacks;
    }

    public CrystalWards crystalWards() {
        return crystalWards;
    }

    public GroundShockwaves groundShockwaves() {
        return groundShockwaves;
    }

    public DiveAttack dive() {
        return dive;
    }

    public DeathRetreat deathRetreat() {
        return deathRetreat;
    }

    public RiftArrival riftArrival() {
        return riftArrival;
    }

    /** Dead, dying, retreating or retreated, or still arriving through the rift. */
    private boolean beatenOrArriving() {
        return dragon.isDeadOrDying()
            || dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.DYING
            || deathRetreat.isActive() || deathRetreat.happened() || riftArrival.isActive();
    }

    /** Shared guard for the force calls: failing is a refusal, never a thrown error. */
    private boolean canForceAttack() {
        // Refused during a transition, the Final Stand, a defeat or the rift arrival.
        return cfg().fight() && pendingStage == null && !finalStand.isActive() && !beatenOrArriving();
    }

    /**
     * Cuts the boss straight to the dying phase at 1 health.
     * @param level the level
     * @return false when there is no standing boss to defeat
     */
    public boolean forceDefeat(ServerLevel level) {
        if (!cfg().fight() || beatenOrArriving()) {
            return false;
        }
        cancelAttacks("forced defeat");
        pendingStage = null;
        clearTransitionSlam(10);
        stage = FightStage.DESPERATE;
        if (finalStand.isActive()) {
            finalStand.clearBeams(level);
        }
        // DONE keeps the Final Stand from starting in nextFloor or checkThresholds.
        finalStand.setState(FinalStand.State.DONE);
        // Set past the threshold clamp, because 1 health would otherwise be held at a floor.
        setHealthDirectly(1);
        dragon.getPhaseManager().setPhase(EnderDragonPhase.DYING);
        updateBossBar();
        return true;
    }

    /**
     * Starts the Rift Ambush on an explicit target, skipping the random triggers.
     * @param level the level
     * @param player the chased player
     */
    public boolean forceRiftAmbush(ServerLevel level, ServerPlayer player) {
        if (!canForceAttack()) {
            return false;
        }
        perchAttacks.reset();
        dive.cancel("forced rift ambush");
        strafingRun.cancel("forced rift ambush");
        voidPull.cancel("forced rift ambush");
        // A running ambush is cancelled first, so starting a new one replaces it.
        riftAmbush.cancel("forced");
        return riftAmbush.start(level, cfg(), player, "command");
    }

    /**
     * Starts the Void Pull on an explicit target, skipping the random-roll trigger.
     * @param level the level
     * @param player the chased player
     */
    public boolean forceVoidPull(ServerLevel level, ServerPlayer player) {
        if (!canForceAttack()) {
            return false;
        }
        perchAttacks.reset();
        dive.cancel("forced void pull");
        strafingRun.cancel("forced void pull");
        riftAmbush.cancel("forced void pull");
        voidPull.cancel("forced");
        voidPull.start(level, cfg(), player, "command");
        return true;
    }

    /**
     * Starts a dive on an explicit target, skipping the charge and random-roll triggers.
     * @param level the level
     * @param player the chased player
     */
    public boolean forceDive(ServerLevel level, ServerPlayer player) {
        if (!canForceAttack()) {
            return false;
        }
        perchAttacks.reset();
        dive.cancel("forced");
        strafingRun.cancel("forced dive");
        riftAmbush.cancel("forced dive");
        voidPull.cancel("forced dive");
        dive.start(level, cfg(), player, "command");
        return true;
    }

    /**
     * Starts a Strafing Run on an explicit target, skipping the random triggers.
     * @param level the level
     * @param player the chased player
     */
    public boolean forceStrafingRun(ServerLevel level, ServerPlayer player) {
        if (!canForceAttack()) {
            return false;
        }
        perchAttacks.reset();
        dive.cancel("forced strafing run");
        strafingRun.cancel("forced");
        riftAmbush.cancel("forced");
        voidPull.cancel("forced");
        return strafingRun.start(level, cfg(), player, "command");
    }

    public PerchAttacks perchAttacks() {
        return perchAttacks;
    }
}
