// Stand-in for Minecraft 1.20.1's Property: a named block-state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Property<T extends Comparable<T>> implements Comparable<Property<?>> {
    private static final Map<String, Property<?>> BY_NAME = new ConcurrentHashMap<>();

    private final String name;

    protected Property(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public static Property<?> byName(String name) {
        return BY_NAME.get(name);
    }

    public String getName() {
        return name;
    }

    /** The value written as text in a saved block state. */
    public abstract T parse(String value);

    @Override
    public int compareTo(Property<?> other) {
        return name.compareTo(other.name);
    }
}
