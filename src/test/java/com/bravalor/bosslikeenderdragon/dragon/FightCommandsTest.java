/*
 * Drives the /bosslike fight commands and checks their replies word for word, along with the
 * fight's state: the DragonController, the boss bar, the dragon's phase and player messages.
 * Commands run through TestServer.as, which runs a command as a named player and returns its reply
 * text. TestServer.fight builds each arena with the given settings and places players at the
 * listed x and z. The last test walks one arena through a stage change, the Final Stand,
 * customFight off and a defeat. In each of those states it checks that every attack command is
 * refused without moving the dragon's phase.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import static com.bravalor.bosslikeenderdragon.TestServer.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent.BossBarColor;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fight commands: /bosslike stage, the attack commands, defeat and kill; then the refusals. */
class FightCommandsTest {
    /**
     * JUnit creates a fresh folder for each test. Tests that need several servers give each one
     * its own subfolder.
     */
    @TempDir
    Path save;

    @Test
    void stageMovesTheFightThroughItsTransitionAndFourStartsTheFinalStand() {
        // With one player the max health is 200. A 20-tick transition lets the test observe the
        // change partway through.
        TestServer arena = TestServer.fight(save, QUIET + ", \"transitionTicks\": 20", "Steve", 10, 10);
        DragonController fight = arena.controller();
        ServerBossEvent bar = arena.end().getDragonFight().bossEvent();

        // The command does not enter stage 2 at once; it starts a transition. Info therefore still
        // reports stage 1, and the health is set to 120, the 0.6 threshold of 200.
        assertEquals("Dragon moved to stage 2 (Enraged)", arena.as("Steve", "/bosslike stage 2"));
        assertTrue(arena.player("Steve").messages().contains("§5§lThe Ender Dragon is Enraged! §r§5Its fury grows..."));
        assertEquals(BossBarColor.PURPLE, bar.getColor());
        assertTrue(arena.as("Steve", "/bosslike info")
                .startsWith("Stage 1 (Guardian) -> changing to Enraged | Health 120 / 200"));
        // After 19 ticks the change is still pending, and the 20th tick completes it, matching
        // transitionTicks.
        arena.run("tick 19");
        assertEquals(FightStage.ENRAGED, fight.pendingStage(), "the transition lasts transitionTicks");
        arena.run("tick 1");
        assertTrue(arena.as("Steve", "/bosslike info").startsWith("Stage 2 (Enraged) | "));

        // Stage 4 is not a fourth stage. Info reports stage 3 with the Final Stand flag, and the
        // health drops to 20, a tenth of 200.
        assertEquals("Dragon moved to stage 4 (Final Stand)", arena.as("Steve", "/bosslike stage 4"));
        assertTrue(fight.finalStand().isActive());
        assertEquals(BossBarColor.RED, bar.getColor());
        assertTrue(bar.getName().getString().endsWith("§4 - Final Stand (30s)"), bar.getName().getString());
        assertTrue(arena.as("Steve", "/bosslike info")
                .startsWith("Stage 3 (Desperate) [Final Stand] | Health 20 / 200"));
    }

    @Test
    void eachAttackCommandRunsToItsEndAndHitsThePlayerItNames() {
        // Each pair holds the subcommand and its exact expected reply.
        List<String[]> attacks = List.of(
                new String[] {"dive", "Dive bomb started at you"},
                new String[] {"strafe", "Strafing Run started through you"},
                new String[] {"ambush", "Rift Ambush started at you"},
                new String[] {"voidpull", "Void Pull started on you (creative/spectator players aren't pulled)"});
        for (String[] attack : attacks) {
            // Each attack gets a new server under its own subfolder, so one attack's aftermath
            // cannot count as the next one's hit.
            TestServer arena = TestServer.fight(save.resolve(attack[0]), QUIET, "Steve", 10, 10);
            ServerPlayer steve = arena.player("Steve");
            EnderDragon dragon = arena.dragon();
            assertEquals(attack[1], arena.as("Steve", "/bosslike " + attack[0]));
            // A one-element array is used because the lambda cannot assign a local. The |= keeps
            // the hit recorded once seen, even if Steve's health rises again.
            boolean[] hit = {false};
            // The wait passes only once Steve has dropped below his full 20 health and the dragon
            // is back in HOLDING_PATTERN, meaning the attack has hit and ended. It allows 300
            // ticks at most.
            arena.until(() -> {
                hit[0] |= steve.getHealth() < 20.0F;
                return hit[0]
                        && dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.HOLDING_PATTERN;
            }, 300);
        }
        // Bombard marks a bomb on every fighter.
        TestServer arena = TestServer.fight(save.resolve("bombard"), QUIET, "Steve", 10, 10, "Alex", -15, -15);
        // There are two players, so two bombs are marked, one each.
        assertEquals("Marked 2 breath bomb(s), one per fighter up to maxActiveBombs (creative/spectator players aren't"
                + " targeted)", arena.as("Steve", "/bosslike bombard"));
        // Both players must be hurt within 60 ticks, so the bombs must land on each fighter and
        // not only on the caller.
        arena.until(() -> arena.player("Steve").getHealth() < 20.0F && arena.player("Alex").getHealth() < 20.0F, 60);
    }

