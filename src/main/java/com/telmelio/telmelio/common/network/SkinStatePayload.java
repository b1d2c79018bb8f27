/*
 * Sends the player's owned and equipped skin ids as two string lists, encoded one after the other
 * through the same list codec.
 */
package com.telmelio.telmelio.common.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player's skins: {@code owned} lists the skins they have, {@code equipped} the ones in use.
 */
public record SkinStatePayload(List<String> owned, List<String> equipped) implements CustomPacketPayload {
    public static final Type<SkinStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "skin_state"));

    /**
     * Shared by both fields: each list holds at most 512 strings, each string bounded by the
     * default STRING_UTF8 limit, and a longer list fails to encode or decode.
     */
    private static final StreamCodec<ByteBuf, List<String>> LIST =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(512));

    /**
     * LIST is typed on plain ByteBuf but still fits here because RegistryFriendlyByteBuf is a
     * ByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkinStatePayload> STREAM_CODEC = StreamCodec.composite(
            LIST, SkinStatePayload::owned,
            LIST, SkinStatePayload::equipped,
            SkinStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
