// Stand-in for NeoForge's ModList: which mods are loaded.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private Set<String> modIds = Set.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by FMLLoader.setup. */
    public static void setLoaded(Set<String> modIds) {
        INSTANCE.modIds = Set.copyOf(modIds);
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
