// Stand-in for Minecraft 1.20.1's EntityType: an entity kind with its size, name and factory.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class EntityType<T extends Entity> {
    /**
     * Only the seven types declared below are registered here, each keyed by its bare id without
     * the minecraft namespace.
     */
    private static final Map<String, EntityType<?>> BY_ID = new HashMap<>();

    public static final EntityType<EnderDragon> f_20565_ = register("ender_dragon", 16.0F, 8.0F, EnderDragon::new);
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal", 2.0F, 2.0F, EndCrystal::new);
    public static final EntityType<EndCrystal> f_20564_ = END_CRYSTAL;
    public static final EntityType<LightningBolt> f_20465_ = register("lightning_bolt", 0.0F, 0.0F, LightningBolt::new);
    public static final EntityType<DragonFireball> DRAGON_FIREBALL = register("dragon_fireball", 1.0F, 1.0F, DragonFireball::new);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", 6.0F, 0.5F, AreaEffectCloud::new);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", 0.5F, 0.5F, ExperienceOrb::new);
    public static final EntityType<ServerPlayer> PLAYER = register("player", 0.6F, 1.8F, null);

    private final String id;
    private final float width;
    private final float height;
    private final @Nullable BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String id, float width, float height, @Nullable BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, float width, float height,
            @Nullable BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(id, width, height, factory);
        BY_ID.put(id, type);
        return type;
    }

    /** The type saved under this id, or null. */
    public static @Nullable EntityType<?> byId(String id) {
        // Unlike Minecraft's EntityType.byString, which returns an Optional, this stub gives null
        // for an unknown id.
        return BY_ID.get(id);
    }

    public String id() {
        return id;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public @Nullable T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public @Nullable T m_20615_(Level level) {
        return create(level);
    }

    public Component getDescription() {
        return Component.translatable("entity.minecraft." + id);
    }

    public Component m_20676_() {
        return getDescription();
    }
}
