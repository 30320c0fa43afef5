// Stand-in for Minecraft 1.20.1's Player: a living entity in a game mode; creative and spectator players take no damage.
package net.minecraft.world.entity.player;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** The host's game modes. */
    public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }

    private GameMode gameMode = GameMode.SURVIVAL;

    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level, 20.0);
    }

    public GameMode gameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameMode.CREATIVE;
    }

    public boolean m_7500_() {
        return isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameMode.SPECTATOR;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Minecraft still lets damage that bypasses invulnerability, such as the void, hurt
        // creative players; this stub refuses every source.
        if (isCreative() || isSpectator()) {
            return false;
        }
        return super.hurt(source, amount);
    }
}
