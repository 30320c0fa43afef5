// Stand-in for Minecraft 1.20.1's EnumProperty: a property with enum values.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final Class<T> type;

    public EnumProperty(String name, Class<T> type) {
        super(name);
        this.type = type;
    }

    @Override
    public T parse(String value) {
        return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
    }
}
