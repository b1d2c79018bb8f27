/*
 * Asks to sell a given count of items from one slot; the codec writes slot then count as VarInts
 * and reads them back in that order.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Sells {@code count} items from an inventory slot. */
public record SellPayload(int slot, int count) implements CustomPacketPayload {
    public static final Type<SellPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "sell"));
    /**
     * Neither value is range-checked here, so a negative slot or count decodes as it is and costs
     * five VarInt bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, SellPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SellPayload::slot,
            ByteBufCodecs.VAR_INT, SellPayload::count,
            SellPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
