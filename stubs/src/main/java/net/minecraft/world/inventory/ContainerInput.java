// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.inventory;

/** How a click in a container moves items; SWAP exchanges a slot with a hotbar slot. */
public enum ContainerInput { SWAP }
