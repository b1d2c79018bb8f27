/*
 * Carries one JSON string as UTF text of at most 32767 characters, written and read by
 * STREAM_CODEC; TYPE names it under the telmelio namespace.
 */
package com.telmelio.slot;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Конфиг (json) слота в GUI: флаг вкл, тюнинг и бонус игрока. */
public record SlotInfoPayload(String json) implements CustomPacketPayload {
	public static final Type<SlotInfoPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("telmelio", "slot_info"));

	public static final StreamCodec<FriendlyByteBuf, SlotInfoPayload> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> buf.writeUtf(p.json(), 32767),
			buf -> new SlotInfoPayload(buf.readUtf(32767))
	);

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
