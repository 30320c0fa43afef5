/*
 * Checks the fight's numeric rules on single arenas: health floors at each stage threshold and in
 * the Final Stand, the terms of the damage multiplier, the crystal shield's cut, and how XP is
 * shared. Damage is dealt with "hit <player> <part> <amount>" commands and read back as health
 * changes. The numbers therefore depend on the settings each arena starts with, such as the shield
 * being off or bomb damage being fixed. hit measures the health that a single 10-point hit
 * removes.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static com.bravalor.bosslikeenderdragon.TestServer.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the fight rests on. */
class FightRulesTest {
    @TempDir
    Path save;

    /** Stage thresholds 0.6 and 0.25 and the Final Stand's 0.1 of max health hold the health until the change. */
    @Test
    void eachThresholdHoldsTheHealthAtItsFloorUntilTheStageChanges() {
        // The shield is off so hits land in full. The 40-tick Final Stand limit lets the test run
        // it out.
        TestServer arena = TestServer.fight(save, QUIET + ", \"crystalShield\": false, \"transitionTicks\": 20,"
                + " \"finalStandMaxTicks\": 40", "Steve", 10, 10);
        EnderDragon dragon = arena.dragon();
        DragonController fight = arena.controller();
        arena.run("hit Steve dragon 70");
        // One player gives 200 health, and 200 - 70 = 130.
        assertEquals(130.0F, dragon.getHealth());
        arena.run("hit Steve dragon 70");
        // The second 70 would bring the health to 60, but the 0.6 threshold holds it at 120.
        assertEquals(120.0F, dragon.getHealth());
        assertNull(fight.pendingStage());
        // The stage change is only picked up on the next tick.
        arena.run("tick");
        assertEquals(FightStage.ENRAGED, fight.pendingStage());
        float health = dragon.getHealth();
        arena.run("hit Steve dragon 50");
        assertEquals(health, dragon.getHealth(), "no damage during a stage change");

        // Twenty ticks finish the change. The 1000 hit then stops at 50, the 0.25 threshold of
        // 200.
        arena.run("tick 20", "hit Steve dragon 1000");
        assertEquals(FightStage.ENRAGED, fight.stage());
        assertEquals(50.0F, dragon.getHealth());
        // This is one tick to notice the floor plus 20 for the change. The next floor is 20, a
        // tenth of 200.
        arena.run("tick 21", "hit Steve dragon 1000");
        assertEquals(FightStage.DESPERATE, fight.stage());
        assertEquals(20.0F, dragon.getHealth());
        arena.run("tick");
        assertTrue(fight.finalStand().isActive());
        health = dragon.getHealth();
        arena.run("hit Steve dragon 1000");
        assertEquals(health, dragon.getHealth(), "the crystals protect it in the Final Stand");

        // Out of time: it recovers to the Desperate threshold, and the floor brings the Final Stand back.
        arena.until(() -> !fight.finalStand().isActive(), 60);
        assertEquals(50.0F, dragon.getHealth());
        assertTrue(arena.player("Steve").messages()
                .contains("§4The dragon has recovered its strength! Its Final Stand will return."));
        // A new hit reaches the 20 floor again, and the following tick restarts the Final Stand.
        arena.run("hit Steve dragon 1000", "tick");
        assertEquals(20.0F, dragon.getHealth());
        assertTrue(fight.finalStand().isActive());
    }

    /** 1 + 0.15 a peak player past the first + 0.1 an Ascension level + the stage's bonus + 0.5 × health missing. */
    @Test
    void damageMultiplierAddsPeakPlayersAscensionStageAndMissingHealth() {
        // Fixed bomb damage with no falloff or spread makes a bomb hit worth exactly 4 times the
        // multiplier.
        TestServer arena = TestServer.fight(save, QUIET + ", \"transitionTicks\": 2, \"bombImpactDamage\": 4,"
                + " \"bombDamageFalloff\": 0, \"bombAimSpread\": 0", "Steve", 10, 10);
        EnderDragon dragon = arena.dragon();
        DragonController fight = arena.controller();
        // One player at full health in stage 1 gives a multiplier of exactly 1.
        assertTrue(arena.as("Steve", "/bosslike info").endsWith("| Damage x1.00"));
        arena.join("Alex", -10, -10);
        // Alex joins and then leaves, so the peak stays at 2 and adds 0.15. Ascension 2 adds 0.2
        // and stage 2 adds 0.4.
        arena.run("tick 20", "as Steve /bosslike ascension 2", "as Steve /bosslike stage 2", "tick 3", "leave Alex",
                "tick 20");
        // The missing share is read after the ticks, so the health at that moment is what enters
        // the formula. At 60% health it adds 0.5 × 0.4 = 0.2.
        double missing = 1.0 - dragon.getHealth() / dragon.getMaxHealth();
        double expected = 1.0 + 0.15 + 0.2 + 0.4 + 0.5 * missing;
        assertEquals(expected, fight.damageMultiplier(), 1e-4);
        assertTrue(arena.as("Steve", "/bosslike info").endsWith(String.format("| Damage x%.2f", expected)));

        ServerPlayer steve = arena.player("Steve");
        arena.run("as Steve /bosslike bombard");
        arena.until(() -> steve.getHealth() < 20.0F, 60);
        // A tolerance of 0.02 absorbs float rounding in health.
        assertEquals(4 * expected, 20.0F - steve.getHealth(), 0.02, "a bomb of 4 hits with the multiplier");

        // With customFight off only the stage bonus drops. With enabled off the multiplier is
        // exactly 1.
        arena.set("customFight", false);
        missing = 1.0 - dragon.getHealth() / dragon.getMaxHealth();
        assertEquals(1.0 + 0.15 + 0.2 + 0.5 * missing, fight.damageMultiplier(), 1e-4,
                "no stage bonus without the fight");
        arena.set("enabled", false);
        assertEquals(1.0F, fight.damageMultiplier());
    }

