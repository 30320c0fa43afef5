// Stand-in for Minecraft 1.20.1's ListTag: an ordered list of tags in saved data.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    @Override
    public byte getId() {
        return 9;
    }

    public void add(Tag tag) {
        tags.add(tag);
    }

    public Tag get(int index) {
        return tags.get(index);
    }

    public int size() {
        return tags.size();
    }
}
