package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.platform.Platform;

import net.minecraft.server.level.ServerLevel;

/** Dragon Ascension: the ascension level is the stored dragon-kill count, shown as stars. */
public final class Ascension {
    private Ascension() {
    }

    /** The current ascension level: the stored dragon kills. */
    public static int kills(ServerLevel level) {
        return Platform.get().dragonKills(level);
    }

    /** Forces the dragon-kill count (clamped at 0). */
    public static void setKills(ServerLevel level, int kills) {
        // Negative counts are stored as 0, so a set never drives the level below zero.
        Platform.get().setDragonKills(level, Math.max(0, kills));
    }

    /** "" at ascension 0, otherwise a leading space and one star per level (" ★", " ★★", ...). */
    public static String stars(int level) {
        // Example: level 3 gives " ★★★"; any level at or below 0 gives "", same as 0.
        return level <= 0 ? "" : " " + "★".repeat(level);
    }
}
