package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.attack.CrystalWards;
import com.bravalor.bosslikeenderdragon.mixin.DragonHoverPhaseAccessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPodiumFeature;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The desperate phase: the dragon hovers above the portal while the surviving pillar crystals
 *  heal it, with its health capped at the desperate threshold. Breaking every crystal before the
 *  time runs out ends the phase; otherwise the dragon recovers and the phase may come back. */
public class FinalStand {

    public enum State { NOT_STARTED, ACTIVE, DONE }

    private final DragonController controller;
    private final EnderDragon dragon;
    private State state = State.NOT_STARTED;
    private int ticks;
    /** Extra ticks added by "crystalWardFinalStandExtraTicks" for every warded crystal standing
     *  when the phase began. A negative value is recomputed on the next tick. */
    private int extraTicks;
    /** Times the phase has come back after the time ran out; see "finalStandMaxRepeats". */
    private int repeats;

    public FinalStand(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    public State state() {
        return state;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public void setState(State state) {
        this.state = state;
        // Every state change restarts the tick count; extra ticks and repeats are kept.
        this.ticks = 0;
    }

    public int ticks() {
        return ticks;
    }

    /** Ticks added to the base duration by warded crystals. */
    public int extraTicks() {
        return extraTicks;
    }

    public void restore(State state, int ticks, int extraTicks) {
        this.state = state;
        // Ticks are clamped at zero, but extra ticks are kept as given, so a negative value from a
        // load is recomputed on the next tick.
        this.ticks = Math.max(0, ticks);
        this.extraTicks = extraTicks;
    }

    public int repeats() {
        return repeats;
    }

    public void setRepeats(int repeats) {
        this.repeats = Math.max(0, repeats);
    }

    /** Whole seconds left, rounded up. */
    public int secondsLeft() {
        // Negative extra ticks count as zero here, so a pending recompute never shrinks the shown
        // time. For example, max 600, extra 40 and ticks 30 leave 610 ticks, and (610 + 19) / 20
        // gives 31 seconds; an overrun shows 0.
        int left = BosslikeEnderDragon.config().finalStandMaxTicks + Math.max(0, extraTicks) - ticks;
        return Math.max(0, (left + 19) / 20);
    }

    private BlockPos hoverPoint(ServerLevel level) {
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        EndPodiumFeature.m_287210_(dragon.m_287165_()))
                .m_6630_(BosslikeEnderDragon.config().finalStandHoverHeight);
    }

    public void start(ServerLevel level, OverhaulConfig cfg) {
        state = State.ACTIVE;
        ticks = 0;
        // Make sure enough healing crystals stand: spawn the missing ones on the pillars.
        int wanted = (int) Math.floor(cfg.finalStandCrystalsBase + cfg.finalStandCrystalsPerExtraPlayer
                * (controller.peakPlayers() - 1));
        // For example, base 4, 1.5 per extra player and a peak of 3 players give floor(4 + 3) = 7
        // crystals before the cap. Surplus crystals are never removed here.
        wanted = Math.min(wanted, cfg.finalStandMaxCrystals);
        int missing = wanted - controller.spikeCrystals(level).size();
        if (missing > 0) {
            controller.spawnPillarCrystals(level, missing);
        }
        // This is counted after the spawn, so it covers every crystal standing when the phase
        // begins.
        extraTicks = wardTicks(level, cfg);
        holdPosition(level);
        level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11894_,
                SoundSource.HOSTILE, 10.0F, 0.5F);
        // The count is read after the spawn and the seconds after the extra ticks are set; moving
        // this call earlier would report stale numbers.
        DragonFx.message(controller.participants(level), cfg.messageFinalStand,
                "crystals", controller.spikeCrystals(level).size(), "seconds", secondsLeft());
    }

    /** Extra ticks from the warded crystals standing when the phase begins
     *  ("crystalWardFinalStandExtraTicks" each). */
    private int wardTicks(ServerLevel level, OverhaulConfig cfg) {
        int extra = 0;
        for (EndCrystal crystal : controller.spikeCrystals(level)) {
            if (CrystalWards.isWarded(crystal)) {
                extra += cfg.crystalWardFinalStandExtraTicks;
            }
        }
        return extra;
    }

