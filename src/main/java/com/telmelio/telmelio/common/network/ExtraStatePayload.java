/*
 * Carries state for one feature in a generic form: a feature tag plus lists of ints, strings and
 * item stacks, so different features can share one payload. What each list entry means depends on
 * the feature value.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

// Feature-tagged state: int, string and item stack lists.
public record ExtraStatePayload(int feature, List<Integer> ints, List<String> strs,
		List<ItemStack> stacks) implements CustomPacketPayload {

	/**
	 * The id "telmelio:extra_state" must match on both sides.
	 */
	public static final Type<ExtraStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "extra_state"));

	/**
	 * Limits differ per list: up to 1024 ints and 512 strings, with each string bounded by
	 * STRING_UTF8's default maximum length. OPTIONAL_LIST_STREAM_CODEC allows empty stacks in the
	 * stack list. Going over a cap makes encoding or decoding fail.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ExtraStatePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ExtraStatePayload::feature,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(1024)), ExtraStatePayload::ints,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(512)), ExtraStatePayload::strs,
			ItemStack.OPTIONAL_LIST_STREAM_CODEC, ExtraStatePayload::stacks,
			ExtraStatePayload::new);

	/**
	 * Returning TYPE routes this payload to the telmelio:extra_state handler.
	 */
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
