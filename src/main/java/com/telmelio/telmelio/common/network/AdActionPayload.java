package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// One ad action with its brand, level and anchor operands.
public record AdActionPayload(int action, int brand, int level, int anchor) implements CustomPacketPayload {

	/**
	 * The id "telmelio:ad_action" must match on both sides; a mismatch means the payload is not
	 * recognised.
	 */
	public static final Type<AdActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "ad_action"));

	/**
	 * Fields are written and read in this order; reordering breaks compatibility with peers on the
	 * old layout.
	 */
	public static final StreamCodec<FriendlyByteBuf, AdActionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, AdActionPayload::action,
			ByteBufCodecs.VAR_INT, AdActionPayload::brand,
			ByteBufCodecs.VAR_INT, AdActionPayload::level,
			ByteBufCodecs.VAR_INT, AdActionPayload::anchor,
			AdActionPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
