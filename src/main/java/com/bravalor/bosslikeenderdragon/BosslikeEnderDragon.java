package com.bravalor.bosslikeenderdragon;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bosslike Ender Dragon: entry point holding the mod id, the logger and the
 * current config.
 */
public final class BosslikeEnderDragon {
    public static final String MOD_ID = "bosslikeenderdragon";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Starts non-null, so config() has a value even before init() runs.
     */
    private static OverhaulConfig config = new OverhaulConfig();

    private BosslikeEnderDragon() {
    }

    /** Loads the config file at startup.
     * If it can't be used, the mod falls back to the default settings
     * until the file is fixed and /bosslike reload is run. */
    public static void init() {
        if (!reloadConfig()) {
            LOGGER.warn("Using the default settings until the config file is fixed (then /bosslike reload)");
            // Only at startup does a failed load swap in defaults; a failed /bosslike reload keeps
            // whatever is loaded.
            config = OverhaulConfig.defaults();
        }
        LOGGER.info("Bosslike Ender Dragon loaded");
    }

    public static OverhaulConfig config() {
        return config;
    }

    /**
     * Re-reads the config file (used by {@code /bosslike reload}).
     * Returns whether the file could be used. If it couldn't, the
     * current settings are kept.
     */
    public static boolean reloadConfig() {
        OverhaulConfig loaded = OverhaulConfig.load();
        // A null load leaves the current config untouched.
        if (loaded == null) return false;
        config = loaded;
        return true;
    }

    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
