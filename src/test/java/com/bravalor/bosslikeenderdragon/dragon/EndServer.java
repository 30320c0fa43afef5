package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import host.Loaders;
import host.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The stand-in server with the mod loaded on Forge, as a user starts it: the settings given are written to the
 * config file first; Steve is in the End. Test fixture only.
 */
final class EndServer {
    final StandInServer server;
    private final Path config;

    /** settings: JSON members for the config file, e.g. {@code "firstDragonSummoning": false}. */
    EndServer(Path dir, String settings, String... otherMods) {
        config = dir.resolve("config").resolve("bosslikeenderdragon.json5");
        try {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "{\"configVersion\": " + OverhaulConfig.CURRENT_VERSION
                    + (settings.isEmpty() ? "" : ", " + settings) + "}");
            Loaders.load("forge", config.getParent(), Set.of(otherMods));
            server = new StandInServer("forge", dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        run("join Steve");
    }

    /** Console lines, one after another. */
    void run(String... lines) {
        try {
            for (String line : lines) {
                server.run(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Edits one setting in the config file, then {@code /bosslike reload}. */
    void set(String key, Object value) {
        try {
            Files.writeString(config, Files.readString(config)
                    .replaceFirst("\"" + key + "\": [^,\\n]*", "\"" + key + "\": " + value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        run("/bosslike reload");
    }

    ServerLevel end() {
        return server.end();
    }

    List<String> messages() {
        return server.player("Steve").messages();
    }

    /** Ticks one at a time until the condition holds (at most max ticks); true if it did. */
    boolean tickUntil(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            server.tick(1);
        }
        return condition.getAsBoolean();
    }

    List<? extends EnderDragon> dragons() {
        return end().m_8857_();
    }

    PillarLayout.@Nullable Saved layout() {
        return Platform.get().pillarLayout(end());
    }

    /** The mod's own respawn boss bar, held by the fight's respawn animation (null while it shows none). */
    @Nullable ServerBossEvent respawnBar() {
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

    /** The exit portal's podium centre. */
    BlockPos portal() {
        return end().getDragonFight().exitPortal();
    }

    List<SpikeFeature.EndSpike> spikes() {
        return SpikeFeature.m_66858_(end());
    }

    /** Spikes as "x,z r h guarded" lines, for comparing layouts. */
    static List<String> describe(List<SpikeFeature.EndSpike> spikes) {
        List<String> lines = new ArrayList<>();
        for (SpikeFeature.EndSpike s : spikes) {
            lines.add(s.m_66886_() + "," + s.m_66893_() + " r" + s.m_66896_() + " h" + s.m_66899_() + (s.m_66902_() ? " guarded" : ""));
        }
        return lines;
    }

    List<EndCrystal> crystals(AABB box) {
        return end().getEntitiesOfClass(EndCrystal.class, box);
    }

    /** Crystals within a few blocks of the exit portal. */
    List<EndCrystal> portalCrystals() {
        return crystals(new AABB(portal()).m_82400_(5.0));
    }

    /** How many blocks of any of these kinds lie in the box. */
    int count(BlockPos from, BlockPos to, Block... kinds) {
        int n = 0;
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            for (Block kind : kinds) {
                if (end().m_8055_(pos).m_60713_(kind)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The positions of dragon eggs in the podium's column. */
    List<BlockPos> eggs() {
        List<BlockPos> eggs = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(portal().m_7918_(-4, -2, -4), portal().m_7918_(4, 40, 4))) {
            if (end().m_8055_(pos).m_60713_(Blocks.f_50260_)) {
                eggs.add(pos);
            }
        }
        return eggs;
    }
}
