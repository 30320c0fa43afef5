// Stand-in for Minecraft 1.20.1's FeatureConfiguration: what a feature is placed with.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
