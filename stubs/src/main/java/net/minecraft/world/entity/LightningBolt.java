// Stand-in for Minecraft 1.20.1's LightningBolt: here only ever visual; it lasts a few ticks.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    public LightningBolt(EntityType<LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) {
    }

    @Override
    public void tick() {
        if (f_19797_ >= 5) {
            remove();
        }
    }
}
