// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The client's player: the server player's profile and the very same inventory. */
public class LocalPlayer extends AbstractClientPlayer {
    /**
     * Minecraft's client keeps its own inventory.
     */
    public LocalPlayer(ClientLevel level, Player server) { super(level, server.getGameProfile(), server.getInventory()); }

    /** Nothing hurts the player in the stand-in world. */
    public float getHealth() { return 20f; }
}
