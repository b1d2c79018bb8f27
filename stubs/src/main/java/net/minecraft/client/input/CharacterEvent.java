// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint) {}
