/*
 * Sends rocket-game state from server to client on telmelio:rocket_state, where ModNetwork queues
 * it to TelmelioClientHandler.onRocketState on the client's main thread. The codec order is status
 * as a var-int, mult as a full double, then payout as a var-long.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RocketStatePayload(int status, double mult, long payout) implements CustomPacketPayload {
    public static final Type<RocketStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "rocket_state"));
    /**
     * The multiplier travels as an 8-byte double, so the client gets it without any loss of
     * precision.
     */
    public static final StreamCodec<FriendlyByteBuf, RocketStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RocketStatePayload::status,
                    ByteBufCodecs.DOUBLE, RocketStatePayload::mult,
                    ByteBufCodecs.VAR_LONG, RocketStatePayload::payout,
                    RocketStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
