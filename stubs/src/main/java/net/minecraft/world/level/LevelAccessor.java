// Stand-in for Minecraft 1.20.1's LevelAccessor: a level as world generation and the mod see it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter {
    /** Level events are client effects; nothing shows here. */
    default void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    default void m_46796_(int type, BlockPos pos, int data) {
    }

    RandomSource m_213780_();
}
