package com.bravalor.bosslikeenderdragon.dragon;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Accessor for the rift manager held by the level's dragon fight. */
public interface RiftManagerHolder {
    RiftManager bosslike$riftManager();

    /** The level's rift manager, or {@code null} if the level has no dragon fight holding one. */
    @Nullable
    static RiftManager of(ServerLevel level) {
        // Null when the level has no dragon fight, or its fight does not implement this interface.
        return level.m_8586_() instanceof RiftManagerHolder h ? h.bosslike$riftManager() : null;
    }
}
