// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.neoforged.fml.event;

/** Marks events posted on a mod's own bus. */
public interface IModBusEvent {}
