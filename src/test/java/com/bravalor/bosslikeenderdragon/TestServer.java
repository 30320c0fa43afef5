package com.bravalor.bosslikeenderdragon;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;
import com.bravalor.bosslikeenderdragon.dragon.RespawnAnimation;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import host.Loaders;
import host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The stand-in server with the mod loaded, as a user starts it, driven by console lines; everything it prints is
 * kept. Test fixture only.
 */
public final class TestServer {
    /** The setting by which vanilla's fight creates the first dragon (no summoning intro). */
    public static final String NO_INTRO = "\"firstDragonSummoning\": false";
    /** The switches for every attack the dragon starts on its own, off. */
    public static final String QUIET = "\"guardianDiveChance\": 0, \"enragedDiveChance\": 0,"
            + " \"desperateDiveChance\": 0, \"vanillaChargeBecomesDive\": false, \"breathBombardment\": false,"
            + " \"maxTicksBetweenPerches\": 0, \"breathSweep\": false, \"chargeBreathTrail\": false,"
            + " \"crystalRage\": false";

    /** The mod's config file in the save's config folder. */
    public final Path config;
    /** Everything printed since the server started: the start, console replies, damage, the mod's log. */
    public final StringBuilder log = new StringBuilder();
    private StandInServer server;

    private TestServer(String loader, Path save, @Nullable String settings, String... mods) {
        config = save.resolve("config").resolve("bosslikeenderdragon.json5");
        capture(() -> {
            if (settings != null) {
                Files.createDirectories(config.getParent());
                Files.writeString(config, "{\"configVersion\": " + OverhaulConfig.CURRENT_VERSION
                        + (settings.isEmpty() ? "" : ", " + settings) + "}");
            }
            Loaders.load(loader, config.getParent(), Set.of(mods));
            server = new StandInServer(loader, save);
        });
    }

    /**
     * Writes the settings (JSON members, e.g. {@code "firstDragonSummoning": false}) as the config file, unless
     * null (the mod then writes its defaults), loads the mod as the loader does with the other mods named, and
     * starts the server on the save folder. Nobody has joined.
     */
    public static TestServer start(String loader, Path save, @Nullable String settings, String... mods) {
        return new TestServer(loader, save, settings, mods);
    }

    /**
     * A fight on Forge: the settings added to a config without the summoning intro and with the debug log; players
     * stand on the island at x, z pairs ({@code "Steve", 10, 10, ...}); returns once the dragon is up.
     */
    public static TestServer fight(Path save, String settings, Object... players) {
        TestServer fight = start("forge", save, NO_INTRO + ", \"debugLogging\": true"
                + (settings.isEmpty() ? "" : ", " + settings));
        for (int i = 0; i < players.length; i += 3) {
            fight.join((String) players[i], (Integer) players[i + 1], (Integer) players[i + 2]);
        }
        fight.until(() -> !fight.dragons().isEmpty(), 100);
        return fight;
    }

    /** A player joins and stands on the island at x, z. */
    public void join(String name, int x, int z) {
        run("join " + name, "tp " + name + " " + x + " " + (61 - (x * x + z * z) / 800) + " " + z);
    }

