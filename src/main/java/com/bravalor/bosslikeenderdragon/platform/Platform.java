package com.bravalor.bosslikeenderdragon.platform;

/** Static access point for {@link PlatformHooks}; the entrypoint installs it first. */
public final class Platform {
    private static PlatformHooks hooks;

    private Platform() {
    }

    /** Installs the loader's hooks. */
    public static void install(PlatformHooks platformHooks) {
        // A later call replaces the earlier hooks.
        hooks = platformHooks;
    }

    /**
     * Throws instead of returning null, so a call made before install fails at once with a clear
     * message.
     */
    public static PlatformHooks get() {
        if (hooks == null) {
            throw new IllegalStateException("The mod loader's platform hooks were never installed");
        }
        return hooks;
    }
}
