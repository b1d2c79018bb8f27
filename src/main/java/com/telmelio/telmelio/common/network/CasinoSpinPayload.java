package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// The bets for one spin as parallel lists (type, cell, amount), at most 12 bets.
public record CasinoSpinPayload(List<Integer> types, List<Integer> cells, List<Long> amounts)
		implements CustomPacketPayload {

	/**
	 * The id "telmelio:casino_spin" must match on both sides.
	 */
	public static final Type<CasinoSpinPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "casino_spin"));

	/**
	 * Each list is capped at 12 on decode. The lists are parallel by index, but their lengths are
	 * not checked against each other here.
	 */
	public static final StreamCodec<FriendlyByteBuf, CasinoSpinPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(12)), CasinoSpinPayload::types,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(12)), CasinoSpinPayload::cells,
			ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(12)), CasinoSpinPayload::amounts,
			CasinoSpinPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
