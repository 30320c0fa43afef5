// Stand-in for Minecraft 1.20.1's AreaEffectCloud: a growing cloud that applies its effects to living entities inside.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class AreaEffectCloud extends Entity {
    private static final int WAIT_TIME = 20;
    private static final int REAPPLICATION_DELAY = 20;

    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private @Nullable LivingEntity owner;
    private float radius = 3.0F;
    private float radiusPerTick;
    private int duration = 600;

    public AreaEffectCloud(EntityType<AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        m_6034_(x, y, z);
    }

    public void m_19718_(@Nullable LivingEntity owner) {
        this.owner = owner;
    }

    /**
     * The particle is dropped here, with an empty body, while vanilla's cloud stores and shows it.
     */
    public void m_19724_(ParticleOptions particle) {
    }

    public void m_19712_(float radius) {
        this.radius = radius;
    }

    public float m_19743_() {
        return radius;
    }

    public void m_19734_(int duration) {
        this.duration = duration;
    }

    public void m_19738_(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void m_19716_(MobEffectInstance effect) {
        effects.add(effect);
    }

    /** After the wait, every 5 ticks the effects reach the living entities inside the radius. */
    @Override
    public void tick() {
        if (f_19797_ >= WAIT_TIME + duration) {
            remove();
            return;
        }
        radius += radiusPerTick;
        if (radius <= 0.0F) {
            remove();
            return;
        }
        if (f_19797_ < WAIT_TIME || f_19797_ % 5 != 0) {
            return;
        }
        victims.values().removeIf(until -> f_19797_ >= until);
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, m_20191_().m_82377_(radius, 1.0, radius))) {
            double dx = living.getX() - getX();
            double dz = living.getZ() - getZ();
            if (living == owner || victims.containsKey(living) || dx * dx + dz * dz > radius * radius) {
                continue;
            }
            victims.put(living, f_19797_ + REAPPLICATION_DELAY);
            for (MobEffectInstance effect : effects) {
                if (effect.getEffect() == MobEffects.f_19602_) {
                    // Instant damage hurts every living target here, undead included, while
                    // vanilla's instant damage heals undead targets.
                    living.hurt(m_269291_().indirectMagic(owner), (int) (0.5 * (6 << effect.getAmplifier()) + 0.5));
                } else {
                    living.m_147207_(effect, this);
                }
            }
        }
    }
}
