package com.bravalor.bosslikeenderdragon.dragon.attack;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.DragonFx;
import com.bravalor.bosslikeenderdragon.dragon.FightStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything related to the dragon's breath: bombs, the perch rain, the sweeping breath, the
 * breath trail left behind while charging, the extra fireball targets, and the spread fireballs.
 */
public class BreathAttacks {
    /** We mark our fireballs with these tags so we can tell them apart from normal ones. */
    public static final String BOMB_TAG = "bosslikeenderdragon.breath_bomb";
    public static final String RAIN_TAG = "bosslikeenderdragon.breath_rain";

    private static final int SAFE_RING_EVERY = 10; // how often we redraw the circle you can stand in

    private final DragonController controller;
    private final EnderDragon dragon;

    /** How long until the next bomb for each player. */
    private final Map<UUID, Integer> bombTimers = new HashMap<>();
    /** Shots still counting down their warning time before the fireball drops. */
    private final List<PendingStrike> strikes = new ArrayList<>();
    /** The falling fireballs; we draw the "it is coming" warning while they fall. */
    private final List<FallingBomb> bombs = new ArrayList<>();

    // breath sweep: the dragon turning while breathing
    private boolean sweeping;
    private int sweepTicks;
    private float sweepBaseYaw;

    // breath trail left behind while charging
    private int trailTicks;

    // the rain from the perch
    private double rainCarry;
    private int rainBombs;

    public BreathAttacks(DragonController controller) {
        this.controller = controller;
        this.dragon = controller.dragon();
    }

    /**
     * Only timers and the sweep flag are cleared. Strikes already marked and bombs already falling
     * stay in their lists and still drop.
     */
    public void reset() {
        bombTimers.clear();
        sweeping = false;
    }

    // WARNING RINGS AND FALLING FIREBALLS

    /** Runs every server tick. It draws the warnings and removes the dead fireballs. */
    public void tickEffects(ServerLevel level, OverhaulConfig cfg) {
        // warning rings: shots still counting down. When they hit zero, the shot falls.
        Iterator<PendingStrike> si = strikes.iterator();
        while (si.hasNext()) {
            PendingStrike s = si.next();
            s.ticksLeft--;
            // The ring is drawn every other tick and grows from 40% to 100% of the impact radius
            // as the warning runs out. With a 40-tick warning and 20 ticks left, progress is 0.5
            // and the radius is 0.7 of the impact radius. The max(1) keeps a zero warning time
            // from dividing by zero.
            if (s.ticksLeft % 2 == 0) {
                float progress = 1f - (float) s.ticksLeft / Math.max(1, cfg.bombWarningTicks);
                DragonFx.ring(level, ParticleTypes.f_123771_, s.ground.m_82520_(0, 0.15, 0),
                        cfg.bombImpactRadius * (0.4 + 0.6 * progress), 20);
            }
            if (s.ticksLeft <= 0) {
                // The strike is removed through the iterator before spawnBomb runs. spawnBomb only
                // adds to the bombs list, so this loop over strikes is never modified underneath
                // it.
                si.remove();
                spawnBomb(level, cfg, s.ground, s.rain);
            }
        }

        // falling shots: warn the ring below while it falls.
        Iterator<FallingBomb> bi = bombs.iterator();
        while (bi.hasNext()) {
            FallingBomb b = bi.next();
            b.age++;
            // The 100-tick cap drops a fireball that is never removed. Without it the entry would
            // keep its ring and hold a slot counted against maxActiveBombs forever.
            if (b.fireball.m_213877_() || b.age > 100) {
                bi.remove(); // it landed itself (our impact handler draws the explosion) or it timed out
                continue;
            }
            if (b.age % 2 == 0) {
                // keep showing where the shot will land while it falls
                DragonFx.ring(level, ParticleTypes.f_123771_, b.ground.m_82520_(0, 0.15, 0),
                        cfg.bombImpactRadius, 20);
            }
        }
    }

    // BOMBARDMENT: raining bombs on the players

    /** How long each player waits between shots, blended by the dragon's remaining health. */
    private int averageBombInterval(OverhaulConfig cfg) {
        float hp = Mth.m_14036_(dragon.m_21223_() / dragon.m_21233_(), 0f, 1f);
        return (int) Mth.m_14179_(hp, cfg.bombIntervalAtLowHealthTicks, cfg.bombIntervalAtFullHealthTicks);
    }

