/*
 * Registers payload types on the shared Forge channel in either play direction. Both public
 * methods go through register, which takes the next discriminator from ForgePackets, so the order
 * of calls fixes each payload's wire id and must match on client and server. The encoder and
 * decoder delegate to the payload's StreamCodec, and the handler wraps Forge's context in
 * IPayloadContext before calling the caller's handler.
 */
package com.telmelio.telmelio.compat;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Names the registrar API shape; backed by Forge discriminator-assigned channel packets. */
public final class PayloadRegistrar {
    public <P extends CustomPacketPayload> void playToServer(
            CustomPacketPayload.Type<P> type,
            StreamCodec<? super FriendlyByteBuf, P> codec,
            BiConsumer<P, IPayloadContext> handler) {
        register(type, codec, handler, NetworkDirection.PLAY_TO_SERVER);
    }

    public <P extends CustomPacketPayload> void playToClient(
            CustomPacketPayload.Type<P> type,
            StreamCodec<? super FriendlyByteBuf, P> codec,
            BiConsumer<P, IPayloadContext> handler) {
        register(type, codec, handler, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SuppressWarnings("unchecked")
    private <P extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<P> type,
            StreamCodec<? super FriendlyByteBuf, P> codec,
            BiConsumer<P, IPayloadContext> handler,
            NetworkDirection direction) {
        ForgePackets.CHANNEL.registerMessage(
                ForgePackets.nextId(),
                type.javaType(),
                (payload, buf) -> codec.encode(buf, payload),
                buf -> (P) codec.decode(buf),
                (payload, ctxSupplier) -> {
                    NetworkEvent.Context c = ctxSupplier.get();
                    handler.accept(payload, new IPayloadContext(c));
                    // The packet is marked handled only after the handler returns; if the handler
                    // throws, this line is not reached.
                    c.setPacketHandled(true);
                },
                Optional.of(direction));
    }
}
