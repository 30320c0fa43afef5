// Stand-in for Fabric Loader's FabricLoader: the loader's folders, mode and mod list.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private @Nullable Path configDir;
    private boolean development;
    private Set<String> modIds = Set.of();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Host: the config folder, whether this is a development environment, and the ids of the loaded mods. */
    public static void setup(Path configDir, boolean development, Set<String> modIds) {
        INSTANCE.configDir = configDir;
        INSTANCE.development = development;
        INSTANCE.modIds = Set.copyOf(modIds);
    }

    public Path getConfigDir() {
        return Objects.requireNonNull(configDir, "FabricLoader.setup has not run");
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public boolean isModLoaded(String modId) {
        return modIds.contains(modId);
    }
}
