// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;

/** The client's connection to the integrated server. */
public class ClientPacketListener {
    private final MinecraftServer server;

    public ClientPacketListener(MinecraftServer server) { this.server = server; }

    public RegistryAccess registryAccess() { return RegistryAccess.HOST; }

    /** The held slot lives in the inventory both sides share, so the server already knows it. */
    public void send(ServerboundSetCarriedItemPacket packet) {}

    /** The players on the server's list. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        // Read from the server directly; Minecraft builds this list from player-info packets.
        return server == null ? List.of() : server.getPlayerList().getPlayers().stream().map(p -> new PlayerInfo(p.getGameProfile())).toList();
    }

    public record PlayerInfo(GameProfile getProfile) {}
}
