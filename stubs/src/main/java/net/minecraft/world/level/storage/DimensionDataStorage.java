// Stand-in for Minecraft 1.20.1's DimensionDataStorage: a level's SavedData by name, saved with the level.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final CompoundTag saved;

    /** @param saved the data read back from the save, by name */
    public DimensionDataStorage(CompoundTag saved) {
        this.saved = saved;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return (T) cache.computeIfAbsent(name, key -> saved.contains(key) ? load.apply(saved.getCompound(key)) : create.get());
    }

    /** The saved data, with every dirty entry written anew. */
    public CompoundTag save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                saved.put(name, data.m_7176_(new CompoundTag()));
            }
        });
        return saved;
    }
}