    /** Runs console lines, one after another, and returns what they printed. */
    public String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                server.run(line);
            }
        });
    }

    /** Runs the command as the player and returns the last chat message the player got. */
    public String as(String player, String command) {
        run("as " + player + " " + command);
        List<String> messages = player(player).messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** Rewrites one setting in the config file, then {@code /bosslike reload}, which must succeed; returns its reply. */
    public String set(String key, Object value) {
        capture(() -> {
            String text = Files.readString(config)
                    .replaceAll("\"" + key + "\":\\s*[^,\\n}]+", "\"" + key + "\": " + value);
            assertTrue(text.contains("\"" + key + "\": " + value), key);
            Files.writeString(config, text);
        });
        String reply = run("/bosslike reload");
        if (!reply.contains("Reloaded")) {
            fail("reload failed:\n" + tail());
        }
        return reply;
    }

    /** Ticks one at a time until the condition holds (at most max ticks); true if it did. */
    public boolean tickUntil(BooleanSupplier condition, int max) {
        for (int t = 0; t < max && !condition.getAsBoolean(); t++) {
            run("tick");
        }
        return condition.getAsBoolean();
    }

    /** Ticks until done holds; fails after max ticks. */
    public void until(BooleanSupplier done, int max) {
        assertTrue(tickUntil(done, max), () -> "not within " + max + " ticks; the server said:\n" + tail());
    }

    /** The last few thousand characters printed. */
    public String tail() {
        return log.substring(Math.max(0, log.length() - 4000));
    }

    public ServerLevel end() {
        return server.end();
    }

    public ServerPlayer player(String name) {
        return server.player(name);
    }

    public List<? extends EnderDragon> dragons() {
        return end().m_8857_();
    }

    public EnderDragon dragon() {
        return dragons().get(0);
    }

    public DragonController controller() {
        return ((DragonControllerHolder) dragon()).bosslike$getController();
    }

    /** The experience dropped in the box. */
    public int xp(AABB box) {
        return end().getEntitiesOfClass(ExperienceOrb.class, box).stream().mapToInt(ExperienceOrb::getValue).sum();
    }

    public AABB around(String player) {
        return new AABB(player(player).m_20183_()).m_82400_(1.0);
    }

    /** Over the exit portal's podium, where the XP lands after a death retreat when nobody earned a share. */
    public AABB podium() {
        int top = end().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
        return new AABB(-1, top - 1, -1, 2, top + 3, 2);
    }

    /** The exit portal's podium centre. */
    public BlockPos portal() {
        return end().getDragonFight().exitPortal();
    }

    public List<SpikeFeature.EndSpike> spikes() {
        return SpikeFeature.m_66858_(end());
    }

    /** Spikes as "x,z r h guarded" lines, for comparing layouts. */
    public static List<String> describe(List<SpikeFeature.EndSpike> spikes) {
        List<String> lines = new ArrayList<>();
        for (SpikeFeature.EndSpike s : spikes) {
            lines.add(s.m_66886_() + "," + s.m_66893_() + " r" + s.m_66896_() + " h" + s.m_66899_()
                    + (s.m_66902_() ? " guarded" : ""));
        }
        return lines;
    }

    public PillarLayout.@Nullable Saved layout() {
        return Platform.get().pillarLayout(end());
    }

    public List<EndCrystal> crystals(AABB box) {
        return end().getEntitiesOfClass(EndCrystal.class, box);
    }

    /** Crystals within a few blocks of the exit portal. */
    public List<EndCrystal> portalCrystals() {
        return crystals(new AABB(portal()).m_82400_(5.0));
    }

    /** The positions of dragon eggs in the podium's column. */
    public List<BlockPos> eggs() {
        List<BlockPos> eggs = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(portal().m_7918_(-4, -2, -4), portal().m_7918_(4, 40, 4))) {
            if (end().m_8055_(pos).m_60713_(Blocks.f_50260_)) {
                eggs.add(pos);
            }
        }
        return eggs;
    }

    /** The mod's own respawn boss bar, held by the fight's respawn animation (null while it shows none). */
    public @Nullable ServerBossEvent respawnBar() {
        try {
            for (Field animation : EndDragonFight.class.getDeclaredFields()) {
                if (animation.getType() == RespawnAnimation.class) {
                    animation.setAccessible(true);
                    for (Field bar : RespawnAnimation.class.getDeclaredFields()) {
                        if (bar.getType() == ServerBossEvent.class) {
                            bar.setAccessible(true);
                            return (ServerBossEvent) bar.get(animation.get(end().getDragonFight()));
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("The dragon fight holds no respawn animation");
    }

    private interface Job {
        void run() throws IOException;
    }

    /** Runs the job with System.out caught, keeps what it printed in the log and returns it. */
    private String capture(Job job) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String printed;
        try {
            job.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            System.setOut(out);
            printed = bytes.toString(StandardCharsets.UTF_8);
            log.append(printed);
        }
        return printed;
    }
}
