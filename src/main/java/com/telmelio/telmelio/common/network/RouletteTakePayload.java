/*
 * A take request with no fields, so only its TYPE id tells the receiver what to do.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Request to take the current roulette winnings. Carries no data. */
public record RouletteTakePayload() implements CustomPacketPayload {
    public static final Type<RouletteTakePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "roulette_take"));
    /**
     * unit writes no bytes and hands back this one shared instance on every decode; since empty
     * records are all equal, encoding any instance passes its equality check.
     */
    public static final StreamCodec<FriendlyByteBuf, RouletteTakePayload> STREAM_CODEC = StreamCodec.unit(new RouletteTakePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
