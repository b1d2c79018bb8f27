// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

/** An entity's bounding box size and eye height. */
public record EntityDimensions(float width, float height, float eyeHeight) {}
