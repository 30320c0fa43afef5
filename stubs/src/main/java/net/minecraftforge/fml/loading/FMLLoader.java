// Stand-in for Forge's FMLLoader: how the game was launched (production or development).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.util.Set;

import net.minecraftforge.fml.ModList;

public final class FMLLoader {
    private static boolean production;

    private FMLLoader() {
    }

    /** Host: the config folder, whether this is a development environment, and the ids of the loaded mods. */
    public static void setup(Path configDir, boolean development, Set<String> modIds) {
        FMLPaths.CONFIGDIR.path = configDir;
        production = !development;
        ModList.setLoaded(modIds);
    }

    public static boolean isProduction() {
        return production;
    }
}
