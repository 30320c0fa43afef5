package com.bravalor.bosslikeenderdragon.dragon;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import host.Loaders;
import host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** A new End on the stand-in server (forge) with a dragon up, driven by console lines; what it prints is kept. */
final class Arena {
    /** The switches for every attack the dragon starts on its own, off. */
    static final String QUIET = "\"guardianDiveChance\": 0, \"enragedDiveChance\": 0, \"desperateDiveChance\": 0,"
            + " \"vanillaChargeBecomesDive\": false, \"breathBombardment\": false, \"maxTicksBetweenPerches\": 0,"
            + " \"breathSweep\": false, \"chargeBreathTrail\": false, \"crystalRage\": false";

    final StandInServer server;
    final Path config;
    /** Everything printed since the arena opened: console replies, damage, the mod's log. */
    final StringBuilder log = new StringBuilder();
    private String lastOutput = "";

    /** settings: JSON members added to a config without the first-dragon summoning; players stand at x, z pairs. */
    Arena(Path save, String settings, Object... players) {
        config = save.resolve("config").resolve("bosslikeenderdragon.json5");
        server = quietly(() -> {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "{\"configVersion\": 22, \"firstDragonSummoning\": false, \"debugLogging\": true"
                    + (settings.isEmpty() ? "" : ", " + settings) + "}");
            Loaders.load("forge", config.getParent(), Set.of());
            return new StandInServer("forge", save);
        });
        for (int i = 0; i < players.length; i += 3) {
            join((String) players[i], (Integer) players[i + 1], (Integer) players[i + 2]);
        }
        until(() -> !end().m_8857_().isEmpty(), 100);
    }

    /** A player joins and stands on the island at x, z. */
    void join(String name, int x, int z) {
        run("join " + name, "tp " + name + " " + x + " " + (61 - (x * x + z * z) / 800) + " " + z);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        quietly(() -> {
            for (String line : lines) {
                server.run(line);
            }
            return null;
        });
        return lastOutput;
    }

    /** Ticks until done holds; fails after max ticks. */
    void until(BooleanSupplier done, int max) {
        for (int t = 0; t < max && !done.getAsBoolean(); t++) {
            run("tick");
        }
        assertTrue(done.getAsBoolean(), "not within " + max + " ticks; the server said:\n" + tail());
    }

    /** Runs the lines as the player (commands) and returns the last chat message it got. */
    String as(String player, String command) {
        run("as " + player + " " + command);
        List<String> messages = player(player).messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** Rewrites one setting in the config file and reloads it from the console. */
    void set(String key, Object value) {
        quietly(() -> {
            String text = Files.readString(config)
                    .replaceAll("\"" + key + "\":\\s*[^,\\n}]+", "\"" + key + "\": " + value);
            assertTrue(text.contains("\"" + key + "\": " + value), key);
            Files.writeString(config, text);
            return null;
        });
        if (!run("/bosslike reload").contains("Reloaded")) {
            fail("reload failed:\n" + tail());
        }
    }

    ServerLevel end() {
        return server.end();
    }

    EnderDragon dragon() {
        return end().m_8857_().get(0);
    }

    DragonController controller() {
        return ((DragonControllerHolder) dragon()).bosslike$getController();
    }

    ServerPlayer player(String name) {
        return server.player(name);
    }

    /** The experience dropped in the box. */
    int xp(AABB box) {
        return end().getEntitiesOfClass(ExperienceOrb.class, box).stream().mapToInt(ExperienceOrb::getValue).sum();
    }

    AABB around(String player) {
        return new AABB(player(player).m_20183_()).m_82400_(1.0);
    }

    /** Over the exit portal's podium, where the XP lands after a death retreat when nobody earned a share. */
    AABB podium() {
        int top = end().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
        return new AABB(-1, top - 1, -1, 2, top + 3, 2);
    }

    /** No dragon in the End, not even a dying one. */
    boolean dragonGone() {
        return end().getEntitiesOfClass(EnderDragon.class, new AABB(-999, -999, -999, 999, 999, 999)).isEmpty();
    }

    String tail() {
        return log.substring(Math.max(0, log.length() - 4000));
    }

    private interface Job<T> {
        T run() throws IOException;
    }

    private <T> T quietly(Job<T> job) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            return job.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            System.setOut(out);
            lastOutput = bytes.toString(StandardCharsets.UTF_8);
            log.append(lastOutput);
        }
    }
}
