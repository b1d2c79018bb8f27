/*
 * Carries a list of chosen slot indices, each written as a VarInt, under the id telmelio:contract.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// The chosen contract slots, at most 16.
public record ContractPayload(List<Integer> slots) implements CustomPacketPayload {

	/**
	 * The id "telmelio:contract" must match on both sides.
	 */
	public static final Type<ContractPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "contract"));

	/**
	 * list(16) bounds the count: a 17-entry list fails to encode or decode rather than being
	 * truncated. The codec checks neither duplicate slots nor slot ranges.
	 */
	public static final StreamCodec<FriendlyByteBuf, ContractPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16)), ContractPayload::slots,
			ContractPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
