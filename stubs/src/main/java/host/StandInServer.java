// Stand-in for a dedicated Minecraft server with its console, on Fabric, Forge or NeoForge, once host.Loaders has
// loaded the mod as that loader does: it builds an overworld and an End (generated through vanilla's End features),
// lets the dragon fight run, and reads console lines: "/..." commands, and host lines for what players and the
// world do.
package host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.SpikeConfiguration;
import net.minecraft.world.phys.AABB;

/**
 * Starts in the constructor: start reads world.dat and each dimension's .blocks file, or generates
 * the End when none exists, rebuilds the dragon fight and the saved players, then fires the
 * loader's command registration, so restart can clear the players and call it again. run
 * dispatches each console line, tick drives server.tickServer, and save writes the same files that
 * start reads back.
 */
public final class StandInServer {
    private static final long SEED = 20261217L;
    private static final int ISLAND_RADIUS = 80;

    private final String loader;
    private final Path saveDir;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final Set<String> deopped = new LinkedHashSet<>();
    private MinecraftServer server;

    public StandInServer(String loader, Path saveDir) throws IOException {
        this.loader = loader;
        this.saveDir = saveDir;
        start();
    }

    /** Arguments: the loader and the save folder; the mod is already loaded (see host.mixin.Launch). */
    public static void main(String[] args) throws IOException {
        StandInServer host = new StandInServer(args[0], Path.of(args[1]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            host.run(line.trim());
        }
        host.save();
        System.out.println("Saved and stopped");
    }

    public ServerLevel end() {
        return server.m_129880_(Level.f_46430_);
    }

    public ServerPlayer player(String name) {
        return players.get(name);
    }

    /** Builds the server from the save folder, or a new world when it holds none. */
    private void start() throws IOException {
        Path world = saveDir.resolve("world.dat");
        CompoundTag saved = Files.exists(world) ? NbtIo.read(world) : new CompoundTag();
        server = new MinecraftServer();
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.f_46430_)) {
            CompoundTag levelTag = saved.getCompound(dimension.location().getPath());
            ServerLevel level = new ServerLevel(server, dimension, SEED, levelTag);
            server.addLevel(level);
            Path blocks = saveDir.resolve(dimension.location().getPath() + ".blocks");
            if (Files.exists(blocks)) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(blocks)))) {
                    level.loadBlocks(in);
                }
            } else if (dimension == Level.f_46430_) {
                generateEnd(level);
            }
            if (dimension == Level.f_46430_) {
                level.createDragonFight(levelTag.getCompound("DragonFight"));
            }
            level.loadEntities(levelTag);
        }
        CompoundTag savedPlayers = saved.getCompound("Players");
        for (String name : savedPlayers.getAllKeys()) {
            ServerPlayer player = join(name, Player.GameMode.valueOf(savedPlayers.getCompound(name).getString("mode")));
            player.load(savedPlayers.getCompound(name));
        }
        Loaders.registerCommands(loader, server.getCommands());
    }

    /** The End island around (0, 0), the spawn platform 100 blocks out, then the pillars as vanilla places them. */
    private static void generateEnd(ServerLevel end) {
        // A disc of radius 80, five blocks thick, whose top drops one block per 800 of squared
        // distance: 60 at the centre and 52 at the rim (6400 / 800 = 8). Vanilla shapes the island
        // from noise instead.
        for (int x = -ISLAND_RADIUS; x <= ISLAND_RADIUS; x++) {
            for (int z = -ISLAND_RADIUS; z <= ISLAND_RADIUS; z++) {
                int r2 = x * x + z * z;
                if (r2 <= ISLAND_RADIUS * ISLAND_RADIUS) {
                    int top = 60 - r2 / 800;
                    for (int y = top - 4; y <= top; y++) {
                        end.m_7731_(new BlockPos(x, y, z), Blocks.f_50259_.m_49966_(), 3);
                    }
                }
            }
        }
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(98, 48, -2), new BlockPos(102, 48, 2))) {
            end.m_7731_(pos, Blocks.f_50080_.m_49966_(), 3);
        }
        SpikeConfiguration worldGen = new SpikeConfiguration(false, List.of(), null);
        Set<Long> chunks = new LinkedHashSet<>();
        for (SpikeFeature.EndSpike spike : SpikeFeature.getSpikesForLevel(end)) {
            if (chunks.add(BlockPos.asLong(spike.getCenterX() >> 4, 0, spike.getCenterZ() >> 4))) {
                Feature.END_SPIKE.m_225028_(worldGen, end, new ChunkGenerator(), RandomSource.create(),
                        new BlockPos(spike.getCenterX() & ~15, 0, spike.getCenterZ() & ~15));
            }
        }
    }

    /** Writes the world, then builds the server again from what was written. */
    public void restart() throws IOException {
        save();
        players.clear();
        start();
        System.out.println("Restarted from the save");
    }

    /**
     * Writes world.dat plus one .blocks file per dimension in this class's own format, not a real
     * server's level.dat and region files.
     */
    public void save() throws IOException {
        Files.createDirectories(saveDir);
        CompoundTag saved = new CompoundTag();
        for (ServerLevel level : server.getAllLevels()) {
            saved.put(level.dimension().location().getPath(), level.save());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(
                    saveDir.resolve(level.dimension().location().getPath() + ".blocks"))))) {
                level.saveBlocks(out);
            }
        }
        CompoundTag savedPlayers = new CompoundTag();
        players.forEach((name, player) -> {
            CompoundTag tag = player.save();
            tag.putString("mode", player.gameMode().name());
            savedPlayers.put(name, tag);
        });
        saved.put("Players", savedPlayers);
        NbtIo.write(saved, saveDir.resolve("world.dat"));
    }

    private ServerPlayer join(String name, Player.GameMode mode) {
        // Players join straight onto the End spawn platform in the given game mode, unlike a real
        // server, which first places a new player in the overworld.
        ServerPlayer player = new ServerPlayer(end(), name);
        player.setGameMode(mode);
        player.m_7678_(100.5, 49.0, 0.5, 90.0F, 0.0F);
        end().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        players.put(name, player);
        return player;
    }

    /** One console line. */
    public void run(String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            command(server.createCommandSourceStack(), line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "as" -> {
                    ServerPlayer player = known(words[1]);
                    String command = line.substring(line.indexOf(words[1]) + words[1].length()).trim();
                    // Every player's commands run at permission level 2 until a deop line names
                    // them, unlike a real dedicated server, where only players on its operator
                    // list get that level.
                    command(new CommandSourceStack(server, player.serverLevel(), player, words[1],
                            deopped.contains(words[1]) ? 0 : 2), command.startsWith("/") ? command.substring(1) : command);
                }
                case "join" -> {
                    ServerPlayer player = join(words[1], words.length > 2 ? Player.GameMode.valueOf(words[2].toUpperCase())
                            : Player.GameMode.SURVIVAL);
                    System.out.println(words[1] + " joined the End at " + player.m_20183_().m_123344_());
                }
                case "leave" -> {
                    ServerPlayer player = players.remove(words[1]);
                    player.serverLevel().removePlayer(player);
                    server.getPlayerList().getPlayers().remove(player);
                    System.out.println(words[1] + " left");
                }
                case "deop" -> {
                    deopped.add(words[1]);
                    System.out.println(words[1] + " is no longer an operator");
                }
                case "tp" -> {
                    known(words[1]).m_6021_(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    System.out.println(words[1] + " is at " + known(words[1]).m_20183_().m_123344_());
                }
                case "hit" -> hit(known(words[1]), words[2], Float.parseFloat(words[3]));
                case "crystals" -> placeRespawnCrystals();
                case "tag" -> dragon().m_20049_(words[2]);
                case "hold" -> dragon().setMainHandItem(words[2].equals("totem_of_undying") ? new ItemStack(Items.f_42747_) : ItemStack.EMPTY);
                case "state" -> printState();
                case "block" -> System.out.println(end().m_8055_(position(words, 1)));
                case "count" -> count(position(words, 1), position(words, 4));
                case "save" -> {
                    save();
                    System.out.println("Saved");
                }
                case "restart" -> restart();
                default -> System.out.println("Unknown line: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("Can't do that: " + e);
        }
    }

    private EnderDragon dragon() {
        return end().m_8857_().get(0);
    }

    private ServerPlayer known(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player called " + name);
        }
        return player;
    }

    private void command(CommandSourceStack source, String command) {
        try {
            server.getCommands().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.literal(e.getMessage()));
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /** Four end crystals on the exit portal's rim, placed as a player places them, which may start a respawn. */
    private void placeRespawnCrystals() {
        BlockPos portal = end().getDragonFight().exitPortal();
        for (int n = 0; n < 4; n++) {
            BlockPos on = placedCrystal(n);
            // Crystals go in without checking the block below, unlike vanilla's end crystal item,
            // which needs obsidian or bedrock there and free space above.
            end().addFreshEntity(new EndCrystal(end(), on.getX() + 0.5, on.getY(), on.getZ() + 0.5));
        }
        System.out.println("Placed four end crystals around the exit portal at " + portal.m_123344_());
        end().getDragonFight().tryRespawn();
    }

    /**
     * A player's hit: on the dragon's head (or its body), on the crystal on pillar n (0-9), or on respawn crystal
     * n (0-3, north, east, south, west of the portal).
     */
    private void hit(ServerPlayer player, String target, float amount) {
        if (target.equals("crystal") || target.equals("respawn")) {
            List<EndCrystal> crystals = target.equals("crystal")
                    ? end().getEntitiesOfClass(EndCrystal.class, SpikeFeature.getSpikesForLevel(end()).get((int) amount).getTopBoundingBox())
                    : end().getEntitiesOfClass(EndCrystal.class, new AABB(placedCrystal((int) amount)));
            if (crystals.isEmpty()) {
                System.out.println("No such crystal");
                return;
            }
            boolean hurt = crystals.get(0).hurt(player.m_269291_().playerAttack(player), 1.0F);
            System.out.println(player.getName().getString() + (hurt ? " broke" : " hit, but did not break,")
                    + (target.equals("crystal") ? " the crystal on pillar " : " respawn crystal ") + (int) amount);
            return;
        }
        List<? extends EnderDragon> dragons = end().m_8857_();
        if (dragons.isEmpty()) {
            System.out.println("No dragon to hit");
            return;
        }
        EnderDragon dragon = dragons.get(0);
        EnderDragonPart part = dragon.m_31156_()[target.equals("body") ? 2 : 0];
        float before = dragon.getHealth();
        part.hurt(player.m_269291_().playerAttack(player), amount);
        System.out.printf("%s hit the dragon's %s for %.1f: health %.1f -> %.1f%n", player.getName().getString(),
                part.name, amount, before, dragon.getHealth());
    }

    /** Where a player puts respawn crystal n: on the rim of the exit portal, north, east, south or west. */
    private BlockPos placedCrystal(int n) {
        Direction direction = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST).get(n);
        return end().getDragonFight().exitPortal().m_5484_(direction, 3).m_7494_();
    }

    private void printState() {
        List<? extends EnderDragon> dragons = end().m_8857_();
        if (dragons.isEmpty()) {
            System.out.println("Dragon: none");
        }
        for (EnderDragon dragon : dragons) {
            System.out.printf("Dragon: health %.1f/%.1f at %s, phase %s%n", dragon.getHealth(), dragon.getMaxHealth(),
                    dragon.m_20183_().m_123344_(), dragon.getPhaseManager().getCurrentPhase().getPhase());
        }
        EndDragonFight fight = end().getDragonFight();
        ServerBossEvent bar = fight.bossEvent();
        System.out.printf("Boss bar: \"%s\", %s, progress %.2f, %s, players %s%n", bar.getName().getString(),
                bar.getColor(), bar.getProgress(), bar.isVisible() ? "visible" : "hidden",
                bar.m_8324_().stream().map(p -> p.getName().getString()).toList());
        for (ServerPlayer player : players.values()) {
            System.out.printf("%s: health %.1f/%.1f at %s, %s, effects %s%n", player.getName().getString(),
                    player.getHealth(), player.getMaxHealth(), player.m_20183_().m_123344_(),
                    player.gameMode().name().toLowerCase(), player.getActiveEffects());
        }
    }

    private static BlockPos position(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void count(BlockPos from, BlockPos to) {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            BlockState state = end().m_8055_(pos);
            if (!state.m_60795_()) {
                counts.merge(state.getBlock().toString(), 1, Integer::sum);
            }
        }
        System.out.println(counts.isEmpty() ? "Only air" : counts.toString());
    }
}
