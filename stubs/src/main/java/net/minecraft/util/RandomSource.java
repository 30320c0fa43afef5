// Stand-in for Minecraft 1.20.1's RandomSource: a seeded random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

/**
 * This is a final class over java.util.Random, while in vanilla RandomSource is an interface with
 * several implementations.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource m_216335_(long seed) {
        return new RandomSource(seed);
    }

    /** A source with a fresh random seed. */
    public static RandomSource create() {
        return new RandomSource(new Random().nextLong());
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public int m_188503_(int bound) {
        return nextInt(bound);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public long m_188505_() {
        return nextLong();
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public float m_188501_() {
        return nextFloat();
    }

    public double nextDouble() {
        return random.nextDouble();
    }

    public double m_188500_() {
        return nextDouble();
    }

    public boolean m_188499_() {
        return random.nextBoolean();
    }

    public double m_188583_() {
        return random.nextGaussian();
    }
}
