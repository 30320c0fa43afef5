package com.bravalor.bosslikeenderdragon.test;

import host.mixin.MixinHost;
import org.junit.platform.launcher.LauncherInterceptor;

/**
 * Boots the Mixin host and runs the JUnit launcher with its class loader as the context class
 * loader, so test classes, and everything they touch, load with the mod's mixins applied.
 */
public class MixinLauncherInterceptor implements LauncherInterceptor {

    private final ClassLoader loader = MixinHost.boot();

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
