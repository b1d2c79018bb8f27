/*
 * Sends a list of slot indices to sell in a single payload, encoded as a count followed by one
 * VarInt per slot.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Sells the items in the listed inventory slots in one request (at most 36 slots). */
public record SellManyPayload(List<Integer> slots) implements CustomPacketPayload {
    public static final Type<SellManyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "sell_many"));
    /**
     * list(36) caps the length: a list with more than 36 entries fails to encode or decode with an
     * exception, while an empty list is just a zero count.
     */
    public static final StreamCodec<FriendlyByteBuf, SellManyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(36)), SellManyPayload::slots, SellManyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
