// Stand-in for Minecraft 1.20.1's AttributeInstance: a base value plus the modifiers added to it.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public class AttributeInstance {
    private final double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getBaseValue() {
        return baseValue;
    }

    /** The base plus every ADD_VALUE modifier. */
    public double getValue() {
        // Adds modifiers without clamping to the attribute's range, unlike Minecraft, which keeps
        // max health within 1 to 1024.
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            value += modifier.amount();
        }
        return value;
    }

    public Collection<AttributeModifier> modifiers() {
        return modifiers.values();
    }

    public @Nullable AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public void removeModifier(ResourceLocation id) {
        modifiers.remove(id);
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }
}
