// Stand-in for Minecraft 1.20.1's Items: the items the mod names.
package net.minecraft.world.item;

public final class Items {
    public static final Item f_42747_ = new Item("totem_of_undying");

    private Items() {
    }
}
