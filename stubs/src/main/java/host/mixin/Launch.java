// Stands in for a loader's launcher main.
package host.mixin;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixins;

/** Boots the Mixin host, loads the mod, then runs {@code host.StandInServer}, inside the transforming class loader. */
public final class Launch {

    private Launch() {
    }

    /** Arguments: the loader (fabric, forge or neoforge), the save folder, then other mod ids to report loaded. */
    public static void main(String[] args) throws Throwable {
        if (args.length < 2 || !List.of("fabric", "forge", "neoforge").contains(args[0])) {
            System.out.println("usage: <fabric|forge|neoforge> <save folder> [other mod ids...]");
            return;
        }
        ClassLoader loader = MixinHost.boot();
        // YUNG's Better End Island's own additions to the fight, when the server is started with that mod.
        if (List.of(args).contains("betterendisland")) {
            Mixins.addConfiguration("betterendisland.mixins.json");
        }
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // The loader loads the mod, and with it the mixin configs, before any of the game's classes.
            Class.forName("host.Loaders", true, loader).getMethod("load", String.class, Path.class, Set.class)
                    .invoke(null, args[0], Path.of(args[1]).resolve("config"),
                            Set.copyOf(List.of(args).subList(2, args.length)));
            Class.forName("host.StandInServer", true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
