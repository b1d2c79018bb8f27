package com.telmelio.telmelio.common.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A skin action: {@code action} selects what to do, {@code slot} is the slot index and {@code id} names
 * the skin (up to 512 characters).
 */
public record SkinActionPayload(int action, int slot, String id) implements CustomPacketPayload {
    /**
     * Channel id shared by both sides.
     */
    public static final Type<SkinActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "skin_action"));
    /**
     * Ids longer than 512 characters fail to encode or decode rather than being truncated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SkinActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SkinActionPayload::action,
            ByteBufCodecs.VAR_INT, SkinActionPayload::slot,
            ByteBufCodecs.stringUtf8(512), SkinActionPayload::id,
            SkinActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
