// Stand-in for Minecraft 1.20.1's SavedData: data saved with a level once it is marked dirty.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
