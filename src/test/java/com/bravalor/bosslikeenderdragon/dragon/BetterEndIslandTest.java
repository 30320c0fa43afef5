/*
 * Checks that the mod gives way to YUNG's Better End Island when that mod is loaded. The island
 * mod's mixin config is registered in a static block before the fight class loads, and the server
 * starts with that mod named. One test follows a whole cycle: vanilla's first dragon at once, both
 * building commands refused with the island's reasons, a respawn with the usual chat lines but no
 * layout of the mod's own, and no egg after a second kill.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.Mixins;

/** With YUNG's Better End Island loaded, the mod leaves the End's structures to it. */
class BetterEndIslandTest {
    static {
        // What the stand-in server's launcher does when the island mod is named: before the fight class loads.
        Mixins.addConfiguration("betterendisland.mixins.json");
    }

    @Test
    void theOverhaulDefersToTheIsland(@TempDir Path dir) {
        // Empty settings leave the intro on, yet a dragon exists after 2 ticks, so the intro stood
        // aside.
        var w = TestServer.start("forge", dir, "", "betterendisland");
        w.run("join Steve", "tp Steve 10 61 10", "tick 2");
        assertEquals(1, w.dragons().size(), "the first-dragon intro stands aside: vanilla's dragon at once");

        w.run("as Steve /bosslike pillars", "as Steve /bosslike portal");
        assertEquals(List.of("error: The pillars are YUNG's Better End Island's; use its /end_island reset to rebuild them",
                "error: YUNG's Better End Island builds its own tower around the exit portal"),
                w.player("Steve").messages());

        w.run("as Steve /bosslike kill", "tick 1");
        // Clears the first kill's egg so that the check after the second kill sees only what that
        // kill left.
        w.eggs().forEach(egg -> w.end().m_46597_(egg, Blocks.f_50016_.m_49966_()));
        w.run("crystals");
        assertTrue(w.tickUntil(() -> !w.dragons().isEmpty(), 800));
        assertTrue(w.player("Steve").messages().containsAll(List.of(
                "§5The crystals begin to hum... The Ender Dragon is being summoned.", "§5The pillars rise!",
                "§5The Ender Dragon is coming...", "§d§lThe Ender Dragon has awakened!")),
                "the respawn follows the island's stage: " + w.player("Steve").messages());
        // The pillars are the island's, so no layout of the mod's own is saved.
        assertNull(w.layout(), "the island's pillars: no layout of the mod's own");

        w.run("as Steve /bosslike kill", "tick 1");
        assertEquals(List.of(), w.eggs(), "no egg for every kill");
    }
}
