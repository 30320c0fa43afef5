// Stand-in for Minecraft 1.20.1's MobEffect: a status effect, instant (applied once) or lasting.
package net.minecraft.world.effect;

public final class MobEffect {
    private final String name;
    private final boolean instant;

    MobEffect(String name, boolean instant) {
        this.name = name;
        this.instant = instant;
    }

    public boolean isInstantenous() {
        return instant;
    }

    @Override
    public String toString() {
        return name;
    }
}
