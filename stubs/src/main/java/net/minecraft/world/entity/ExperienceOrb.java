// Stand-in for Minecraft 1.20.1's ExperienceOrb: experience dropped in the world (it is not picked up here).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public int getValue() {
        return value;
    }

    /** Drops the given amount of experience as one orb at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        ExperienceOrb orb = new ExperienceOrb(EntityType.EXPERIENCE_ORB, level);
        orb.value = amount;
        orb.m_7678_(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        level.addFreshEntity(orb);
        level.getServer().say(amount + " experience dropped at " + orb.m_20183_().m_123344_());
    }
}
