// Stand-in for NeoForge's AttachmentType: data attached to a level, with its default and its saved form.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final @Nullable MapCodec<T> codec;

    private AttachmentType(Supplier<T> defaultValue, @Nullable MapCodec<T> codec) {
        this.defaultValue = defaultValue;
        this.codec = codec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value. */
    public T defaultValue() {
        return defaultValue.get();
    }

    /** How the value is saved; null when it is not saved. */
    public @Nullable MapCodec<T> codec() {
        return codec;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private @Nullable MapCodec<T> codec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = codec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, codec);
        }
    }
}
