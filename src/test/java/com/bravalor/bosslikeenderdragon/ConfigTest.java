/*
 * Checks the mod's JSON5 config through its public entry points. Each test starts from a fresh
 * folder in which loading the mod under the forge loader has just written the defaults. The test
 * then rewrites that file and calls reloadConfig to see what the mod keeps, clamps, migrates or
 * refuses. reloadConfig returns true when the file was used. It returns false when the running
 * config object must stay the same instance and the file must stay as it was. assertEveryDefault
 * checks the written file against a new OverhaulConfig, one setting at a time, and ServerJobsTest
 * reuses it.
 */
package com.bravalor.bosslikeenderdragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.config.Setting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import host.Loaders;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file the mod writes at start, and the rules it is read back by. */
class ConfigTest {
    /**
     * JUnit gives each test a new empty folder, so the defaults are written anew and no test sees
     * another test's file.
     */
    @TempDir
    Path dir;
    Path file;

    /** The loader constructs the mod's Forge entrypoint, which installs its hooks and calls init. */
    @BeforeEach
    void load() {
        // Must run before a test touches file, since loading the mod is what writes the config
        // into dir.
        Loaders.load("forge", dir, Set.of());
        file = dir.resolve("bosslikeenderdragon.json5");
    }

    @Test
    void initWritesEveryDefaultWithItsComment() throws Exception {
        assertEveryDefault(file);
    }

    /** Each setting is written as its default value, under a comment line. */
    static void assertEveryDefault(Path file) throws IOException, IllegalAccessException {
        List<String> lines = Files.readAllLines(file);
        // The header must be the very first line, and entries below are matched as whole lines, so
        // their two-space indentation matters too.
        assertTrue(lines.get(0).startsWith("// Bosslike Ender Dragon config"), lines.get(0));
        // HTML escaping is off so that default strings such as messages starting with & are
        // printed as plain text, the same way they stand in the file.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        OverhaulConfig defaults = new OverhaulConfig();
        int settings = 0;
        // getFields returns public fields only, and only those marked @Setting are counted and
        // checked.
        for (Field field : OverhaulConfig.class.getFields()) {
            if (field.isAnnotationPresent(Setting.class)) {
                settings++;
                // The expected line is two spaces, the quoted name, a colon and the default as
                // Gson prints it, for example "maxAscension": 5 for an int default of 5.
                String entry = "  \"" + field.getName() + "\": " + gson.toJson(field.get(defaults));
                // Every entry but the last ends with a comma, so both forms are tried.
                int at = lines.indexOf(entry) >= 0 ? lines.indexOf(entry) : lines.indexOf(entry + ",");
                // Greater than zero, not merely found: the first line is the header, and an entry
                // needs a line above it for its comment.
                assertTrue(at > 0, entry);
                assertTrue(lines.get(at - 1).startsWith("  // "), entry);
            }
        }
        // The count guards against the loop passing on almost no fields; customFight must be
        // written true and not as the last member.
        assertTrue(settings > 100 && lines.contains("  \"customFight\": true,"));
    }

    @Test
    void outOfRangeNumbersAreClampedAndWrittenBack() throws IOException {
        // Version 22 is what migration writes back below, so only clamping applies here: 0, 5000
        // and -1 lie outside their ranges, and 0.9 lies above the enraged threshold.
        Files.writeString(file, "{\"configVersion\": 22, \"maxScaledPlayers\": 0, \"participantRadius\": 5000,"
                + " \"flightHeightVariance\": -1, \"desperateHealthThreshold\": 0.9}");
        // A file with out-of-range values is still usable, so reload reports success.
        assertTrue(BosslikeEnderDragon.reloadConfig());
        OverhaulConfig config = BosslikeEnderDragon.config();
        assertEquals(1, config.maxScaledPlayers);
        assertEquals(1024.0, config.participantRadius);
        assertEquals(0.0f, config.flightHeightVariance);
        // The desperate threshold is pulled down to the enraged one, which the written 0.6 shows
        // is its value here.
        assertEquals(config.enragedHealthThreshold, config.desperateHealthThreshold);
        // The clamped values are also written back, so the file matches what runs.
        String written = Files.readString(file);
        assertTrue(written.contains("\"maxScaledPlayers\": 1,") && written.contains("\"participantRadius\": 1024.0,")
                && written.contains("\"desperateHealthThreshold\": 0.6,"), written);
    }

