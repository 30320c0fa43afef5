// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command, where, with what permission, and where
// the replies go (the player's chat, or the console's output).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final @Nullable ServerPlayer player;
    private final String name;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, @Nullable ServerPlayer player, String name,
            int permissionLevel) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw NOT_PLAYER.create();
        }
        return player;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        reply(message.get().getString());
    }

    public void m_81352_(Component message) {
        reply("error: " + message.getString());
    }

    private void reply(String text) {
        if (player != null) {
            player.m_213846_(Component.literal(text));
        } else {
            MinecraftServer.say("[" + name + "] " + text);
        }
    }
}
