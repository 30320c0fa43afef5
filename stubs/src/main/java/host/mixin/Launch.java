// Stands in for a loader's launcher main.
package host.mixin;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** Boots the Mixin host, then runs {@code host.StandInServer} inside the transforming class loader. */
public final class Launch {

    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = MixinHost.boot();
        // YUNG's Better End Island's own additions to the fight, when the server is started with that mod.
        if (List.of(args).contains("betterendisland")) {
            Mixins.addConfiguration("betterendisland.mixins.json");
        }
        // The first class through the loader prepares the configs; the audit then loads every mixin target,
        // so a missing injection point stops the start.
        Class<?> server = Class.forName("host.StandInServer", false, loader);
        MixinEnvironment.getCurrentEnvironment().audit();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            server.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
