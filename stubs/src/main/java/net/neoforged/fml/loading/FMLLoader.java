// Stand-in for NeoForge's FMLLoader: the current launch, and whether it is production or development.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

import net.neoforged.fml.ModList;

import org.jspecify.annotations.Nullable;

public final class FMLLoader {
    private static @Nullable FMLLoader current;

    private final boolean production;

    private FMLLoader(boolean production) {
        this.production = production;
    }

    /** Host: the config folder, whether this is a development environment, and the ids of the loaded mods. */
    public static void setup(Path configDir, boolean development, Set<String> modIds) {
        FMLPaths.CONFIGDIR.path = configDir;
        current = new FMLLoader(!development);
        ModList.setLoaded(modIds);
    }

    public static FMLLoader getCurrent() {
        return Objects.requireNonNull(current, "FMLLoader.setup has not run");
    }

    public boolean isProduction() {
        return production;
    }
}
