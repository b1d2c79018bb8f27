/*
 * Reports the outcome of opening a case as a status code, the case id, an item stack and a coin
 * count. The codec needs a RegistryFriendlyByteBuf because item stacks refer to registry entries,
 * so it only works where registry access is available.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

// Result of opening a case; the stack may be empty.
public record CaseResultPayload(int status, int caseId, ItemStack stack, int coins) implements CustomPacketPayload {

	/**
	 * The id "telmelio:case_result" must match on both sides.
	 */
	public static final Type<CaseResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "case_result"));

	/**
	 * OPTIONAL_STREAM_CODEC accepts ItemStack.EMPTY, which lets a result carry no item, whereas
	 * the plain stack codec rejects empty stacks. The field order here is the wire order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CaseResultPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, CaseResultPayload::status,
			ByteBufCodecs.VAR_INT, CaseResultPayload::caseId,
			ItemStack.OPTIONAL_STREAM_CODEC, CaseResultPayload::stack,
			ByteBufCodecs.VAR_INT, CaseResultPayload::coins,
			CaseResultPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
