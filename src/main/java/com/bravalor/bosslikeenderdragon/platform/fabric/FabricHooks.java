/*
 * Keeps a per-level dragon kill count and pillar layout as persistent Fabric data attachments, and
 * passes config-path, dev-mode and mod-presence questions to the Fabric loader. Both attachment
 * types are created when the class is initialized, and each getter and setter pair reads or writes
 * the same attachment on the given ServerLevel.
 */
package com.bravalor.bosslikeenderdragon.platform.fabric;

import com.mojang.serialization.Codec;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;
import com.bravalor.bosslikeenderdragon.platform.PlatformHooks;

import java.nio.file.Path;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Fabric platform edge: persists run state via data attachments on the level
 * and resolves paths from the loader.
 */
public final class FabricHooks implements PlatformHooks {
	/**
	 * Saved with the integer codec so the count lasts across restarts.
	 */
	public static final AttachmentType<Integer> DRAGON_KILLS = AttachmentRegistry.createPersistent(
			BosslikeEnderDragon.id("dragon_kills"),
			Codec.INT
	);

	public static final AttachmentType<PillarLayout.Saved> PILLAR_LAYOUT = AttachmentRegistry.createPersistent(
			BosslikeEnderDragon.id("pillar_layout"),
			PillarLayout.Saved.CODEC
	);

	@Override
	public Path configDir() {
		return FabricLoader.getInstance().getConfigDir();
	}

	@Override
	public boolean isDevelopment() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}

	@Override
	public boolean isModLoaded(String modId) {
		return FabricLoader.getInstance().isModLoaded(modId);
	}

	@Override
	public int dragonKills(ServerLevel level) {
		Integer kills = level.getAttached(DRAGON_KILLS);
		// A level where no count was ever set has no attachment, so null maps to 0 instead of
		// failing on unboxing.
		return kills == null ? 0 : kills;
	}

	@Override
	public void setDragonKills(ServerLevel level, int kills) {
		level.setAttached(DRAGON_KILLS, kills);
	}

	@Override
	public PillarLayout.@Nullable Saved pillarLayout(ServerLevel level) {
		// Gives null when no layout has been stored on this level yet.
		return level.getAttached(PILLAR_LAYOUT);
	}

	@Override
	public void setPillarLayout(ServerLevel level, PillarLayout.Saved layout) {
		level.setAttached(PILLAR_LAYOUT, layout);
	}
}
