// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The client's player: the same profile as the server player. */
public class LocalPlayer extends AbstractClientPlayer {
    private final Player server;

    public LocalPlayer(ClientLevel level, Player server) {
        super(level, server.getGameProfile(), server.getInventory());
        this.server = server;
    }
}
