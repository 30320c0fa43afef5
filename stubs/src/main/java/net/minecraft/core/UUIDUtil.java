// Stand-in for Minecraft's UUIDUtil: the UUID codec that stores a UUID as its string form.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

public final class UUIDUtil {
    /** A string that is not a UUID decodes as an error. */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {
    }
}
