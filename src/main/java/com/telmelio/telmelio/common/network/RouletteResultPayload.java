/*
 * Carries a roulette run's outcome as a custom payload: STREAM_CODEC writes wins, the lost flag
 * and coinStake in that order and reads them back into a new record, while type() hands out the
 * TYPE id both ends share.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Outcome of a roulette run: the number of wins, whether it was lost, and the coin stake. */
public record RouletteResultPayload(int wins, boolean lost, int coinStake) implements CustomPacketPayload {
    public static final Type<RouletteResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "roulette_result"));
    /**
     * Field order here is the wire order, so swapping two entries changes the format; VarInt keeps
     * small counts short, e.g. 5 wins is one byte.
     */
    public static final StreamCodec<FriendlyByteBuf, RouletteResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RouletteResultPayload::wins,
            ByteBufCodecs.BOOL, RouletteResultPayload::lost,
            ByteBufCodecs.VAR_INT, RouletteResultPayload::coinStake,
            RouletteResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
