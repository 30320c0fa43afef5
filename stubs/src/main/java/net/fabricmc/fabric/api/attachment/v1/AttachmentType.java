// Stand-in for Fabric API's AttachmentType: a kind of data attached to a level, saved through its codec.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<A> {
    private final ResourceLocation identifier;
    private final @Nullable Codec<A> persistenceCodec;

    AttachmentType(ResourceLocation identifier, @Nullable Codec<A> persistenceCodec) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
    }

    public ResourceLocation identifier() {
        return identifier;
    }

    /** How the value is saved with the level; null when it is not saved. */
    public @Nullable Codec<A> persistenceCodec() {
        return persistenceCodec;
    }
}
