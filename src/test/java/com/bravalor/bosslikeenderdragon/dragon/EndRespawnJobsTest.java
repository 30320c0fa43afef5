/*
 * Runs the End's summoning and respawn on a forge server through TestServer and checks the world
 * afterwards. Each test looks at spike positions and heights, blocks and crystals in boxes around
 * them, the respawn bar, the saved pillar layout, eggs and the exit portal. Most tests begin from
 * fight, where the intro is off so vanilla's dragon is there at once with Steve near the portal.
 * They then kill it with /bosslike kill, and the crystals line starts the respawn with four
 * crystals on the portal. count tallies the listed block kinds over a box, and pillarBlocks
 * applies it around one spike.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The End's summoning and respawn: the first dragon, a respawn with a new pillar layout, pillars that sink and rise,
 * the egg and the exit portal, each as a user runs it on the stand-in server.
 */
class EndRespawnJobsTest {
    /** Console lines that give a fight with a living dragon and Steve by the portal. */
    private static TestServer fight(Path dir, String settings) {
        TestServer w = TestServer.start("forge", dir, settings);
        // At 10 61 10 Steve stands near the portal, and 2 ticks let vanilla's dragon appear.
        w.run("join Steve", "tp Steve 10 61 10", "tick 2");
        return w;
    }

