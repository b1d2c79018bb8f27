package com.telmelio.telmelio.compat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The Forge networking channel for every Telmelio packet. Discriminators are assigned in
 * registration order (see PayloadRegistrar), so both sides must register the identical
 * set of payloads in the identical order before any packet is exchanged.
 */
public final class ForgePackets {
    /**
     * Both sides must report this exact string, or the connection is refused by the equality
     * checks.
     */
    private static final String PROTOCOL = "telmelio-1.0-forge-1.20.1-wire1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("telmelio", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);
    /**
     * Not synchronised, so registration must happen on one thread in a fixed order.
     */
    private static int id = 0;

    static int nextId() {
        return id++;
    }

    private ForgePackets() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToAllPlayers(CustomPacketPayload message) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), message);
    }

    public static void sendToServer(CustomPacketPayload message) {
        CHANNEL.sendToServer(message);
    }
}
