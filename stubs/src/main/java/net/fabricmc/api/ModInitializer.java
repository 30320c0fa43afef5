// Stand-in for Fabric Loader's ModInitializer: a "main" entrypoint, run once when the mod loads.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
