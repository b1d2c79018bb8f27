package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Duel start: the chosen slot, the coins, and inventory slots with their counts (at most 6).
public record DuelStartPayload(int slot, int coins, List<Integer> invSlots, List<Integer> counts)
		implements CustomPacketPayload {

	/**
	 * The id "telmelio:duel_start" must match on both sides.
	 */
	public static final Type<DuelStartPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "duel_start"));

	/**
	 * Both lists are capped at 6 and pair by index, so counts[i] belongs to invSlots[i]. Their
	 * lengths are not compared here.
	 */
	public static final StreamCodec<FriendlyByteBuf, DuelStartPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DuelStartPayload::slot,
			ByteBufCodecs.VAR_INT, DuelStartPayload::coins,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(6)), DuelStartPayload::invSlots,
			ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(6)), DuelStartPayload::counts,
			DuelStartPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