    public void tick(ServerLevel level, OverhaulConfig cfg) {
        // This runs before the deadline check below, so a restored phase never ends against a
        // negative extra.
        if (extraTicks < 0) {
            extraTicks = wardTicks(level, cfg);
        }
        ticks++;
        holdPosition(level);

        List<EndCrystal> crystals = controller.spikeCrystals(level);
        // Every crystal beams at the dragon, except the nearest one, which vanilla already links to it.
        if (ticks % 2 == 0) {
            BlockPos dragonPos = BlockPos.m_274561_(dragon.m_20185_(), dragon.m_20186_() + 1.0, dragon.m_20189_());
            // This searches all crystals within 32 blocks, not only the pillar ones. When it finds
            // none, every pillar crystal beams at the dragon.
            EndCrystal healing = vanillaHealingCrystal(level);
            for (EndCrystal crystal : crystals) {
                crystal.m_31052_(crystal == healing ? null : dragonPos);
            }
        }
        if (ticks % 10 == 0) {
            // There are six particles per standing crystal, so none show once all are broken.
            level.m_8767_(ParticleTypes.f_123810_, dragon.m_20185_(), dragon.m_20186_() + 2.0, dragon.m_20189_(),
                    6 * crystals.size(), 3.0, 2.0, 3.0, 0.05);
        }

        // Health stays capped at the desperate threshold for the whole phase.
        float cap = (float) (cfg.desperateHealthThreshold * dragon.m_21233_());
        // For example, threshold 0.3 and max health 200 give a cap of 60, so a dragon at 80 drops
        // straight to 60.
        if (dragon.m_21223_() > cap) {
            controller.setHealthDirectly(cap);
        }
        // Once a second, heal in proportion to the number of standing crystals.
        if (ticks % 20 == 0 && !crystals.isEmpty()) {
            // For example, 0.01 per crystal, max health 200 and 3 crystals heal 6 per second,
            // never past the cap.
            float heal = (float) (cfg.finalStandHealPerCrystalPerSecond * dragon.m_21233_() * crystals.size());
            if (dragon.m_21223_() < cap) {
                dragon.m_21153_(Math.min(cap, dragon.m_21223_() + heal));
            }
        }

        // The first second is excluded so an empty list at the very start is not a win. Emptiness
        // is checked first, so breaking the last crystal on the deadline tick still counts as
        // broken.
        if (ticks > 20 && crystals.isEmpty()) {
            finish(level, true);
        } else if (ticks >= cfg.finalStandMaxTicks + extraTicks) {
            finish(level, false);
        }
    }

    private @Nullable EndCrystal vanillaHealingCrystal(ServerLevel level) {
        EndCrystal nearest = null;
        double best = Double.MAX_VALUE;
        for (EndCrystal crystal : level.m_45976_(EndCrystal.class, dragon.m_20191_().m_82400_(32.0))) {
            double distance = crystal.m_20280_(dragon);
            if (distance < best) {
                best = distance;
                nearest = crystal;
            }
        }
        return nearest;
    }

    private void holdPosition(ServerLevel level) {
        // Keep the dragon in the holding pattern and point it at the hover spot above the portal.
        if (dragon.m_31157_().m_31415_().m_7309_() != EnderDragonPhase.f_31387_) {
            dragon.m_31157_().m_31416_(EnderDragonPhase.f_31387_);
        }
        ((DragonHoverPhaseAccessor) dragon.m_31157_().m_31418_(EnderDragonPhase.f_31387_))
                .bosslike$setTargetLocation(Vec3.m_82512_(hoverPoint(level)));
    }

    public void finish(ServerLevel level, boolean broken) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // The state and beams are settled before the death check, so a dead dragon still leaves
        // the phase finished.
        state = State.DONE;
        clearBeams(level);
        controller.debug("Final Stand ended: {} (health {}/{}, after {}t)",
                broken ? "crystals broken" : "time ran out", (int) dragon.m_21223_(), (int) dragon.m_21233_(), ticks);
        if (dragon.m_21224_()) {
            return;
        }
        if (broken && cfg.finalStandSuccessUndoesHealing) {
            // For example, threshold 0.2 and max health 200 give a floor of 40, and a dragon at 55
            // drops to 40. A zero threshold disables this.
            float floor = (float) (cfg.finalStandHealthThreshold * dragon.m_21233_());
            if (floor > 0.0F && dragon.m_21223_() > floor) {
                controller.setHealthDirectly(floor);
            }
        }
        if (!broken) {
            controller.setHealthDirectly((float) (cfg.desperateHealthThreshold * dragon.m_21233_()));
            // A negative limit allows unlimited repeats.
            if (cfg.finalStandMaxRepeats < 0 || repeats < cfg.finalStandMaxRepeats) {
                repeats++;
                state = State.NOT_STARTED;
                controller.debug("Final Stand will come back (repeat {})", repeats);
            }
        }
        dragon.m_31157_().m_31416_(EnderDragonPhase.f_31377_);
        if (broken) {
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11895_,
                    SoundSource.HOSTILE, 10.0F, 0.6F);
            level.m_8767_(ParticleTypes.f_123812_, dragon.m_20185_(), dragon.m_20186_() + 2.0, dragon.m_20189_(), 4,
                    3.0, 2.0, 3.0, 0.0);
            DragonFx.message(controller.participants(level), cfg.messageFinalStandBroken);
        } else {
            level.m_6263_(null, dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_(), SoundEvents.f_11894_,
                    SoundSource.HOSTILE, 10.0F, 0.9F);
            DragonFx.message(controller.participants(level), cfg.messageFinalStandRecovered);
        }
    }

    public void clearBeams(ServerLevel level) {
        for (EndCrystal crystal : controller.spikeCrystals(level)) {
            crystal.m_31052_(null);
        }
    }
}
