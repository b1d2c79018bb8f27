// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.network.protocol.game;

/** Tells the server which hotbar slot is held. */
public record ServerboundSetCarriedItemPacket(int slot) {}
