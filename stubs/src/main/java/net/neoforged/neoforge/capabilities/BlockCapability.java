// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.capabilities;

/** A capability looked up on a block. */
public record BlockCapability<T>(String name) {}
