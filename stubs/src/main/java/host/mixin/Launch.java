// Stands in for a loader's launcher main.
package host.mixin;

/** Boots the Mixin host, then runs {@code host.StandInServer} inside the transforming class loader. */
public final class Launch {

    private Launch() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = MixinHost.boot();
        // YUNG's Better End Island's own additions to the fight, when the server is started with that mod.
        if (java.util.List.of(args).contains("betterendisland")) {
            org.spongepowered.asm.mixin.Mixins.addConfiguration("betterendisland.mixins.json");
        }
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("host.StandInServer", true, loader)
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