    @Test
    void defeatFliesToThePortalAndDiesThereAndKillDiesOnTheSpot() {
        // Steve stands away from the portal so the flight toward it can be observed.
        TestServer arena = TestServer.fight(save.resolve("defeat"), QUIET, "Steve", 20, -20);
        EnderDragon dragon = arena.dragon();
        DragonController fight = arena.controller();
        assertEquals("Dragon defeated: it flies to the exit portal and dies there",
                arena.as("Steve", "/bosslike defeat"));
        // The phase turns to DYING at once, before the retreat begins.
        assertEquals(EnderDragonPhase.DYING, dragon.getPhaseManager().getCurrentPhase().getPhase());
        arena.until(() -> fight.deathRetreat().isActive(), 300);
        // A squared distance under 100 puts the dragon within 10 blocks of the axis at x 0, z 0.
        assertTrue(dragon.getX() * dragon.getX() + dragon.getZ() * dragon.getZ() < 100.0,
                "the retreat starts over the portal");
        assertTrue(arena.player("Steve").messages().contains("§d§lThe Ender Dragon has been defeated!"));
        // The dragon must finish dying within 300 ticks. The asserts after this check that the
        // fight recorded the kill and that Ascension counted one.
        arena.until(dragon::m_213877_, 300);
        assertTrue(arena.end().m_8857_().isEmpty());
        assertTrue(arena.end().getDragonFight().hasPreviouslyKilledDragon());
        assertEquals(1, Ascension.kills(arena.end()));

        // A second, fresh server is used so the kill starts from a live dragon.
        arena = TestServer.fight(save.resolve("kill"), QUIET, "Steve", 20, -20);
        dragon = arena.dragon();
        assertEquals("Dragon killed on the spot (no death animation; use /bosslike defeat for that)",
                arena.as("Steve", "/bosslike kill"));
        // Unlike defeat, the kill has already taken effect when the reply comes back, with no
        // ticks run.
        assertTrue(dragon.m_213877_());
        assertTrue(arena.end().m_8857_().isEmpty());
        assertTrue(arena.end().getDragonFight().hasPreviouslyKilledDragon());
    }

    /** The attacks are refused during a stage change and the Final Stand, once beaten, and with customFight off. */
    @Test
    void forceCommandsRefuseWhileTheFightForbidsThem() {
        // Two-tick transitions keep each stage change short.
        TestServer arena = TestServer.fight(save, QUIET + ", \"transitionTicks\": 2", "Steve", 10, 10);
        String[] refusals = {
                "dive", "error: The dragon can't dive right now (changing stage, Final Stand, beaten, coming out of its"
                        + " rift, or the custom fight is off)",
                "strafe", "error: The dragon can't do a Strafing Run right now (changing stage, Final Stand, beaten,"
                        + " coming out of its rift, no ground under the line, or the custom fight is off)",
                "ambush", "error: The dragon can't do a Rift Ambush right now (changing stage, Final Stand, beaten,"
                        + " coming out of its rift, not in the End, or the custom fight is off)",
                "voidpull", "error: The dragon can't do a Void Pull right now (changing stage, Final Stand, beaten,"
                        + " coming out of its rift, or the custom fight is off)"};
        arena.as("Steve", "/bosslike stage 2");
        // During the pending stage change, the phase stays HOVERING after every refused command.
        assertRefused(arena, refusals, EnderDragonPhase.HOVERING);
        // The two ticks finish the change. Stage 4 then starts the Final Stand, where the attacks
        // are also refused.
        arena.run("tick 2", "as Steve /bosslike stage 4");
        assertRefused(arena, refusals, EnderDragonPhase.HOVERING);

        arena.set("customFight", false);
        // One tick lets the fight react to the setting before the commands are tried.
        arena.run("tick");
        String off = "error: The stage can't be changed now (the dragon is beaten or coming out of its rift, or the"
                + " custom fight is off)";
        assertEquals(off, arena.as("Steve", "/bosslike stage 3"));
        assertEquals("error: The dragon is already beaten or still coming out of its rift, or the custom fight is off",
                arena.as("Steve", "/bosslike defeat"));
        assertRefused(arena, refusals, EnderDragonPhase.HOLDING_PATTERN);

        arena.set("customFight", true);
        // The defeat is accepted once the fight is on again. After it, both stage and attack
        // commands are refused while the dragon is DYING.
        arena.as("Steve", "/bosslike defeat");
        assertEquals(off, arena.as("Steve", "/bosslike stage 2"));
        assertRefused(arena, refusals, EnderDragonPhase.DYING);
    }

    /**
     * Refusals are stored as command and reply pairs at even and odd indices. Each command must
     * give its reply and leave the dragon in the given phase, so a refused command does not start
     * anything.
     */
    private static void assertRefused(TestServer arena, String[] refusals, EnderDragonPhase<?> phase) {
        for (int i = 0; i < refusals.length; i += 2) {
            assertEquals(refusals[i + 1], arena.as("Steve", "/bosslike " + refusals[i]));
            assertEquals(phase, arena.dragon().getPhaseManager().getCurrentPhase().getPhase(), refusals[i]);
        }
    }
}
