/*
 * Reports one roulette step: the codec encodes status, won, step and amount in order, and decoding
 * reads the same four fields back into the constructor.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One step of a roulette run: its status, whether it won, the step index and the amount. */
public record RouletteStepPayload(int status, boolean won, int step, double amount) implements CustomPacketPayload {
    public static final Type<RouletteStepPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "roulette_step"));
    /**
     * amount is a fixed eight-byte double, so fractional values pass through unchanged, while the
     * other three fields use compact VarInt and one-byte boolean encodings.
     */
    public static final StreamCodec<FriendlyByteBuf, RouletteStepPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RouletteStepPayload::status,
            ByteBufCodecs.BOOL, RouletteStepPayload::won,
            ByteBufCodecs.VAR_INT, RouletteStepPayload::step,
            ByteBufCodecs.DOUBLE, RouletteStepPayload::amount,
            RouletteStepPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