    /** 0.08 a standing pillar crystal, at most 0.4; the hitter is told each time the count changes. */
    @Test
    void crystalShieldCutsHitsByTheCrystalsStandingAndBreakingOneEnragesTheDragon() {
        TestServer arena = TestServer.fight(save, QUIET + ", \"crystalRage\": true", "Steve", 10, 10);
        EnderDragon dragon = arena.dragon();
        ServerPlayer steve = arena.player("Steve");
        // 10 crystals × 0.08 = 0.8, capped at 0.4, so 40% is blocked.
        String shield10 = "§dThe crystals shield the dragon: 40% of your damage is blocked (crystals left: 10).";
        // Each hit removes 10 × (1 - 0.4) = 6. The message is sent once because the crystal count
        // did not change between hits.
        assertEquals(6.0F, hit(arena, "dragon"), 1e-4);
        assertEquals(6.0F, hit(arena, "dragon"), 1e-4);
        assertEquals(1, steve.messages().stream().filter(shield10::equals).count());

        // With crystalRage on, breaking a crystal starts a dive at the player who broke it.
        arena.run("hit Steve crystal 0");
        assertEquals(EnderDragonPhase.CHARGING_PLAYER, dragon.getPhaseManager().getCurrentPhase().getPhase());
        assertTrue(arena.controller().dive().isActive());
        assertTrue(arena.log.indexOf("Dive bomb started (crystal rage) at Steve") >= 0, arena.tail());

        arena.run("hit Steve crystal 1", "hit Steve crystal 2", "hit Steve crystal 3", "hit Steve crystal 4",
                "hit Steve crystal 5");
        // Four crystals left block 4 × 0.08 = 0.32, so 10 becomes 6.8, and the new count is
        // reported.
        assertEquals(6.8F, hit(arena, "dragon"), 1e-4);
        assertTrue(steve.messages().contains(
                "§dThe crystals shield the dragon: 32% of your damage is blocked (crystals left: 4)."));
        // A body hit removes a quarter of a head hit plus one: 6.8 / 4 + 1 = 2.7.
        assertEquals(6.8F / 4 + 1, hit(arena, "body"), 1e-4);

        // With no crystals left, the hit lands in full and no message is sent.
        arena.run("hit Steve crystal 6", "hit Steve crystal 7", "hit Steve crystal 8", "hit Steve crystal 9");
        int told = steve.messages().size();
        assertEquals(10.0F, hit(arena, "dragon"), 1e-4);
        assertEquals(told, steve.messages().size());
    }

    /** Each player who took 2% of the health or broke a pillar crystal gets dragonXp / 12000 × 1.2 at Ascension 1. */
    @Test
    void xpGoesToEachContributorScaledByTheShareAndOtherwiseOntoThePodium() {
        // Three players fight, with dragonXp set to 6000.
        TestServer arena = TestServer.fight(save, QUIET + ", \"dragonXp\": 6000", "Steve", 10, 10, "Alex", -10, -10,
                "Noob", 0, 25);
        EnderDragon dragon = arena.dragon();
        arena.run("tick 20", "as Steve /bosslike ascension 1");
        // Ascension 1 raises the three-player max health to 490.
        assertEquals(490.0F, dragon.getMaxHealth());
        arena.run("hit Steve dragon 20", "hit Alex dragon 15", "hit Noob crystal 0", "as Steve /bosslike defeat");
        arena.until(dragon::m_213877_, 400);
        // The shield cuts Steve's 20 to 12, which is at least 2% of 490 (9.8), so he gets 6000 ×
        // 1.2 = 7200. Alex's 15 becomes 9, under 9.8, so he gets nothing.
        assertEquals(7200, arena.xp(arena.around("Steve")), "took 12 of 490");
        assertEquals(0, arena.xp(arena.around("Alex")), "took 9 of 490");
        assertEquals(7200, arena.xp(arena.around("Noob")), "broke a crystal");

        // Nobody hurts the dragon or breaks a crystal, so no XP appears around Steve and the 12000
        // lands at the podium.
        arena = TestServer.fight(save.resolve("nobody"), QUIET, "Steve", 10, 10);
        dragon = arena.dragon();
        arena.run("as Steve /bosslike defeat");
        arena.until(dragon::m_213877_, 400);
        assertEquals(0, arena.xp(arena.around("Steve")));
        assertEquals(12000, arena.xp(arena.podium()));
    }

    /** The health the dragon lost to one hit from Steve on its head or body. */
    private static float hit(TestServer arena, String part) {
        // The 10 is the raw amount. The return value is what the dragon actually lost after the
        // shield and body rules.
        float before = arena.dragon().getHealth();
        arena.run("hit Steve " + part + " 10");
        return before - arena.dragon().getHealth();
    }
}
