// Stand-in for Minecraft's AttributeModifier, in the record form the mod calls: an id, an amount, an operation.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation {
        ADD_VALUE
    }
}
