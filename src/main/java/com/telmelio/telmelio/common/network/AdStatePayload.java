/*
 * Carries ad state as four parallel int lists, one entry per slot, serialized by a composite codec
 * in the fixed order brands, levels, anchors, daysLeft. The codec reads fields back in the order
 * it writes them, so moving one line changes the wire format for both sides.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Ad state as parallel per-slot lists, each at most 10 entries long.
public record AdStatePayload(List<Integer> brands, List<Integer> levels, List<Integer> anchors,
		List<Integer> daysLeft) implements CustomPacketPayload {

	/**
	 * The id "telmelio:ad_state" must be registered identically on client and server.
	 */
	public static final Type<AdStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "ad_state"));

	/**
	 * Each list is written as a VarInt count followed by VarInt elements, and list(10) makes
	 * encoding or decoding fail on an 11th entry. The four lists are encoded independently, so the
	 * codec does not check that they have equal lengths.
	 */
	public static final StreamCodec<FriendlyByteBuf, AdStatePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(10)), AdStatePayload::brands,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(10)), AdStatePayload::levels,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(10)), AdStatePayload::anchors,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(10)), AdStatePayload::daysLeft,
			AdStatePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		// Returning the shared TYPE lets the networking layer route this payload to the handler
		// registered for telmelio:ad_state.
		return TYPE;
	}
}
