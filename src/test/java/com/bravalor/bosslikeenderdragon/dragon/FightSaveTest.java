/*
 * Restarts the server mid-fight and checks that the fight picks up where it left off: the stage, a
 * pending stage change, the peak player count, Ascension, the Final Stand's tick count, each
 * player's damage credit, and a death retreat in progress. Each restart reloads the world, so the
 * controller and dragon are fetched again afterwards instead of reusing old references.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static com.bravalor.bosslikeenderdragon.TestServer.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving and loading mid-fight. */
class FightSaveTest {
    @TempDir
    Path save;

    @Test
    void aRestartKeepsStagePendingStagePeakPlayersAscensionFinalStandAndDamageCredit() {
        TestServer arena = TestServer.fight(save, QUIET + ", \"transitionTicks\": 20",
                "Steve", 10, 10, "Alex", -10, -10);
        // The full crystal shield cuts Steve's 30 to 18. Alex leaving keeps the peak at 2. The
        // restart comes 5 ticks into a 20-tick change.
        arena.run("tick 20", "as Steve /bosslike ascension 2", "hit Steve dragon 30", "leave Alex", "tick 20",
                "as Steve /bosslike stage 2", "tick 5", "restart");
        // This is a fresh controller from the reloaded world.
        DragonController fight = arena.controller();
        assertEquals(FightStage.GUARDIAN, fight.stage());
        assertEquals(FightStage.ENRAGED, fight.pendingStage());
        assertEquals(2, fight.peakPlayers());
        assertEquals(2, fight.ascension());
        assertEquals(420.0F, arena.dragon().getMaxHealth());
        // The change completes within 20 more ticks after the restart.
        arena.run("tick 20");
        assertEquals(FightStage.ENRAGED, fight.stage());

        arena.run("as Steve /bosslike stage 4", "tick 5", "restart");
        fight = arena.controller();
        assertTrue(fight.finalStand().isActive());
        // The Final Stand resumes at the 5 ticks it had already run.
        assertEquals(5, fight.finalStand().ticks());
        assertEquals(FightStage.DESPERATE, fight.stage());

        EnderDragon dragon = arena.dragon();
        arena.run("as Steve /bosslike defeat");
        arena.until(dragon::m_213877_, 400);
        // 12000 × 1.4 at Ascension 2 = 16800, earned by damage credited before both restarts.
        assertEquals(16800, arena.xp(arena.around("Steve")),
                "Steve's 18 damage before the restarts still earns his share");
    }

    /** Nobody earned XP here, so after the resumed retreat it lands on the podium. */
    @Test
    void aRestartDuringTheDeathRetreatResumesTheDefeat() {
        TestServer arena = TestServer.fight(save, QUIET, "Steve", 20, -20);
        arena.run("as Steve /bosslike defeat");
        arena.until(() -> arena.controller().deathRetreat().isActive(), 300);
        // The restart comes after the retreat has started, and one tick later the retreat is
        // running again.
        arena.run("restart", "tick");
        EnderDragon dragon = arena.dragon();
        assertTrue(arena.controller().deathRetreat().isActive());
        assertFalse(arena.player("Steve").messages().contains("§d§lThe Ender Dragon has been defeated!"),
                "announced once, before the restart");

        arena.until(() -> dragonGone(arena), 400);
        assertTrue(arena.end().getDragonFight().hasPreviouslyKilledDragon());
        assertEquals(1, Ascension.kills(arena.end()));
        assertEquals(12000, arena.xp(arena.podium()), "after a death retreat the XP lands on the podium");
    }

    /** No dragon in the End, not even a dying one. */
    private static boolean dragonGone(TestServer arena) {
        // The box reaches 999 blocks each way from the origin, so a dying dragon anywhere near the
        // island still counts as present.
        return arena.end().getEntitiesOfClass(EnderDragon.class, new AABB(-999, -999, -999, 999, 999, 999)).isEmpty();
    }
}
