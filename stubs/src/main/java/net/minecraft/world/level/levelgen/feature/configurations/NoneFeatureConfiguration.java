// Stand-in for Minecraft 1.20.1's NoneFeatureConfiguration: no configuration.
package net.minecraft.world.level.levelgen.feature.configurations;

public final class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();

    private NoneFeatureConfiguration() {
    }
}
