/*
 * Boots the mod under Forge. The constructor installs ForgeHooks as the platform implementation,
 * runs the shared init, then listens for command registration on the global Forge event bus.
 */
package com.bravalor.bosslikeenderdragon.platform.forge;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.command.BosslikeCommand;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

/** Forge entrypoint: installs the platform hooks, initializes the mod and registers commands. */
@Mod("bosslikeenderdragon")
public final class ForgeEntrypoint {

    public ForgeEntrypoint() {
        Platform.install(new ForgeHooks());
        BosslikeEnderDragon.init();
        MinecraftForge.EVENT_BUS.addListener(ForgeEntrypoint::registerCommands);
    }

    /**
     * Runs each time Forge fires RegisterCommandsEvent and passes that event's dispatcher to
     * BosslikeCommand.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        BosslikeCommand.register(event.getDispatcher());
    }
}
