package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Result of a double round: status and whether it was won.
public record DoubleResultPayload(int status, boolean win) implements CustomPacketPayload {

	/**
	 * The id "telmelio:double_result" must match on both sides.
	 */
	public static final Type<DoubleResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "double_result"));

	/**
	 * Status is written first, then the win flag.
	 */
	public static final StreamCodec<FriendlyByteBuf, DoubleResultPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DoubleResultPayload::status,
			ByteBufCodecs.BOOL, DoubleResultPayload::win,
			DoubleResultPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
