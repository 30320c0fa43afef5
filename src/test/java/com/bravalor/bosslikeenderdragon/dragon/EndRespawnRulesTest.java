/*
 * Checks the End's respawn rules on TestServer worlds, each started in a JUnit temporary folder.
 * The tests read the spikes, the rolled layout and its previous layout from the server, drive it
 * with command strings through run, and wait with tickUntil, whose last argument bounds the wait
 * in ticks. afterAKill gives the respawn tests a common start: a fight already ended by /bosslike
 * kill, so a "crystals" command can begin a respawn. The first test also restarts the server to
 * check that the layout survives saving.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the End's respawn rests on: the layout roll and its saved form, which crystals are warded, the egg. */
class EndRespawnRulesTest {
    /** A fight whose dragon was just killed on the spot, with Steve by the portal. */
    private static TestServer afterAKill(Path dir, String settings) {
        // The settings string is passed through as given; callers append entries such as NO_INTRO
        // to it.
        TestServer w = TestServer.start("forge", dir, settings);
        // Steve joins, stands at 10 61 10 by the portal, and after two ticks kills the dragon
        // outright. One more tick lets the kill take effect before the caller continues.
        w.run("join Steve", "tp Steve 10 61 10", "tick 2", "as Steve /bosslike kill", "tick 1");
        return w;
    }

    @Test
    void theRollKeepsTheTenSpotsDealsEachSizeOnceAndIsSavedWithTheOneBefore(@TempDir Path dir) {
        var w = TestServer.start("forge", dir, "");
        w.run("join Steve");
        // This is taken before Steve reaches the portal, so it holds the End's spikes as
        // generated, before any roll.
        List<String> vanilla = TestServer.describe(w.spikes());
        w.run("tp Steve 10 61 10");
        // Empty settings leave the intro on. The roll happens during its summoning, so the test
        // waits up to 300 ticks for a layout.
        assertTrue(w.tickUntil(() -> w.layout() != null, 300), "the intro's summoning rolls a layout");
        List<SpikeFeature.EndSpike> rolled = w.layout().current();
        assertEquals(vanilla, TestServer.describe(w.layout().previous()),
                "the standing spikes are kept as the previous layout");

        // The expected list is 2 + size / 3 in integer division for sizes 0 to 9. Sizes 0-2 give
        // 2, 3-5 give 3, 6-8 give 4 and 9 gives 5, so using each size once gives exactly this
        // sorted list.
        assertEquals(List.of(2, 2, 2, 3, 3, 3, 4, 4, 4, 5), rolled.stream().map(SpikeFeature.EndSpike::m_66896_).sorted().toList(),
                "sizes 0 to 9, each once (radius 2 + size / 3)");
        for (int i = 0; i < 10; i++) {
            var spike = rolled.get(i);
            String at = TestServer.describe(rolled).get(i);
            // Only the first word of each description is compared, so spike i must keep its spot
            // while its other values change.
            assertEquals(vanilla.get(i).split(" ")[0], at.split(" ")[0], "the spot stays");
            // This reverses the size rule. A value of 4 maps back to sizes 6 to 8 (smallest 6,
            // largest 8). A value of 5 maps to size 9 alone, because largest is capped at 9.
            int smallest = 3 * (spike.m_66896_() - 2);
            int largest = Math.min(9, smallest + 2);
            // For a value of 4 the bounds are max(76, 91) = 91 and 76 + 24 + 3 = 103. For a value
            // of 2 the lower bound of 73 is raised to 76.
            assertTrue(spike.m_66899_() >= Math.max(76, 76 + 3 * smallest - 3) && spike.m_66899_() <= 76 + 3 * largest + 3,
                    "height 76 + 3 per size, give or take 3: " + at);
            assertTrue(!spike.m_66902_() || spike.m_66896_() == 2, "only sizes 1 and 2 are guarded: " + at);
        }
        // Exactly two spikes have m_66902_ set, and the loop above allows it only on spikes whose
        // m_66896_ is 2.
        assertEquals(2, rolled.stream().filter(SpikeFeature.EndSpike::m_66902_).count());

        // After the restart, both halves of the layout must come back from the save, and the End's
        // spikes must match the rolled layout.
        w.run("restart");
        assertEquals(TestServer.describe(rolled), TestServer.describe(w.layout().current()));
        assertEquals(vanilla, TestServer.describe(w.layout().previous()));
        assertEquals(TestServer.describe(rolled), TestServer.describe(w.spikes()),
                "the End's spikes follow the saved layout");
    }

