package com.bravalor.bosslikeenderdragon.platform.fabric;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.command.BosslikeCommand;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

/**
 * Fabric entry point. Wires the Fabric
 * {@link com.bravalor.bosslikeenderdragon.platform.PlatformHooks} (attachments,
 * loader paths) and registers the mod's command tree.
 */
public final class FabricEntrypoint implements ModInitializer {
	@Override
	public void onInitialize() {
		// Hooks are installed before init, so anything init reaches through Platform already finds
		// the Fabric implementation.
		Platform.install(new FabricHooks());
		BosslikeEnderDragon.init();
		// Fabric fires this callback whenever a command dispatcher is built, so the tree is
		// registered again for each server.
		CommandRegistrationCallback.EVENT.register(
				(dispatcher, registryAccess, environment) -> BosslikeCommand.register(dispatcher));
	}
}
