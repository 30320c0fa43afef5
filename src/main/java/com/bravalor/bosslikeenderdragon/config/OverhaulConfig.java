/*
 * Holds every tunable value for the dragon overhaul as public fields with defaults, and reads and
 * writes them as a JSON5 file with comments in the platform's config folder. load parses the file
 * leniently with Gson. It returns null and leaves the file alone when the file can't be read or
 * comes from a newer format. Files older than version 11 are moved aside; newer ones get their
 * stale defaults migrated. Every accepted config is then stamped with the current version, clamped
 * and written back. validate and toCommentedJson both find the @Setting fields by reflection and
 * use each annotation's min and max, and a fresh instance supplies the defaults that migrate,
 * validate and the written Default lines use.
 */
package com.bravalor.bosslikeenderdragon.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Configurable settings for the overhaul, saved as {@code bosslikeenderdragon.json5} in the config
 * directory. JSON5 allows {@code //} comments, which the file uses to explain every setting along
 * with its default and range. Unknown fields are ignored, missing ones get defaults.
 *
 * <p>{@link #configVersion} records the file format. When an update changes a default, the loader
 * uses the version to replace old default values with the new ones. A brand-new file skips
 * migrations and starts with all current defaults.
 */
public class OverhaulConfig {
    /**
     * Used both by load (fromJson) and by toCommentedJson (toJson for each value and default).
     * disableHtmlEscaping keeps characters such as & and = literal in the written file, so colour
     * codes like &5 in the message settings stay readable instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The newest config format this mod writes. */
    public static final int CURRENT_VERSION = 22;

    /**
     * Two spaces written before every comment line and key line inside the braces that
     * toCommentedJson produces.
     */
    private static final String INDENT = "  ";

    // --- Metadata --------------------------------------------------------

    @Section("General")
    @Setting("Don't change this. The mod uses it to reset this file when an update changes the defaults.")
    public int configVersion = CURRENT_VERSION;

    /**
     * Read together with customFight by fight(). validate skips booleans, so whatever the file
     * says is kept as is, and toCommentedJson prints only a Default line for it, with no Range.
     */
    @Setting("Turns the whole overhaul on or off. false = the normal vanilla dragon fight.")
    public boolean enabled = true;

    /**
     * fight() is true only when this and enabled are both true, so with enabled false the value
     * here has no effect on fight().
     */
    @Setting("false = the vanilla dragon fight, keeping only the player scaling and Ascension. true = the full overhaul.")
    public boolean customFight = true;

    @Setting("Writes what the dragon is doing (dives, attacks, stage changes) to the server log. Useful for bug reports.")
    public boolean debugLogging = false;

    // --- Player scaling ---------------------------------------------------

    @Section("Player scaling\nThe dragon gets tougher the more players fight it.")
    @Setting(value = "Players this many blocks or closer (sideways) to the centre of the End count as fighting. Creative and spectator players never count.",
            min = 16.0, max = 1024.0)
    public double participantRadius = 160.0;

    /**
     * int settings are clamped in double arithmetic and cast back: 0 in the file loads as 1 and
     * 250 as 100, each with a warning from warnClamped.
     */
    @Setting(value = "Scaling stops growing past this many players.", min = 1, max = 100)
    public int maxScaledPlayers = 8;

    @Setting("true = the dragon stays as strong as the most players that fought it at once, so leaving mid-fight doesn't weaken it.\nfalse = it follows the current player count.")
    public boolean scaleToPeakPlayers = true;

    /**
     * The figures in its text fit 200 × (1 + 0.6 × extra players): 1 extra player gives 320 and 3
     * extra give 560. A value above 10 loads as 10.
     */
    @Setting(value = "Extra dragon health per extra player, as a fraction of its normal health. 0.6 = +60%: 200 HP solo, 320 with 2 players, 560 with 4.",
            min = 0.0, max = 10.0)
    public double bonusHealthPerExtraPlayer = 0.6;

    /**
     * The file shows this as "Range: 0 to 10", because formatBound prints whole-number bounds
     * without a decimal point even for double fields.
     */
    @Setting(value = "Extra damage from every dragon attack per extra player. 0.15 = +15% per player.",
            min = 0.0, max = 10.0)
    public double bonusDamagePerExtraPlayer = 0.15;

    // --- Ascension --------------------------------------------------------

    @Section("Ascension\nEvery time the dragon is killed, the next respawned dragon is stronger (shown as stars on the boss bar).")
    @Setting("Turns Ascension on or off.")
    public boolean ascensionEnabled = true;

    /**
     * Range 0 to 100, so a negative level cap in the file loads as 0 with a warning.
     */
    @Setting(value = "Highest Ascension level. Kills past this don't make the dragon any stronger.", min = 0, max = 100)
    public int maxAscension = 5;

    /**
     * Clamped to 0–10 like the other per-level bonuses; NaN in the file is replaced with the 0.25
     * default.
     */
    @Setting(value = "Extra dragon health per Ascension level, as a fraction of its normal health. 0.25 = +25% per level.", min = 0.0, max = 10.0)
    public double ascensionHealthBonusPerLevel = 0.25;

    @Setting(value = "Extra damage from every dragon attack per Ascension level. 0.1 = +10% per level.", min = 0.0, max = 10.0)
    public double ascensionDamageBonusPerLevel = 0.10;

    /**
     * The text's figures fit 12000 × (1 + 0.2 × level): level 1 gives 14400 and level 5 gives
     * 12000 × 2 = 24000.
     */
    @Setting(value = "Extra XP per Ascension level. 0.2 = +20% per level: 12000 XP at level 0, 14400 at level 1, 24000 at level 5 (with dragonXp 12000).",
            min = 0.0, max = 100.0)
    public double ascensionXpBonusPerLevel = 0.2;

    // --- Dragon XP --------------------------------------------------------

    @Section("Rewards")
    @Setting(value = "XP every dragon drops before bonuses. Vanilla drops 12000 for the first dragon in a world (about level 68 from 0) but only 500 for every respawned one. 0 = use vanilla's amounts.",
            min = 0, max = 1_000_000)
    public int dragonXp = 12000;

    /**
     * Range 0 to 10, so a share above ten times the normal amount is cut back to 10.
     */
    @Setting(value = "Every fighter gets their own XP drop at their feet, this fraction of the normal amount. 1.0 = everyone gets the full amount.",
            min = 0.0, max = 10.0)
    public double xpSharePerPlayer = 1.0;

    /**
     * Links to xpMinDamageFraction and xpMinCrystals by name only; validate does not compare the
     * three with each other.
     */
    @Setting("true = only fighters who helped get an XP drop: they hurt the dragon by at least"
            + " xpMinDamageFraction of its health, or broke at least xpMinCrystals crystals on the pillars."
            + " Someone who only turns up for the death gets nothing.\nfalse = every fighter close enough when it dies gets a drop.")
    public boolean xpRequiresContribution = true;

    /**
     * Solo the default needs 0.02 × 200 = 4 HP; with 4 players it needs 0.02 × 560 = 11.2, the
     * "about 11" in its text. The range stops at 1.0, the whole health bar.
     */
    @Setting(value = "With xpRequiresContribution: how much of the dragon's max health a player has to"
            + " take off to earn XP. 0.02 = 2% (4 of a solo dragon's 200 HP, about 11 of 560 with 4 players)."
            + " 0 = any damage at all.", min = 0.0, max = 1.0)
    public double xpMinDamageFraction = 0.02;

    /**
     * An int from 0 to 10; a value of 12 loads as 10.
     */
    @Setting(value = "With xpRequiresContribution: pillar crystals a player has to break to earn XP even without hurting the dragon much. 0 = breaking crystals doesn't count.",
            min = 0, max = 10)
    public int xpMinCrystals = 1;

    // --- Dragon egg ---------------------------------------------------------

    @Setting("true = every dragon kill leaves a dragon egg on top of the exit portal, where vanilla puts"
            + " the first one. Collect it before the next respawn: rebuilding the portal clears it.\n"
            + "false = only the first dragon in a world drops the egg (vanilla).")
    public boolean dragonEggEveryKill = true;

    // --- Death animation ----------------------------------------------------

    @Setting("Extra explosions, lightning and particles while the dragon dies.")
    public boolean deathSpectacle = true;

    // --- Death rift ---------------------------------------------------------

    @Setting("true = the beaten dragon is dragged back into the void: a dimensional rift tears open"
            + " ahead of and above it, it thrashes while cracks of light run down its body, then it's"
            + " pulled into the rift and swallowed, and the rift closes. The XP, exit portal and egg follow.\n"
            + "false = vanilla's death, dissolving in place (plus the spectacle above).")
    public boolean deathRift = true;

    /**
     * A boolean, so no range or migration applies; the file records only its default of true.
     */
    @Setting("true = the dragon goes into and comes out of rifts one body part at a time: going in, its"
            + " head breaks apart first and its tail last; coming out (the respawn rift, Rift Ambush), its"
            + " head forms first. The side of the rift it hasn't come through is wrapped in dark void cloud.\n"
            + "false = it vanishes into and appears out of rifts all at once.")
    public boolean riftBodyEffects = true;

    // --- Stages ---------------------------------------------------------

    @Section("Stages\nStage 1 Guardian -> stage 2 Enraged -> stage 3 Desperate -> Final Stand. Health fractions: 0.6 = 60% health.")
    @Setting(value = "Health fraction where stage 2 (Enraged) starts.", min = 0.01, max = 1.0)
    public double enragedHealthThreshold = 0.6;

    /**
     * After both thresholds are clamped to 0.01–1.0, validate lowers this to
     * enragedHealthThreshold whenever it is above it. For example, enraged 0.5 with desperate 0.7
     * loads desperate as 0.5.
     */
    @Setting(value = "Health fraction where stage 3 (Desperate) starts. Can't be above"
            + " enragedHealthThreshold (the same value starts stage 3 straight after stage 2).",
            min = 0.01, max = 1.0)
    public double desperateHealthThreshold = 0.25;

    /**
     * The minimum of 2 ticks keeps the transition from being zero-length; the default of 60 ticks
     * is 3 seconds.
     */
    @Setting(value = "How long the dragon hovers and roars between stages, in ticks (20 ticks = 1 second). It can't be hurt during this.", min = 2, max = 1200)
    public int transitionTicks = 60;

    /**
     * A radius of 0 is allowed and is the lowest a value can load as.
     */
    @Setting(value = "When a stage starts, players this many blocks or closer get pushed away from the dragon (no damage).", min = 0.0, max = 64.0)
    public double transitionKnockbackRadius = 24.0;

    /**
     * Strength and the upward part below are separate settings, each clamped to 0–10 on its own.
     */
    @Setting(value = "How hard that stage-change push is.", min = 0.0, max = 10.0)
    public double transitionKnockbackStrength = 2.2;

    /**
     * Clamped to 0–10 like the sideways push above; the two are never compared.
     */
    @Setting(value = "How hard that stage-change push throws players upward.", min = 0.0, max = 10.0)
    public double transitionKnockbackUp = 0.5;

    /**
     * migrate turns this off again in any file at version 21 or below that has it on, because the
     * current default is false. Files already at version 22 keep what they say.
     */
    @Setting("true = as it changes stage the dragon goes into a rift, appears out of another one high"
            + " over the podium and drops onto it, and a shockwave rolls out much further than any other"
            + " attack reaches. It can be jumped over like the dive's wave, which matters because the"
            + " dragon can't be hurt during the change.\nfalse = only the push above. Off by default:"
            + " it is finished but has not been played enough to judge, so it is parked until it has been.")
    public boolean transitionSlam = false;

    /**
     * Declared as a double with the literal 42, so Gson writes both its value and its Default line
     * as 42.0.
     */
    @Setting(value = "How far the stage-change shockwave travels, in blocks.", min = 4.0, max = 96.0)
    public double transitionSlamRadius = 42;

    /**
     * Files at version 20 or below get only a log line from migrate naming this and the other new
     * rift-drop settings; their values come from the defaults, because the keys were not in those
     * files.
     */
    @Setting(value = "How long the dragon roars where it is before going into the rift, in ticks"
            + " (20 = 1 second).", min = 0, max = 100)
    public int transitionSlamWindUpTicks = 12;

    /**
     * Double with an int literal, so the file shows 60.0; range 8 to 160 blocks.
     */
    @Setting(value = "How high above the podium the rift it falls out of opens, in blocks. High"
            + " enough to be worth looking up at.", min = 8.0, max = 160.0)
    public double transitionSlamHeight = 60;

    /**
     * The default of 25 ticks gives players 1.25 seconds of warning.
     */
    @Setting(value = "How long that rift hangs open, with a ring marking the ground below it, before"
            + " the dragon comes out, in ticks (20 = 1 second). This is the warning to get clear.",
            min = 1, max = 100)
    public int transitionSlamWarningTicks = 25;

    /**
     * At 4 blocks per tick the default 60-block drop from transitionSlamHeight takes 15 ticks.
     */
    @Setting(value = "How fast the dragon falls, in blocks per tick. It comes straight down on one"
            + " heading without turning.", min = 0.5, max = 16.0)
    public double transitionSlamDropSpeed = 4.0;

    /**
     * At the default 1.1 blocks per tick the wave needs about 38 ticks to cover
     * transitionSlamRadius's 42 blocks.
     */
    @Setting(value = "How fast it travels, in blocks per tick.", min = 0.1, max = 4.0)
    public double transitionSlamSpeed = 1.1;

    /**
     * A float: validate clamps it in double and casts it back, and replaces a NaN from the file
     * with the 12.0 default.
     */
    @Setting(value = "Its damage at the centre, before multipliers and the shockwave falloff. 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float transitionSlamDamage = 12.0f;

    // --- Overhaul attack balance ----------------------------

    @Section("Damage and knockback")
    @Setting("true = the overhaul's own attacks ignore armor (Protection enchantments still help), so full netherite isn't immune.\nfalse = armor reduces them normally. The dragon's vanilla attacks always use armor.")
    public boolean specialAttacksBypassArmor = true;

    /**
     * The stage bonuses and the low-health bonus are separate fields, each clamped to 0–10 with no
     * check against the others.
     */
    @Setting(value = "Extra damage from every dragon attack in stage 2 (Enraged). 0.4 = +40%.", min = 0.0, max = 10.0)
    public double enragedDamageBonus = 0.4;

    /**
     * Range 0 to 10; 0.8 is the +80% from its text.
     */
    @Setting(value = "Extra damage from every dragon attack in stage 3 (Desperate) and the Final Stand. 0.8 = +80%.", min = 0.0, max = 10.0)
    public double desperateDamageBonus = 0.8;

    /**
     * Range 0 to 10, the same as the two stage bonuses above.
     */
    @Setting(value = "Extra damage that grows as the dragon loses health, reaching this much when it's nearly dead. 0.5 = up to +50%.", min = 0.0, max = 10.0)
    public double lowHealthDamageBonus = 0.5;

    /**
     * The default is 0.75, not the 1.0 its text calls full strength.
     */
    @Setting(value = "Scales all knockback from the overhaul's attacks. 1.0 = full strength. Knockback resistance (like netherite armor) also lowers it; see the next setting.",
            min = 0.0, max = 10.0)
    public double knockbackMultiplier = 0.75;

    /**
     * A plain boolean with no range; only its default is printed in the file.
     */
    @Setting("true = knockback resistance (like netherite armor) only lowers the sideways push, so"
            + " armored players still get thrown into the air.\nfalse = it lowers the upward push too"
            + " (in full netherite, most attacks then barely lift you).")
    public boolean upwardKnockbackIgnoresResistance = true;

    /**
     * The two caps it refers to are wingKnockbackMaxSpeed and wingKnockbackMaxUpSpeed, which
     * follow it.
     */
    @Setting("The dragon's wings push nearby players every tick, but vanilla only applies that push"
            + " the next time something hits them, all at once.\n"
            + "true = the next knockback from the dragon adds the built-up wing push (up to the two caps"
            + " below), so fighting near its wings gets you thrown higher and further.\n"
            + "false = knockback ignores it.")
    public boolean wingPushAddsToKnockback = true;

    /**
     * 0 is inside the range and is kept as is, so the "no cap" case in its text survives validate.
     */
    @Setting(value = "Most sideways speed (blocks per tick) the wing push can build up. Uncapped,"
            + " it flung players hundreds of blocks. 0 = no cap (vanilla, not recommended).",
            min = 0.0, max = 10.0)
    public double wingKnockbackMaxSpeed = 0.8;

    /**
     * Range 0 to 10; validate does not relate it to wingKnockbackMaxSpeed, even though its text
     * makes it depend on that setting.
     */
    @Setting(value = "Most upward speed (blocks per tick) the wing push can build up. 0.6 adds about"
            + " 2.5 blocks of height to the next hit. Only used when wingKnockbackMaxSpeed is above 0.",
            min = 0.0, max = 10.0)
    public double wingKnockbackMaxUpSpeed = 0.6;

    /**
     * Unlike most knockback settings its max is 3.9, not 10, so a larger value loads as 3.9. In
     * the text's example, 3.0 × 0.75 = 2.25.
     */
    @Setting(value = "Highest upward speed (blocks per tick) any knockback from the dragon can give,"
            + " after everything is added up. 2.6 = about 30 blocks up. The upward pushes above are"
            + " multiplied by knockbackMultiplier first (3.0 x 0.75 = 2.25, about 24 blocks).",
            min = 0.0, max = 3.9)
    public double maxKnockbackUpSpeed = 2.6;

    /**
     * Range 0 to 10, so values above 1.0 are accepted and would be more than full damage.
     */
    @Setting(value = "Explosion damage to the dragon while it's perched on the portal (beds, respawn anchors, crystals, TNT). 0.4 = 40% damage, 1.0 = full.", min = 0.0, max = 10.0)
    public double perchedExplosionDamageMultiplier = 0.4;

    // --- Flight -----------------------------------------------------------

    @Section("Flight and perching")
    @Setting(value = "Random extra height (blocks) added to each point the dragon flies to. Vanilla is 20. Lower keeps it in bow range.", min = 0.0, max = 64.0)
    public float flightHeightVariance = 6.0f;

    /**
     * Double with the literal 30, so the file shows 30.0. The 0 case from its text is inside the
     * range.
     */
    @Setting(value = "The dragon doesn't fly higher than this many blocks above the portal (except just over a pillar). 0 = no limit.", min = 0.0, max = 256.0)
    public double maxAltitudeAbovePodium = 30;

    /**
     * By its text, the default 2 with 3 living crystals gives 1 in 5, and with none left it gives
     * 1 in 2.
     */
    @Setting(value = "Each time the dragon finishes a flight path, it lands on the portal with a chance of 1 in (living crystals + this). Vanilla is 3. Lower = lands more often.", min = 0, max = 50)
    public int landingRollBase = 2;

    /**
     * 600 ticks is 30 seconds; the max of 72000 ticks is one hour.
     */
    @Setting(value = "If the dragon hasn't landed for this long, it heads for the portal. In ticks (20 ticks = 1 second). 0 = off.", min = 0, max = 72000)
    public int maxTicksBetweenPerches = 600;

    /**
     * Range 0.1 to 5.0, so a 0 in the file loads as 0.1 and can't freeze the dragon.
     */
    @Setting(value = "Flight speed in stage 2 (Enraged). 1.0 = normal speed.", min = 0.1, max = 5.0)
    public double enragedFlySpeedMultiplier = 1.0;

    /**
     * Same range as the Enraged multiplier; the two are not compared.
     */
    @Setting(value = "Flight speed in stage 3 (Desperate). 1.15 = 15% faster.", min = 0.1, max = 5.0)
    public double desperateFlySpeedMultiplier = 1.15;

    // --- Dive bomb --------------------------------------------------------

    @Section("Dive bomb (all stages)\nThe dragon climbs up behind a player, marks their spot with a ring, and dives into it.")
    @Setting("Breaking a crystal makes the dragon dive-bomb whoever broke it (Crystal Rage).")
    public boolean crystalRage = true;

    /**
     * 400 ticks is 20 seconds of waiting before the queued Crystal Rage dive is dropped.
     */
    @Setting(value = "If the dragon is busy when a crystal breaks (perched, landing, on cooldown),"
            + " it waits up to this long to do the Crystal Rage dive. In ticks"
            + " (20 ticks = 1 second).", min = 0, max = 6000)
    public int crystalRageQueueTicks = 400;

    /**
     * A plain boolean, written with only a Default line.
     */
    @Setting("Vanilla's charge attack (after landing with nobody close) becomes a dive bomb.")
    public boolean vanillaChargeBecomesDive = true;

    /**
     * The minimum of 1 tick keeps the interval above zero; the default of 60 is one roll every 3
     * seconds.
     */
    @Setting(value = "How often the circling dragon rolls for a random dive bomb, in ticks (20 ticks = 1 second).", min = 1, max = 6000)
    public int diveRollIntervalTicks = 60;

    /**
     * The chances for the three stages are probabilities clamped to 0–1, so 1.5 loads as 1.0. They
     * are not required to rise from stage to stage.
     */
    @Setting(value = "Chance per roll to dive-bomb a random player in stage 1. 0.25 = 25%.", min = 0.0, max = 1.0)
    public double guardianDiveChance = 0.25;

    /**
     * Clamped to 0–1 on its own.
     */
    @Setting(value = "Chance per roll in stage 2.", min = 0.0, max = 1.0)
    public double enragedDiveChance = 0.35;

    /**
     * Clamped to 0–1 on its own; the default is a 50% chance per roll.
     */
    @Setting(value = "Chance per roll in stage 3.", min = 0.0, max = 1.0)
    public double desperateDiveChance = 0.5;

    /**
     * The default of 60 ticks is a 3-second gap between dives.
     */
    @Setting(value = "Wait after a dive ends before another can start, in ticks (20 ticks = 1 second). The /bosslike dive command ignores it.", min = 0, max = 6000)
    public int diveCooldownTicks = 60;

    /**
     * This and diveClimbBackDistance set the climb point: with the defaults, 22 blocks up and 20
     * blocks back.
     */
    @Setting(value = "Before diving, the dragon climbs to this many blocks above the player...", min = 4.0, max = 64.0)
    public double diveClimbHeight = 22.0;

    /**
     * 0 is allowed, which puts the climb point straight above the player.
     */
    @Setting(value = "...and this many blocks behind them (away from the dragon).", min = 0.0, max = 64.0)
    public double diveClimbBackDistance = 20.0;

    /**
     * Range 0.2 to 5 blocks per tick; at 1.0 the 60-tick climb limit below covers at most 60
     * blocks.
     */
    @Setting(value = "Flight speed while climbing, in blocks per tick.", min = 0.2, max = 5.0)
    public double diveClimbSpeed = 1.0;

    /**
     * The default of 60 ticks is 3 seconds of climbing before the dive starts anyway.
     */
    @Setting(value = "Longest the climb can take before it dives anyway, in ticks (20 ticks = 1 second).", min = 1, max = 600)
    public int diveMaxClimbTicks = 60;

    /**
     * At 1.4 blocks per tick, the 60-tick limit below allows up to 84 blocks of dive.
     */
    @Setting(value = "Dive speed in blocks per tick. The dragon's model tilts nose-down when it dives fast.", min = 0.2, max = 5.0)
    public double diveSpeed = 1.4;

    /**
     * The default of 60 ticks is 3 seconds before the dive hits anyway.
     */
    @Setting(value = "Longest the dive can take before it hits anyway, in ticks (20 ticks = 1 second).", min = 1, max = 600)
    public int diveMaxTicks = 60;

    /**
     * migrate replaces a stored 18 with the current 8 in files at version 14 or below; any other
     * value is kept. Range 1 to 180 degrees.
     */
    @Setting(value = "How fast the dragon can turn during dive bombs, Strafing Runs and Rift Ambushes,"
            + " in degrees per tick. Vanilla clients bend the dragon's body sideways by how fast it"
            + " turned over the last few ticks, and above about 8 its neck looks detached from its"
            + " body during sharp turns.", min = 1, max = 180)
    public float diveTurnSpeed = 8;

    /**
     * 0 is allowed and means no pull-up phase; the default is 1 second.
     */
    @Setting(value = "After hitting, the dragon pulls back up for this long before flying normally, in ticks (20 ticks = 1 second).", min = 0, max = 200)
    public int diveRecoverTicks = 20;

    /**
     * Both the ring and the blast use this one radius; 0 is allowed.
     */
    @Setting(value = "Size of the marked ring and the impact blast, in blocks.", min = 0.0, max = 32.0)
    public double diveImpactRadius = 4.0;

    /**
     * A float in 0–1000; NaN falls back to 14.0, which is 7 hearts before multipliers.
     */
    @Setting(value = "Damage to players inside the ring when the dragon hits (before multipliers). 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float diveImpactDamage = 14.0f;

    /**
     * Sideways and upward impact pushes are separate fields in 0–10.
     */
    @Setting(value = "How hard the impact blast pushes players.", min = 0.0, max = 10.0)
    public double diveImpactKnockback = 2.0;

    /**
     * Clamped to 0–10, so the limit that applies when loading is this range, not
     * maxKnockbackUpSpeed.
     */
    @Setting(value = "How hard the impact blast throws players upward. 2.4 = about 16 blocks up right at the centre, less further out.", min = 0.0, max = 10.0)
    public double diveImpactKnockbackUp = 2.4;

    /**
     * A float radius; 0 turns the cloud off and is inside the range.
     */
    @Setting(value = "From stage 2, the impact leaves a breath cloud this many blocks wide (radius). 0 = none.", min = 0.0, max = 16.0)
    public float diveImpactCloudRadius = 3.0f;

    /**
     * The minimum of 1 tick keeps the duration positive; the default of 60 ticks is 3 seconds.
     */
    @Setting(value = "How long that cloud lasts, in ticks (20 ticks = 1 second).", min = 1, max = 1200)
    public int diveImpactCloudDurationTicks = 60;

    /**
     * At the default 0.8 blocks per tick the ring reaches 14 blocks after about 17.5 ticks.
     */
    @Setting(value = "A purple shockwave ring spreads along the ground from the impact out to this many blocks. Jump over it to dodge. 0 = no shockwave.", min = 0.0, max = 64.0)
    public double diveShockwaveRadius = 14.0;

    /**
     * Range 0.1 to 5 blocks per tick.
     */
    @Setting(value = "How fast the shockwave spreads, in blocks per tick.", min = 0.1, max = 5.0)
    public double diveShockwaveSpeed = 0.8;

    /**
     * With the default falloff of 0.4, 12 damage at the start drops to 12 × 0.6 = 7.2 by the edge.
     */
    @Setting(value = "Shockwave damage (before multipliers). It gets weaker the further it travels. 2 damage = 1 heart.",
            min = 0.0, max = 1000.0)
    public float diveShockwaveDamage = 12.0f;

    /**
     * Range 0 to 1: 0 keeps full damage all the way out, 1 brings it to zero at the edge.
     */
    @Setting(value = "How much weaker the shockwave hits by the time it reaches its full size. 0.4 = 40% weaker at the edge.", min = 0.0, max = 1.0)
    public double shockwaveDamageFalloff = 0.4;

    /**
     * Range 0.2 to 5 blocks, so the hit band can't shrink to nothing.
     */
    @Setting(value = "How close (blocks) a player's feet must be to the shockwave's edge to get hit. Bigger = harder to dodge.", min = 0.2, max = 5.0)
    public double shockwaveHitWidth = 1.2;

    /**
     * Compared with the roughly 1.25-block normal jump in its text; the default of 1.0 leaves some
     * margin.
     */
    @Setting(value = "Players this many blocks or more above the ground dodge the shockwave (a normal jump is about 1.25).", min = 0.0, max = 5.0)
    public double shockwaveJumpHeight = 1.0;

    /**
     * Pushes outward and upward are clamped separately to 0–10.
     */
    @Setting(value = "How hard the shockwave pushes players outward.", min = 0.0, max = 10.0)
    public double shockwaveKnockback = 0.8;

    /**
     * Default 0.8, the same as the outward push.
     */
    @Setting(value = "How hard the shockwave pushes players upward.", min = 0.0, max = 10.0)
    public double shockwaveKnockbackUp = 0.8;

    /**
     * A plain boolean; the three trail settings below apply only while it is on.
     */
    @Setting("From stage 2, the dragon leaves breath clouds on the ground below it during the dive.")
    public boolean chargeBreathTrail = true;

    /**
     * Every 4 ticks is 5 clouds per second.
     */
    @Setting(value = "Time between trail clouds, in ticks (20 ticks = 1 second).", min = 1, max = 100)
    public int chargeBreathTrailIntervalTicks = 4;

    /**
     * Its minimum of 0.5 keeps trail clouds from having a zero radius.
     */
    @Setting(value = "Size (radius) of each trail cloud, in blocks.", min = 0.5, max = 16.0)
    public float chargeBreathTrailCloudRadius = 2.0f;

    /**
     * The default of 60 ticks is 3 seconds per cloud.
     */
    @Setting(value = "How long each trail cloud lasts, in ticks (20 ticks = 1 second).", min = 1, max = 1200)
    public int chargeBreathTrailCloudDurationTicks = 60;

    // --- Strafing Run ----------------------------------------------------

    @Section("Strafing Run\nInstead of some dive bombs, the dragon draws a purple line across the"
            + " ground through a player, lines up behind it, then swoops low along it, knocking"
            + " aside everyone in its path.")
    @Setting("Turns the Strafing Run on or off.")
    public boolean strafingRun = true;

    /**
     * An int from 1 to 3, so 0 loads as 1 and 4 loads as 3, each with a warning.
     */
    @Setting(value = "First stage it can happen in: 1 = Guardian (all stages), 2 = Enraged, 3 = Desperate.", min = 1, max = 3)
    public int strafingRunFromStage = 1;

    /**
     * A probability clamped to 0–1.
     */
    @Setting(value = "Chance that a random dive, or a dive the dragon starts after perching, is a"
            + " Strafing Run instead. 0.5 = half of them. Crystal Rage and the dive command always dive.",
            min = 0.0, max = 1.0)
    public double strafingRunShare = 0.5;

    /**
     * Centred on the player, so the default 48 reaches 24 blocks to each side.
     */
    @Setting(value = "Length of the run, in blocks (centred on the player it was aimed at).", min = 16.0, max = 96.0)
    public double strafingRunLength = 48;

    /**
     * Range 0 to 12 blocks above the ground line.
     */
    @Setting(value = "How many blocks above the usual ground height along the line the dragon"
            + " flies. Pillars and bumps along the way are ignored (it flies straight through"
            + " them).", min = 0.0, max = 12.0)
    public double strafingRunHeight = 2;

    /**
     * Range 0.3 to 3 blocks per tick, so lining up can't stall at 0.
     */
    @Setting(value = "Flight speed while lining up, in blocks per tick.", min = 0.3, max = 3.0)
    public double strafingRunApproachSpeed = 1.2;

    /**
     * 0 is allowed and means no minimum warning; the default of 30 ticks is 1.5 seconds.
     */
    @Setting(value = "The warning line shows at least this long before the swoop, in ticks (20 ticks = 1 second).", min = 0, max = 200)
    public int strafingRunMinWarningTicks = 30;

    /**
     * Its minimum of 20 is larger than most tick minimums here; the default of 100 ticks is 5
     * seconds.
     */
    @Setting(value = "If the dragon still isn't lined up after this long, it swoops anyway, in ticks.", min = 20, max = 600)
    public int strafingRunMaxApproachTicks = 100;

    /**
     * At 1.6 blocks per tick, the default 48-block run takes 30 ticks, which fits inside
     * strafingRunMaxTicks.
     */
    @Setting(value = "Swoop speed, in blocks per tick.", min = 0.3, max = 3.0)
    public double strafingRunSpeed = 1.6;

    /**
     * Range 10 to 400 ticks; the default of 60 is 3 seconds.
     */
    @Setting(value = "Longest the swoop can take before it pulls up, in ticks.", min = 10, max = 400)
    public int strafingRunMaxTicks = 60;

    /**
     * A sideways distance of 1 to 12 blocks from the path.
     */
    @Setting(value = "Players this many blocks or closer (sideways) to the dragon's path get hit, once per run.", min = 1.0, max = 12.0)
    public double strafingRunHitWidth = 4.5;

    /**
     * A float from 0 to 1000; NaN falls back to 12.0.
     */
    @Setting(value = "Damage (before multipliers). 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float strafingRunDamage = 12.0f;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "How hard it knocks players out to the side.", min = 0.0, max = 10.0)
    public double strafingRunKnockback = 2.0;

    /**
     * Has the same 2.4 default as the dive impact's upward push.
     */
    @Setting(value = "How hard it knocks players upward. 2.4 = about 16 blocks up.", min = 0.0, max = 10.0)
    public double strafingRunKnockbackUp = 2.4;

    /**
     * Reuses the dive trail's cloud settings rather than having its own.
     */
    @Setting("From stage 2, the swoop leaves breath clouds along its path (same size and duration as the dive trail).")
    public boolean strafingRunBreathTrail = true;

    // --- Rift Ambush ------------------------------------------------------

    @Section("Rift Ambush\nSome dive bombs at players far from the dragon become a Rift Ambush:"
            + " the dragon flies into a rift and vanishes, a second rift tears open beside and above"
            + " that player, and the dragon bursts out of it diving at them. The second rift opening"
            + " is the warning to move.")
    @Setting("Turns the Rift Ambush on or off.")
    public boolean riftAmbush = true;

    /**
     * The same 1–3 clamp as strafingRunFromStage, but this one defaults to stage 2.
     */
    @Setting(value = "First stage it can happen in (1 Guardian, 2 Enraged, 3 Desperate).",
            min = 1, max = 3)
    public int riftAmbushFromStage = 2;

    /**
     * A probability clamped to 0–1.
     */
    @Setting(value = "Share of random dive rolls that become a Rift Ambush, if a fighter is at least"
            + " riftAmbushMinDistance from the dragon (one of those is picked). 0.2 = 20%.",
            min = 0.0, max = 1.0)
    public double riftAmbushShare = 0.2;

    /**
     * Range 5 to 200 ticks; the default of 40 is 2 seconds of warning.
     */
    @Setting(value = "How long the second rift takes to open before the dragon comes out, in ticks"
            + " (20 ticks = 1 second). This is the players' warning.", min = 5, max = 200)
    public int riftAmbushWarningTicks = 40;

    /**
     * Sideways offset of 4 to 40 blocks; height is set separately by riftAmbushHeight.
     */
    @Setting(value = "How far to the side of the player the second rift opens, in blocks.",
            min = 4.0, max = 40.0)
    public double riftAmbushDistance = 16.0;

    /**
     * Range 2 to 40 blocks above the player.
     */
    @Setting(value = "How high above the player the second rift opens, in blocks.",
            min = 2.0, max = 40.0)
    public double riftAmbushHeight = 12.0;

    /**
     * 0 is allowed, which makes every player far enough away.
     */
    @Setting(value = "Only players at least this far from the dragon (horizontally, in blocks) get"
            + " a Rift Ambush. Closer players get a normal dive bomb.",
            min = 0.0, max = 256.0)
    public double riftAmbushMinDistance = 40.0;

    /**
     * A plain boolean; it reuses riftAmbushMinDistance for its distance test.
     */
    @Setting("true = a player at least riftAmbushMinDistance away who breaks a crystal gets a Rift"
            + " Ambush instead of the Crystal Rage dive (in any stage).")
    public boolean riftAmbushOnCrystalRage = true;

    /**
     * 0 skips the glide; the default of 15 ticks is 0.75 seconds.
     */
    @Setting(value = "After bursting out of the rift, the dragon glides toward its target this long"
            + " before diving, while a ring marks the target. In ticks (20 ticks = 1 second)."
            + " 0 = it dives straight away.", min = 0, max = 100)
    public int riftAmbushEmergeTicks = 15;

    /**
     * Range 0 to 64 blocks; 0 gives the fixed aim described in its text.
     */
    @Setting(value = "The Rift Ambush dive keeps following its target until the dragon's head is"
            + " this many blocks from where it will hit, then commits. 0 = it aims where the target"
            + " stood when the dive started.", min = 0.0, max = 64.0)
    public double riftAmbushDiveLockDistance = 12.0;

    // --- Void Pull ----------------------------------------------------------

    @Section("Void Pull\nSome dive rolls become a Void Pull: the dragon hovers over a player, a"
            + " swirling vortex forms on the ground and drags everyone in it toward a breath cloud at"
            + " its centre, then collapses in a blast. Sprint outward to escape.")
    @Setting("Turns the Void Pull on or off.")
    public boolean voidPull = true;

    /**
     * Defaults to stage 2; clamped to 1–3 like the other start-stage settings.
     */
    @Setting(value = "First stage it can happen in (1 Guardian, 2 Enraged, 3 Desperate).",
            min = 1, max = 3)
    public int voidPullFromStage = 2;

    /**
     * A probability clamped to 0–1; it is not checked against riftAmbushShare.
     */
    @Setting(value = "Share of random dive rolls that become a Void Pull. 0.15 = 15%. Rolled after"
            + " the Rift Ambush share.", min = 0.0, max = 1.0)
    public double voidPullShare = 0.15;

    /**
     * 0 is allowed, which starts the pull with no forming time.
     */
    @Setting(value = "How long the vortex forms before it starts pulling, in ticks.", min = 0, max = 200)
    public int voidPullWarningTicks = 30;

    /**
     * Range 10 to 400 ticks; the default of 80 is 4 seconds of pull.
     */
    @Setting(value = "How long it pulls, in ticks.", min = 10, max = 400)
    public int voidPullTicks = 80;

    /**
     * Range 3 to 32 blocks.
     */
    @Setting(value = "Radius of the vortex, in blocks.", min = 3.0, max = 32.0)
    public double voidPullRadius = 12.0;

    /**
     * Its max of 2.0 blocks per tick is far above the roughly 0.28 sprint speed in its text, so
     * values near the max can't be outrun.
     */
    @Setting(value = "How fast players are dragged in, in blocks per tick. Sprinting is about 0.28,"
            + " so 0.16 can be escaped by sprinting outward.", min = 0.0, max = 2.0)
    public double voidPullStrength = 0.16;

    /**
     * Range 4 to 40 blocks.
     */
    @Setting(value = "How high above the vortex the dragon hovers, in blocks.", min = 4.0, max = 40.0)
    public double voidPullHoverHeight = 14.0;

    /**
     * A float radius from 0 to 10; 0 is allowed.
     */
    @Setting(value = "Radius of the breath cloud at the vortex's centre.", min = 0.0, max = 10.0)
    public float voidPullCloudRadius = 3.0f;

    /**
     * Range 0 to 20 blocks for the collapse blast.
     */
    @Setting(value = "Radius of the blast when the vortex collapses.", min = 0.0, max = 20.0)
    public double voidPullBurstRadius = 5.0;

    /**
     * Its max is 100, lower than the 1000 used by the other damage settings.
     */
    @Setting(value = "Damage from that blast before scaling.", min = 0.0, max = 100.0)
    public float voidPullBurstDamage = 8.0f;

    /**
     * Outward and upward blast pushes are clamped separately to 0–10.
     */
    @Setting(value = "How hard the blast throws players outward.", min = 0.0, max = 10.0)
    public double voidPullBurstKnockback = 1.8;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "How hard the blast throws players upward.", min = 0.0, max = 10.0)
    public double voidPullBurstKnockbackUp = 1.2;

    // --- Breath bombardment -----------------------------------------------

    @Section("Breath bombs (all stages)\nA ring marks a spot near each player, then a dragon"
            + " fireball drops onto it. Rare while the dragon is healthy, frequent when it's weak.")
    @Setting("Turns breath bombs on or off.")
    public boolean breathBombardment = true;

    /**
     * This and the low-health interval are each clamped to 20–12000 on their own. Unlike the stage
     * thresholds, they are not compared with each other.
     */
    @Setting(value = "Average time between bombs on each player while the dragon has full health, in ticks (20 ticks = 1 second).", min = 20, max = 12000)
    public int bombIntervalAtFullHealthTicks = 240;

    /**
     * The default of 70 ticks is 3.5 seconds, against 12 seconds at full health.
     */
    @Setting(value = "Average time between bombs when the dragon is nearly dead. It shifts smoothly between the two as the dragon loses health.", min = 20, max = 12000)
    public int bombIntervalAtLowHealthTicks = 70;

    /**
     * At 0.4 and the full-health average of 240 ticks, waits range from 144 to 336 ticks. The max
     * of 0.95 leaves the shortest wait at 5% of the average.
     */
    @Setting(value = "How random the timing is. 0.4 = each wait is 60% to 140% of the average. 0 = perfectly regular.", min = 0.0, max = 0.95)
    public double bombIntervalRandomness = 0.4;

    /**
     * The minimum of 1 tick keeps some warning; the default of 14 ticks is 0.7 seconds.
     */
    @Setting(value = "How long the warning ring shows before the bomb drops, in ticks (20 ticks = 1 second).", min = 1, max = 200)
    public int bombWarningTicks = 14;

    /**
     * At 1.9 blocks per tick, a bomb dropped from 24 blocks takes about 12.6 ticks to land.
     */
    @Setting(value = "How high above the ground bombs start, in blocks.", min = 4.0, max = 128.0)
    public double bombDropHeight = 24.0;

    /**
     * Range 0.1 to 4 blocks per tick.
     */
    @Setting(value = "Fall speed in blocks per tick. Keep it near 1.9: much faster looks jumpy for players.", min = 0.1, max = 4.0)
    public double bombFallSpeed = 1.9;

    /**
     * Range 0 to 2, so aiming up to twice the predicted lead is allowed.
     */
    @Setting(value = "How much bombs aim ahead of a moving player. 0 = at where they stand, 1 = where they'll be if they keep moving.", min = 0.0, max = 2.0)
    public double bombLeadFactor = 0.7;

    /**
     * Caps the lead from bombLeadFactor at 6 blocks by default; 0 is allowed.
     */
    @Setting(value = "Most blocks a bomb aims ahead of a player.", min = 0.0, max = 32.0)
    public double bombMaxLead = 6.0;

    /**
     * Range 0 to 16 blocks of random miss.
     */
    @Setting(value = "Random miss distance from the aimed spot, up to this many blocks.", min = 0.0, max = 16.0)
    public double bombAimSpread = 1.5;

    /**
     * Range 0 to 16 blocks.
     */
    @Setting(value = "Players this many blocks or closer to the impact take damage.", min = 0.0, max = 16.0)
    public double bombImpactRadius = 3.5;

    /**
     * With the default falloff of 0.5, 10 damage at the centre becomes 5 at the edge.
     */
    @Setting(value = "Impact damage right at the centre (before multipliers). 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float bombImpactDamage = 10.0f;

    /**
     * Range 0 to 1, like the shockwave falloff.
     */
    @Setting(value = "How much weaker the hit is at the edge of the blast. 0.5 = half damage at the edge.", min = 0.0, max = 1.0)
    public double bombDamageFalloff = 0.5;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "How hard the blast pushes players outward.", min = 0.0, max = 10.0)
    public double bombKnockback = 0.7;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "How hard the blast pushes players upward.", min = 0.0, max = 10.0)
    public double bombKnockbackUp = 0.6;

    /**
     * migrate replaces a stored 32 with 96 in files at version 19 or below. 0 is inside the range.
     */
    @Setting(value = "Most bombs (warning rings plus falling bombs) at once, across all players.", min = 0, max = 256)
    public int maxActiveBombs = 96;

    /**
     * The default of 60 ticks is 3 seconds, a tenth of the 600 its text gives for vanilla.
     */
    @Setting(value = "How long a bomb's breath cloud lasts, in ticks (20 ticks = 1 second). Vanilla fireball clouds last 600.", min = 20, max = 1200)
    public int bombCloudDurationTicks = 60;

    /**
     * The start and max cloud radii are clamped separately; validate does not require the max to
     * be the larger one.
     */
    @Setting(value = "Size (radius) of the bomb's breath cloud when it appears, in blocks.", min = 0.0, max = 16.0)
    public float bombCloudStartRadius = 2.5f;

    /**
     * Range 0 to 16 blocks, the same as the start radius.
     */
    @Setting(value = "Size (radius) the cloud grows to by the time it's gone, in blocks.", min = 0.0, max = 16.0)
    public float bombCloudMaxRadius = 3.5f;

    // --- Perched breath rain -------------------------------------------------

    @Section("Breath rain (all stages, while perched)\nWhile the dragon is perched, breath bombs"
            + " rain down all around it at random, but never in a circle right underneath: the safest"
            + " place in the fight is under the dragon, where it can also slam you. Arrows do nothing"
            + " to a perched dragon, so this is what makes the perch worth engaging with instead of"
            + " waiting out.")
    @Setting("Turns the breath rain on or off. While it is on, the targeted breath bombs above"
            + " pause whenever the dragon is perched. Off by default: it is finished but has not"
            + " been played enough to judge, so it is parked until it has been.")
    public boolean perchedBreathRain = false;

    /**
     * Its default matches groundPoundRadius, but the two are separate fields, so changing one does
     * not move the other.
     */
    @Setting(value = "Radius of the safe circle under the dragon, in blocks. No rain lands inside"
            + " it. Matches the Ground Pound's radius by default, so the safe spot is also slam"
            + " range.", min = 0.0, max = 32.0)
    public double perchedRainSafeRadius = 7.0;

    /**
     * migrate replaces a stored 30.0 with the current 50 in files at version 18 or below.
     */
    @Setting(value = "How far out the rain reaches from the dragon, in blocks. The pillars stand 42"
            + " blocks out, so the default reaches past them.", min = 4.0, max = 96.0)
    public double perchedRainOuterRadius = 50.0;

    /**
     * migrate replaces a stored 4 (files at version 19 or below) or a stored 2 (version 18 or
     * below) with the current 8. Both checks run for old files, so either old value ends up at 8.
     */
    @Setting(value = "Bombs per second in stage 1.", min = 0.0, max = 20.0)
    public double perchedRainBombsPerSecond = 8;

    /**
     * migrate swaps a stored 9 (version 19 or below) or 4 (version 18 or below) for the current
     * 18. The per-second rate for stage 2 has no setting of its own.
     */
    @Setting(value = "Bombs per second in stage 3 (stage 2 sits in between).", min = 0.0, max = 20.0)
    public double perchedRainBombsPerSecondDesperate = 18;

    /**
     * A float with the literal 6, so the file shows 6.0.
     */
    @Setting(value = "Damage a rain bomb does at the centre of its impact (before multipliers)."
            + " Lower than a targeted bomb because there are many. 2 damage = 1 heart.",
            min = 0.0, max = 1000.0)
    public float perchedRainDamage = 6;

    /**
     * 0 is allowed; the default of 20 ticks is 1 second.
     */
    @Setting(value = "How long a rain bomb's breath cloud lasts, in ticks. Short on purpose: at this"
            + " many bombs, longer clouds turn the whole arena into breath.", min = 0, max = 600)
    public int perchedRainCloudDurationTicks = 20;

    /**
     * A plain boolean with only a Default line in the file.
     */
    @Setting("Draws the edge of the safe circle on the ground so players can see where the rain stops.")
    public boolean perchedRainShowSafeRing = true;

    // --- Perched attacks (shared) ----------------------------------------

    @Section("Perched attacks\nThe Ground Pound, Wing Buffet and Tail Swipe below take turns:"
            + " after one ends, none of them starts until a shared cooldown runs out,\nso they don't"
            + " run into each other. Each still has its own timer on top of that.")
    @Setting(value = "Wait after any perched attack before the next one can start, in ticks (20 ticks = 1 second). 0 = no shared wait.", min = 0, max = 600)
    public int perchAttackCooldownTicks = 60;

    // --- Ground pound -----------------------------------------------------

    @Section("Ground Pound (all stages, while perched)\nStand under the perched dragon too long"
            + " and it rears up and slams down.")
    @Setting("Turns the Ground Pound on or off.")
    public boolean groundPound = true;

    /**
     * Range 1 to 32 blocks; tailSwipeRange starts past this distance.
     */
    @Setting(value = "Players this many blocks or closer (sideways) to the dragon, and not above it, count as underneath.", min = 1.0, max = 32.0)
    public double groundPoundRadius = 7.0;

    /**
     * The default of 20 ticks is 1 second under the dragon.
     */
    @Setting(value = "How long someone has to stay underneath before it rears up, in ticks (20 ticks = 1 second).", min = 1, max = 1200)
    public int groundPoundTriggerTicks = 20;

    /**
     * This is in addition to the shared perchAttackCooldownTicks.
     */
    @Setting(value = "Wait between pounds, in ticks (20 ticks = 1 second).", min = 0, max = 6000)
    public int groundPoundCooldownTicks = 60;

    /**
     * The minimum of 1 tick always leaves some warning.
     */
    @Setting(value = "How long the dragon takes to rear up, in ticks. This is players' warning to get out.", min = 1, max = 100)
    public int groundPoundRiseTicks = 10;

    /**
     * 0 is allowed, which makes it slam as soon as it has risen.
     */
    @Setting(value = "How long it hangs at the top before slamming, in ticks.", min = 0, max = 100)
    public int groundPoundHoldTicks = 4;

    /**
     * Range 0 to 10 blocks.
     */
    @Setting(value = "How many blocks it rises.", min = 0.0, max = 10.0)
    public double groundPoundRiseHeight = 2.5;

    /**
     * A float from 0 to 1000; NaN falls back to 14.0.
     */
    @Setting(value = "Slam damage (before multipliers). 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float groundPoundDamage = 14.0f;

    /**
     * Range 0 to 10, like the other pushes.
     */
    @Setting(value = "How hard the slam throws players outward.", min = 0.0, max = 10.0)
    public double groundPoundKnockback = 1.4;

    /**
     * With knockbackMultiplier 0.75 its text puts this 3.0 at 2.25, under maxKnockbackUpSpeed's
     * default 2.6.
     */
    @Setting(value = "How hard the slam throws players upward. 3.0 = about 24 blocks up (watch out for fall damage).", min = 0.0, max = 10.0)
    public double groundPoundKnockbackUp = 3.0;

    /**
     * An int from 0 to 16 blocks; 0 is the off case from its text and is kept.
     */
    @Setting(value = "Blocks above a player's head that count as a ceiling. Under one, the launch"
            + " has nowhere to go, so the slam shoves them outward instead (see the two settings"
            + " below). 0 turns that off, which lets players tank the slam by standing under a block.",
            min = 0, max = 16)
    public int groundPoundCeilingCheck = 4;

    /**
     * Default 2.4, against 1.4 for the unblocked push.
     */
    @Setting(value = "How hard the slam shoves players outward when a ceiling blocks the launch."
            + " Higher than the normal push on purpose: it has to clear them out of melee range.",
            min = 0.0, max = 10.0)
    public double groundPoundBlockedKnockback = 2.4;

    /**
     * Range 0 to 10; the default is 0.45.
     */
    @Setting(value = "How hard that shove lifts them. Small, so they slide out rather than fly.",
            min = 0.0, max = 10.0)
    public double groundPoundBlockedKnockbackUp = 0.45;

    /**
     * A float from 0 to 16; 0 is allowed.
     */
    @Setting(value = "Size (radius) of the breath cloud the slam leaves under the dragon in stage 1, in blocks. 0 = none.", min = 0.0, max = 16.0)
    public float groundPoundCloudRadius = 3.0f;

    /**
     * Not required to be at least the stage 1 radius; each is clamped on its own.
     */
    @Setting(value = "Size (radius) of that cloud from stage 2 on.", min = 0.0, max = 16.0)
    public float groundPoundEnragedCloudRadius = 4.0f;

    /**
     * The minimum of 1 tick keeps the duration positive.
     */
    @Setting(value = "How long the slam's cloud lasts, in ticks (20 ticks = 1 second).", min = 1, max = 1200)
    public int groundPoundCloudDurationTicks = 60;

    // --- Wing buffet --------------------------------------------

    @Section("Wing Buffet (stage 2+, while perched)\nThe dragon flaps hard every few seconds,"
            + " hitting and pushing away everyone close.")
    @Setting("Turns the Wing Buffet on or off.")
    public boolean wingBuffet = true;

    /**
     * Its minimum of 2 means the interval − 1 that validate may give wingBuffetWarningTicks is
     * always at least 1.
     */
    @Setting(value = "Time between buffets, in ticks (20 ticks = 1 second).", min = 2, max = 6000)
    public int wingBuffetIntervalTicks = 100;

    /**
     * validate trims it to wingBuffetIntervalTicks − 1 when it is equal to or above the interval;
     * interval 100 with warning 120 loads as 99.
     */
    @Setting(value = "A cloud ring and flap sound warn this long before each buffet, in ticks. Must be less than the interval.", min = 0, max = 6000)
    public int wingBuffetWarningTicks = 20;

    /**
     * Range 0 to 32 blocks.
     */
    @Setting(value = "Players this many blocks or closer get hit.", min = 0.0, max = 32.0)
    public double wingBuffetRadius = 10.0;

    /**
     * A float from 0 to 1000.
     */
    @Setting(value = "Buffet damage (before multipliers). 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float wingBuffetDamage = 10.0f;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "How hard the buffet pushes players away.", min = 0.0, max = 10.0)
    public double wingBuffetKnockback = 1.8;

    /**
     * Clamped to 0–10; the default matches the sideways push of 1.8.
     */
    @Setting(value = "How hard the buffet throws players upward. 1.8 = about 10 blocks up right next to the dragon, less further out.", min = 0.0, max = 10.0)
    public double wingBuffetKnockbackUp = 1.8;

    // --- Tail swipe (stage 2+) ----------------------------------------------------

    @Section("Tail Swipe (stage 2+, while perched)\nThe dragon coils, then spins around so its"
            + " tail sweeps a full circle, hitting everyone in reach once.\n"
            + "Players close under the dragon get the Ground Pound instead; players further out set off the swipe.")
    @Setting("Turns the Tail Swipe on or off.")
    public boolean tailSwipe = true;

    /**
     * Added on top of the shared perchAttackCooldownTicks.
     */
    @Setting(value = "Wait between swipes, in ticks (20 ticks = 1 second).", min = 0, max = 6000)
    public int tailSwipeCooldownTicks = 60;

    /**
     * The minimum of 1 tick always leaves some warning.
     */
    @Setting(value = "How long the dragon coils before spinning, in ticks. This is players' warning.", min = 1, max = 100)
    public int tailSwipeWarningTicks = 12;

    /**
     * validate does not compare it with groundPoundRadius, so a range at or below that radius is
     * accepted as written.
     */
    @Setting(value = "How far the tail reaches, in blocks. Players this close (but further than groundPoundRadius) set off a swipe,"
            + " and the sweep hits everyone this close.", min = 1.0, max = 32.0)
    public double tailSwipeRange = 14.0;

    /**
     * Range 0 to 179 degrees, stopping short of 180.
     */
    @Setting(value = "Players only set off a swipe when they're more than this many degrees away from where the dragon's head points."
            + " 0 = any direction, 72 = beside or behind, 120 = only behind. The sweep itself still covers the spin angle.",
            min = 0.0, max = 179.0)
    public float tailSwipeTriggerAngle = 0.0f;

    /**
     * A float from 0 to 1000.
     */
    @Setting(value = "Swipe damage (before multipliers). 2 damage = 1 heart.", min = 0.0, max = 1000.0)
    public float tailSwipeDamage = 12.0f;

    /**
     * Range 0 to 90 degrees.
     */
    @Setting(value = "How far the body turns the other way while coiling, in degrees.", min = 0.0, max = 90.0)
    public float tailSwipeCoilAngle = 30.0f;

    /**
     * Range 30 to 720 degrees; at the default speed of 12 degrees per tick, 360 takes 30 ticks.
     */
    @Setting(value = "How far the dragon spins, in degrees. 360 = full circle (hits all around)."
            + " Less = a partial sweep toward the nearest player.", min = 30.0, max = 720.0)
    public float tailSwipeSpinAngle = 360.0f;

    /**
     * Both the max and the default are 12, so raising it in the file has no effect after the
     * clamp.
     */
    @Setting(value = "Spin speed in degrees per tick. Above 12 the tail looks broken for players, so it's capped there.",
            min = 2, max = 12)
    public float tailSwipeSpinSpeed = 12f;

    /**
     * Range 0.5 to 10 blocks.
     */
    @Setting(value = "How wide the tail's sweep is, in blocks. Bigger = harder to slip past it.", min = 0.5, max = 10.0)
    public double tailSwipeHitWidth = 2.5;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "How hard the tail knocks players away.", min = 0.0, max = 10.0)
    public double tailSwipeKnockback = 2.2;

    /**
     * Clamped to 0–10; 2.7 is above the 2.6 default of maxKnockbackUpSpeed.
     */
    @Setting(value = "How hard the tail knocks players upward. 2.7 = about 20 blocks up.", min = 0.0, max = 10.0)
    public double tailSwipeKnockbackUp = 2.7;

    // --- Breath sweep (stage 2+, while perched) ----------------------------------

    @Section("Breath Sweep (stage 2+, while perched)\nThe perched dragon swings its head side"
            + " to side while breathing fire, leaving a line of breath clouds.")
    @Setting("Turns the Breath Sweep on or off.")
    public boolean breathSweep = true;

    /**
     * Range 0 to 180 degrees to each side.
     */
    @Setting(value = "How far it turns to each side, in degrees.", min = 0.0, max = 180.0)
    public float breathSweepAngle = 55.0f;

    /**
     * Its max of 190 keeps the sweep under the 200 ticks its text gives for vanilla's breath
     * attack.
     */
    @Setting(value = "How long one full left-right sweep takes, in ticks (20 ticks = 1 second). Vanilla's breath attack lasts 200 ticks.", min = 1, max = 190)
    public int breathSweepDurationTicks = 120;

    /**
     * At 6 ticks, a 120-tick sweep leaves 20 clouds.
     */
    @Setting(value = "Time between clouds along the sweep, in ticks.", min = 1, max = 100)
    public int breathSweepCloudIntervalTicks = 6;

    /**
     * Range 0.5 to 16 blocks.
     */
    @Setting(value = "Size (radius) of each sweep cloud, in blocks.", min = 0.5, max = 16.0)
    public float breathSweepCloudRadius = 2.5f;

    /**
     * The default of 80 ticks is 4 seconds.
     */
    @Setting(value = "How long each sweep cloud lasts, in ticks (20 ticks = 1 second).", min = 1, max = 1200)
    public int breathSweepCloudDurationTicks = 80;

    // --- Strafe fireball volleys (flying stage) -----------------------------------

    @Section("Strafe fireballs\nThe fireballs the flying dragon shoots at players.")
    @Setting(value = "From stage 2, each shot becomes a fan of this many fireballs. 1 = a single fireball (vanilla).", min = 1, max = 15)
    public int enragedFireballSpread = 3;

    /**
     * Range 0 to 45 degrees; at 0 the fan's fireballs would overlap.
     */
    @Setting(value = "Angle between fireballs in the fan, in degrees.", min = 0.0, max = 45.0)
    public float enragedFireballSpreadAngle = 12.0f;

    /**
     * By its text, in stage 2 with 4 players the 3 extra players give 3 extra targets, already at
     * the default cap; with 6 players it stays 3.
     */
    @Setting(value = "With more than one player, each shot also fires at other players: 1 extra per 2 extra players in stage 1, 1 per extra player from stage 2. This is the most extra targets per shot.", min = 0, max = 16)
    public int maxExtraFireballTargets = 3;

    /**
     * Range 0 to 256 blocks.
     */
    @Setting(value = "Only players this many blocks or closer to the dragon can be extra targets.", min = 0.0, max = 256.0)
    public double extraFireballTargetRange = 96.0;

    // --- Crystal shield ----------------------------------------------------------

    @Section("Crystal Shield (all stages)\nWhile End crystals are alive on the pillars, the dragon takes less damage. Hits show a shield sparkle and tell you how much was blocked.")
    @Setting("Turns the Crystal Shield on or off.")
    public boolean crystalShield = true;

    /**
     * At 0.08 per crystal, 3 crystals give 0.24 and 5 give 0.40, which reaches the cap below.
     */
    @Setting(value = "Damage blocked per living pillar crystal. 0.08 = 8% per crystal.", min = 0.0, max = 1.0)
    public double crystalShieldReductionPerCrystal = 0.08;

    /**
     * Its max of 0.95 keeps at least 5% of each hit getting through.
     */
    @Setting(value = "Most damage the shield can block. 0.4 = 40% (reached with 5 or more crystals at the default).", min = 0.0, max = 0.95)
    public double crystalShieldMaxReduction = 0.40;

    // --- Reborn crystals (stage 3) -----------------------------------------------

    @Section("Stage 3: Desperate\nCrystals come back on the pillars when stage 3 starts, so groups have to split up to stop the healing.")
    @Setting(value = "Crystals that come back when stage 3 starts, with 1 player.", min = 0, max = 10)
    public int rebornCrystalsBase = 2;

    /**
     * With the defaults, 4 players give 2 + 3 × 1.0 = 5 crystals, and 7 players give 8, the cap
     * below.
     */
    @Setting(value = "Extra crystals per extra player. 1.0 = 1 more per player, 0.5 = 1 more per 2 players.", min = 0.0, max = 10.0)
    public double rebornCrystalsPerExtraPlayer = 1.0;

    /**
     * Range 0 to 10, matching the pillar count in its text.
     */
    @Setting(value = "Most crystals that come back. There are only 10 pillars.", min = 0, max = 10)
    public int maxRebornCrystals = 8;

    // --- Final stand ------------------------------------------------------

    @Section("Final Stand\nAt very low health the dragon hovers over the portal and the pillar crystals heal it. Break them before it recovers.")
    @Setting(value = "Health fraction where the Final Stand starts. Can't be above"
            + " desperateHealthThreshold. 0 = no Final Stand.", min = 0.0, max = 1.0)
    public double finalStandHealthThreshold = 0.10;

    /**
     * The default of 600 ticks is 30 seconds. With 2 warded crystals and
     * crystalWardFinalStandExtraTicks at 400, its text gives 600 + 800 = 1400 ticks.
     */
    @Setting(value = "Time limit: if the crystals aren't all broken by then, the dragon recovers,"
            + " in ticks (20 ticks = 1 second). Warded crystals add crystalWardFinalStandExtraTicks"
            + " each. The boss bar counts down.", min = 20, max = 72000)
    public int finalStandMaxTicks = 600;

    /**
     * An int from 5 to 64 blocks.
     */
    @Setting(value = "How many blocks above the portal the dragon hovers.", min = 5, max = 64)
    public int finalStandHoverHeight = 22;

    /**
     * Same base, per-player and cap pattern as the reborn crystals, but with its own fields.
     */
    @Setting(value = "Crystals on the pillars during the Final Stand with 1 player (missing ones are added).", min = 0, max = 10)
    public int finalStandCrystalsBase = 2;

    /**
     * Clamped to 0–10.
     */
    @Setting(value = "Extra crystals per extra player.", min = 0.0, max = 10.0)
    public double finalStandCrystalsPerExtraPlayer = 1.0;

    /**
     * Range 0 to 10, the pillar count.
     */
    @Setting(value = "Most crystals during the Final Stand. There are only 10 pillars.", min = 0, max = 10)
    public int finalStandMaxCrystals = 8;

    /**
     * Two crystals at 0.01 heal 2% per second, 4 HP per second on a 200-HP dragon.
     */
    @Setting(value = "Healing per second for each crystal, as a fraction of max health. 0.01 = 1% per crystal per second. It can't heal above desperateHealthThreshold.", min = 0.0, max = 1.0)
    public double finalStandHealPerCrystalPerSecond = 0.01;

    @Setting(value = "true = during the Final Stand the dragon can't be hurt at all until every crystal is broken (hits bounce off and tell you to break the crystals).\nfalse = it can still be damaged, so strong weapons can kill it before the crystals matter.")
    public boolean finalStandCrystalsProtectDragon = true;

    /**
     * Its range is the only one here that allows a negative value: −1 is kept, and −2 loads as −1.
     */
    @Setting(value = "If time runs out, the dragon recovers to desperateHealthThreshold and the "
            + "Final Stand comes back the next time its health drops to finalStandHealthThreshold.\n"
            + "This is how many times it can come back. -1 = every time, 0 = only one Final Stand per fight.",
            min = -1, max = 1000)
    public int finalStandMaxRepeats = -1;

    /**
     * A plain boolean; the threshold it refers to has already been forced not to exceed
     * desperateHealthThreshold by validate.
     */
    @Setting(value = "true = breaking every crystal undoes the Final Stand's healing: the dragon drops"
            + " back to finalStandHealthThreshold, so you can finish it off.\nfalse = it keeps whatever it"
            + " healed (with fast healing that's often back up to desperateHealthThreshold).")
    public boolean finalStandSuccessUndoesHealing = true;

    // --- Pillars and respawn --------------------------------------------------

    @Section("Crystal cages and respawning")
    @Setting(value = "true = vanilla iron bar cages around the crystals on two of the pillars.\nfalse ="
            + " no cages: they aren't built when the End generates or when the dragon is respawned, and"
            + " cages already in a world are removed when the dragon fight starts.")
    public boolean crystalCages = false;

    /**
     * A plain boolean with only a Default line.
     */
    @Setting(value = "true = the four crystals placed on the exit portal to respawn the dragon can't be"
            + " destroyed until the dragon has appeared (in vanilla, breaking one cancels the respawn). /kill still removes them.\n"
            + "false = vanilla behavior.")
    public boolean protectRespawnCrystals = true;

    /**
     * A plain boolean; the pillar settings that follow are separate flags and are not checked
     * against it.
     */
    @Setting("true = when a crystal on a pillar is destroyed, the pillar crumbles to the ground with it."
            + " The respawn animation rebuilds the pillars, and a crystal the dragon brings back"
            + " mid-fight grows its pillar back.\nfalse = pillars stay.")
    public boolean crystalsDestroyPillars = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = pillars get a new look: crying obsidian veins, a wider base and narrower top,"
            + " purpur bands, an end stone brick rim, and a crown of obsidian points and end rods"
            + " around the crystal. Applied whenever a pillar is built or rebuilt; /bosslike pillars"
            + " rebuilds them all now.\nfalse = plain vanilla obsidian pillars.")
    public boolean styledPillars = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = a staircase of purpur stairs spirals up the outside of every pillar, so players"
            + " can climb to a crystal without pearls or blocks. The dragon can break purpur, so"
            + " strafing runs chew gaps into a staircase as the fight goes on; rebuilding the pillar"
            + " restores it.\nfalse = no stairs, climb it yourself.")
    public boolean pillarStairs = true;

    /**
     * A plain boolean, written with only a Default line.
     */
    @Setting("true = every time the dragon is respawned (and at a new End's first summoning), the"
            + " pillars come back in a new layout: the ten pillar heights and thicknesses are"
            + " shuffled between the pillars and each height varies by up to 3 blocks, so no two"
            + " fights have the same pillars. The pillars stay in the same spots. Saved with the"
            + " world.\nfalse = the same layout every time (vanilla, from the world seed).")
    public boolean randomPillarLayout = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = a crumbled pillar leaves a short broken stump, crying obsidian splashed over"
            + " the ground around it, and scattered rubble.\nfalse = nothing is left.")
    public boolean pillarCraters = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = the exit portal becomes a summoning altar: a stepped dais of end stone bricks"
            + " and purpur with stairs, a rune circle inlaid around the portal, markers at the four"
            + " spots where respawn crystals go, and end rods instead of torches. Built whenever"
            + " the portal is (re)built.\nfalse = the vanilla portal.")
    public boolean decoratedExitPortal = true;

    /**
     * migrate replaces a stored 2 with the current 1 in files at version 12 or below. Range 0 to 6
     * blocks.
     */
    @Setting(value = "The exit portal is placed so the dais's lowest step stands this many blocks"
            + " above the average ground around the altar. The land around the altar is raised or"
            + " lowered to its base and eased back into the island further out.", min = 0, max = 6)
    public int exitPortalRaise = 1;

    /**
     * A plain boolean that works with exitPortalRaise.
     */
    @Setting("true = an existing exit portal that sits too low (made before this mod, or by an older"
            + " version) is moved up to that height, along with the dragon egg, the next time a"
            + " player is at the fight.\nfalse = existing portals stay where they are.")
    public boolean raiseExistingPortal = true;

    /**
     * The default of 20 ticks is 1 second.
     */
    @Setting(value = "How long a pillar takes to crumble, in ticks (20 ticks = 1 second).", min = 1, max = 200)
    public int pillarCollapseTicks = 20;

    /**
     * The default of 30 ticks is 1.5 seconds.
     */
    @Setting(value = "How long a pillar takes to grow back when the dragon brings a crystal back mid-fight, in ticks.", min = 1, max = 200)
    public int pillarRebuildTicks = 30;

    /**
     * A plain boolean; pillarRiseWarningTicks below sets the length of the rumble it mentions.
     */
    @Setting("true = a pillar growing back pushes players standing where it rises out of the way"
            + " (and moves anyone it would still trap to the ground next to it), and a pillar the"
            + " dragon brings back mid-fight rumbles with a ring on the ground first.\nfalse ="
            + " players standing there get built into the pillar.")
    public boolean pillarShovesPlayers = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = when a pillar is rebuilt (respawn, mid-fight, /bosslike pillars), holes in the"
            + " ground around it are filled back in with end stone and the rubble and crying obsidian"
            + " its collapse left are cleaned up.\nfalse = the ground stays as it is.")
    public boolean pillarRepairsGround = true;

    /**
     * migrate replaces a stored 20 with the current 40 in files at version 15 or below.
     */
    @Setting(value = "How long that rumble and ring warn before a pillar grows back mid-fight,"
            + " in ticks (20 ticks = 1 second).", min = 0, max = 200)
    public int pillarRiseWarningTicks = 40;

    // --- Respawn ceremony ----------------------------------------------------

    @Section("Respawn animation\nExtra effects while the dragon is being respawned with four"
            + " crystals on the exit portal (about 30 seconds). The chat messages are in the"
            + " \"Chat messages\" section.")
    @Setting("Shows a boss bar that fills up while the dragon is being respawned.")
    public boolean respawnBossBar = true;

    /**
     * A String: validate changes it only when it is null, replacing it with the default; an empty
     * string is kept.
     */
    @Setting("Name of that boss bar. & colour codes work. {stars} = the new dragon's Ascension stars (empty at level 0).")
    public String respawnBossBarName = "&dThe Ender Dragon awakens{stars}";

    /**
     * A plain boolean with no range.
     */
    @Setting("true = each pillar sinks into the ground when the beam reaches it, then rises back up"
            + " block by block, with a lightning flash when its crystal appears.\nfalse = vanilla"
            + " (the top of the pillar blows up and it's rebuilt at once).")
    public boolean respawnRisingPillars = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = streams of portal particles flow from the pillars into the exit portal, and the"
            + " four crystals on the portal slowly float up while the dragon is summoned.\nfalse = vanilla.")
    public boolean respawnGatheringEnergy = true;

    /**
     * A plain boolean with no range.
     */
    @Setting("true = a roar when the respawn starts, lightning striking the pillars and a moment of"
            + " Darkness while the dragon is summoned, then it bursts up out of the exit portal with a ring"
            + " of lightning and explosions that pushes nearby players back (no damage).\n"
            + "false = the dragon just appears high above the island like in vanilla.")
    public boolean respawnDramaticEffects = true;

    /**
     * A plain boolean; riftBodyEffects is a separate flag.
     */
    @Setting("true = while the dragon is summoned, a tear in the air opens high over the exit portal"
            + " (glowing purple edges, a dark centre, sparks and portal particles) and the dragon comes"
            + " out of it (head first with riftBodyEffects); the tear then closes. Only vanilla particles and sounds.\n"
            + "false = the dragon appears at the portal.")
    public boolean respawnRift = true;

    // --- First dragon summoning ---------------------------------

    @Setting("true = the first dragon in a new End isn't there when you arrive: when a player"
            + " comes close, \"The void stirs...\" and it's summoned with the respawn animation"
            + " (four crystals appear on the exit portal).\nOnly affects Ends where the first dragon hasn't appeared yet. false = vanilla.")
    public boolean firstDragonSummoning = true;

    /**
     * Range 8 to 192 blocks.
     */
    @Setting(value = "The first dragon's summoning starts when a player is this many blocks or"
            + " closer (sideways) to the centre of the End. The End spawn platform is about 100 blocks out.",
            min = 8.0, max = 192.0)
    public double firstDragonTriggerRadius = 72.0;

    /**
     * A plain boolean; its text ties it to firstDragonSummoning, but validate does not link the
     * two.
     */
    @Setting("true = with firstDragonSummoning on, a newly generated End has no pillars or crystals:"
            + " they rise during the first dragon's summoning.\nOnly affects End islands generated after this is set. false = the pillars generate normally.")
    public boolean newEndWithoutPillars = true;

    /**
     * The default of 1200 ticks is one minute; 0 is allowed.
     */
    @Setting(value = "It also starts after players have been near the End island this long, even"
            + " if nobody came close, in ticks (20 ticks = 1 second). 0 = only when someone comes close.",
            min = 0, max = 72000)
    public int firstDragonMaxWaitTicks = 1200;

    /**
     * The default of 100 ticks is 5 seconds.
     */
    @Setting(value = "Time between the \"void stirs\" message and the crystals appearing, in ticks.", min = 0, max = 1200)
    public int firstDragonWarningTicks = 100;

    // --- Crystal wards (stage 3 and Final Stand) --------------------------

    @Section("Crystal Wards\nCrystals the dragon brings back (stage 3 and the Final Stand) are warded:"
            + " they can't be damaged until a player stands in the glowing ring at the base of their"
            + " pillar long enough.\nThe ring turns green as it charges; more players in the ring"
            + " charge it faster (up to 3x), and it drains if everyone leaves.")
    @Setting("Turns Crystal Wards on or off.")
    public boolean crystalWards = true;

    /**
     * The default of 60 ticks is 3 seconds for one player.
     */
    @Setting(value = "How long one player has to stand in the ring to break a ward, in ticks (20 ticks = 1 second).", min = 5, max = 1200)
    public int crystalWardBreakTicks = 60;

    /**
     * migrate replaces a stored 100 with the current 400. Because load moves files below version
     * 11 aside, this only happens for files at exactly version 11.
     */
    @Setting(value = "The Final Stand lasts this much longer for each warded crystal it starts with, in"
            + " ticks, so there's time to break the ward and then the crystal.", min = 0, max = 2400)
    public int crystalWardFinalStandExtraTicks = 400;

    // --- Boss bar -----------------------------------------------

    @Section("Boss bar\nText shown after the dragon's name and stars on its boss bar, for each part of"
            + " the fight. The dragon's name itself is translated by each player's game.\n"
            + "Colour codes work like in the chat messages below. Leave one empty (\"\") to show just the name.")
    @Setting("During stage 1 (Guardian).")
    public String bossBarGuardian = "";

    /**
     * Boss bar strings can be empty; only a null is replaced, with the default, by validate.
     */
    @Setting("During stage 2 (Enraged).")
    public String bossBarEnraged = "&5 - Enraged";

    /**
     * The & codes are written literally because GSON does not escape HTML characters.
     */
    @Setting("During stage 3 (Desperate).")
    public String bossBarDesperate = "&4 - Desperate";

    /**
     * Its {seconds} placeholder is part of the string; nothing in this class replaces it.
     */
    @Setting("During the Final Stand. {seconds} = seconds left before the dragon recovers.")
    public String bossBarFinalStand = "&4 - Final Stand ({seconds}s)";

    /**
     * Null loads as the default; empty is kept.
     */
    @Setting("After the Final Stand is won, while the dragon can be finished off.")
    public String bossBarVulnerable = "&4 - Vulnerable";

    /**
     * A plain boolean with no range.
     */
    @Setting("true = the boss bar shows only the dragon's name: no Ascension stars and none of the"
            + " text above (its colour still changes with the stage). The respawn boss bar is named"
            + " after the dragon too.\nTurn this on for boss bar resource packs such as Enhanced Boss"
            + " Bars, which replace the dragon's name with a picture of the bar's frame: any extra text pushes that frame off the bar.\n"
            + "false = the name, the stars and the text above.")
    public boolean bossBarNameOnly = false;

    // --- Announcement text templates -------------------------------------------

    @Section("Chat messages\nSent in chat, only to the players fighting the dragon (survival or"
            + " adventure players within participantRadius).\n"
            + "Colour codes: &0-&9 and &a-&f colours (&d pink, &5 purple, &4 dark red, &c red, &6 gold,"
            + " &a green, &f white), &l bold, &o italic, &n underline, &r reset.\n"
            + "Placeholders are replaced with numbers or text. Leave a message empty (\"\") to not send it.")
    @Setting("When stage 2 (Enraged) starts.")
    public String messageEnraged = "&5&lThe Ender Dragon is Enraged! &r&5Its fury grows...";

    /**
     * Message strings follow the same rule as the boss bar text: null is replaced with the
     * default, and empty is kept.
     */
    @Setting("When stage 3 (Desperate) starts and crystals come back.")
    public String messageDesperate = "&4&lThe Ender Dragon is Desperate! &r&4The crystals answer its call!";

    /**
     * migrate replaces the older text without "within {seconds}s" in files at exactly version 11.
     */
    @Setting("When the Final Stand starts. {crystals} = crystals on the pillars, {seconds} = its time limit.")
    public String messageFinalStand = "&4&lFinal Stand! &r&4Destroy the {crystals} crystals within {seconds}s before the dragon recovers!";

    /**
     * migrate swaps the older "is broken!" text for this one in any file, whatever its
     * configVersion.
     */
    @Setting("When every crystal is broken during the Final Stand.")
    public String messageFinalStandBroken = "&dThe Final Stand has ended!";

    /**
     * migrate replaces the shorter older text ending in "..." for version-11 files.
     */
    @Setting("When the Final Stand runs out of time and the dragon recovers (see finalStandMaxRepeats).")
    public String messageFinalStandRecovered = "&4The dragon has recovered its strength! Its Final Stand will return.";

    /**
     * The default uses {stars} between the name and the verb.
     */
    @Setting("When the dragon dies. {stars} = its Ascension stars (empty at level 0).")
    public String messageDefeated = "&d&lThe Ender Dragon{stars} has been defeated!";

    /**
     * migrate replaces an earlier wording that ended "({crystals} crystals left)" for version-11
     * files.
     */
    @Setting("To a player whose hit is weakened by the Crystal Shield. Sent the first time,"
            + " and again whenever the number of crystals changes."
            + " {percent} = damage blocked, {crystals} = crystals left.")
    public String messageCrystalShield = "&dThe crystals shield the dragon: {percent}% of your damage is blocked (crystals left: {crystals}).";

    /**
     * Null is replaced with the default by validate.
     */
    @Setting("To everyone fighting when a crystal's ward is broken.")
    public String messageWardBroken = "&aA crystal's ward is broken! Destroy it!";

    /**
     * Written as a single string in the file; the Java concatenation doesn't appear in the JSON.
     */
    @Setting("To a player who hits a warded crystal (once per crystal).")
    public String messageCrystalWarded = "&dThis crystal is warded. Stand in the glowing ring at"
            + " the base of its pillar to break the ward.";

    /**
     * The default uses {crystals}.
     */
    @Setting("To a player who hits the dragon during the Final Stand while crystals are alive."
            + " Sent the first time, and again whenever the number of crystals changes."
            + " {crystals} = crystals left.")
    public String messageFinalStandProtected = "&4The crystals protect the dragon! Break them all first ({crystals} left).";

    /**
     * migrate replaces "&5&oThe void stirs..." with this text in files at version 13 or below.
     */
    @Setting("First dragon: a few seconds before a new End's first dragon is summoned"
            + " (see firstDragonSummoning).")
    public String messageFirstDragonWarning = "&5&oSomething in the void stirs...";

    /**
     * migrate replaces an older "The crystals stir..." wording in files at version 13 or below.
     */
    @Setting("Respawn: to players in the End when the respawn starts.")
    public String messageRespawnStart = "&5The crystals begin to hum... The Ender Dragon is being summoned.";

    /**
     * Null is replaced with the default by validate.
     */
    @Setting("Respawn: when the pillars start being rebuilt.")
    public String messageRespawnPillars = "&5The pillars rise!";

    /**
     * Null is replaced with the default by validate.
     */
    @Setting("Respawn: when every pillar is rebuilt and the dragon is about to appear.")
    public String messageRespawnSummon = "&5The Ender Dragon is coming...";

    /**
     * The default uses {stars}, like messageDefeated.
     */
    @Setting("Respawn: when the new dragon appears. {stars} = its Ascension stars (empty at level 0).")
    public String messageRespawnAwakened = "&d&lThe Ender Dragon{stars} has awakened!";

    /** Whether the custom fight runs: the overhaul is on and customFight is set. */
    public boolean fight() {
        // Both must be true; with enabled false this is false whatever customFight says.
        return enabled && customFight;
    }

    // --- Paths and persistence --------------------------------------------------

    /** Path of the config file. */
    public static Path path() {
        // Asked of Platform on every call, so load and save always use the same path, built at the
        // time of the call.
        return Platform.get().configDir().resolve("bosslikeenderdragon.json5");
    }

    /**
     * Replaces values that match an earlier version's default with the current default, so players
     * who never changed them get the new ones.
     */
    private void migrate(int fromVersion) {
        // A fresh instance whose field initializers supply the current default that each step
        // copies in.
        OverhaulConfig defaults = new OverhaulConfig();
        // fromVersion is between 11 and 22 here, because load moves older files aside first. The
        // guards are cumulative: a version-18 file passes this one and every lower threshold it
        // meets, so each step from 21 down to 18 runs.
        if (fromVersion <= 21) {
            // Resets only when the flag is on; since both defaults are now false, the effect is to
            // switch these features off in files at version 21 or below.
            if (perchedBreathRain) {
                perchedBreathRain = defaults.perchedBreathRain;
            }
            if (transitionSlam) {
                transitionSlam = defaults.transitionSlam;
            }
        }
        if (fromVersion <= 20) {
            // Only logs. The removed key from those files was already skipped by Gson, and it
            // disappears when save rewrites the file with the current fields.
            BosslikeEnderDragon.LOGGER.info("Config: the stage-change slam is now a rift drop; " +
                "transitionSlamRiseHeight has been replaced by transitionSlamHeight, " +
                "transitionSlamWindUpTicks, transitionSlamWarningTicks and transitionSlamDropSpeed");
        }
        if (fromVersion <= 19) {
            // Exact comparisons: only a value still equal to an earlier default counts as
            // untouched, so a player's 5 stays 5. A file's 4 or 4.0 parses to exactly 4.0, so the
            // double test matches.
            if (perchedRainBombsPerSecond == 4) {
                perchedRainBombsPerSecond = defaults.perchedRainBombsPerSecond;
            }
            // Same idea for the stage-3 rate: 9 becomes 18, any other value is kept.
            if (perchedRainBombsPerSecondDesperate == 9) {
                perchedRainBombsPerSecondDesperate = defaults.perchedRainBombsPerSecondDesperate;
            }
            // An int comparison; 32 becomes the current 96.
            if (maxActiveBombs == 32) {
                maxActiveBombs = defaults.maxActiveBombs;
            }
        }
        if (fromVersion <= 18) {
            // This runs after the version-19 block above, so a 4 already became 8 there; this
            // block catches the value 2.
            if (perchedRainOuterRadius == 30.0) {
                perchedRainOuterRadius = defaults.perchedRainOuterRadius;
            }
            if (perchedRainBombsPerSecond == 2) {
                perchedRainBombsPerSecond = defaults.perchedRainBombsPerSecond;
            }
            if (perchedRainBombsPerSecondDesperate == 4) {
                perchedRainBombsPerSecondDesperate = defaults.perchedRainBombsPerSecondDesperate;
            }
        }
        // Single-condition steps combine the version guard and the value test in one if.
        if (fromVersion <= 15 && pillarRiseWarningTicks == 20) {
            pillarRiseWarningTicks = defaults.pillarRiseWarningTicks;
        }
        // A float field compared with the float literal 18.0f; a file's 18 parses to exactly that.
        if (fromVersion <= 14 && diveTurnSpeed == 18.0f) {
            diveTurnSpeed = defaults.diveTurnSpeed;
        }
        if (fromVersion <= 13) {
            // The literal is on the left of equals, so a null message from the file doesn't throw
            // here; validate replaces that null afterwards.
            if ("&5&oThe void stirs...".equals(messageFirstDragonWarning)) {
                messageFirstDragonWarning = defaults.messageFirstDragonWarning;
            }
            if ("&5The crystals stir... The Ender Dragon is being summoned.".equals(messageRespawnStart)) {
                messageRespawnStart = defaults.messageRespawnStart;
            }
        }
        // For files at version 12 or below, a 2 becomes the current 1; 0, 3 and the other values
        // in range are kept.
        if (fromVersion <= 12 && exitPortalRaise == 2) {
            exitPortalRaise = defaults.exitPortalRaise;
        }
        // Not tied to a version: any file still holding exactly this old text gets the current
        // message, whatever its configVersion.
        if ("&dThe Final Stand is broken!".equals(messageFinalStandBroken)) {
            messageFinalStandBroken = defaults.messageFinalStandBroken;
        }
        if (fromVersion <= 11) {
            // Only version-11 files reach this block, since load sends anything older to a backup
            // instead of migrate.
            if (crystalWardFinalStandExtraTicks == 100) {
                crystalWardFinalStandExtraTicks = defaults.crystalWardFinalStandExtraTicks;
            }
            if ("&4&lFinal Stand! &r&4Destroy the {crystals} crystals before the dragon recovers!".equals(messageFinalStand)) {
                messageFinalStand = defaults.messageFinalStand;
            }
            if ("&4The dragon has recovered its strength...".equals(messageFinalStandRecovered)) {
                messageFinalStandRecovered = defaults.messageFinalStandRecovered;
            }
            if ("&dThe crystals shield the dragon: {percent}% of your damage is blocked ({crystals} crystals left).".equals(messageCrystalShield)) {
                messageCrystalShield = defaults.messageCrystalShield;
            }
        }
    }

    /**
     * Loads the config. Returns null when the file can't be used: malformed, or written by a newer
     * version; the file is then left as it is. Files older than version 11 are moved aside and
     * replaced with defaults, newer ones are migrated. Out-of-range numbers are clamped with
     * warnings, and the result is written back.
     */
    public static @Nullable OverhaulConfig load() {
        // The same path save writes to, so a loaded file is rewritten in place.
        Path source = path();
        // Starts as the defaults; if there is no file, or the old file is moved aside, this
        // instance is what gets validated and written.
        OverhaulConfig config = new OverhaulConfig();
        if (Files.exists(source)) {
            JsonObject object;
            // Files.newBufferedReader reads UTF-8, and the reader is closed before any migrating
            // or writing happens.
            try (Reader reader = Files.newBufferedReader(source)) {
                // Gson's parseReader reads leniently, which is what accepts the // comment lines
                // save writes above each key.
                JsonElement json = JsonParser.parseReader(reader);
                // A top-level array, string or number parses but can't hold named settings, so it
                // is rejected like a syntax error.
                if (!json.isJsonObject()) {
                    BosslikeEnderDragon.LOGGER.error("{} isn't a JSON object ({ ... }); not using it until it's fixed", source);
                    return null;
                }
                object = json.getAsJsonObject();
            } catch (Exception e) {
                // Any failure while opening or parsing returns null before anything is written, so
                // the broken file stays for the player to fix.
                BosslikeEnderDragon.LOGGER.error("Failed to read {}; not using it until it's fixed", source, e);
                return null;
            }
            try {
                // A file without configVersion counts as version 1 and goes to the below-11
                // branch. A non-numeric value throws and is caught below.
                int version = object.has("configVersion") ? object.get("configVersion").getAsInt() : 1;
                // Checked before the file is touched: a newer format is neither migrated nor
                // overwritten.
                if (version > CURRENT_VERSION) {
                    BosslikeEnderDragon.LOGGER.error(
                        "{} is config version {}, newer than this build reads ({}); not using it or changing it",
                        source, version, CURRENT_VERSION);
                    return null;
                }
                // Below 11 nothing from the file is kept: config stays at the fresh defaults and
                // the old file survives under a free .old name.
                if (version < 11) {
                    Path backup = OverhaulConfig.unusedSibling(source, ".old");
                    // Files.move without options refuses to replace an existing file, which is why
                    // unusedSibling picks a name that doesn't exist yet.
                    Files.move(source, backup);
                    BosslikeEnderDragon.LOGGER.warn(
                        "Config version {} is outdated (current {}); moved it to {} and wrote new defaults",
                        version, CURRENT_VERSION, backup);
                } else {
                    // Gson builds the object through the no-argument constructor, so keys missing
                    // from the file keep their initializer values, and unknown keys are skipped.
                    OverhaulConfig loaded = GSON.fromJson(object, OverhaulConfig.class);
                    if (loaded != null) {
                        config = loaded;
                        // migrate gets the version the file declared and the raw values read from
                        // it, before validate clamps anything.
                        config.migrate(version);
                    }
                }
            } catch (Exception e) {
                // Covers a failed move and a value Gson can't convert, such as text where a number
                // belongs; the file is left for fixing and the caller gets null.
                BosslikeEnderDragon.LOGGER.error("Failed to load settings from {}; not using it until it's fixed",
                    source, e);
                return null;
            }
        }
        // Set after migrate, so the saved file records that every step up to now has run and the
        // next load skips them.
        config.configVersion = CURRENT_VERSION;
        // Runs before save, so the clamped values and the replaced nulls and NaNs are what get
        // written, and Gson, which by default refuses to write NaN, never sees one here.
        config.validate();
        // Rewrites the file on every successful load, which refreshes comments, adds new settings
        // and drops unknown keys. A write failure is only logged, and the config is still
        // returned.
        config.save();
        return config;
    }

    /** Validated defaults. */
    public static OverhaulConfig defaults() {
        // A fresh instance passed through validate; unlike load, it neither reads nor writes the
        // file.
        OverhaulConfig config = new OverhaulConfig();
        config.validate();
        return config;
    }

    /**
     * Builds a backup path next to file: the name plus suffix first, then with 2, 3 and so on
     * appended. With bosslikeenderdragon.json5.old and .old2 present, it returns .old3.
     */
    private static Path unusedSibling(Path file, String suffix) {
        Path candidate = file.resolveSibling(file.getFileName() + suffix);
        // Counting starts at 2 because the unnumbered name counts as the first; the loop stops at
        // the first name that Files.exists reports as missing.
        for (int attempt = 2; Files.exists(candidate); attempt++) {
            candidate = file.resolveSibling(file.getFileName() + suffix + attempt);
        }
        return candidate;
    }

    /** Clamps numeric settings to their declared range and fixes settings that contradict each other. */
    private void validate() {
        // Supplies the fallback values for null strings and NaN numbers.
        OverhaulConfig defaults = new OverhaulConfig();
        // Only instance fields with @Setting are visited, and each is clamped to its own
        // annotation's min and max.
        for (Field field : settingFields()) {
            Setting setting = field.getAnnotation(Setting.class);
            try {
                Class<?> type = field.getType();
                // Strings have no range; only null is replaced, and an empty string, which means
                // "don't send" for messages, is kept.
                if (type == String.class) {
                    if (field.get(this) == null) { // Hand-edited "messageDefeated": null
                        BosslikeEnderDragon.LOGGER.warn("Config: {} is null; using the default", field.getName());
                        // Copies the default string from the fresh instance.
                        field.set(this, field.get(defaults));
                    }
                } else if (type == int.class) {
                    int value = field.getInt(this);
                    // The bounds are doubles, so the clamp is done in double and cast back: 0 for
                    // maxScaledPlayers becomes max(1, min(100, 0)) = 1.
                    int clamped = (int) Math.max(setting.min(), Math.min(setting.max(), value));
                    // Only a changed value is logged and written back, so an in-range file
                    // produces no warnings.
                    if (clamped != value) {
                        warnClamped(field, value, clamped);
                        field.setInt(this, clamped);
                    }
                } else if (type == double.class) {
                    // Infinity clamps to the nearest bound like any other out-of-range value; only
                    // NaN takes the default.
                    double value = field.getDouble(this);
                    // NaN passes through Math.max/min untouched, and a NaN interval or probability
                    // would poison everything downstream: fall back to the default instead.
                    double clamped = Double.isNaN(value) ? field.getDouble(defaults)
                        : Math.max(setting.min(), Math.min(setting.max(), value));
                    // NaN never equals anything, including itself, so a NaN value always counts as
                    // changed here and is both warned about and replaced.
                    if (clamped != value) {
                        warnClamped(field, value, clamped);
                        field.setDouble(this, clamped);
                    }
                } else if (type == float.class) {
                    // The float rule is the same: NaN takes the default; otherwise the clamp runs
                    // in double and is cast to float, so 20 for tailSwipeSpinSpeed becomes 12.
                    float value = field.getFloat(this);
                    float clamped = Float.isNaN(value) ? field.getFloat(defaults)
                        : (float) Math.max(setting.min(), Math.min(setting.max(), value));
                    if (clamped != value) {
                        warnClamped(field, value, clamped);
                        field.setFloat(this, clamped);
                    }
                }
                // booleans have no range
            } catch (IllegalAccessException e) {
                // Turns a reflection access failure into an unchecked error instead of skipping
                // the field silently.
                throw new IllegalStateException(e); // fields are non-final instance fields
            }
        }
        // Cross-field constraints the declared ranges cannot express.
        if (desperateHealthThreshold > enragedHealthThreshold) {
            // Runs after the per-field clamps, so both values are already within 0.01–1.0.
            // Desperate is pulled down to enraged, never the other way.
            BosslikeEnderDragon.LOGGER.warn("Config: desperateHealthThreshold ({}) is above"
                + " enragedHealthThreshold ({}); using {}", desperateHealthThreshold,
                enragedHealthThreshold, enragedHealthThreshold);
            desperateHealthThreshold = enragedHealthThreshold;
        }
        // Compared with the possibly lowered desperate value from the check above: enraged 0.5,
        // desperate 0.7, final stand 0.6 ends as 0.5, 0.5, 0.5.
        if (finalStandHealthThreshold > desperateHealthThreshold) {
            BosslikeEnderDragon.LOGGER.warn("Config: finalStandHealthThreshold ({}) is above"
                + " desperateHealthThreshold ({}); using {}", finalStandHealthThreshold,
                desperateHealthThreshold, desperateHealthThreshold);
            finalStandHealthThreshold = desperateHealthThreshold;
        }
        // After clamping the interval is at least 2, so interval − 1 is at least 1 and stays
        // inside the warning's own 0–6000 range.
        if (wingBuffetWarningTicks >= wingBuffetIntervalTicks) {
            BosslikeEnderDragon.LOGGER.warn("Config: wingBuffetWarningTicks ({}) must be less than"
                + " wingBuffetIntervalTicks ({}); using {}", wingBuffetWarningTicks,
                wingBuffetIntervalTicks, wingBuffetIntervalTicks - 1);
            wingBuffetWarningTicks = wingBuffetIntervalTicks - 1;
        }
    }

    /**
     * Takes the values boxed as Object so one method serves int, double and float fields.
     */
    private static void warnClamped(Field field, Object value, Object clamped) {
        BosslikeEnderDragon.LOGGER.warn("Config: {} = {} is out of range; using {}",
            field.getName(), value, clamped);
    }

    /** Writes the file with every @Setting's explanation as a comment, above that setting. */
    public void save() {
        // The same path that load reads from.
        Path path = path();
        try {
            // Creates the config directory if it is missing, so the first save on a new install
            // can succeed.
            Files.createDirectories(path.getParent());
            // newBufferedWriter truncates an existing file and writes UTF-8.
            try (Writer writer = Files.newBufferedWriter(path)) {
                writer.write(toCommentedJson());
            }
        } catch (IOException e) {
            // Only I/O errors are caught, and they are logged; save gives its caller no sign of
            // failure.
            BosslikeEnderDragon.LOGGER.error("Failed to write {}", path, e);
        }
    }

    private String toCommentedJson() {
        // The Default shown for each setting comes from a fresh instance, not from this instance's
        // values.
        OverhaulConfig defaults = new OverhaulConfig();
        StringBuilder out = new StringBuilder();
        // These header lines are plain // comments ahead of the opening brace, which the lenient
        // parser in load skips.
        out.append("// Bosslike Ender Dragon config\n");
        out.append("// - Lines starting with // are comments explaining the setting below them.\n");
        out.append("// - Times are in ticks: 20 ticks = 1 second.\n");
        out.append("// - Damage is before multipliers (players, Ascension, stage, low health). 2 damage = 1 heart.\n");
        out.append("// - Numbers outside a setting's range are changed to the nearest allowed value when loaded.\n");
        out.append("// - Apply changes with /bosslike reload, or restart the server.\n");
        out.append("{\n");
        // Fields are written in the order settingFields returns them, and the validation order in
        // validate is the same list.
        List<Field> fields = settingFields();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Setting setting = field.getAnnotation(Setting.class);
            Section section = field.getAnnotation(Section.class);
            // A @Section banner goes above the field that carries it. Fields without one print
            // under the last banner, so the dragon egg, death and rift settings appear under
            // Rewards, and firstDragonSummoning under Respawn animation.
            if (section != null) {
                // No blank line before the first section, which comes straight after the header
                // and the opening brace.
                if (i > 0) {
                    out.append('\n');
                }
                // The first line of the section text becomes the banner, for example
                // "==================== Player scaling ===================="; any further lines
                // become plain comment lines under it.
                String[] lines = section.value().split("\n");
                out.append(INDENT).append("// ==================== ").append(lines[0])
                    .append(" ====================\n");
                for (int l = 1; l < lines.length; l++) {
                    out.append(INDENT).append("// ").append(lines[l]).append('\n');
                }
            }
            // Puts a blank line between settings, and between a banner and its first setting.
            out.append('\n');
            // Setting text with \n becomes several // lines, each indented like the key.
            for (String line : setting.value().split("\n")) {
                out.append(INDENT).append("// ").append(line).append('\n');
            }
            try {
                // Gson renders the default the same way as the value: 160.0 for a double, 6.0 for
                // a float, "" for an empty string.
                String info = "Default: " + GSON.toJson(field.get(defaults));
                // Only numeric settings other than configVersion get a range, so participantRadius
                // reads "Default: 160.0 | Range: 16 to 1024".
                if (field.getType() != boolean.class && field.getType() != String.class
                    && !field.getName().equals("configVersion")) {
                    info += " | Range: " + formatBound(setting.min(), field.getType())
                        + " to " + formatBound(setting.max(), field.getType());
                }
                // configVersion gets no info line at all; only its explanation and its value are
                // written.
                if (!field.getName().equals("configVersion")) {
                    out.append(INDENT).append("// ").append(info).append('\n');
                }
                // The key is the Java field name, which is also the name Gson matches on load, so
                // renaming a field leaves its old key in existing files unread.
                out.append(INDENT).append('"').append(field.getName()).append("\": ")
                    .append(GSON.toJson(field.get(this)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A comma after every entry except the last keeps the body valid JSON apart from the
            // comments.
            out.append(i < fields.size() - 1 ? ",\n" : "\n");
        }
        out.append("}\n");
        return out.toString();
    }

    /** "1" rather than "1.0" for integer-valued bounds. */
    private static String formatBound(double bound, Class<?> type) {
        // An infinite bound is printed as "any" instead of a number.
        if (Double.isInfinite(bound)) {
            return "any";
        }
        // int fields and whole-number bounds print without a fraction (16.0 gives 16, −1 gives
        // −1); other bounds use Double.toString, for example 0.01.
        return type == int.class || bound == Math.rint(bound)
            ? Long.toString((long) bound) : Double.toString(bound);
    }

    private static List<Field> settingFields() {
        List<Field> fields = new ArrayList<>();
        // getDeclaredFields includes the public fields and any non-public ones; the annotation
        // test is what picks the settings.
        for (Field field : OverhaulConfig.class.getDeclaredFields()) {
            // A static field is skipped even if it has @Setting, because validate and
            // toCommentedJson read and write values per instance.
            if (!Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(Setting.class)) {
                fields.add(field);
            }
        }
        // A new list is built on every call, so callers can't change a shared copy.
        return fields;
    }
}
