/*
 * Carries a slot action request to the other side as a custom network payload, holding an action
 * code, a bet, a slot index and a count, each written and read as a variable-length number in one
 * fixed order.
 */
package com.telmelio.slot;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SlotActionPayload(int action, long bet, int slot, int count) implements CustomPacketPayload {
    /**
     * Codes stored in the action field; the codec passes any int through unchanged, so these are
     * the only meanings this type gives them.
     */
    public static final int SPIN = 0;
    public static final int SPIN_ITEM = 1;
    public static final int BUY = 2;
    public static final int INFO = 3;

    public static final Type<SlotActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("telmelio", "slot_action"));

    /**
     * Encoder and decoder must keep the same order (action, bet, slot, count); bet alone uses a
     * VarLong, so it can hold values beyond int range.
     */
    public static final StreamCodec<FriendlyByteBuf, SlotActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.action());
                buf.writeVarLong(payload.bet());
                buf.writeVarInt(payload.slot());
                buf.writeVarInt(payload.count());
            },
            buf -> new SlotActionPayload(buf.readVarInt(), buf.readVarLong(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
