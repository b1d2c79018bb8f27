// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.input;

/** A key or mouse input. */
public interface InputWithModifiers {}
