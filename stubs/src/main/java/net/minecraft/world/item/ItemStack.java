// Stand-in for Minecraft 1.20.1's ItemStack: an item held by an entity (or nothing).
package net.minecraft.world.item;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final @Nullable Item item;

    public ItemStack(@Nullable Item item) {
        this.item = item;
    }

    public boolean m_150930_(Item other) {
        return item == other;
    }

    @Override
    public String toString() {
        return item == null ? "nothing" : item.toString();
    }
}
