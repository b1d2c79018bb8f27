package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Скинути всі відкладені серверні операції одним пакетом:
 * видати результат рулетки, заплатити миттю дабл,
 * скіпнути зарезервовану анімацію (кейс/апгрейд).
 */
public record FlushPayload() implements CustomPacketPayload {
    /**
     * Fixed channel id "telmelio:flush"; client and server must both register this exact id or the
     * packet is not matched.
     */
    public static final Type<FlushPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "flush"));

    /**
     * The payload carries no fields, so the unit codec writes zero bytes and every decode yields a
     * fresh empty instance.
     */
    public static final StreamCodec<FriendlyByteBuf, FlushPayload> STREAM_CODEC =
            StreamCodec.unit(new FlushPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
