/*
 * Reports one duel round as five fields: a status, a bullet, which side acted first, whether the
 * player won and a reward.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// Result of a duel round.
public record DuelResultPayload(int status, int bullet, boolean mobFirst, boolean playerWins,
		int reward) implements CustomPacketPayload {

	/**
	 * The id "telmelio:duel_result" must match on both sides.
	 */
	public static final Type<DuelResultPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "duel_result"));

	/**
	 * Three VarInts and two one-byte booleans are written in record order. reward is a VarInt
	 * holding an int, unlike the VarLong coin fields used in the casino result.
	 */
	public static final StreamCodec<FriendlyByteBuf, DuelResultPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DuelResultPayload::status,
			ByteBufCodecs.VAR_INT, DuelResultPayload::bullet,
			ByteBufCodecs.BOOL, DuelResultPayload::mobFirst,
			ByteBufCodecs.BOOL, DuelResultPayload::playerWins,
			ByteBufCodecs.VAR_INT, DuelResultPayload::reward,
			DuelResultPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
