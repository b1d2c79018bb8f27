// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource { PLAYERS }
