// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

/** A render type, named; nothing is rendered. */
public record RenderType(String name) {}
