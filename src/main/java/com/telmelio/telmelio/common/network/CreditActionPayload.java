/*
 * Carries one credit request as an action code, a bank index and an amount, written in that order.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// One credit action on a bank with an amount.
public record CreditActionPayload(int action, int bank, long amount) implements CustomPacketPayload {

	/**
	 * The id "telmelio:credit_action" must match on both sides.
	 */
	public static final Type<CreditActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "credit_action"));

	/**
	 * action and bank are VarInt, and amount is VarLong, so a value such as 5,000,000,000 fits
	 * where an int would overflow. The codec does not check the sign or range of any field.
	 */
	public static final StreamCodec<FriendlyByteBuf, CreditActionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, CreditActionPayload::action,
			ByteBufCodecs.VAR_INT, CreditActionPayload::bank,
			ByteBufCodecs.VAR_LONG, CreditActionPayload::amount,
			CreditActionPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
