/*
 * Registers the operator-only /bosslike command tree and carries out each subcommand. Most
 * subcommands go through findDragon and findController to the first Ender Dragon in the sender's
 * dimension, cast it to DragonControllerHolder to reach its DragonController, and call one of its
 * force methods. A false result sends an error to the sender and returns 0; a true result
 * broadcasts a message to ops and returns 1. The pillars and portal subcommands work on the End
 * level fetched from the server, and reload delegates to BosslikeEnderDragon.reloadConfig.
 */
package com.bravalor.bosslikeenderdragon.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.dragon.Ascension;
import com.bravalor.bosslikeenderdragon.dragon.BetterEndIsland;
import com.bravalor.bosslikeenderdragon.dragon.CrystalCages;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.ExitPortalAltar;
import com.bravalor.bosslikeenderdragon.dragon.FightStage;
import com.bravalor.bosslikeenderdragon.dragon.PillarShove;
import com.bravalor.bosslikeenderdragon.dragon.PillarStyle;
import com.bravalor.bosslikeenderdragon.mixin.EnderDragonFightAccessor;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * {@code /bosslike} — config reload plus live testing of the parts of the
 * overhaul without waiting for the fight to reach them. Operator (level
 * 2) only.
 */
public final class BosslikeCommand {
    /**
     * Never instantiated; every member is static.
     */
    private BosslikeCommand() {
    }

    /**
     * Rebuilds every loaded pillar of the End: shoves it upright at its
     * ground level, rebuilds it via PillarStyle, rescues anything on top of
     * it, and puts a missing crystal back. Unloaded pillars are skipped.
     */
    private static int pillars(CommandContext<CommandSourceStack> ctx) {
        // The level is fetched from the server by key rather than taken from the sender, so the
        // command can be run from any dimension; it is null when that level isn't loaded.
        ServerLevel end = ctx.getSource().m_81377_().m_129880_(Level.f_46430_);
        if (end == null) {
            ctx.getSource().m_81352_(Component.m_237113_("The End isn't loaded"));
            return 0;
        }
        // With YUNG's Better End Island the pillars are theirs; point to
        // their own reset command instead.
        if (BetterEndIsland.active()) {
            ctx.getSource().m_81352_(Component.m_237113_(
                "The pillars are YUNG's Better End Island's; use its /end_island reset to rebuild them"
            ));
            return 0;
        }
        // Counted separately because a rebuilt pillar may already have its crystal.
        int rebuilt = 0;
        int crystals = 0;
        for (SpikeFeature.EndSpike spike : SpikeFeature.m_66858_(end)) {
            // This loaded check at the spike's top position is what skips unloaded pillars, so
            // they count neither as rebuilt nor toward crystals.
            if (!end.m_46749_(new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_()))) continue;
            // Snap upright at the ground level...
            int ground = PillarStyle.groundY(end, spike);
            // The ground level is computed once and passed to both shove and rescue, so they work
            // from the same base even though the rebuild runs between them.
            PillarShove.shove(end, spike, ground, spike.m_66899_());
            // ...rebuild the pillar...
            PillarStyle.rebuildNow(end, spike);
            // ...and rescue whatever stands on top of it.
            PillarShove.rescue(end, spike, ground, spike.m_66899_() + 3);
            // Counts every loaded spike handled, whether or not the rebuild changed any blocks.
            rebuilt++;
            if (restoreCrystal(end, spike)) crystals++;
        }

