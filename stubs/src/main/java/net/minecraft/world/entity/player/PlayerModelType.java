// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity.player;

/** The skin's body shape: wide or slim arms. */
public enum PlayerModelType { WIDE, SLIM }
