/*
 * Starts a forge test server and has Steve run the ambush command beside a dragon tagged
 * trueEnding_dragon_particlechecked. It then checks three things in order: the ambush leaves the
 * dragon's m_20186_ above 50, a 190 hit takes health below 60% of the maximum, and once the perch
 * check passes, a 1000 hit brings health to zero or less without the phase becoming f_31386_.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;

import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The overhaul stands aside for True Ending's final blow, which the host lines stand in for. */
class TrueEndingTest {

    @Test
    void theOverhaulStandsAsideDuringTrueEndingsFinalBlow(@TempDir Path dir) {
        var w = TestServer.start("forge", dir, TestServer.NO_INTRO);
        w.run("join Steve", "tp Steve 10 61 10", "tick 2", "as Steve /bosslike ambush",
                "tag dragon trueEnding_dragon_particlechecked", "hold dragon nothing", "tick 20");
        var dragon = w.dragon();
        assertTrue(dragon.m_20186_() > 50, "the rift ambush is called off: the dragon never hid in its rift");

        w.run("hit Steve dragon 190");
        // The limit is 0.6 of the maximum, so with a maximum of 200, health must fall under 120.
        assertTrue(dragon.getHealth() < 0.6F * dragon.getMaxHealth(), "no health floor at the next stage: " + dragon.getHealth());

        assertTrue(w.tickUntil(() -> dragon.getPhaseManager().getCurrentPhase().m_7080_(), 4000), "the dragon perches");
        w.run("hit Steve dragon 1000");
        assertTrue(dragon.getHealth() <= 0.0F, "a perched death is left to True Ending, health " + dragon.getHealth());
        assertNotEquals(EnderDragonPhase.f_31386_, dragon.getPhaseManager().getCurrentPhase().getPhase());
    }
}
