/*
 * Picks one shop slot to buy, sending only its index as a VarInt.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Buys the offer at a shop slot. */
public record ShopBuyPayload(int slot) implements CustomPacketPayload {
    public static final Type<ShopBuyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "shop_buy"));
    /**
     * The index is all the payload holds, so the receiving side must know which offer sits at it;
     * decoding does no bounds check.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopBuyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShopBuyPayload::slot,
            ShopBuyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
