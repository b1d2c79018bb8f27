/*
 * Signals a duel request with an empty payload, so only its id, telmelio:duel_request, tells the
 * receiver what happened.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Duel request; carries no data.
public record DuelRequestPayload() implements CustomPacketPayload {

	/**
	 * The id "telmelio:duel_request" must match on both sides.
	 */
	public static final Type<DuelRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "duel_request"));

	/**
	 * StreamCodec.unit writes no bytes and always decodes to this one shared instance. This works
	 * because the record has no fields, so every instance equals it.
	 */
	public static final StreamCodec<FriendlyByteBuf, DuelRequestPayload> STREAM_CODEC = StreamCodec.unit(new DuelRequestPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
