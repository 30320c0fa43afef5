// Stand-in for Fabric API's AttachmentRegistry: creates the attachment types mods store on levels.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

public final class AttachmentRegistry {
    private AttachmentRegistry() {
    }

    /** An attachment saved with the level through codec. */
    public static <A> AttachmentType<A> createPersistent(ResourceLocation id, Codec<A> codec) {
        return new AttachmentType<>(id, codec);
    }
}
