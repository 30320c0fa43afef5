// Stand-in for Minecraft 1.20.1's DirectionProperty: a facing property.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    public DirectionProperty(String name) {
        super(name);
    }

    /**
     * The game returns an empty Optional for unknown names.
     */
    @Override
    public Direction parse(String value) {
        return Direction.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
