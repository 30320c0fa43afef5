// Stand-in for Minecraft 1.20.1's LivingEntity: health, attributes, effects, and dying.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private ItemStack mainHand = ItemStack.EMPTY;
    private float health;
    protected int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level, double maxHealth) {
        super(type, level);
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(maxHealth));
        attributes.put(Attributes.f_22278_, new AttributeInstance(Attributes.f_22278_.getDefaultValue()));
        setHealth(getMaxHealth());
    }

    @Override
    public void tick() {
        aiStep();
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    public void aiStep() {
    }

    /** Vanilla's dying: removed 20 ticks after health reached 0. */
    protected void tickDeath() {
        if (++deathTime >= 20) {
            remove();
        }
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public float getHealth() {
        return health;
    }

    public float m_21223_() {
        return getHealth();
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public void m_21153_(float health) {
        setHealth(health);
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    public float m_21233_() {
        return getMaxHealth();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean m_21224_() {
        return isDeadOrDying();
    }

    public @Nullable AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return getAttribute(attribute).getValue();
    }

    public ItemStack m_21205_() {
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        this.mainHand = stack;
    }

    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        // Always adds and returns true, unlike Minecraft, which rejects effects the entity cannot
        // take and merges one with an existing effect of its kind.
        effects.add(effect);
        return true;
    }

    public List<MobEffectInstance> getActiveEffects() {
        return effects;
    }

    /** Lowers health through setHealth, unless the entity is immune or already dead. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying()) {
            return false;
        }
        // Takes the full amount with no armor, absorption or invulnerability ticks and calls no
        // die() at 0, unlike Minecraft's hurt.
        setHealth(getHealth() - amount);
        return true;
    }

    /** Health and the max-health modifiers, so a scaled maximum survives a restart. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        CompoundTag modifiers = new CompoundTag();
        for (AttributeModifier modifier : getAttribute(Attributes.MAX_HEALTH).modifiers()) {
            modifiers.putDouble(modifier.id().toString(), modifier.amount());
        }
        tag.put("MaxHealthModifiers", modifiers);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        CompoundTag modifiers = tag.getCompound("MaxHealthModifiers");
        for (String id : modifiers.getAllKeys()) {
            String[] parts = id.split(":", 2);
            getAttribute(Attributes.MAX_HEALTH).addOrReplacePermanentModifier(new AttributeModifier(
                    new ResourceLocation(parts[0], parts[1]), modifiers.getDouble(id), AttributeModifier.Operation.ADD_VALUE));
        }
        // Set without setHealth's clamp or a presence check, unlike Minecraft, which only reads
        // Health when present and clamps it.
        health = tag.getFloat("Health");
    }
}
