// Stand-in for Minecraft 1.20.1's ServerPlayer: a connected player. What the player is told, the damage and
// effects it takes, are recorded and printed by the stand-in server; its motion is applied each tick so
// knockback and pulls show.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    private final String name;
    private final List<String> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public void m_213846_(Component message) {
        messages.add(message.getString());
        serverLevel().getServer().say("[to " + name + "] " + message.getString());
    }

    /** Every message this player was sent, oldest first. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt) {
            serverLevel().getServer().say(String.format("%s took %.1f damage (%s), health %.1f",
                    name, amount, source.getMsgId(), getHealth()));
        }
        return hurt;
    }

    @Override
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        serverLevel().getServer().say(name + " got " + effect);
        return super.m_147207_(effect, source);
    }

    /** A player at 0 health dies and comes back at once on the End's spawn platform. */
    @Override
    protected void tickDeath() {
        serverLevel().getServer().say(name + " died");
        getActiveEffects().clear();
        setHealth(getMaxHealth());
        setDeltaMovement(Vec3.ZERO);
        m_6021_(100.5, 49.0, 0.5);
    }

    /** Applies the player's motion with gravity until it stands on the ground again; walls stop it. */
    @Override
    public void aiStep() {
        Vec3 motion = m_20184_();
        if (isSpectator() || motion.m_82556_() < 1.0E-6) {
            return;
        }
        if (level().m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(getX() + motion.x),
                Mth.m_14107_(getZ() + motion.z)) > getY() + 0.6) {
            // A wall: the player stops at its side.
            motion = new Vec3(0.0, motion.y, 0.0);
        }
        move(motion);
        int ground = level().m_6924_(Heightmap.Types.MOTION_BLOCKING, m_146903_(), m_146907_());
        if (getY() <= ground && motion.y <= 0.0) {
            m_6034_(getX(), Math.max(getY(), ground), getZ());
            setDeltaMovement(Vec3.ZERO);
        } else {
            setDeltaMovement(new Vec3(motion.x * 0.91, (motion.y - 0.08) * 0.98, motion.z * 0.91));
        }
    }
}
