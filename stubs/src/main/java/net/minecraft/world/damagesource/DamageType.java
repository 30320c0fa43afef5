// Stand-in for Minecraft 1.20.1's DamageType: the registry type that damage keys and tags refer to.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
