// Stand-in for Minecraft 1.20.1's ChunkGenerator: handed to features, which do not use it here.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
