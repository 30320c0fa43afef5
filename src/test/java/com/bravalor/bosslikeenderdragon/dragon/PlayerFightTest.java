/*
 * Plays whole fights through the same commands players would issue, then checks the outcomes.
 * These include health scaling as players join, stage changes from damage floors, the Final Stand
 * won by breaking crystals, the death, and who gets XP. Other tests force the dragon's own attacks
 * by setting their chances to 1 and wait on the server log for them. One test checks the perch,
 * the ground pound and the warded crystals the perch brings back, and one measures flight speed
 * and wing knockback against the config.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static com.bravalor.bosslikeenderdragon.TestServer.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;
import com.bravalor.bosslikeenderdragon.dragon.attack.BreathAttacks;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fight as players fight it. */
class PlayerFightTest {
    @TempDir
    Path save;

    @Test
    void playersFightItFromTheFirstHitToItsDeathAndTheContributorsGetTheXp() {
        TestServer arena = TestServer.fight(save, QUIET + ", \"transitionTicks\": 2", "Steve", 10, 10);
        EnderDragon dragon = arena.dragon();
        DragonController fight = arena.controller();
        arena.run("tick 20");
        // One player gives 200, and each player who joins adds 120.
        assertEquals(200.0F, dragon.getMaxHealth());
        arena.join("Alex", -10, -10);
        arena.run("tick 20");
        assertEquals(320.0F, dragon.getHealth(), "a second player raises the health");
        arena.join("Noob", 0, 25);
        arena.run("tick 20");
        assertEquals(440.0F, dragon.getHealth());

        // The 40% crystal shield cuts Alex's 20 to 12, so 440 - 12 = 428.
        arena.run("hit Alex dragon 20");
        assertEquals(428.0F, dragon.getHealth());
        // In each round, a 1000 hit stops at the next floor, one tick makes the stage pending, and
        // two ticks end the two-tick transition.
        for (FightStage next : List.of(FightStage.ENRAGED, FightStage.DESPERATE)) {
            arena.run("hit Alex dragon 1000", "tick");
            assertEquals(next, fight.pendingStage());
            arena.run("tick 2");
            assertEquals(next, fight.stage());
        }
        // The third floor, reached in stage 3, starts the Final Stand.
        arena.run("hit Alex dragon 1000", "tick");
        ServerPlayer steve = arena.player("Steve");
        assertTrue(steve.messages().contains(
                "§4§lFinal Stand! §r§4Destroy the 10 crystals within 30s before the dragon recovers!"));
        for (int pillar = 0; pillar < 10; pillar++) {
            arena.run("hit Steve crystal " + pillar);
        }
        // These ticks give the Final Stand time to end once its crystals are gone.
        arena.run("tick 21");
        assertEquals(FinalStand.State.DONE, fight.finalStand().state());
        assertTrue(steve.messages().contains("§dThe Final Stand has ended!"));

        arena.run("hit Alex dragon 1000");
        arena.until(dragon::m_213877_, 400);
        assertTrue(fight.deathRetreat().happened());
        assertTrue(steve.messages().contains("§d§lThe Ender Dragon has been defeated!"));
        // Alex earned XP by damage and Steve by breaking crystals. Noob did neither and gets
        // nothing.
        assertEquals(12000, arena.xp(arena.around("Alex")), "Alex hurt the dragon");
        assertEquals(12000, arena.xp(arena.around("Steve")), "Steve broke crystals");
        assertEquals(0, arena.xp(arena.around("Noob")), "Noob only watched");
        assertEquals(1, Ascension.kills(arena.end()));
    }

    /** Every roll a hit: dives in stage 1 (their ground wave reaching the other fighter), strafes from 2, bombs. */
    @Test
    void itDivesStrafesAndBombsOnItsOwnAsTheStageAllows() {
        // Chances of 1 and a 20-tick roll make every roll a dive in stage 1, with strafes only
        // from stage 2. Void Pull and Rift Ambush are off so they take no rolls. Alex stands 12
        // blocks from Steve to catch the dive's ground wave.
        TestServer arena = TestServer.fight(save, QUIET + ", \"guardianDiveChance\": 1, \"enragedDiveChance\": 1,"
                + " \"diveRollIntervalTicks\": 20, \"strafingRunFromStage\": 2, \"strafingRunShare\": 1,"
                + " \"voidPull\": false, \"riftAmbush\": false, \"transitionTicks\": 2",
                "Steve", 10, 10, "Alex", 10, -2);
        arena.until(() -> arena.log.indexOf("Dive bomb impact") >= 0, 300);
        // Twenty ticks after the impact let the damage lines reach the log.
        arena.run("tick 20");
        assertTrue(arena.log.toString().matches("(?s).*Steve took [0-9.]+ damage \\(dragon_breath\\).*"), arena.tail());
        assertTrue(arena.log.toString().matches("(?s).*Alex took [0-9.]+ damage \\(dragon_breath\\).*"), arena.tail());
        // Stage 1 is below strafingRunFromStage, so no strafe has happened yet.
        assertFalse(arena.log.toString().contains("Strafing run started"));

        arena.run("as Steve /bosslike stage 2", "tick 3");
        arena.until(() -> arena.log.indexOf("Strafing run started (random roll)") >= 0, 200);

        // Dives are off and bombs are on at a fixed 20-tick interval, so the next attack is a
        // bomb.
        arena.set("enragedDiveChance", 0);
        arena.set("breathBombardment", true);
        arena.set("bombIntervalAtFullHealthTicks", 20);
        arena.set("bombIntervalAtLowHealthTicks", 20);
        AABB sky = new AABB(-40, 50, -40, 40, 120, 40);
        // A fireball counts only if it carries BreathAttacks.BOMB_TAG, which tells it apart from
        // other DragonFireball entities.
        arena.until(() -> arena.end().getEntitiesOfClass(DragonFireball.class, sky).stream()
                .anyMatch(bomb -> bomb.m_19880_().contains(BreathAttacks.BOMB_TAG)), 200);
    }

