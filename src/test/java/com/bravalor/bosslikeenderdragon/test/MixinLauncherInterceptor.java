package com.bravalor.bosslikeenderdragon.test;

import host.mixin.MixinHost;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.platform.launcher.LauncherInterceptor;

/**
 * Boots the Mixin host, adds the mixin configs that the mod's metadata names for each loader the tests start (as
 * each loader's launcher does, before any test class loads), and runs the JUnit launcher with the host's class loader
 * as the context class loader, so test classes, and everything they touch, load with the mod's mixins applied.
 */
public class MixinLauncherInterceptor implements LauncherInterceptor {

    private final ClassLoader loader = MixinHost.boot();

    public MixinLauncherInterceptor() throws ReflectiveOperationException {
        Method addMixinConfigs = Class.forName("host.Loaders", true, loader).getMethod("addMixinConfigs", String.class);
        for (String modLoader : List.of("fabric", "forge", "neoforge")) {
            addMixinConfigs.invoke(null, modLoader);
        }
    }

    @Override
    public <T> T intercept(Invocation<T> invocation) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return invocation.proceed();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {
    }
}
