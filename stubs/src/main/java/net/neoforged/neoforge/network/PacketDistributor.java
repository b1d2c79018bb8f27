// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.Network;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Only the joined player has a client here; what is sent to any other player goes nowhere. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player == Network.serverPlayer.get()) Network.send(false, payload);
    }
    /** The single player's client is every client there is. */
    public static void sendToAllPlayers(CustomPacketPayload payload) { Network.send(false, payload); }
}