    /** Broken syntax, a value of the wrong type, and a top level that is not an object. */
    @Test
    void aFileThatCannotBeUsedKeepsTheRunningSettings() throws IOException {
        // A valid file first, so the running config holds a known 3 rather than the default.
        Files.writeString(file, "{\"configVersion\": 22, \"maxScaledPlayers\": 3}");
        assertTrue(BosslikeEnderDragon.reloadConfig());
        OverhaulConfig running = BosslikeEnderDragon.config();
        for (String broken : List.of("{\"maxScaledPlayers\": 4,,, \"enabled\": }",
                "{\"configVersion\": 22, \"maxScaledPlayers\": \"many\"}", "[1, 2]")) {
            Files.writeString(file, broken);
            assertFalse(BosslikeEnderDragon.reloadConfig(), broken);
            // The same instance is required: a failed reload must not swap in even an equal new
            // object.
            assertSame(running, BosslikeEnderDragon.config());
            // The unusable text stays on disk exactly as written and is not replaced with
            // defaults.
            assertEquals(broken, Files.readString(file));
        }
        // The kept object still holds 3, so the 4 from the first broken file never got in.
        assertEquals(3, running.maxScaledPlayers);
    }

    @Test
    void aFileOfANewerVersionIsRefusedAndLeftUnchanged() throws IOException {
        OverhaulConfig running = BosslikeEnderDragon.config();
        // Version 23 is one past what this build writes; the unknown key and the trailing newline
        // check that not a byte is rewritten.
        byte[] newer = "{\"configVersion\": 23, \"maxScaledPlayers\": 200, \"futureSetting\": 1}\n".getBytes();
        Files.write(file, newer);
        assertFalse(BosslikeEnderDragon.reloadConfig());
        assertSame(running, BosslikeEnderDragon.config());
        assertEquals(new String(newer), Files.readString(file));
    }

    /** Each outdated file gets its own backup: .old, then .old2. */
    @Test
    void aFileOlderThanVersion11IsMovedAsideAndDefaultsWritten() throws Exception {
        // A version 10 file and a file with no configVersion are both treated as older than 11.
        String[] old = {"{\"configVersion\": 10, \"maxScaledPlayers\": 3}", "{\"maxScaledPlayers\": 4}"};
        for (String text : old) {
            Files.writeString(file, text);
            assertTrue(BosslikeEnderDragon.reloadConfig());
            // 8 is the default, so the old 3 and 4 were dropped rather than carried over.
            assertEquals(8, BosslikeEnderDragon.config().maxScaledPlayers);
        }
        // The first outdated file goes to .old, and the second, finding .old taken, goes to .old2.
        assertEquals(old[0], Files.readString(dir.resolve("bosslikeenderdragon.json5.old")));
        assertEquals(old[1], Files.readString(dir.resolve("bosslikeenderdragon.json5.old2")));
        assertEveryDefault(file);
    }

    @Test
    void migrationReplacesOldDefaultsOnly() throws IOException {
        // A version 12 file holding the values that migration replaces: exitPortalRaise 2,
        // transitionSlam true and the earlier final-stand message.
        Files.writeString(file, "{\"configVersion\": 12, \"exitPortalRaise\": 2, \"transitionSlam\": true,"
                + " \"messageFinalStandBroken\": \"&dThe Final Stand is broken!\"}");
        assertTrue(BosslikeEnderDragon.reloadConfig());
        OverhaulConfig config = BosslikeEnderDragon.config();
        assertEquals(1, config.exitPortalRaise);
        assertFalse(config.transitionSlam);
        assertEquals("&dThe Final Stand has ended!", config.messageFinalStandBroken);
        // The migrated file is written back at version 22.
        assertTrue(Files.readString(file).contains("\"configVersion\": 22,"));

        // From version 13 on, exitPortalRaise 2 is kept as the user's choice, so migration touches
        // only the older versions.
        Files.writeString(file, "{\"configVersion\": 13, \"exitPortalRaise\": 2}");
        assertTrue(BosslikeEnderDragon.reloadConfig());
        assertEquals(2, BosslikeEnderDragon.config().exitPortalRaise);
    }
}
