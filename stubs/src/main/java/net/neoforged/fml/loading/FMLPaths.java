// Stand-in for NeoForge's FMLPaths: the game's folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.Objects;

public enum FMLPaths {
    CONFIGDIR;

    /** Set by FMLLoader.setup. */
    Path path;

    public Path get() {
        return Objects.requireNonNull(path, "FMLLoader.setup has not run");
    }
}
