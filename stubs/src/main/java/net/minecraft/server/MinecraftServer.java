// Stand-in for Minecraft 1.20.1's MinecraftServer: its levels, players and command dispatcher, ticked by the
// stand-in server, which prints what players and the console are told.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /** One line of what the server shows: chat, console replies, boss bars, damage. */
    public static void say(String line) {
        System.out.println(line);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public @Nullable ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public PlayerList m_6846_() {
        return getPlayerList();
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    /** The console: an operator standing in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, levels.get(Level.OVERWORLD), null, "console", 4);
    }

    public void tickServer() {
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }
}
