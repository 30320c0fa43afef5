// Stand-in for Minecraft 1.20.1's SoundEvent: a sound that can be played.
package net.minecraft.sounds;

public class SoundEvent {
}
