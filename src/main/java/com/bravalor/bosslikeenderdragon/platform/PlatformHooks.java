package com.bravalor.bosslikeenderdragon.platform;

import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Loader-specific services. Kill counts and pillar layouts are stored separately for each
 * dimension, keyed by its ServerLevel.
 */
public interface PlatformHooks {
    /** The loader config directory. */
    Path configDir();

    /** True when running in a dev environment. */
    boolean isDevelopment();

    /** True when the given mod id is present. */
    boolean isModLoaded(String modId);

    /** The cumulative dragon-kill counter for a dimension. */
    int dragonKills(ServerLevel level);

    /**
     * Overwrites the stored counter, so callers pass the new cumulative total.
     */
    void setDragonKills(ServerLevel level, int kills);

    /** The generated pillar layout for a dimension, or null if none is saved. */
    PillarLayout.@Nullable Saved pillarLayout(ServerLevel level);

    /**
     * layout must be non-null. Only the getter can yield null.
     */
    void setPillarLayout(ServerLevel level, PillarLayout.Saved layout);
}
