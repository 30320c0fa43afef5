package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature.EndSpike;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class RespawnAnimation {
	private static final int PILLAR_TICKS = 40;
	private static final int PILLAR_WARNING_TICKS = 20;
	private static final double CRYSTAL_RISE = 3.0;

	private @Nullable ServerBossEvent bar;
	private int riftCloseTicks;
	private final double[] riftNormal = {0.0, 1.0};

	private static final int RIFT_OPEN_TICKS = 60;
	private static final int RIFT_CLOSE_TICKS = 30;
	private static final double RIFT_HALF_HEIGHT = 8.0;
	private static final double RIFT_HALF_WIDTH = 5.0;

	public void tick(ServerLevel level, ServerBossEvent vanillaBar, @Nullable DragonRespawnAnimation before, int timeBefore,
			@Nullable DragonRespawnAnimation after, int timeAfter, boolean dragonKilled, @Nullable BlockPos portal,
			List<EndCrystal> crystals) {
		OverhaulConfig cfg = BosslikeEnderDragon.config();
		if (!cfg.fight() || before == null && after == null) {
			clearBar();
			// The closing countdown keeps running after the respawn sequence has ended. It only
			// advances while the fight is enabled and a portal is known.
			if (cfg.fight() && riftCloseTicks > 0 && portal != null) {
				riftCloseTicks--;
				if (riftCloseTicks % 2 == 0) {
					// The rift is redrawn every other tick, shrinking with the ticks left. With 30
					// close ticks, 28 left gives about 0.93 open.
					drawRift(level, List.copyOf(vanillaBar.m_8324_()), portal, (double) riftCloseTicks / RIFT_CLOSE_TICKS);
				}
				if (riftCloseTicks == 0) {
					// The aperture pinches shut; a final click seals it.
					Vec3 center = riftCenter(portal);
					DragonFx.particles(level, ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
							60, 0.5, 3.0, 0.5, 0.25);
					level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
							SoundEvents.f_11738_, SoundSource.HOSTILE, 8.0F, 0.5F);
				}
			}
			return;
		}
		List<ServerPlayer> players = List.copyOf(vanillaBar.m_8324_());
		// Effects run only when the sequence moved since the last call (stage or time changed), so
		// a repeated call cannot double-fire them. A null after with a non-null before is the
		// final tick of the sequence.
		boolean ticked = before != null && (after != before || timeAfter != timeBefore);
		if (ticked) {
			if (after != before) {
				onStageEnd(level, cfg, players, before, after, dragonKilled);
			}
			if (cfg.respawnRisingPillars && before == DragonRespawnAnimation.SUMMONING_PILLARS) {
				tickPillar(level, timeBefore);
			}
			// The first pillar's warning runs during the last stretch of the preparation stage.
			if (cfg.respawnRisingPillars && before == DragonRespawnAnimation.PREPARING_TO_SUMMON_PILLARS
				&& timeBefore >= FIRST_PILLAR_WARNING_START) {
				// Elapsed is 0 at preparation tick 80, which flags the first pillar's warning
				// start.
				warnPillar(level, 0, timeBefore - FIRST_PILLAR_WARNING_START);
			}
			if (cfg.respawnGatheringEnergy) {
				tickEnergy(level, before, timeBefore, portal, crystals);
			}
			if (cfg.respawnRift && portal != null && before == DragonRespawnAnimation.SUMMONING_DRAGON) {
				tickRift(level, players, timeBefore, after, dragonKilled, portal);
			}
			if (cfg.respawnDramaticEffects) {
				tickDrama(level, players, before, timeBefore, after, dragonKilled, portal);
			}
			if (ExitPortalAltar.enabled() && portal != null) {
				tickRunes(level, before, timeBefore, portal);
			}
		}
		if (after != null && cfg.respawnBossBar) {
			updateBar(level, cfg, players, after, timeAfter);
		} else {
			clearBar();
		}
	}

	private void onStageEnd(ServerLevel level, OverhaulConfig cfg, List<ServerPlayer> players, DragonRespawnAnimation ended,
			@Nullable DragonRespawnAnimation next, boolean dragonKilled) {
		switch (ended) {
			case START -> DragonFx.message(players, cfg.messageRespawnStart);
			case PREPARING_TO_SUMMON_PILLARS -> DragonFx.message(players, cfg.messageRespawnPillars);
			case SUMMONING_PILLARS -> DragonFx.message(players, cfg.messageRespawnSummon);
			case SUMMONING_DRAGON -> {
				// The awakening line only lands when the summon finishes and the dragon
				// was not killed.
				if (next == null && !dragonKilled) {
					DragonFx.message(players, cfg.messageRespawnAwakened, "stars", Ascension.stars(upcomingAscension(level, cfg)));
				}
			}
			default -> {
			}
		}
	}

	private static int upcomingAscension(ServerLevel level, OverhaulConfig cfg) {
		// Returns 0 when ascension is off, otherwise kills capped at maxAscension.
		return cfg.ascensionEnabled ? Math.min(Ascension.kills(level), cfg.maxAscension) : 0;
	}

	// All stages advance one unified 0..1 clock over the whole respawn sequence.
	private static float progress(ServerLevel level, DragonRespawnAnimation stage, int time) {
		// Stage offsets put all stages on one clock: preparation starts at 1, pillars at 102, the
		// dragon stage at 103 plus 40 ticks per spike, and the end at 203 plus that. With 10
		// spikes the total is 603, so dragon stage tick 50 gives 553/603, about 0.92.
		int pillarTicks = PILLAR_TICKS * SpikeFeature.m_66858_(level).size();
		int elapsed = switch (stage) {
			case START -> 0;
			case PREPARING_TO_SUMMON_PILLARS -> 1 + time;
			case SUMMONING_PILLARS -> 102 + time;
			case SUMMONING_DRAGON -> 103 + pillarTicks + time;
			case END -> 203 + pillarTicks;
		};
		return Mth.m_14036_((float) elapsed / (203 + pillarTicks), 0.0F, 1.0F);
	}

	private void updateBar(ServerLevel level, OverhaulConfig cfg, List<ServerPlayer> players, DragonRespawnAnimation stage, int time) {
		if (bar == null) {
			bar = new ServerBossEvent(DragonFx.text(cfg.respawnBossBarName, "stars", ""), BossEvent.BossBarColor.PINK,
					BossEvent.BossBarOverlay.PROGRESS);
		}
		// The name is refreshed every tick so the stars follow the current kill count.
		bar.m_6456_(cfg.bossBarNameOnly ? EntityType.f_20565_.m_20676_() : DragonFx.text(cfg.respawnBossBarName, "stars", Ascension.stars(upcomingAscension(level, cfg))));
		bar.m_142711_(progress(level, stage, time));
		for (ServerPlayer player : players) {
			bar.m_6543_(player);
		}
		// The bar's own list is copied before removal, since removing players changes the
		// collection being walked.
		for (ServerPlayer player : List.copyOf(bar.m_8324_())) {
			if (!players.contains(player)) {
				bar.m_6539_(player);
			}
		}
	}

	private void clearBar() {
		if (bar != null) {
			bar.m_7706_();
			// Nulling the bar makes the next updateBar build a fresh one.
			bar = null;
		}
	}

	// Pillars animate one at a time over PILLAR_TICKS each: the old pillar sinks on the
	// first tick, the new one rises layer by layer, and the last tick repairs the ground
	// around it.
	private void tickPillar(ServerLevel level, int time) {
		List<EndSpike> spikes = SpikeFeature.m_66858_(level);
		// Each spike owns a 40-tick slot. Time 95 is spike 2 at phase 15. Phase 0 sinks, phases 1
		// to 38 rise, phase 39 finishes.
		int index = time / PILLAR_TICKS;
		if (index >= spikes.size()) {
			return;
		}
		EndSpike spike = spikes.get(index);
		BlockPos cap = new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_());
		if (!level.m_46749_(cap)) {
			return;
		}
		int phase = time % PILLAR_TICKS;
		// The next pillar flashes just before this one finishes rising, so the
		// warnings chain smoothly instead of dying down and waking up again.
		if (phase >= PILLAR_WARNING_TICKS) {
			// From phase 20 the next spike's warning runs with elapsed counting from 0. Past the
			// last spike, warnPillar returns without effect.
			warnPillar(level, index + 1, phase - PILLAR_WARNING_TICKS);
		}
		int ground = PillarStyle.groundY(level, spike);
		if (phase == 0) {
			sinkPillar(level, spike, ground);
		} else if (phase < PILLAR_TICKS - 1) {
			int builtTop = PillarStyle.builtTop(level, spike);
			// Both heights come from the same 38-step curve, one step apart, so each tick places
			// only the layers between the previous and current top.
			int from = PillarAnimator.riseTop(builtTop, ground, phase - 1, PILLAR_TICKS - 2);
			int to = PillarAnimator.riseTop(builtTop, ground, phase, PILLAR_TICKS - 2);
			BlockState obsidian = Blocks.f_50080_.m_49966_();
			// Displace first, then place the new layers, then rescue anything left inside.
			PillarShove.shove(level, spike, ground, to);
			PillarStyle.placeLayers(level, spike, ground, from, to, 2);
			PillarShove.rescue(level, spike, ground, to);
			double cx = spike.m_66886_() + 0.5;
			double cz = spike.m_66893_() + 0.5;
			double spread = PillarStyle.bodyRadius(spike);
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, obsidian), cx, to, cz,
				12, spread * 0.6, 0.3, spread * 0.6, 0.1);
			// A drumbeat every third tick while it rises, not a continuous roar.
			if (phase % 3 == 1) {
				level.m_6263_(null, cx, to, cz, SoundEvents.f_144111_, SoundSource.BLOCKS, 4.0F, 0.5F);
			}
		} else {
			// The rescue reaches 3 blocks above the built top to cover anything standing on the
			// finished cap.
			PillarShove.rescue(level, spike, ground, PillarStyle.builtTop(level, spike) + 3);
			PillarStyle.levelPad(level, spike, ground, 2);
			PillarStyle.repairGround(level, spike, ground, 2);
			DragonFx.visualLightning(level, new Vec3(spike.m_66886_() + 0.5, PillarStyle.crystalY(spike), spike.m_66893_() + 0.5));
		}
	}

	// Warning cue for the pillar at the given index; the first tick of the warning is
	// flagged as its start.
	private void warnPillar(ServerLevel level, int index, int elapsed) {
		List<EndSpike> spikes = SpikeFeature.m_66858_(level);
		if (index >= spikes.size()) {
			return;
		}
		EndSpike spike = spikes.get(index);
		if (!level.m_46749_(new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_()))) {
			return;
		}
		PillarShove.warn(level, spike, PillarStyle.groundY(level, spike), elapsed == 0, elapsed);
	}

	// The reverse of the rise: the old shaft is cleared, the pit filled, and a puff of
	// obsidian particles marks where it stood.
	private void sinkPillar(ServerLevel level, EndSpike spike, int ground) {
		// The shaft that is cleared comes from PillarLayout and is used for clearing and filling.
		// The particles and sounds still use the incoming spike's position.
		EndSpike clearing = PillarLayout.clearingSpike(level, spike);
		PillarStyle.clearLayers(level, clearing, ground, PillarStyle.topY(clearing), 2);
		PillarStyle.fillPit(level, clearing, ground, 2);
		double cx = spike.m_66886_() + 0.5;
		double cz = spike.m_66893_() + 0.5;
		BlockParticleOption particle = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50080_.m_49966_());
		double spread = PillarStyle.bodyRadius(spike);
		// One particle burst every 3 blocks from the ground up to the spike's height.
		for (int y = ground; y <= spike.m_66899_(); y += 3) {
			level.m_8767_(particle, cx, y, cz, 8, spread * 0.5, 1.0, spread * 0.5, 0.2);
		}
		// Two layered sounds at mid-height so the sink lands audibly.
		double mid = (ground + spike.m_66899_()) / 2.0;
		level.m_6263_(null, cx, mid, cz,
			SoundEvents.f_144108_, SoundSource.BLOCKS, 6.0F, 0.5F);
		level.m_6263_(null, cx, mid, cz,
			SoundEvents.f_11913_, SoundSource.BLOCKS, 3.0F, 0.6F);
	}

	private void tickDrama(ServerLevel level, List<ServerPlayer> players, DragonRespawnAnimation stage, int time,
			@Nullable DragonRespawnAnimation next, boolean dragonKilled, @Nullable BlockPos portal) {
		if (stage == DragonRespawnAnimation.START && next != stage) {
			// A quiet cue played at each player's position as the start stage ends.
			for (ServerPlayer player : players) {
				level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11894_,
						SoundSource.HOSTILE, 1.0F, 0.6F);
			}
			return;
		}
		if (stage != DragonRespawnAnimation.SUMMONING_DRAGON) {
			return;
		}
		if (next == stage) {
			// Lightning strikes a random spike at summon ticks 5, 20, 35 and every 15 after.
			if (time % 15 == 5) {
				List<EndSpike> spikes = SpikeFeature.m_66858_(level);
				EndSpike spike = spikes.get(level.m_213780_().m_188503_(spikes.size()));
				DragonFx.visualLightning(level, new Vec3(spike.m_66886_() + 0.5, PillarStyle.crystalY(spike),
						spike.m_66893_() + 0.5));
			}
			// At tick 60 this effect runs only when the rift is off, so it does not overlap the
			// rift opening.
			if (time == 60 && !BosslikeEnderDragon.config().respawnRift) {
				// No rift to open: a short effect on every player marks the summon's climax instead.
				for (ServerPlayer player : players) {
					player.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 80, 0), null);
				}
			}
		} else if (next == null && !dragonKilled && portal != null) {
			arrival(level, players, portal);
		}
	}

	// Rune circle around the exit portal; later stages emit more often.
	private void tickRunes(ServerLevel level, DragonRespawnAnimation stage, int time, BlockPos portal) {
		int every = switch (stage) {
			case PREPARING_TO_SUMMON_PILLARS -> 8;
			case SUMMONING_PILLARS -> 4;
			case SUMMONING_DRAGON -> 2;
			default -> 0;
		};
		if (every == 0 || time % every != 0) {
			return;
		}
		double cx = portal.m_123341_() + 0.5;
		double cy = portal.m_123342_() + 1.1;
		double cz = portal.m_123343_() + 0.5;
		int points = 32;
		// The spin angle wraps every 360 game ticks and stays below about 3.6 radians.
		double spin = (level.m_46467_() % 360) * 0.01;
		for (int i = 0; i < points; i++) {
			double angle = 2.0 * Math.PI * i / points + spin;
			DragonFx.particles(level, ParticleTypes.f_123810_,
				cx + Math.cos(angle) * ExitPortalAltar.RUNE_RADIUS, cy, cz + Math.sin(angle) * ExitPortalAltar.RUNE_RADIUS,
				1, 0.0, 0.05, 0.0, 0.0);
		}
		for (int i = 0; i < 8; i++) {
			double base = 2.0 * Math.PI * i / 8.0;
			// Sparks land at a random radius between 5.3 and 7.5 blocks.
			double radius = 5.3 + level.m_213780_().m_188500_() * 2.2;
			DragonFx.particles(level, ParticleTypes.f_123771_,
				cx + Math.cos(base) * radius, cy, cz + Math.sin(base) * radius, 2, 0.1, 0.1, 0.1, 0.0);
		}
	}

	private static Vec3 riftCenter(BlockPos portal) {
		// Centred above the portal; higher when the Better End island is active.
		return new Vec3(portal.m_123341_() + 0.5, portal.m_123342_() + (BetterEndIsland.active() ? 32.0 : 12.0),
			portal.m_123343_() + 0.5);
	}

	private static double aboveStructure(BlockPos portal) {
		return portal.m_123342_() + (BetterEndIsland.active() ? 24.0 : 4.0);
	}

	// The rift opens over the summon stage with thunder cues; when the summon ends it
	// breaks open and starts closing, unless the rift manager has taken it over.
	private void tickRift(ServerLevel level, List<ServerPlayer> players, int time, @Nullable DragonRespawnAnimation next,
			boolean dragonKilled, BlockPos portal) {
		Vec3 center = riftCenter(portal);
		if (next == DragonRespawnAnimation.SUMMONING_DRAGON) {
			if (time == 0) {
				level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
					SoundEvents.f_11736_, SoundSource.HOSTILE, 10.0F, 0.5F);
			}
			// Thunder plays at summon ticks 10, 30, 50 and every 20 after.
			if (time % 20 == 10) {
				level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
					SoundEvents.f_12286_, SoundSource.HOSTILE, 8.0F, 0.5F);
			}
			if (time % 2 == 0) {
				// The open fraction reaches 1 at tick 59, so tick 29 is half open.
				drawRift(level, players, portal, Math.min(1.0, (time + 1) / (double) RIFT_OPEN_TICKS));
			}
		} else if (next == null && !dragonKilled && !handsOffRift(level)) {
			DragonFx.particles(level, ParticleTypes.f_235902_,
				center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
				SoundEvents.f_215771_, SoundSource.HOSTILE, 10.0F, 0.6F);
			// Starting the countdown hands the rift to the closing branch at the top of tick.
			riftCloseTicks = RIFT_CLOSE_TICKS;
		}
	}

	private void drawRift(ServerLevel level, List<ServerPlayer> players, BlockPos portal, double open) {
		RiftManager.draw(level, players, riftCenter(portal), open, RIFT_HALF_HEIGHT, RIFT_HALF_WIDTH, riftNormal);
	}

	// True when the level's rift manager takes over the rift and the dragon's arrival.
	private static boolean handsOffRift(ServerLevel level) {
		OverhaulConfig cfg = BosslikeEnderDragon.config();
		// All three conditions must hold. Without the manager the rift closes here and the dragon
		// is moved directly.
		return cfg.riftBodyEffects && cfg.respawnDramaticEffects && RiftManagerHolder.of(level) != null;
	}

	// Places the dragon at the rift (or above the portal), strikes a ring of lightning,
	// plays the summon sounds and pushes nearby players outward (XZ only).
	private void arrival(ServerLevel level, List<ServerPlayer> players, BlockPos portal) {
		double cx = portal.m_123341_() + 0.5;
		double cy = portal.m_123342_() + 1.0;
		double cz = portal.m_123343_() + 0.5;
		boolean rift = BosslikeEnderDragon.config().respawnRift;
		Vec3 spawn = rift ? riftCenter(portal) : new Vec3(cx, aboveStructure(portal), cz);
		float yaw = rift ? RiftManager.yawFacing(riftNormal) : 0.0F;
		// Only the first living dragon found is moved, because the loop breaks after handling it.
		for (EnderDragon dragon : level.m_8857_()) {
			if (!dragon.m_6084_()) {
				continue;
			}
			// Handed-off body: the dragon rides the rift in instead of being teleported.
			RiftManager rifts = RiftManagerHolder.of(level);
			// The handed-off path needs the rift enabled, a manager present, handsOffRift true,
			// and a dragon exposing a controller. Otherwise the dragon is moved directly and its
			// phase is set.
			if (rift && rifts != null && handsOffRift(level) && dragon instanceof DragonControllerHolder holder) {
				RiftManager.Rift handed = rifts.adopt(spawn, RIFT_HALF_HEIGHT, RIFT_HALF_WIDTH, riftNormal);
				holder.bosslike$getController().riftArrival().start(handed, riftNormal[0], riftNormal[1]);
			} else {
				dragon.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, rift ? yaw : dragon.m_146908_(), 0.0F);
				dragon.m_31157_().m_31416_(EnderDragonPhase.f_31381_);
				DragonFx.resync(level, dragon);
			}
			break;
		}
		// Ring radius depends on the altar and the Better End island.
		double ringRadius = ExitPortalAltar.enabled() ? 8.0 : (BetterEndIsland.active() ? 17.0 : 12.0);
		for (int i = 0; i < 8; i++) {
			double angle = 2.0 * Math.PI * i / 8.0;
			DragonFx.visualLightning(level, new Vec3(cx + Math.cos(angle) * ringRadius, cy,
				cz + Math.sin(angle) * ringRadius));
		}
		DragonFx.particles(level, ParticleTypes.f_123812_, cx, cy + 2.0, cz, 5, 4.0, 2.0, 4.0, 0.0);
		level.m_6263_(null, cx, cy, cz, SoundEvents.f_11894_, SoundSource.HOSTILE, 20.0F, 0.8F);
		level.m_6263_(null, cx, cy, cz, SoundEvents.f_11913_, SoundSource.HOSTILE, 8.0F, 0.5F);
		// Players within 24 blocks, except creative and spectators, are knocked clear.
		for (ServerPlayer player : players) {
			double dx = player.m_20185_() - cx;
			double dz = player.m_20189_() - cz;
			double d = Math.sqrt(dx * dx + dz * dz);
			if (d > 24.0 || player.m_7500_() || player.m_5833_()) {
				continue;
			}
			// A player within 0.1 blocks of the centre has no usable direction, so they are pushed
			// along +X instead of dividing by near zero.
			if (d < 0.1) {
				dx = 1.0;
				dz = 0.0;
				d = 1.0;
			}
			// The push direction is the unit XZ vector away from the centre. A player at dx 6, dz
			// 8 is 10 away and pushed along (0.6, 0.8).
			DragonFx.knockback(player, dx / d, dz / d, 1.8, 0.7);
		}
	}

	// Preparation tick at which the first pillar's warning begins.
	private static final int FIRST_PILLAR_WARNING_START = 80;

	// Energy streams from the pillars' crystals to a point above the portal, and the
	// portal's crystals rise as the sequence progresses.
	private void tickEnergy(ServerLevel level, DragonRespawnAnimation stage, int time, @Nullable BlockPos portal,
		List<EndCrystal> crystals) {
		if (portal == null || stage == DragonRespawnAnimation.START || stage == DragonRespawnAnimation.END) {
			return;
		}
		// Particles per pillar this tick.
		int perPillar = switch (stage) {
			// During preparation a stream fires only on even ticks.
			case PREPARING_TO_SUMMON_PILLARS -> (time % 2 == 0) ? 1 : 0;
			case SUMMONING_PILLARS -> 1;
			case SUMMONING_DRAGON -> 3;
			default -> 0;
		};
		double cx = portal.m_123341_() + 0.5;
		double cy = aboveStructure(portal);
		double cz = portal.m_123343_() + 0.5;
		if (perPillar > 0) {
			// Particles launched from the centre towards each pillar's crystal, with the
			// directions slowly rotating over time.
			double spin = (level.m_46467_() % 1000) * 0.02;
			double cos = Math.cos(spin);
			double sin = Math.sin(spin);
			for (EndSpike spike : SpikeFeature.m_66858_(level)) {
				double dx = spike.m_66886_() + 0.5 - cx;
				double dz = spike.m_66893_() + 0.5 - cz;
				// Each spike's offset from the centre is rotated by the spin angle, so the streams
				// sweep instead of pointing straight at the crystals.
				double rx = dx * cos - dz * sin;
				double rz = dx * sin + dz * cos;
				double dy = PillarStyle.crystalY(spike) + 1 - cy;
				for (int i = 0; i < perPillar; i++) {
					double jitter = level.m_213780_().m_188500_() * 2.0 - 1.0;
					DragonFx.particles(level, ParticleTypes.f_123760_, cx, cy, cz, 0,
						rx + jitter, dy + jitter, rz - jitter, 1.0);
				}
			}
		}
		if (stage == DragonRespawnAnimation.SUMMONING_DRAGON && time % 2 == 0) {
			DragonFx.particles(level, ParticleTypes.f_123810_, cx, cy, cz, 6, 1.0, 1.0, 1.0, 0.05);
		}
		// With the Better End island active the crystals never rise.
		if (BetterEndIsland.active()) {
			return;
		}
		double baseY = portal.m_123342_() + 1.0;
		int pillarTicks = PILLAR_TICKS * SpikeFeature.m_66858_(level).size();
		double rise;
		switch (stage) {
			case PREPARING_TO_SUMMON_PILLARS:
				// The crystals rise across preparation and pillar summoning together. With 10
				// spikes the span is 500 ticks: preparation tick 50 gives 0.1 (0.3 blocks up), and
				// pillar tick 200 gives 0.6 (1.8 up). The dragon stage holds the full 3.
				rise = (double) time / (100 + pillarTicks);
				break;
			case SUMMONING_PILLARS:
				rise = (100 + (double) time) / (100 + pillarTicks);
				break;
			default:
				rise = 1.0;
				break;
		}
		double targetY = baseY + CRYSTAL_RISE * Mth.m_14008_(rise, 0.0, 1.0);
		// Lift the portal crystals to the target height, removing fire they leave behind above the base.
		BlockPos baseBlock = BlockPos.m_274561_(cx, baseY, cz);
		for (EndCrystal crystal : crystals) {
			// Only reseat when the height actually moved.
			if (Math.abs(crystal.m_20186_() - targetY) < 0.01) {
				continue;
			}
			BlockPos oldPos = crystal.m_20183_();
			crystal.m_6034_(crystal.m_20185_(), targetY, crystal.m_20189_());
			crystal.f_19812_ = true; // flag the move so it is synced
			// The old block is cleared only when the crystal actually left its block, the old
			// block is above the base block, and it matches the checked block type.
			if (!oldPos.equals(crystal.m_20183_())
				&& oldPos.m_123342_() > baseBlock.m_123342_()
				&& level.m_8055_(oldPos).m_60713_(Blocks.f_50083_)) {
				// Flag 3 updates neighbours and sends the change to clients.
				level.m_7731_(oldPos, Blocks.f_50016_.m_49966_(), 3);
			}
		}
	}
}
