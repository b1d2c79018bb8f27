/*
 * Sends the duel board as a list of DuelMob records, each encoded by its own nested codec inside
 * an uncapped list codec. Both codecs need a RegistryFriendlyByteBuf because each mob carries item
 * stacks.
 */
package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

// The duel board: one entry per mob slot.
public record DuelBoardPayload(List<DuelMob> mobs) implements CustomPacketPayload {

	// present=false marks an empty mob slot.
	public record DuelMob(boolean present, int type, boolean sheikh, int amount, List<ItemStack> stacks, int value) {
		/**
		 * Fields are written in declaration order, and a slot with present=false is still fully
		 * encoded, so an empty slot must carry values for every field too. The stack list uses
		 * OPTIONAL_STREAM_CODEC, so it may hold ItemStack.EMPTY entries, and it has no size cap.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, DuelMob> CODEC = StreamCodec.composite(
				ByteBufCodecs.BOOL, DuelMob::present,
				ByteBufCodecs.VAR_INT, DuelMob::type,
				ByteBufCodecs.BOOL, DuelMob::sheikh,
				ByteBufCodecs.VAR_INT, DuelMob::amount,
				ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), DuelMob::stacks,
				ByteBufCodecs.VAR_INT, DuelMob::value,
				DuelMob::new
		);
	}

	/**
	 * The id "telmelio:duel_board" must match on both sides.
	 */
	public static final Type<DuelBoardPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "duel_board"));

	/**
	 * list() has no maximum here, so only the sender decides the board size, and each element
	 * costs a full DuelMob encoding.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DuelBoardPayload> STREAM_CODEC = StreamCodec.composite(
			DuelMob.CODEC.apply(ByteBufCodecs.list()), DuelBoardPayload::mobs,
			DuelBoardPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
