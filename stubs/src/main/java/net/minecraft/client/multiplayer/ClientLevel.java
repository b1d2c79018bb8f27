// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's view of the world: it holds the local player only. */
public class ClientLevel extends Level {
    @Override public MinecraftServer getServer() { return null; }

    public Player getPlayerByUUID(UUID id) {
        Player p = Minecraft.getInstance().player;
        return p != null && p.getUUID().equals(id) ? p : null;
    }
}