        // Copied into effectively final locals because the message lambda can't capture the loop
        // counters, which are reassigned inside the loop.
        int count = rebuilt;
        int newCrystals = crystals;
        // Broadcast to ops so other operators see what was done.
        ctx.getSource().m_288197_(
            () -> Component.m_237113_("Rebuilt " + count + " loaded pillar(s)"
                + (newCrystals > 0 ? ", put back " + newCrystals + " crystal(s)" : "")),
            true
        );
        // Returns 1 even when every pillar was unloaded and nothing was rebuilt.
        return 1;
    }

    /**
     * Puts a spike's crystal back if none stands within 2 blocks of its top.
     * For a guarded spike with cages kept, the iron bar cage around the top
     * is rebuilt first (regardless of whether a crystal is missing).
     * Returns whether a crystal was placed.
     */
    private static boolean restoreCrystal(ServerLevel end, SpikeFeature.EndSpike spike) {
        // The spike's top block position; the crystal goes one block above it.
        BlockPos top = new BlockPos(spike.m_66886_(), spike.m_66899_(), spike.m_66893_());
        // The cage is rebuilt before the crystal check, so it is redone even when a crystal is
        // still present.
        if (spike.m_66902_() && CrystalCages.keepCages()) {
            // One mutable position is reused for every cage cell instead of allocating a new one
            // per block.
            BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
            // The condition keeps the outer ring, where |dx| or |dz| is 2, at all four heights,
            // plus the whole 5x5 roof at dy 3. That is 16 ring cells times 3 heights plus 25 roof
            // cells, 73 blocks in all, and it leaves the inner 3x3 at dy 0 to 2 open for the
            // crystal.
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    for (int dy = 0; dy <= 3; dy++)
                        if (Math.abs(dx) == 2 || Math.abs(dz) == 2 || dy == 3) {
                            cur.m_122178_(top.m_123341_() + dx, top.m_123342_() + dy, top.m_123343_() + dz);
                            // Overwrites whatever is in each cell, including blocks players placed
                            // there.
                            end.m_46597_(cur, Blocks.f_50183_.m_49966_());
                        }
        }
        // The box is the top block's unit box grown by 2 on every side, spanning top minus 2 to
        // top plus 3 on each axis. Any crystal overlapping it counts as present, and then nothing
        // is placed.
        if (!end.m_45976_(EndCrystal.class, new AABB(top).m_82400_(2.0D)).isEmpty()) return false;
        EndCrystal crystal = EntityType.f_20564_.m_20615_(end);
        // Checked before the base block is set, so a failed creation leaves the top untouched.
        if (crystal == null) return false;
        // The block goes in first so the new crystal stands on it.
        end.m_46597_(top, Blocks.f_50752_.m_49966_());
        // Centred on the top block and one block above it, e.g. a top at (10, 80, -3) puts the
        // crystal at (10.5, 81.0, -2.5), with its yaw scaled by 360 from the level's generator.
        crystal.m_7678_(
            top.m_123341_() + 0.5D,
            top.m_123342_() + 1.0D,
            top.m_123343_() + 0.5D,
            end.m_213780_().m_188501_() * 360.0F,
            0.0F
        );
        // Adding the entity to the level is the last step; only after it does the method report a
        // crystal as placed.
        end.m_7967_(crystal);
        return true;
    }

    /**
     * The permission check sits on the root node, so every subcommand below it requires level 2
     * too.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("bosslike")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("info").executes(BosslikeCommand::info))
            .then(Commands.m_82127_("reload").executes(ctx -> {
                // On failure reloadConfig leaves the previous settings in place, so the command
                // only reports the problem and returns 0.
                if (!BosslikeEnderDragon.reloadConfig()) {
                    ctx.getSource().m_81352_(Component.m_237113_(
                        "The config file couldn't be used (see the server log); the current settings were kept"
                    ));
                    return 0;
                }
                // The final true broadcasts the message to other operators.
                ctx.getSource().m_288197_(() -> Component.m_237113_("Reloaded Bosslike Ender Dragon config"), true);
                return 1;
            }))
            .then(Commands.m_82127_("pillars").executes(BosslikeCommand::pillars))
            .then(Commands.m_82127_("portal").executes(ctx -> {
                // Builds the summoning altar around the exit portal on demand.
                ServerLevel end = ctx.getSource().m_81377_().m_129880_(Level.f_46430_);
                // A missing End, a missing fight or an unplaced portal all fall through to the
                // same null check and message below.
                EndDragonFight fight = end == null ? null : end.m_8586_();
                // Read through the accessor interface because the fight's stored exit portal
                // location is reached only via this cast.
                BlockPos portal = fight == null ? null : ((EnderDragonFightAccessor) fight).bosslike$getExitPortalLocation();
                if (portal == null) {
                    ctx.getSource().m_81352_(Component.m_237113_(
                        "The exit portal hasn't been placed yet (visit the End first)"
                    ));
                    return 0;
                }
                // Checked after the portal lookup, so a missing portal is reported first even when
                // Better End Island is active.
                if (BetterEndIsland.active()) {
                    ctx.getSource().m_81352_(Component.m_237113_(
                        "YUNG's Better End Island builds its own tower around the exit portal"
                    ));
                    return 0;
                }
                // The config check comes last; the message names both settings that can turn the
                // altar off.
                if (!ExitPortalAltar.enabled()) {
                    ctx.getSource().m_81352_(Component.m_237113_(
                        "decoratedExitPortal or customFight is off in the config"
                    ));
                    return 0;
                }
                ExitPortalAltar.decorate(end, portal);
                ctx.getSource().m_288197_(
                    () -> Component.m_237113_("Built the summoning altar around the exit portal at "
                        + portal.m_123344_()),
                    true
                );
                return 1;
            }))
            // /bosslike stage <1-4>: force the dragon into a stage now.
            .then(Commands.m_82127_("stage")
                .then(Commands.m_82129_("stage", IntegerArgumentType.integer(1, 4))
                    .executes(ctx -> {
                        // findController has already told the sender when no dragon exists, so
                        // this path just returns 0.
                        DragonController controller = findController(ctx);
                        if (controller == null) return 0;
                        // Brigadier has already limited the value to 1 to 4, so any other number
                        // is rejected before reaching this code.
                        int stage = IntegerArgumentType.getInteger(ctx, "stage");
                        // The stage is forced on the sender's own level, which is the same level
                        // the dragon was found in.
                        if (!controller.forceStage(ctx.getSource().m_81372_(), stage)) {
                            ctx.getSource().m_81352_(Component.m_237113_(
                                "The stage can't be changed now (the dragon is beaten or"
                                + " coming out of its rift, or the custom fight is off)"
                            ));
                            return 0;
                        }
                        // Stage 4 is named directly here; only stages 1 to 3 are looked up through
                        // FightStage.byNumber.
                        String name = stage == 4 ? "Final Stand" : FightStage.byNumber(stage).title;
                        ctx.getSource().m_288197_(
                            () -> Component.m_237113_("Dragon moved to stage " + stage + " (" + name + ")"),
                            true
                        );
                        return 1;
                    })))
            .then(Commands.m_82127_("bombard")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    // The current config is passed in so the bomb limit follows the latest reload.
                    int marked = controller.breathAttacks().bombardAll(ctx.getSource().m_81372_(), BosslikeEnderDragon.config());
                    ctx.getSource().m_288197_(
                        () -> Component.m_237113_("Marked " + marked + " breath bomb(s), one per fighter up to maxActiveBombs (creative/spectator players aren't targeted)"),
                        true
                    );
                    // The number of bombs marked becomes the command's result, so it can be 0 even
                    // though the success message has already been sent.
                    return marked;
                }))
            // /bosslike dive: starts a dive bomb at the commanding player.
            .then(Commands.m_82127_("dive")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    // Dive, ambush, void pull and strafe all take the sender as the player they
                    // aim at.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    if (!controller.forceDive(ctx.getSource().m_81372_(), player)) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                            "The dragon can't dive right now (changing stage, Final Stand,"
                            + " beaten, coming out of its rift, or the custom fight is off)"
                        ));
                        return 0;
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Dive bomb started at you"), true);
                    return 1;
                }))
            // /bosslike ambush: Rift Ambush at the commanding player.
            .then(Commands.m_82127_("ambush")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // Uses the same sender-as-target pattern as dive; the failure text lists the
                    // extra condition of the sender not being in the End.
                    if (!controller.forceRiftAmbush(ctx.getSource().m_81372_(), player)) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                            "The dragon can't do a Rift Ambush right now (changing stage,"
                            + " Final Stand, beaten, coming out of its rift, not in the End,"
                            + " or the custom fight is off)"
                        ));
                        return 0;
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Rift Ambush started at you"), true);
                    return 1;
                }))
            // /bosslike voidpull: Void Pull on the commanding player.
            .then(Commands.m_82127_("voidpull")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The failure text here lists the cases in which the dragon won't start a Void
                    // Pull.
                    if (!controller.forceVoidPull(ctx.getSource().m_81372_(), player)) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                            "The dragon can't do a Void Pull right now (changing stage,"
                            + " Final Stand, beaten, coming out of its rift, or the"
                            + " custom fight is off)"
                        ));
                        return 0;
                    }
                    ctx.getSource().m_288197_(
                        () -> Component.m_237113_("Void Pull started on you (creative/spectator players aren't pulled)"),
                        true
                    );
                    return 1;
                }))
            // /bosslike defeat: the dragon flies to the exit portal and dies
            // there.
            .then(Commands.m_82127_("defeat")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    // Unlike kill, this goes through the controller, which decides whether a
                    // defeat can start and then sends the dragon flying to the exit portal.
                    if (!controller.forceDefeat(ctx.getSource().m_81372_())) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                            "The dragon is already beaten or still coming out of its rift,"
                            + " or the custom fight is off"
                        ));
                        return 0;
                    }
                    ctx.getSource().m_288197_(
                        () -> Component.m_237113_("Dragon defeated: it flies to the exit portal and dies there"),
                        true
                    );
                    return 1;
                }))
            // /bosslike kill: kills the dragon on the spot after cancelling
            // its attacks and running onDefeated.
            .then(Commands.m_82127_("kill")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    ServerLevel level = ctx.getSource().m_81372_();
                    // No state check comes first, so kill runs whatever stage the dragon is in.
                    // Attacks are cancelled, then the controller's defeat handling runs, and only
                    // then is the entity killed.
                    controller.cancelAttacks("killed by command");
                    controller.onDefeated(level);
                    controller.dragon().m_6074_();
                    ctx.getSource().m_288197_(
                        () -> Component.m_237113_("Dragon killed on the spot (no death animation; use /bosslike defeat for that)"),
                        true
                    );
                    return 1;
                }))
            // /bosslike strafe: Strafing Run through the commanding player.
            .then(Commands.m_82127_("strafe")
                .executes(ctx -> {
                    DragonController controller = findController(ctx);
                    if (controller == null) return 0;
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The failure text adds one more condition for this attack, no ground under
                    // its line.
                    if (!controller.forceStrafingRun(ctx.getSource().m_81372_(), player)) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                            "The dragon can't do a Strafing Run right now (changing stage,"
                            + " Final Stand, beaten, coming out of its rift, no ground under"
                            + " the line, or the custom fight is off)"
                        ));
                        return 0;
                    }
                    ctx.getSource().m_288197_(
                        () -> Component.m_237113_("Strafing Run started through you"),
                        true
                    );
                    return 1;
                }))
            // /bosslike ascension <n>: set the kill count (0-100) and apply
            // it, capped at maxAscension, to the dragon in this dimension.
            .then(Commands.m_82127_("ascension")
                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                    .executes(ctx -> {
                        // Brigadier limits the value to 0 to 100 before this code runs.
                        int level = IntegerArgumentType.getInteger(ctx, "level");
                        // The kill count is stored for the level even when there is no dragon to
                        // apply it to; in that case no error is shown.
                        Ascension.setKills(ctx.getSource().m_81372_(), level);
                        List<? extends EnderDragon> dragons = ctx.getSource().m_81372_().m_8857_();
                        // Only the first dragon in the list gets the new ascension. It is clamped
                        // to maxAscension, e.g. a level of 12 with a cap of 10 applies 10 while
                        // the stored count stays 12.
                        if (!dragons.isEmpty()) {
                            ((DragonControllerHolder) dragons.get(0))
                                .bosslike$getController()
                                .setAscension(Math.min(level, BosslikeEnderDragon.config().maxAscension));
                        }
                        ctx.getSource().m_288197_(
                            () -> Component.m_237113_("Dragon kill count set to " + level),
                            true
                        );
                        return 1;
                    }))));

    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        // findDragon has already sent the error when there is no dragon.
        EnderDragon dragon = findDragon(ctx);
        if (dragon == null) return 0;
        DragonController c = ((DragonControllerHolder) dragon).bosslike$getController();
        // Null when no stage change is under way, in which case the arrow part of the line is left
        // empty.
        FightStage pending = c.pendingStage();
        // Fills one line such as "Stage 2 (title) | Health 150 / 200 | Players 3 now, 4 peak |
        // Ascension 1 (kills: 1) | Damage x1.25"; health is rounded to whole numbers and the
        // multiplier to two decimals.
        String info = String.format(
            "Stage %d (%s)%s%s | Health %.0f / %.0f | Players %d now, %d peak | Ascension %d (kills: %d) | Damage x%.2f",
            c.stage().number, c.stage().title,
            pending == null ? "" : " -> changing to " + pending.title,
            c.finalStand().isActive() ? " [Final Stand]" : "",
            dragon.m_21223_(), dragon.m_21233_(),
            c.currentPlayers(), c.peakPlayers(),
            c.ascension(), Ascension.kills(ctx.getSource().m_81372_()),
            c.damageMultiplier()
        );
        // Not broadcast to ops: a read-only query answers only the sender.
        ctx.getSource().m_288197_(() -> Component.m_237113_(info), false);
        return 1;
    }

    /**
     * Returns null only after findDragon has sent its message, so callers can just return 0.
     */
    private static @Nullable DragonController findController(CommandContext<CommandSourceStack> ctx) {
        EnderDragon dragon = findDragon(ctx);
        return dragon == null ? null : ((DragonControllerHolder) dragon).bosslike$getController();
    }

    private static @Nullable EnderDragon findDragon(CommandContext<CommandSourceStack> ctx) {
        // Only dragons in the sender's own dimension are searched.
        List<? extends EnderDragon> dragons = ctx.getSource().m_81372_().m_8857_();
        // The empty-list case is the only one that sends the message and returns null.
        if (dragons.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No Ender Dragon in this dimension"));
            return null;
        }
        // If there are several dragons, the first in the list is used.
        return dragons.get(0);
    }
}
