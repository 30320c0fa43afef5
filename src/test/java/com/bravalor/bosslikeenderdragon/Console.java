package com.bravalor.bosslikeenderdragon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Loaders;
import host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** The stand-in server on one loader in a save folder, driven by console lines; each call returns what it printed. */
final class Console {
    /** A config in which vanilla's fight creates the first dragon (no summoning intro). */
    static final String NO_INTRO = "{\"configVersion\": 22, \"firstDragonSummoning\": false}";

    final Path config;
    final String started;
    StandInServer server;

    /** Writes config (when not null) to the save's config folder, loads the mod as loader does, starts the server. */
    Console(String loader, Path save, String config) throws IOException {
        this.config = save.resolve("config").resolve("bosslikeenderdragon.json5");
        if (config != null) {
            Files.createDirectories(this.config.getParent());
            Files.writeString(this.config, config);
        }
        started = capture(() -> {
            Loaders.load(loader, save.resolve("config"), Set.of());
            server = new StandInServer(loader, save);
        });
    }

    String run(String... lines) throws IOException {
        return capture(() -> {
            for (String line : lines) {
                server.run(line);
            }
        });
    }

    /** Edits the config file in place, as a user would before /bosslike reload. */
    void edit(String from, String to) throws IOException {
        String text = Files.readString(config);
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to));
    }

    static void assertSays(String output, String... expected) {
        for (String line : expected) {
            assertTrue(output.contains(line), () -> "expected \"" + line + "\" in:\n" + output);
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private static String capture(Job job) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
