// Stand-in for NeoForge's NeoForgeRegistries: the keys that name NeoForge's own registries.
package net.neoforged.neoforge.registries;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    private NeoForgeRegistries() {
    }

    /** Names a registry whose entries are of type T. */
    public static final class Key<T> {
        private Key() {
        }
    }

    public static final class Keys {
        public static final Key<AttachmentType<?>> ATTACHMENT_TYPES = new Key<>();

        private Keys() {
        }
    }
}
