/*
 * Encodes one spin outcome as two VarInts followed by two VarLongs, and exposes the payload id
 * through type().
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Result of a casino spin: status, landed cell, total stake and payout.
public record CasinoResultPayload(int status, int cell, long total, long payout) implements CustomPacketPayload {

	/**
	 * The id "telmelio:casino_result" must match on both sides.
	 */
	public static final Type<CasinoResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "casino_result"));

	/**
	 * total and payout use VarLong, so coin sums beyond the int range survive the trip, while
	 * status and cell stay VarInt. Decoding reads exactly these four fields in this order, so
	 * adding a field means changing the codec on both sides together.
	 */
	public static final StreamCodec<FriendlyByteBuf, CasinoResultPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, CasinoResultPayload::status,
			ByteBufCodecs.VAR_INT, CasinoResultPayload::cell,
			ByteBufCodecs.VAR_LONG, CasinoResultPayload::total,
			ByteBufCodecs.VAR_LONG, CasinoResultPayload::payout,
			CasinoResultPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
