/*
 * Sends credit state as three parallel lists, where index i in banks, owed and daysLeft belongs to
 * the same bank entry.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Credit state as parallel per-bank lists, each at most 8 entries long.
public record CreditStatePayload(List<Integer> banks, List<Long> owed, List<Integer> daysLeft)
		implements CustomPacketPayload {

	/**
	 * The id "telmelio:credit_state" must match on both sides.
	 */
	public static final Type<CreditStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "credit_state"));

	/**
	 * Each list is capped at 8 entries by list(8), so a ninth entry makes encoding or decoding
	 * throw. owed uses VarLong for large amounts, while banks and daysLeft use VarInt. The lists
	 * are encoded separately, so matching lengths depend on the sender.
	 */
	public static final StreamCodec<FriendlyByteBuf, CreditStatePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), CreditStatePayload::banks,
			ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(8)), CreditStatePayload::owed,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), CreditStatePayload::daysLeft,
			CreditStatePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
