package com.bravalor.bosslikeenderdragon.platform.neoforge;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.command.BosslikeCommand;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * NeoForge mod constructor. NeoForge instantiates this and passes the mod bus; the hooks'
 * deferred register is attached to the mod bus and the hooks are installed before
 * {@link BosslikeEnderDragon#init} runs.
 *
 * <p>Commands are registered through the NeoForge {@link RegisterCommandsEvent}.
 */
@Mod("bosslikeenderdragon")
public final class NeoForgeEntrypoint {

  /**
   * The order matters: the attachment register joins the mod bus and the hooks are installed
   * before init, so anything init reaches through Platform already has working hooks.
   */
  public NeoForgeEntrypoint(IEventBus modBus) {
    NeoForgeHooks hooks = new NeoForgeHooks();
    hooks.register(modBus);
    Platform.install(hooks);

    BosslikeEnderDragon.init();
    // This listener goes on the game bus, not the mod bus, because RegisterCommandsEvent is posted
    // there.
    NeoForge.EVENT_BUS.addListener(NeoForgeEntrypoint::registerCommands);

    // GameTests are looked up reflectively, only when the system property is set; a build
    // without the test classes fails loudly instead of silently skipping them.
    if (Boolean.getBoolean("bosslike.gameTests")) {
      try {
        // The target must expose a static register(IEventBus), since it is invoked with a null
        // receiver.
        Class.forName("com.bravalor.bosslikeenderdragon.test.neoforge.NeoForgeGameTests")
            .getMethod("register", IEventBus.class)
            .invoke(null, modBus);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(
            "bosslike.gameTests is set but this build has no GameTests", e);
      }
    }
  }

  private static void registerCommands(RegisterCommandsEvent event) {
    BosslikeCommand.register(event.getDispatcher());
  }
}
