// Stand-in for Minecraft 1.20.1's TagKey: a named tag of registry entries.
package net.minecraft.tags;

public final class TagKey<T> {
    private final String name;

    public TagKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "#minecraft:" + name;
    }
}
