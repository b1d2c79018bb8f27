// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.inventory;

/** The player's own inventory screen. */
public final class InventoryMenu extends AbstractContainerMenu {}