    private int nextBombTimer(OverhaulConfig cfg) {
        int base = averageBombInterval(cfg);
        double r = Mth.m_14008_(cfg.bombIntervalRandomness, 0, 0.95);
        // The factor stays between 1-r and 1+r. With r capped at 0.95 it never reaches zero or
        // below. Base 100 with r 0.3 gives 70 to 130 ticks, and never under 20.
        double factor = 1.0 + (dragon.m_217043_().m_188500_() * 2.0 - 1.0) * r;
        return Math.max(20, (int) Math.round(base * factor));
    }

    public void tickBombardment(ServerLevel level, OverhaulConfig cfg) {
        List<ServerPlayer> players = controller.participants(level);
        if (!cfg.breathBombardment || players.isEmpty()) return;

        // while perched, the rain takes over from the normal shots
        if (cfg.perchedBreathRain && controller.isPerched()) {
            // This returns before any timer is decremented, so regular timers freeze while
            // perched. Rain strikes are kept so shots already warned still land.
            strikes.removeIf(s -> !s.rain); // regular shots stop while perched. Rain shots stay.
            return;
        }

        // Every 100 ticks, timers of players who left are pruned. A returning player gets a fresh
        // random first delay.
        if (dragon.f_19797_ % 100 == 0) bombTimers.keySet().removeIf(id
                -> players.stream().noneMatch(p -> p.m_20148_().equals(id)));

        for (ServerPlayer player : players) {
            // A player seen for the first time starts at 20 plus a random part of the interval, so
            // players are not all hit on the same tick.
            int timer = bombTimers.getOrDefault(player.m_20148_(),
                    20 + dragon.m_217043_().m_188503_(Math.max(1, averageBombInterval(cfg)))) - 1;
            // When the cap is full, the timer keeps going below zero, and the shot fires as soon
            // as a slot frees.
            if (timer <= 0 && bombs.size() + strikes.size() < cfg.maxActiveBombs) {
                markStrike(level, cfg, player);
                timer = nextBombTimer(cfg);
            }
            bombTimers.put(player.m_20148_(), timer);
        }
    }

    // THE PERCH RAIN

    /**
     * The rain shot from the perch. Bombs land between a safe circle around the dragon and an
     * outer ring.
     */
    public void tickPerchRain(ServerLevel level, OverhaulConfig cfg, FightStage stage) {
        if (cfg.perchedBreathRain && controller.isPerched()) {
            // The safe radius never exceeds the outer radius.
            double safeR = Math.min(cfg.perchedRainSafeRadius, cfg.perchedRainOuterRadius);

            // redraw the safe circle so you can see where to stand
            if (cfg.perchedRainShowSafeRing && dragon.f_19797_ % SAFE_RING_EVERY == 0) {
                Vec3 p = DragonFx.findGround(level, dragon.m_20182_(), 32);
                if (p != null) {
                    DragonFx.ring(level, ParticleTypes.f_123760_, p.m_82520_(0, 0.5, 0), safeR, 60);
                }
            }

            // how many shots per second: blends from the normal rate toward the desperate rate
            // as the stage number rises.
            double perSec = Mth.m_14139_((stage.number - 1) / 2.0,
                    cfg.perchedRainBombsPerSecond, cfg.perchedRainBombsPerSecondDesperate);
            // A fractional carry spreads shots evenly. At 3 a second it adds 0.15 a tick, which is
            // about one shot every 7 ticks. Rates above 20 a second fire several per tick.
            rainCarry += perSec / 20.0;
            while (rainCarry >= 1.0) {
                rainCarry -= 1.0;
                if (bombs.size() + strikes.size() >= cfg.maxActiveBombs) {
                    // The carry is dropped instead of kept, so freed slots do not get a sudden
                    // burst.
                    rainCarry = 0; // full. Stop instead of stacking.
                    return;
                }
                // rainBombs is reset only when the dragon is not perched, so this logs once per
                // perch. The count includes shots skipped for lack of ground.
                if (rainBombs == 0) {
                    controller.debug("Breath rain started ({} a second, {} to {} blocks out, safe circle {})",
                            String.format("%.1f", perSec), (int) safeR,
                            (int) cfg.perchedRainOuterRadius, (int) safeR);
                }
                rainBombs++;
                markRainStrike(level, cfg, safeR);
            }
        } else {
            if (rainBombs > 0) controller.debug("Breath rain stopped after {} bombs", rainBombs);
            rainCarry = 0;
            rainBombs = 0;
        }
    }

