/*
 * Reports a contract outcome as a status, an optional item stack, a win flag and a multiplier.
 * Because of the stack, this payload needs a RegistryFriendlyByteBuf.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

// Result of a contract; the stack may be empty.
public record ContractResultPayload(int status, ItemStack stack, boolean win, float mult)
		implements CustomPacketPayload {

	/**
	 * The id "telmelio:contract_result" must match on both sides.
	 */
	public static final Type<ContractResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "contract_result"));

	/**
	 * BOOL writes one byte, and FLOAT writes the four IEEE bytes, so mult arrives bit for bit, NaN
	 * included. OPTIONAL_STREAM_CODEC lets the stack be ItemStack.EMPTY when there is no item.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ContractResultPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ContractResultPayload::status,
			ItemStack.OPTIONAL_STREAM_CODEC, ContractResultPayload::stack,
			ByteBufCodecs.BOOL, ContractResultPayload::win,
			ByteBufCodecs.FLOAT, ContractResultPayload::mult,
			ContractResultPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
