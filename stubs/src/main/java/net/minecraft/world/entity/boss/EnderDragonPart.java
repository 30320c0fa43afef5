// Stand-in for Minecraft 1.20.1's EnderDragonPart: one of the dragon's eight hit boxes; a hit goes to the dragon.
package net.minecraft.world.entity.boss;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;
    private final float width;
    private final float height;

    public EnderDragonPart(EnderDragon parent, String name, float width, float height) {
        super(parent.getType(), parent.level());
        this.parentMob = parent;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override
    public float getBbWidth() {
        return width;
    }

    @Override
    public float getBbHeight() {
        return height;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source) && parentMob.hurt(this, source, amount);
    }

    @Override
    public Component getName() {
        // Unlike Minecraft, where a part keeps its entity type's name, this stub names each part
        // "dragon " plus its part name.
        return Component.literal("dragon " + name);
    }
}