    @Test
    void withTheRandomizerOffTheRespawnKeepsVanillasPillars(@TempDir Path dir) {
        // With the intro off, the layout roll only happens when the respawn starts.
        var w = afterAKill(dir, TestServer.NO_INTRO + ", \"randomPillarLayout\": false");
        List<String> vanilla = TestServer.describe(w.spikes());
        w.run("crystals");
        assertTrue(w.tickUntil(() -> w.layout() != null, 300));
        // With the randomizer off, current is an empty list while previous still records the
        // standing spikes, and the spikes stay as they were.
        assertEquals(List.of(), w.layout().current());
        assertEquals(vanilla, TestServer.describe(w.layout().previous()));
        assertEquals(vanilla, TestServer.describe(w.spikes()));
    }

    @Test
    void onlyTheFightsRespawnCrystalsAreWardedWhileItRespawnsAgainstHitsThatDoNotBypassInvulnerability(@TempDir Path dir) {
        var w = afterAKill(dir, TestServer.NO_INTRO);
        // The five-tick wait lets the respawn begin before Steve hits the first pillar's crystal.
        w.run("crystals", "tick 5", "hit Steve crystal 0");
        assertEquals(List.of(), w.crystals(w.spikes().get(0).m_66905_()), "a pillar's crystal is not warded");
        assertTrue(w.respawnBar() != null, "the respawn runs on");

        var crystal = w.portalCrystals().get(0);
        // genericKill is the damage source this check treats as bypassing invulnerability, unlike
        // Steve's hit.
        crystal.hurt(crystal.m_269291_().genericKill(), 1.0F);
        assertTrue(crystal.m_213877_(), "a hit that bypasses invulnerability (/kill) breaks a respawn crystal");
        assertTrue(portalActive(w), "and stops the respawn");

        w.set("protectRespawnCrystals", false);
        w.run("crystals", "tick 5");
        // The two conditions together show a fresh respawn: the bar is back and the portal block
        // check is false again.
        assertTrue(!portalActive(w) && w.respawnBar() != null, "a new respawn");
        // With the ward off, Steve's ordinary hit on the respawn crystal at index 2 is enough.
        w.run("hit Steve respawn 2");
        assertTrue(portalActive(w), "with protectRespawnCrystals off, Steve's hit breaks it and stops the respawn");
    }

    private static boolean portalActive(TestServer w) {
        // Returns true when the block at w.portal().m_122029_() is Blocks.f_50257_. The tests read
        // true as the respawn having stopped.
        return w.end().m_8055_(w.portal().m_122029_()).m_60713_(Blocks.f_50257_);
    }

    @Test
    void noEggForARepeatKillWithEggEveryKillOff(@TempDir Path dir) {
        var w = afterAKill(dir, TestServer.NO_INTRO + ", \"dragonEggEveryKill\": false");
        // Replaces the block at the first kill's egg position with Blocks.f_50016_'s default state
        // before the respawn. The final check expects no egg after the repeat kill.
        w.end().m_46597_(w.eggs().get(0), Blocks.f_50016_.m_49966_());
        w.run("crystals");
        // Up to 800 ticks are allowed for the respawn to bring in a new dragon before the repeat
        // kill.
        assertTrue(w.tickUntil(() -> !w.dragons().isEmpty(), 800));
        w.run("as Steve /bosslike kill", "tick 1");
        assertEquals(List.of(), w.eggs());
    }
}
