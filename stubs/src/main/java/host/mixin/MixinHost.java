// Stands in for a loader's Mixin bootstrap.
package host.mixin;

import java.lang.reflect.Method;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** Boots Mixin once; the loaders add the mod's configs. Shared by the stand-in server and the tests. */
public final class MixinHost {

    private static final TransformingClassLoader LOADER =
            new TransformingClassLoader(MixinHost.class.getClassLoader());
    private static boolean booted;

    private MixinHost() {
    }

    static TransformingClassLoader loader() {
        return LOADER;
    }

    /** Boots Mixin on the first call; returns the class loader that applies the mixins. */
    public static synchronized ClassLoader boot() {
        if (!booted) {
            MixinBootstrap.init();
            MixinExtrasBootstrap.init();
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start the Mixin DEFAULT phase", e);
            }
            booted = true;
        }
        return LOADER;
    }
}
