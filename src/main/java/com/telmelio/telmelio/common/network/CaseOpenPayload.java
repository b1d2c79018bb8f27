/*
 * Wraps a single case id in a payload whose codec writes it as one VarInt.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Request to open one case.
public record CaseOpenPayload(int caseId) implements CustomPacketPayload {

	/**
	 * The id "telmelio:case_open" must match on both sides.
	 */
	public static final Type<CaseOpenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "case_open"));

	/**
	 * A composite with one field acts as a plain wrapper: the id is read back and passed straight
	 * to the record constructor, with no range check here.
	 */
	public static final StreamCodec<FriendlyByteBuf, CaseOpenPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, CaseOpenPayload::caseId,
			CaseOpenPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		// Returning TYPE lets the channel match this record to the telmelio:case_open handler.
		return TYPE;
	}
}
