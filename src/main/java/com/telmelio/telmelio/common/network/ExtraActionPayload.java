package com.telmelio.telmelio.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// One action for an extra feature, with two int operands and a string of up to 2048 chars.
public record ExtraActionPayload(int feature, int action, int a, int b, String s) implements CustomPacketPayload {

	/**
	 * The id "telmelio:extra_action" must match on both sides.
	 */
	public static final Type<ExtraActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "extra_action"));

	/**
	 * The string is limited to 2048 characters; longer input fails to encode or decode. A
	 * RegistryFriendlyByteBuf is used even though no field here needs registries.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ExtraActionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ExtraActionPayload::feature,
			ByteBufCodecs.VAR_INT, ExtraActionPayload::action,
			ByteBufCodecs.VAR_INT, ExtraActionPayload::a,
			ByteBufCodecs.VAR_INT, ExtraActionPayload::b,
			ByteBufCodecs.stringUtf8(2048), ExtraActionPayload::s,
			ExtraActionPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
