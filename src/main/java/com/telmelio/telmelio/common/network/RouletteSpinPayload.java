/*
 * Asks for a roulette spin: the codec writes coinStake as a VarLong, then the fresh flag, and
 * rebuilds the record from those two values in the same order.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Starts a roulette spin with a coin stake; {@code fresh} marks the kind of spin. */
public record RouletteSpinPayload(long coinStake, boolean fresh) implements CustomPacketPayload {
    public static final Type<RouletteSpinPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "roulette_spin"));
    /**
     * coinStake is a long on the wire, unlike the int stake in the result payload, and a negative
     * value costs the full ten VarLong bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, RouletteSpinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, RouletteSpinPayload::coinStake,
            ByteBufCodecs.BOOL, RouletteSpinPayload::fresh,
            RouletteSpinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
