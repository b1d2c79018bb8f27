/*
 * Reports how many coins a sale brought, as a single VarInt read straight back into the record.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The number of coins received for a sale. */
public record SellResultPayload(int coins) implements CustomPacketPayload {
    public static final Type<SellResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "sell_result"));
    /**
     * Single-field composite: encoding writes coins, decoding reads it and calls the constructor;
     * 0 takes one byte, 128 takes two.
     */
    public static final StreamCodec<FriendlyByteBuf, SellResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SellResultPayload::coins,
            SellResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
