/*
 * Starts a full server for each test through TestServer and drives it with console lines such as
 * join, tick, as, tp, hit, block, count, state and restart. It checks the captured output and the
 * players' chat. The settings string passed to start is written as the config before the mod
 * loads; null lets the mod write its own defaults. assertSays only requires each expected piece to
 * appear somewhere in the output, so order and extra lines go unchecked.
 */
package com.bravalor.bosslikeenderdragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The start on each loader, the End it generates, and /bosslike reload, info, ascension, pillars and portal, driven
 * through the stand-in server's console lines.
 */
class ServerJobsTest {
    /**
     * A new save per test, so no End, layout or config carries over between tests.
     */
    @TempDir
    Path save;

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void startsOnEachLoader(String loader) throws Exception {
        // With null settings the mod writes its own defaults, which are checked with ConfigTest's
        // helper.
        TestServer server = TestServer.start(loader, save, null);
        assertSays(server.log.toString(), "Bosslike Ender Dragon loaded");
        ConfigTest.assertEveryDefault(server.config);
        // Steve, as joined, may run /bosslike and gets a reply. After deop the same line no longer
        // parses for him.
        server.run("join Steve", "as Steve /bosslike info", "deop Steve", "as Steve /bosslike info");
        assertEquals(List.of("error: No Ender Dragon in this dimension",
                        "error: Unknown or incomplete command at position 0: <--[HERE]"),
                server.player("Steve").messages());
    }

    @Test
    void reloadUsesAnEditedFileAndKeepsTheSettingsOverABrokenOne() throws Exception {
        // With the intro off, vanilla's fight creates the dragon at once.
        TestServer server = TestServer.start("forge", save, TestServer.NO_INTRO);
        server.run("join Steve", "tick 20");
        // The default 5 must be present for set's pattern to find and rewrite it.
        assertTrue(Files.readString(server.config).contains("\"maxAscension\": 5"), "\"maxAscension\": 5");
        // Asking for ascension 4 above the new cap of 2: info shows the level capped at 2 but the
        // kill count stored as 4.
        assertSays(server.set("maxAscension", 2)
                        + server.run("as Steve /bosslike ascension 4", "as Steve /bosslike info"),
                "[console] Reloaded Bosslike Ender Dragon config", "Ascension 2 (kills: 4)");
        // Truncated JSON makes the reload fail. Ascension 9 still showing as level 2 proves the
        // cap from the earlier reload stays in force.
        Files.writeString(server.config, "{\"maxAscension\": 9,");
        assertSays(server.run("/bosslike reload", "as Steve /bosslike ascension 9", "as Steve /bosslike info"),
                "[console] error: The config file couldn't be used (see the server log); the current settings were kept",
                "Ascension 2 (kills: 9)");
    }

    /** /bosslike info answers a player in the End with the fight's state, and the console, outside the End, not. */
    @Test
    void infoAnswersInTheEndAndNotFromTheConsole() throws Exception {
        TestServer server = TestServer.start("forge", save, TestServer.NO_INTRO);
        // The 40 ticks give vanilla's first dragon time to appear. The console asks from outside
        // the End and so finds no dragon.
        assertSays(server.run("join Steve", "tick 40", "as Steve /bosslike info", "/bosslike info"),
                "[to Steve] Stage 1 (Guardian) | Health 200 / 200 | Players 1 now, 1 peak | Ascension 0 (kills: 0)"
                        + " | Damage x1.00",
                "[console] error: No Ender Dragon in this dimension");
    }

    /** Applied capped at maxAscension (5), stored uncapped, and still there after a restart. */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void ascensionIsAppliedAndItsKillCountSurvivesARestart(String loader) throws Exception {
        TestServer server = TestServer.start(loader, save, TestServer.NO_INTRO);
        // 7 kills above the cap of 5 give five stars, and health rises from 200 at ascension 0 to
        // 450.
        assertSays(server.run("join Steve", "tick 20", "as Steve /bosslike ascension 7", "state"),
                "[to Steve] Dragon kill count set to 7", "health 450.0/450.0",
                "Boss bar: \"entity.minecraft.ender_dragon ★★★★★\"");
        // After the restart the dragon comes back with the same bar and health, and info still
        // shows the uncapped 7.
        assertSays(server.run("restart", "tick 1", "state", "as Steve /bosslike info"),
                "Boss bar: \"entity.minecraft.ender_dragon ★★★★★\"", "Health 450 / 450", "Ascension 5 (kills: 7)");
    }

