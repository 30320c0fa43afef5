package com.bravalor.bosslikeenderdragon.dragon;

import org.jspecify.annotations.Nullable;

/** Gives access to the {@link DragonController} attached to a dragon. */
public interface DragonControllerHolder {
    /**
     * Non-null counterpart of bosslike$getControllerIfCreated, which may return null.
     */
    DragonController bosslike$getController();

    /** The controller only if it has already been created, otherwise null. */
    @Nullable
    DragonController bosslike$getControllerIfCreated();
}
