// Stand-in for Minecraft 1.20.1's NbtOps: the DynamicOps that codecs use to write and read NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Booleans are stored as byte tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createInt(int value) {
        return new IntTag(value);
    }

    @Override
    public Tag createFloat(float value) {
        return new FloatTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createList(List<Tag> elements) {
        // This is always a ListTag, whereas the game's NbtOps makes a byte, int or long array tag
        // when the elements are all byte, int or long tags.
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number
                ? DataResult.success(number.getAsNumber()) : DataResult.error("Not a number: tag type " + input.getId());
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string
                ? DataResult.success(string.value()) : DataResult.error("Not a string: tag type " + input.getId());
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        // Only a ListTag reads as a list here, whereas the game's NbtOps also reads the array tags
        // as lists.
        if (!(input instanceof ListTag list)) {
            return DataResult.error("Not a list: tag type " + input.getId());
        }
        List<Tag> elements = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            elements.add(list.get(i));
        }
        return DataResult.success(elements);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error("Not a map: tag type " + input.getId());
        }
        Map<String, Tag> entries = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) {
            entries.put(key, compound.get(key));
        }
        return DataResult.success(entries);
    }
}
