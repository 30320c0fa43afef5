// Stand-in for Forge's MinecraftForge: the game event bus, here the served NeoForge bus.
package net.minecraftforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class MinecraftForge {
    /** addListener takes the event type from the listener; the host posts RegisterCommandsEvent here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private MinecraftForge() {
    }
}
