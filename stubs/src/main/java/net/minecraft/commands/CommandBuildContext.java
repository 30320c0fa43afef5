// Stand-in for Minecraft 1.20.1's CommandBuildContext: the registry access handed to command registration.
package net.minecraft.commands;

public interface CommandBuildContext {
}
