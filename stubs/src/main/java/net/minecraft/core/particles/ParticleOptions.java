// Stand-in for Minecraft 1.20.1's ParticleOptions: what a particle effect is (particles are not shown here).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
