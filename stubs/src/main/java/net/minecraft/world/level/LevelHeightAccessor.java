// Stand-in for Minecraft 1.20.1's LevelHeightAccessor: the build height limits.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141937_();

    /** The newer name of m_141937_ (getMinBuildHeight). */
    default int getMinY() {
        return m_141937_();
    }

    int m_151558_();
}
