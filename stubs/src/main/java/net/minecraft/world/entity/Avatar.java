// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

/** An entity shaped and rendered like a player. */
public interface Avatar {}
