/*
 * Describes an upgrade request with five fields written in a fixed order: input count, target item
 * id, output count, coin amount and speed; decoding reads them in that same order into the
 * constructor.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * An upgrade request: input count, target item, output count, added coins and speed.
 */
public record UpgradeRequestPayload(int inCount, Identifier target, int outCount, long coinAdd, int speed)
        implements CustomPacketPayload {
    public static final Type<UpgradeRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "upgrade_request"));

    /**
     * Identifier.STREAM_CODEC sends the target as its namespace-and-path text, and coinAdd is a
     * VarLong so it can exceed the int range the counts use.
     */
    public static final StreamCodec<FriendlyByteBuf, UpgradeRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UpgradeRequestPayload::inCount,
            Identifier.STREAM_CODEC, UpgradeRequestPayload::target,
            ByteBufCodecs.VAR_INT, UpgradeRequestPayload::outCount,
            ByteBufCodecs.VAR_LONG, UpgradeRequestPayload::coinAdd,
            ByteBufCodecs.VAR_INT, UpgradeRequestPayload::speed,
            UpgradeRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
