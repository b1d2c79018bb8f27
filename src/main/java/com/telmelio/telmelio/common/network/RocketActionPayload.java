/*
 * Carries a rocket-game request from client to server on the telmelio:rocket_action channel. The
 * codec writes action as a var-int and then bet as a var-long, and reads them back in that order.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RocketActionPayload(int action, long bet) implements CustomPacketPayload {
    // 0=start 1=cashout
    public static final Type<RocketActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "rocket_action"));
    /**
     * Reordering these pairs changes the wire format, so both sides must share it.
     */
    public static final StreamCodec<FriendlyByteBuf, RocketActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RocketActionPayload::action,
                    ByteBufCodecs.VAR_LONG, RocketActionPayload::bet,
                    RocketActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