    /** Marks one rain shot at a random spot between the safe circle and the outer ring. */
    private void markRainStrike(ServerLevel level, OverhaulConfig cfg, double safeR) {
        // This keeps the band at least one block wide.
        double outer = Math.max(safeR + 1.0, cfg.perchedRainOuterRadius);
        // uniform over the ring's area, so shots do not pile up next to the dragon
        double r = Math.sqrt(Mth.m_14139_(dragon.m_217043_().m_188500_(), safeR * safeR, outer * outer));
        double ang = dragon.m_217043_().m_188500_() * Math.PI * 2;
        Vec3 spot = dragon.m_20182_().m_82520_(Math.cos(ang) * r, 0, Math.sin(ang) * r);
        // The ground search starts 60 above the dragon. If no ground is found, the shot is lost
        // but its carry is still spent.
        Vec3 ground = DragonFx.findGround(level, new Vec3(spot.f_82479_, dragon.m_20186_() + 60, spot.f_82481_), 128);
        if (ground == null) return;
        strikes.add(new PendingStrike(ground, Math.max(1, cfg.bombWarningTicks), true));
    }

    /** Bombs every participant right now. */
    public int bombardAll(ServerLevel level, OverhaulConfig cfg) {
        int count = 0;
        for (ServerPlayer player : controller.participants(level)) {
            if (bombs.size() + strikes.size() >= cfg.maxActiveBombs) break;
            if (markStrike(level, cfg, player)) count++;
        }
        return count;
    }

    /** Marks a shot that leads the player: picks where they will be when the shot lands, then marks there. */
    private boolean markStrike(ServerLevel level, OverhaulConfig cfg, ServerPlayer player) {
        // shots fall through the air before hitting, so aim based on how long the real shot takes.
        double leadTicks = cfg.bombWarningTicks + cfg.bombDropHeight / Math.max(0.1, cfg.bombFallSpeed);
        // Velocity is the movement since the previous tick, in blocks per tick. Only the
        // horizontal part is used for the lead.
        Vec3 vel = new Vec3(player.m_20185_() - player.f_19854_, player.m_20186_() - player.f_19855_,
                player.m_20189_() - player.f_19856_);
        Vec3 lead = new Vec3(vel.f_82479_, 0, vel.f_82481_).m_82490_(leadTicks
                * cfg.bombLeadFactor * (0.5 + dragon.m_217043_().m_188500_() * 0.5)); // 50–100% of the lead
        // The lead's length is capped at bombMaxLead.
        if (lead.m_82553_() > cfg.bombMaxLead) lead = lead.m_82541_().m_82490_(cfg.bombMaxLead);

        double spread = dragon.m_217043_().m_188500_() * Math.max(0, cfg.bombAimSpread);
        double ang = dragon.m_217043_().m_188500_() * Math.PI * 2;
        Vec3 aim = player.m_20182_().m_82549_(lead).m_82520_(Math.cos(ang) * spread, 0, Math.sin(ang) * spread);
        Vec3 ground = DragonFx.findGround(level, aim.m_82520_(0, 2, 0), 32);
        if (ground == null) return false;
        strikes.add(new PendingStrike(ground, Math.max(1, cfg.bombWarningTicks)));
        return true;
    }