    @Test
    void itPoundsPlayersUnderItsPerchAndWardsTheCrystalsItBringsBack() {
        // Steve stands close to the portal, under the perch.
        TestServer arena = TestServer.fight(save, QUIET + ", \"maxTicksBetweenPerches\": 20, \"transitionTicks\": 2",
                "Steve", 4, 4);
        ServerPlayer steve = arena.player("Steve");
        arena.until(() -> steve.getHealth() < 20.0F, 300);
        assertTrue(arena.controller().isPerched());
        assertTrue(arena.log.indexOf("Ground pound slam hit 1 player(s)") >= 0, arena.tail());

        arena.set("maxTicksBetweenPerches", 0);
        // All ten pillar crystals are broken before the stage 3 change brings two back.
        for (int pillar = 0; pillar < 10; pillar++) {
            arena.run("hit Steve crystal " + pillar);
        }
        arena.run("as Steve /bosslike stage 3", "tick 3");
        List<EndCrystal> reborn = arena.controller().spikeCrystals(arena.end());
        assertEquals(2, reborn.size());
        String hits = "";
        for (int pillar = 0; pillar < 10; pillar++) {
            // Each hit's reply is kept. Exactly two should say the hit did not break a crystal,
            // namely the warded ones.
            hits += arena.run("hit Steve crystal " + pillar);
        }
        // split with a -1 limit keeps trailing empty parts, so the number of pieces minus one
        // counts every occurrence, even one at the very end.
        assertEquals(2, hits.split("hit, but did not break", -1).length - 1, hits);
        assertTrue(reborn.stream().allMatch(EndCrystal::isAlive));
        assertTrue(steve.messages().contains("§dThis crystal is warded. Stand in the glowing ring at the base of its"
                + " pillar to break the ward."));
    }

    @Test
    void flightSpeedAndWingKnockbackFollowTheConfig() {
        TestServer arena = TestServer.fight(save, QUIET + ", \"transitionTicks\": 2,"
                + " \"desperateFlySpeedMultiplier\": 0.2, \"wingKnockbackMaxSpeed\": 0.3,"
                + " \"wingKnockbackMaxUpSpeed\": 0.1", "Steve", 10, 10);
        EnderDragon dragon = arena.dragon();
        // The dragon is in stage 3 with a 0.2 fly speed multiplier, then 40 ticks are measured.
        arena.run("as Steve /bosslike stage 3", "tick 20");
        double slow = flown(arena, dragon);
        arena.set("desperateFlySpeedMultiplier", 3.0);
        arena.run("tick 20");
        double fast = flown(arena, dragon);
        // Raising the multiplier to 3.0 should more than double the distance flown.
        assertTrue(fast > 2 * slow, "flew " + slow + " then " + fast);

        ServerPlayer steve = arena.player("Steve");
        // Each try moves Steve to the dragon's position offset by side, at the dragon's height,
        // until his m_20184_() is nonzero. It allows 20 tries at most.
        arena.until(() -> {
            Vec3 side = DragonFx.forward(dragon).m_82524_((float) Math.PI / 2).m_82490_(1.5);
            arena.run("tp Steve " + (dragon.getX() + side.x) + " " + dragon.getY() + " " + (dragon.getZ() + side.z));
            return steve.m_20184_().m_82556_() > 0;
        }, 20);
        Vec3 push = steve.m_20184_();
        // The push matches wingKnockbackMaxSpeed and wingKnockbackMaxUpSpeed exactly, so both caps
        // were reached.
        assertEquals(0.3, push.m_165924_(), 1e-6);
        assertEquals(0.1, push.y, 1e-6);
    }

    /** Blocks the dragon flies in 40 ticks. */
    private static double flown(TestServer arena, EnderDragon dragon) {
        // This adds up each tick's step instead of measuring only from start to end, so a curved
        // flight is not undercounted.
        double flown = 0;
        for (int t = 0; t < 40; t++) {
            Vec3 from = dragon.position();
            arena.run("tick");
            flown += dragon.position().m_82554_(from);
        }
        return flown;
    }
}
