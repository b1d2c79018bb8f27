/*
 * Asks for the shop with a single boolean, paid, written as one byte.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Requests opening the shop; {@code paid} tells how the request was made. */
public record ShopRequestPayload(boolean paid) implements CustomPacketPayload {
    public static final Type<ShopRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "shop_request"));
    /**
     * BOOL writes one byte and reads any non-zero byte as true, so the whole payload body is that
     * single byte.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ShopRequestPayload::paid,
            ShopRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
