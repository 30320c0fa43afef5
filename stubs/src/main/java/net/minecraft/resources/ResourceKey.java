// Stand-in for Minecraft 1.20.1's ResourceKey: a typed registry key.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    /**
     * The namespace is always minecraft and no registry is named, unlike the game's
     * create(registry, location).
     */
    public static <T> ResourceKey<T> create(String path) {
        return new ResourceKey<>(new ResourceLocation("minecraft", path));
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
