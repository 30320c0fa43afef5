// Stand-in for Minecraft 1.20.1's Mob: a living entity that may have its AI switched off.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** The only mob here is the dragon, whose base max health is 200. */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level, 200.0);
    }

    public boolean isNoAi() {
        return false;
    }
}
