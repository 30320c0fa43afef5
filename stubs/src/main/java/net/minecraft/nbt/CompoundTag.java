// Stand-in for Minecraft 1.20.1's CompoundTag (with the newer getIntOr/getBooleanOr/store/read): named tags.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Number getters read any number tag and give 0 (or the fallback) when the key is missing or not a number. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return 10;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean m_128441_(String key) {
        return contains(key);
    }

    /** True when the key holds a tag of that type id; 99 matches any number. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == 99 && tag instanceof NumericTag);
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public @Nullable Tag m_128423_(String key) {
        return get(key);
    }

    /** Returns the tag the key held before, if any. */
    public @Nullable Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public @Nullable Tag m_128365_(String key, Tag tag) {
        return put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void m_128405_(String key, int value) {
        putInt(key, value);
    }

    public int getIntOr(String key, int fallback) {
        return get(key) instanceof NumericTag number ? number.getAsNumber().intValue() : fallback;
    }

    public int getInt(String key) {
        return getIntOr(key, 0);
    }

    public int m_128451_(String key) {
        return getInt(key);
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return get(key) instanceof NumericTag number ? number.getAsNumber().byteValue() != 0 : fallback;
    }

    public boolean getBoolean(String key) {
        return getBooleanOr(key, false);
    }

    public void putLong(String key, long value) {
        put(key, new LongTag(value));
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public void putDouble(String key, double value) {
        put(key, new DoubleTag(value));
    }

    public void m_128347_(String key, double value) {
        putDouble(key, value);
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public double m_128459_(String key) {
        return getDouble(key);
    }

    public void putFloat(String key, float value) {
        put(key, new FloatTag(value));
    }

    public void m_128350_(String key, float value) {
        putFloat(key, value);
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public float m_128457_(String key) {
        return getFloat(key);
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    /** "" when missing or not a string. */
    public String getString(String key) {
        return get(key) instanceof StringTag string ? string.value() : "";
    }

    /** A new empty compound when missing; it is not added. */
    public CompoundTag getCompound(String key) {
        return get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** Encodes the value through NbtOps; throws if the codec cannot encode it. */
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> encoded = codec.encodeStart(NbtOps.f_128958_, value);
        put(key, encoded.result().orElseThrow(
                () -> new IllegalStateException("Cannot store " + key + ": " + encoded.error().orElseThrow())));
    }

    /** Empty when the key is missing or its tag does not decode. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = get(key);
        return tag == null ? Optional.empty() : codec.parse(NbtOps.f_128958_, tag).result();
    }

    private Number number(String key) {
        return get(key) instanceof NumericTag number ? number.getAsNumber() : 0;
    }
}
