/*
 * Client-to-server spin request carrying a coin bet and a flag for staking an item, encoded by a
 * composite codec.
 */
package com.telmelio.slot;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C→S spin request: coin bet and whether an item is staked. */
public record SlotSpinPayload(long bet, boolean useItem) implements CustomPacketPayload {

    public static final Type<SlotSpinPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "slot_spin"));

    /**
     * The field order here fixes the wire order: a variable-length long, then a boolean, both
     * handed to the constructor in that order.
     */
    public static final StreamCodec<FriendlyByteBuf, SlotSpinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, SlotSpinPayload::bet,
            ByteBufCodecs.BOOL, SlotSpinPayload::useItem,
            SlotSpinPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
