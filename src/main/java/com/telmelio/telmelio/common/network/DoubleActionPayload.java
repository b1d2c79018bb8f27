/*
 * Wraps one action code for the double game in a payload encoded as a single VarInt.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// One action in the double game.
public record DoubleActionPayload(int action) implements CustomPacketPayload {

	/**
	 * The id "telmelio:double_action" must match on both sides.
	 */
	public static final Type<DoubleActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "double_action"));

	/**
	 * The action value passes through untouched: the codec does not limit which codes are valid,
	 * so unknown values decode just as well as known ones.
	 */
	public static final StreamCodec<FriendlyByteBuf, DoubleActionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DoubleActionPayload::action,
			DoubleActionPayload::new
	);

	/**
	 * type() returns the shared TYPE instance, so sender and receiver agree on
	 * telmelio:double_action.
	 */
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
