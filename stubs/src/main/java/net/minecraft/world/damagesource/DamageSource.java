// Stand-in for Minecraft 1.20.1's DamageSource: a damage type, its tags, and the entity behind the hit.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Set<TagKey<DamageType>> tags;
    private final @Nullable Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Set<TagKey<DamageType>> tags, @Nullable Entity causingEntity) {
        this.type = type;
        this.tags = tags;
        this.causingEntity = causingEntity;
    }

    /** The entity responsible: the attacker, or a projectile's owner. */
    public @Nullable Entity getEntity() {
        return causingEntity;
    }

    public @Nullable Entity m_7639_() {
        return getEntity();
    }

    public boolean m_19390_() {
        return causingEntity instanceof Player player && player.m_7500_();
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return is(tag);
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type == key;
    }

    /**
     * Gives the key's path, such as fly_into_wall, while vanilla gives the type's message id,
     * which differs for some types (flyIntoWall).
     */
    public String getMsgId() {
        return type.location().getPath();
    }
}