    @Test
    void theFirstDragonIsSummonedWhenAPlayerComesNearThePillarsRisingOneByOne(@TempDir Path dir) {
        // Empty settings give a config with only configVersion, so the intro stays on.
        var w = TestServer.start("forge", dir, "");
        w.run("join Steve");
        // The box is 101 by 66 by 101 blocks around the centre, from y 55 to 120.
        assertEquals(0, count(w, new BlockPos(-50, 55, -50), new BlockPos(50, 120, 50), Blocks.f_50080_),
                "a new End has no pillars");
        w.run("tick 40");
        assertTrue(w.player("Steve").messages().isEmpty() && w.dragons().isEmpty(),
                "Steve on the spawn platform is too far away");

        // Moving near the portal starts the intro within one tick.
        w.run("tp Steve 10 61 10", "tick 1");
        assertEquals(List.of("§5§oSomething in the void stirs..."), w.player("Steve").messages());
        assertTrue(w.tickUntil(() -> w.portalCrystals().size() == 4, 101), "four crystals appear by the portal");

        List<Integer> built = new ArrayList<>();
        Set<Integer> heights = new TreeSet<>();
        // Samples every 10 ticks, for at most 800 ticks, and stops as soon as a dragon exists.
        for (int i = 0; i < 80 && w.dragons().isEmpty(); i++) {
            w.run("tick 10");
            int standing = 0;
            // A pillar counts as built once the block at its spike's height is bedrock.
            for (var spike : w.spikes()) {
                standing += w.end().m_8055_(new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_()))
                        .m_60713_(Blocks.BEDROCK) ? 1 : 0;
            }
            // Only changes are recorded, so one pillar at a time reads 1, 2 and so on up to 10.
            // Two pillars finishing between samples would skip a number and fail.
            if (standing > 0 && (built.isEmpty() || built.get(built.size() - 1) != standing)) {
                built.add(standing);
            }
            // The top of the first spike's column at each sample; more than three distinct values
            // means it grew in steps.
            heights.add(w.end().m_6924_(Heightmap.Types.MOTION_BLOCKING, w.spikes().get(0).m_66886_(), w.spikes().get(0).m_66893_()));
        }
        assertEquals(IntStream.rangeClosed(1, 10).boxed().toList(), built, "the pillars are summoned one at a time");
        assertTrue(heights.size() > 3, "the first rises layer by layer, seen at heights " + heights);
        assertEquals(1, w.dragons().size(), "the dragon is summoned");
    }

    @Test
    void withTheIntroOffVanillaSpawnsTheFirstDragonAtOnce(@TempDir Path dir) {
        var w = TestServer.start("forge", dir, TestServer.NO_INTRO);
        w.run("join Steve", "tick 1");
        assertEquals(1, w.dragons().size());
        assertTrue(w.player("Steve").messages().isEmpty(), "no warning");
    }

    @Test
    void fourCrystalsOnThePortalRunTheRespawnWithANewLayoutAndTheDragonComesThroughTheRift(@TempDir Path dir) {
        var w = fight(dir, TestServer.NO_INTRO);
        // The layout before the kill, compared below with the layout the respawn saves as
        // previous.
        List<String> before = TestServer.describe(w.spikes());
        // After the kill, the crystals line puts the four crystals on the portal; Steve's hit on
        // respawn crystal 0 must leave all four.
        w.run("as Steve /bosslike kill", "tick 1", "crystals", "tick 5", "hit Steve respawn 0");
        assertEquals(4, w.portalCrystals().size(), "the respawn crystals shrug off Steve's hit");
        var bar = w.respawnBar();
        assertTrue(bar.getName().getString().startsWith("§dThe Ender Dragon awakens"), bar.getName().getString());
        assertTrue(bar.m_8324_().contains(w.player("Steve")));
        float early = bar.getProgress();

        w.run("tick 200");
        assertTrue(w.respawnBar().getProgress() > early, "the bar fills as the respawn goes on");
        var layout = w.layout();
        assertEquals(before, TestServer.describe(layout.previous()));
        List<String> rolled = TestServer.describe(layout.current());
        assertEquals(10, rolled.size());
        // describe's strings cover position, radius, height and guard, so any difference in these
        // counts as a new roll.
        assertFalse(rolled.equals(before), "a new layout");
        assertEquals(rolled, TestServer.describe(w.spikes()), "the respawn builds the new layout");

        assertTrue(w.tickUntil(() -> !w.dragons().isEmpty(), 600));
        var dragon = w.dragon();
        var portal = w.portal();
        // Within 2 blocks of 12 above the podium centre; with a portal at y 60, for example, that
        // is 70 to 74.
        assertEquals(portal.getY() + 12, dragon.m_20186_(), 2.0, "out of the rift above the portal, not vanilla's y 128");
        assertTrue(Math.hypot(dragon.m_20185_() - portal.getX(), dragon.m_20189_() - portal.getZ()) < 10);
        assertEquals(EnderDragonPhase.f_31387_, dragon.getPhaseManager().getCurrentPhase().getPhase(), "held in the rift");
        assertNull(w.respawnBar(), "the respawn bar is gone");
        List<String> lines = List.of("§5The crystals begin to hum... The Ender Dragon is being summoned.", "§5The pillars rise!",
                "§5The Ender Dragon is coming...", "§d§lThe Ender Dragon has awakened!");
        // Filtering keeps only these four lines, so other chat is allowed, but their order must
        // match.
        assertEquals(lines, w.player("Steve").messages().stream().filter(lines::contains).toList(),
                "the respawn's chat lines, in order");

        // After a restart, both the saved layout and the spikes the world reports must still be
        // the rolled one.
        w.run("restart");
        assertEquals(rolled, TestServer.describe(w.layout().current()), "the layout is saved");
        assertEquals(rolled, TestServer.describe(w.spikes()));
    }

    /** The previous layout's crystals go with it, also where the new top is out of reach of vanilla's blast. */
    @Test
    void aNewLayoutLeavesEachPillarOneCrystalOnItsNewTopWardedUntilTheRespawnEnds(@TempDir Path dir) {
        var w = fight(dir, TestServer.NO_INTRO);
        w.run("as Steve /bosslike kill", "tick 1", "crystals");
        // Waits up to 900 ticks until each spike's box holds a crystal with the warded flag at
        // PillarStyle.crystalY for that spike.
        assertTrue(w.tickUntil(() -> w.spikes().stream().allMatch(spike -> w.crystals(spike.m_66905_()).stream()
                .anyMatch(c -> c.m_20147_() && c.m_20186_() == PillarStyle.crystalY(spike))), 900),
                "each pillar of the new layout gets its warded crystal on its top");
        // Checked twice: first while the respawn runs, when the flag must be set. Then the test
        // waits for the bar to go and checks again, when it must be clear. Each pass needs exactly
        // one crystal per pillar.
        for (boolean respawning : List.of(true, false)) {
            for (var spike : w.spikes()) {
                var crystals = w.crystals(spike.m_66905_());
                assertEquals(1, crystals.size(), "crystals on the pillar at " + spike.m_66886_() + ", " + spike.m_66893_());
                assertEquals(respawning, crystals.get(0).m_20147_(), "warded until the respawn ends");
            }
            assertTrue(w.tickUntil(() -> w.respawnBar() == null, 900));
        }
    }

    @Test
    void aPillarSinksWithItsCrystalAndRisesWhenTheCrystalsComeBack(@TempDir Path dir) {
        var w = fight(dir, TestServer.NO_INTRO);
        var spike = w.spikes().get(3);
        int standing = pillarBlocks(w, spike);
        // 30 ticks after its crystal breaks, no pillar blocks remain in the box around spike 3.
        w.run("hit Steve crystal 3", "tick 30");
        assertEquals(0, pillarBlocks(w, spike), "the pillar sank");

        // After /bosslike stage 3 and 120 ticks, the block count matches what stood before, and
        // the pillar carries one crystal.
        w.run("as Steve /bosslike stage 3", "tick 120");
        assertEquals(standing, pillarBlocks(w, spike), "the pillar rose back");
        assertEquals(1, w.crystals(spike.m_66905_()).size(), "with its crystal");
    }

    private static int pillarBlocks(TestServer w, SpikeFeature.EndSpike spike) {
        int x = spike.m_66886_();
        int z = spike.m_66893_();
        // Counts two block kinds in a 13 by 13 column from y 61 to 120 around the spike, wide
        // enough for its radius.
        return count(w, new BlockPos(x - 6, 61, z - 6), new BlockPos(x + 6, 120, z + 6),
                Blocks.f_50080_, Blocks.f_50723_);
    }

    @Test
    void aRepeatKillLeavesAnEggOnThePodium(@TempDir Path dir) {
        var w = fight(dir, TestServer.NO_INTRO);
        w.run("as Steve /bosslike kill", "tick 1");
        assertEquals(1, w.eggs().size(), "vanilla's egg for the first kill");
        w.run("crystals");
        // The crystals line starts the respawn, and up to 800 ticks are allowed for the new
        // dragon.
        assertTrue(w.tickUntil(() -> !w.dragons().isEmpty(), 800));

        w.run("as Steve /bosslike kill", "tick 1");
        // Exactly one egg after the second kill, at the portal's x and z, on bedrock.
        var eggs = w.eggs();
        assertEquals(1, eggs.size(), "an egg, and only one, for the repeat kill: " + eggs);
        assertEquals(w.portal().getX(), eggs.get(0).getX());
        assertEquals(w.portal().getZ(), eggs.get(0).getZ());
        assertTrue(w.end().m_8055_(eggs.get(0).m_7495_()).m_60713_(Blocks.BEDROCK),
                "on the podium's pillar");
    }

    @Test
    void anExistingPortalIsRaisedAndDecoratedOnce(@TempDir Path dir) {
        // Generated with decoration off, so the portal and its surroundings are vanilla's.
        var w = TestServer.start("forge", dir, "\"decoratedExitPortal\": false");
        w.run("join Steve", "tick 20");
        var old = w.portal();
        var from = old.m_7918_(-12, -4, -12);
        // The box is 25 by 21 by 25 blocks, from 4 below to 16 above the old portal.
        var to = old.m_7918_(12, 16, 12);
        var purpur = Blocks.f_50492_;
        assertEquals(0, count(w, from, to, purpur), "vanilla's bare portal");

        // Decoration is turned on by reload; after 100 ticks the portal must have moved up, with
        // bedrock under it.
        w.set("decoratedExitPortal", true);
        w.run("tick 100");
        var raised = w.portal();
        assertTrue(raised.getY() > old.getY(), "raised from y " + old.getY() + " to the island's height");
        assertTrue(w.end().m_8055_(raised).m_60713_(Blocks.BEDROCK), "the podium moved with it");
        assertTrue(count(w, from, to, purpur) > 0, "decorated");

        BlockPos piece = null;
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            if (piece == null && w.end().m_8055_(pos).m_60713_(purpur)) {
                piece = pos;
            }
        }
        // One decorated block is removed. 300 ticks later it is still gone and the portal has not
        // moved, so the decoration is not run again.
        w.end().m_46597_(piece, Blocks.f_50016_.m_49966_());
        w.run("tick 300");
        assertTrue(w.end().m_8055_(piece).m_60795_(), "a block Steve broke stays broken: decorated once");
        assertEquals(raised, w.portal());
    }

    @Test
    void aRestartMidRespawnLeavesNoInvulnerablePillarCrystals(@TempDir Path dir) {
        var w = fight(dir, TestServer.NO_INTRO);
        // 260 ticks into the respawn, some pillars already stand with warded crystals.
        w.run("as Steve /bosslike kill", "tick 1", "crystals", "tick 260");
        assertTrue(w.spikes().stream().anyMatch(s -> w.crystals(s.m_66905_()).stream().anyMatch(c -> c.m_20147_())),
                "pillars summoned so far carry invulnerable crystals");

        // A restart mid-respawn loses the respawn. After 20 ticks, no pillar crystal may still be
        // warded, and the portal crystals must be gone.
        w.run("restart", "tick 20");
        for (var spike : w.spikes()) {
            for (var crystal : w.crystals(spike.m_66905_())) {
                assertFalse(crystal.m_20147_(), "invulnerable crystal left on the pillar at " + spike.m_66886_() + ", " + spike.m_66893_());
            }
        }
        assertEquals(List.of(), w.portalCrystals(), "the crystals of the lost respawn are removed");
    }

    /** How many blocks of any of these kinds lie in the box. */
    private static int count(TestServer w, BlockPos from, BlockPos to, Block... kinds) {
        int n = 0;
        // Each position is tested against every listed kind, and a match adds one to the total.
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            for (Block kind : kinds) {
                if (w.end().m_8055_(pos).m_60713_(kind)) {
                    n++;
                }
            }
        }
        return n;
    }
}