    /** Drops the real fireball above the warning ring. It falls at the configured speed. */
    private void spawnBomb(ServerLevel level, OverhaulConfig cfg, Vec3 ground, boolean rain) {
        Vec3 spawn = ground.m_82520_(0, cfg.bombDropHeight, 0);
        // sent straight down at the configured fall speed
        DragonFireball fb = new DragonFireball(level, dragon, 0.0, -1.0, 0.0);
        fb.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0, 0);
        fb.m_20334_(0, -Math.max(0.1, cfg.bombFallSpeed), 0);
        // Rain fireballs carry both tags. onBombImpact checks RAIN_TAG to choose the rain damage.
        fb.m_20049_(BOMB_TAG);
        if (rain) fb.m_20049_(RAIN_TAG);
        level.m_7967_(fb);
        level.m_5898_(null, 1017, fb.m_20183_(), 0); // fireball launch sound as a warning cue
        bombs.add(new FallingBomb(fb, ground));
    }

    /**
     * When a bomb hits, this deals the impact damage and knockback ourselves, falling off with
     * distance from the impact.
     */
    public static void onBombImpact(ServerLevel level, DragonFireball fireball, OverhaulConfig cfg) {
        // The cast assumes every EnderDragon implements DragonControllerHolder.
        if (!(fireball.m_19749_() instanceof EnderDragon dragon)) return;
        float dmgMul = ((DragonControllerHolder) dragon).bosslike$getController().damageMultiplier();
        Vec3 c = fireball.m_20182_();
        level.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, 3, 1, 0.3, 1, 0);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.5f, 1.3f);

        boolean rain = fireball.m_19880_().contains(RAIN_TAG);
        float base = rain ? cfg.perchedRainDamage : cfg.bombImpactDamage;
        double radius = cfg.bombImpactRadius;
        List<ServerPlayer> hit = level.m_8795_(p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_()
                && p.m_20238_(c) <= radius * radius);
        for (ServerPlayer player : hit) {
            double d = Math.sqrt(player.m_20238_(c));
            // Damage = base × multiplier × (1 − falloff × min(1, d/r)). With base 10, falloff 0.5
            // and a player at half the radius, that is 7.5. At the edge it is 5.
            float dmg = (float) (base * dmgMul * (1.0 - cfg.bombDamageFalloff * Math.min(1.0, d / radius)));
            DragonFx.breathHit(level, dragon, player, dmg);
            Vec3 away = new Vec3(player.m_20185_() - c.f_82479_, 0, player.m_20189_() - c.f_82481_);
            // A player at the exact center gets no horizontal push instead of a normalized zero
            // vector.
            away = away.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : away.m_82541_();
            DragonFx.knockback(player, away.f_82479_, away.f_82481_, cfg.bombKnockback, cfg.bombKnockbackUp);
        }
    }

    // THE SWEEPING BREATH

    /**
     * While the dragon is in the breath phase, it swings its aim from side to side like a
     * flamethrower, and we leave a visual trail so people can dodge it.
     */
    public void tickBreathSweep(ServerLevel level, OverhaulConfig cfg) {
        // only when the dragon is actually in its breath phase
        boolean flaming = dragon.m_31157_().m_31415_().m_7309_()
                == EnderDragonPhase.f_31382_;
        if (!cfg.breathSweep || !flaming) {
            sweeping = false;
            return;
        }
        // The base yaw is captured once per breath phase. Every offset is taken from it, not from
        // the current yaw.
        if (!sweeping) { sweeping = true; sweepTicks = 0; sweepBaseYaw = dragon.m_146908_(); }
        sweepTicks++;
        int t = sweepTicks - 10; // let the jaws open before the sweep
        if (t <= 0 || t > cfg.breathSweepDurationTicks) return;

        // p runs from 0 to 1 over one full sine cycle: out to +angle, back, out to −angle, back.
        // With 60 ticks, t = 15 reaches the full +angle.
        float p = (float) t / cfg.breathSweepDurationTicks;
        float offset = cfg.breathSweepAngle * Mth.m_14031_(p * 6.2831855F);
        float yaw = sweepBaseYaw + offset;
        // swing the dragon's yaw along the sweep and zero its turning value
        dragon.m_146922_(yaw);
        dragon.f_31085_ = 0;

        Vec3 head = dragon.f_31080_.m_20182_();
        Vec3 breathDir = DragonFx.forward(dragon);
        Vec3 hit = DragonFx.findGround(level, head.m_82549_(breathDir.m_82490_(5)), 12);
        if (hit == null) return;
        if (t % 2 == 0) DragonFx.line(level, DragonFx.BREATH, head, hit, 6, 0.3);
        if (t % cfg.breathSweepCloudIntervalTicks == 0) {
            DragonFx.breathCloud(level, dragon, hit, cfg.breathSweepCloudRadius, cfg.breathSweepCloudDurationTicks);
        }
    }

    // THE BREATH TRAIL WHILE CHARGING

    /** While the dragon charges, it leaves a line of breath clouds on the ground under its head. */
    public void tickChargeTrail(ServerLevel level, OverhaulConfig cfg) {
        if (!cfg.chargeBreathTrail || !controller.dive().isDiving()) return;
        // trailTicks advances only while diving. The max(1) keeps a zero interval from dividing by
        // zero.
        if (++trailTicks % Math.max(1, cfg.chargeBreathTrailIntervalTicks) != 0) return;
        Vec3 head = dragon.f_31080_.m_20182_();
        Vec3 ground = DragonFx.findGround(level, head, 14);
        if (ground == null) return;
        // draw the breath from the head down to the ground and put one cloud where it lands
        DragonFx.line(level, DragonFx.BREATH, head, ground, 5, 0.2);
        DragonFx.breathCloud(level, dragon, ground, cfg.chargeBreathTrailCloudRadius,
                cfg.chargeBreathTrailCloudDurationTicks);
    }

    // THE SPREAD FIREBALLS AND THE EXTRA TARGETS

    /**
     * The strafe run shoots single fireballs. From Enraged on, each one also shoots a few side
     * fireballs. It can also shoot at the other players.
     */
    public void onStrafeFireball(ServerLevel level, OverhaulConfig cfg, FightStage stage,
                                 DragonFireball original, @Nullable LivingEntity primary) {
        // if the game did not pick a target, we do not add a target or spawn any balls.
        if (primary == null) return;
        Vec3 spawn = original.m_20182_();
        if (stage.atLeast(FightStage.ENRAGED)) {
            Vec3 base = aimAt(spawn, primary);
            // The spread count includes the original fireball. With 5 and 15°, the extras go at
            // +15°, −15°, +30° and −30°.
            int extra = Math.max(0, cfg.enragedFireballSpread - 1);
            for (int i = 0; i < extra; i++) {
                int side = (i % 2 == 0) ? 1 : -1;
                float yaw = side * (i / 2 + 1) * cfg.enragedFireballSpreadAngle * 0.017453292F;
                shoot(level, spawn, base.m_82524_(yaw));
            }
        }

        // shots can also go to the other players (only when there are 2 or more)
        int n = controller.currentPlayers();
        // With 5 players, the Guardian stage adds 2 extra targets and other stages add 4, before
        // the config cap. A single player gets none.
        int guardianExtra = (n - 1) / 2; // fewer extra targets in the Guardian stage
        int extraTargets = Math.min(stage == FightStage.GUARDIAN ? guardianExtra : (n - 1), cfg.maxExtraFireballTargets);
        if (extraTargets <= 0) return;
        List<ServerPlayer> others = new ArrayList<>(controller.participants(level));
        others.remove(primary);
        // Squared distance is compared with the squared range.
        others.removeIf(p -> p.m_20280_(dragon) > cfg.extraFireballTargetRange * cfg.extraFireballTargetRange);
        // The shuffle is seeded from the dragon's own random source.
        Collections.shuffle(others, new Random(dragon.m_217043_().m_188505_()));
        for (int i = 0; i < Math.min(extraTargets, others.size()); i++) {
            shoot(level, spawn, aimAt(spawn, others.get(i)));
        }
    }

    private static Vec3 aimAt(Vec3 from, LivingEntity target) {
        // The shot aims at half the target's height.
        return new Vec3(target.m_20185_() - from.f_82479_, target.m_20227_(0.5) - from.f_82480_,
                target.m_20189_() - from.f_82481_).m_82541_();
    }

    private void shoot(ServerLevel level, Vec3 from, Vec3 dir) {
        Vec3 d = dir.m_82541_();
        DragonFireball fb = new DragonFireball(level, dragon, d.f_82479_, d.f_82480_, d.f_82481_);
        fb.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, 0, 0);
        level.m_7967_(fb);
    }

    private static final class PendingStrike {
        final Vec3 ground;
        final boolean rain;
        int ticksLeft;
        PendingStrike(Vec3 ground, int ticksLeft) { this(ground, ticksLeft, false); }
        PendingStrike(Vec3 ground, int ticksLeft, boolean rain) {
            this.ground = ground; this.ticksLeft = ticksLeft; this.rain = rain;
        }
    }

    private static final class FallingBomb {
        final DragonFireball fireball;
        final Vec3 ground;
        int age;
        FallingBomb(DragonFireball fireball, Vec3 ground) {
            this.fireball = fireball; this.ground = ground;
        }
    }
}
