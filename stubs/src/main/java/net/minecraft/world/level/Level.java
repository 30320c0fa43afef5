// Stand-in for Minecraft 1.20.1's Level: the shared level API; ServerLevel is the only kind here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("overworld");
    public static final ResourceKey<Level> f_46430_ = ResourceKey.create("the_end");

    protected long gameTime;

    public boolean isClientSide() {
        // Always false in this stub; Minecraft's Level returns whether it is a client level.
        return false;
    }

    public boolean m_5776_() {
        return isClientSide();
    }

    /** Sounds are not heard here. */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        playSound(player, x, y, z, sound, source, volume, pitch);
    }

    public void m_6798_(int type, BlockPos pos, int data) {
    }

    public long getGameTime() {
        return gameTime;
    }

    public long m_46467_() {
        return getGameTime();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return setBlockAndUpdate(pos, state);
    }

    public boolean isLoaded(BlockPos pos) {
        // Checks only the build height here; Minecraft's Level also requires the chunk to be
        // loaded.
        return pos.getY() >= m_141937_() && pos.getY() < m_151558_();
    }

    public boolean m_46749_(BlockPos pos) {
        return isLoaded(pos);
    }
}
