// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.phys.shapes;

/** A block's collision shape; the stand-in world only knows empty and full blocks. */
public record VoxelShape(boolean isEmpty) {}