    @Test
    void pillarsRebuildsThePillarsAndPutsBackABrokenCrystal() throws Exception {
        TestServer server = TestServer.start("forge", save, TestServer.NO_INTRO);
        server.run("join Steve", "tick 20");
        // Pillar 0 stands at x 42, z 0, so this records one of its blocks to compare with after
        // the rebuild.
        String block = server.run("block 42 70 0");
        // The recorded block is replaced straight in the world, and the block line then reads
        // minecraft:air, so pillar 0 has a gap to rebuild.
        server.end().m_7731_(new BlockPos(42, 70, 0), Blocks.f_50016_.m_49966_(), 3);
        assertSays(server.run("hit Steve crystal 0", "block 42 70 0"), "Steve broke the crystal on pillar 0",
                "minecraft:air");
        // All 10 pillars are rebuilt, but only 1 crystal is put back, the one Steve broke.
        assertSays(server.run("/bosslike pillars"), "[console] Rebuilt 10 loaded pillar(s), put back 1 crystal(s)");
        // The rebuilt block equals the one recorded before the damage.
        assertEquals(block, server.run("block 42 70 0"));
        // Breaking the crystal again proves it was put back.
        assertSays(server.run("hit Steve crystal 0"), "Steve broke the crystal on pillar 0");
    }

    @Test
    void portalBuildsTheAltarOrSaysWhyNot() throws Exception {
        TestServer server = TestServer.start("forge", save, TestServer.NO_INTRO + ", \"decoratedExitPortal\": false");
        // Before anyone visits the End, no exit portal exists to build around.
        assertSays(server.run("/bosslike portal"),
                "[console] error: The exit portal hasn't been placed yet (visit the End first)");
        // The count box spans 12 blocks each way around x 0, z 0, from y 50 to 80, which is the
        // portal's surroundings.
        String bare = server.run("join Steve", "tick 2", "/bosslike portal", "count -12 50 -12 12 80 12");
        assertSays(bare, "[console] error: decoratedExitPortal or customFight is off in the config");
        // No end rod in the box shows that nothing was built while the setting was off.
        assertFalse(bare.contains("end_rod"), bare);
        assertTrue(Files.readString(server.config).contains("\"decoratedExitPortal\": false"),
                "\"decoratedExitPortal\": false");
        // set rewrites false to true and reloads; after that, portal builds, and the altar's
        // blocks appear in the same box.
        assertSays(server.set("decoratedExitPortal", true)
                        + server.run("/bosslike portal", "count -12 50 -12 12 80 12"),
                "[console] Built the summoning altar around the exit portal at 0, ", "minecraft:end_rod=",
                "minecraft:end_stone_bricks=", "minecraft:purpur_stairs=");
    }

    /** A new End: styled pillars (vanilla's are bare obsidian) and the altar around the exit portal. */
    @Test
    void theEndIsGeneratedWithStyledPillarsAndTheAltar() throws Exception {
        TestServer server = TestServer.start("forge", save, TestServer.NO_INTRO);
        // The box from x 34 to 50 and z -8 to 8 holds pillar 0 at x 42, z 0.
        assertSays(server.run("count 34 40 -8 50 120 8"), "minecraft:crying_obsidian=", "minecraft:purpur_block=");
        // The altar blocks appear only once Steve has joined and the End has ticked.
        assertSays(server.run("join Steve", "tick 2", "count -12 50 -12 12 80 12"), "minecraft:end_rod=",
                "minecraft:end_stone_bricks=");
    }

    /** The first dragon's summoning rolls a layout; the pillars rise to its heights (bedrock under each crystal). */
    @Test
    void thePillarsFollowTheSavedLayout() throws Exception {
        // Null settings keep the summoning intro on, and the intro is what rolls the layout and
        // logs its heights.
        TestServer server = TestServer.start("forge", save, null);
        String intro = server.run("join Steve", "tp Steve 20 61 20", "tick 1200");
        // The heights come from the log message, in pillar order.
        Matcher heights = Pattern.compile("New pillar layout for this respawn \\(heights: ([0-9, ]+)\\)").matcher(intro);
        assertTrue(heights.find(), intro);
        String[] height = heights.group(1).split(", ");
        for (int i = 0; i < 10; i++) {
            // Pillar i stands at angle 2(-π + πi/10) on a circle of radius 42. For i = 0 the angle
            // is -2π, so x = 42 and z = 0. For i = 5 it is -π, so x = -42 and z = -1, because
            // sin(-π) comes out as a tiny negative number.
            double angle = 2.0 * (-Math.PI + Math.PI / 10.0 * i);
            int x = (int) Math.floor(42.0 * Math.cos(angle));
            int z = (int) Math.floor(42.0 * Math.sin(angle));
            // Each pillar's block at its rolled height must be bedrock, the block under its
            // crystal.
            assertEquals("minecraft:bedrock", server.run("block " + x + " " + height[i] + " " + z).trim(), "pillar " + i);
        }
    }

    /**
     * Checks substrings only; each failure message prints the whole output.
     */
    static void assertSays(String output, String... expected) {
        for (String line : expected) {
            assertTrue(output.contains(line), () -> "expected \"" + line + "\" in:\n" + output);
        }
    }
}
