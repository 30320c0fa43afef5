package com.bravalor.bosslikeenderdragon.platform.neoforge;

import com.mojang.serialization.Codec;
import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;
import com.bravalor.bosslikeenderdragon.platform.PlatformHooks;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/** NeoForge implementations of the per-loader platform hooks. */
public final class NeoForgeHooks implements PlatformHooks {

  /**
   * Default for the pillar layout attachment; an empty layout is reported as no layout. Both
   * attachments serialize via codecs, so they are stored with the level's own data.
   */
  private static final PillarLayout.Saved NO_LAYOUT =
      new PillarLayout.Saved(List.of(), List.of());

  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "bosslikeenderdragon");

  // getData() returns the declared default when absent, so the attachment is non-null for any
  // world-bound level.
  private static final Supplier<AttachmentType<Integer>> DRAGON_KILLS =
      ATTACHMENTS.register(
          "dragon_kills",
          () -> AttachmentType.builder(() -> 0).serialize(Codec.INT.fieldOf("kills")).build());

  /**
   * The "layout" and "kills" field names are part of the saved level data; renaming either one
   * leaves existing saves unread.
   */
  private static final Supplier<AttachmentType<PillarLayout.Saved>> PILLAR_LAYOUT =
      ATTACHMENTS.register(
          "pillar_layout",
          () ->
              AttachmentType.builder(() -> NO_LAYOUT)
                  .serialize(PillarLayout.Saved.CODEC.fieldOf("layout"))
                  .build());

  /** Wire the deferred register in. Called by the entrypoint before {@code Platform.install}. */
  public void register(IEventBus modBus) {
    // This must run while the mod is being constructed; the attachment Suppliers cannot resolve
    // until the register has fired on this bus.
    ATTACHMENTS.register(modBus);
  }

  @Override
  public Path configDir() {
    return FMLPaths.CONFIGDIR.get();
  }

  @Override
  public boolean isDevelopment() {
    return !FMLLoader.getCurrent().isProduction();
  }

  @Override
  public boolean isModLoaded(String modId) {
    return ModList.get().isLoaded(modId);
  }

  @Override
  public int dragonKills(ServerLevel level) {
    // The result is never null because the default is 0, so unboxing is safe.
    return level.getData(DRAGON_KILLS);
  }

  @Override
  public void setDragonKills(ServerLevel level, int kills) {
    level.setData(DRAGON_KILLS, kills);
  }

  @Override
  public PillarLayout.@Nullable Saved pillarLayout(ServerLevel level) {
    // A level that never stored a layout yields null before getData is reached.
    if (!level.hasData(PILLAR_LAYOUT)) return null;
    PillarLayout.Saved saved = level.getData(PILLAR_LAYOUT);
    // A layout is reported only if either list is non-empty; an empty current with a non-empty
    // previous is still returned.
    return (saved.current().isEmpty() && saved.previous().isEmpty()) ? null : saved;
  }

  @Override
  public void setPillarLayout(ServerLevel level, PillarLayout.Saved layout) {
    level.setData(PILLAR_LAYOUT, layout);
  }
}
