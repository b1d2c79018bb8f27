/*
 * Sends a coin balance and a list of voucher ints as one payload, with the balance encoded first
 * and the vouchers second.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// The player's coin balance and voucher list.
public record BalancePayload(long balance, List<Integer> vouchers) implements CustomPacketPayload {

	/**
	 * The id "telmelio:balance" must match on both sides.
	 */
	public static final Type<BalancePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "balance"));

	/**
	 * The balance uses VarLong, so small values take few bytes while the full long range still
	 * fits. The voucher list uses list() with no size cap, unlike the capped lists in the sibling
	 * payloads.
	 */
	public static final StreamCodec<FriendlyByteBuf, BalancePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_LONG, BalancePayload::balance,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), BalancePayload::vouchers,
			BalancePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
