/*
 * Returns an upgrade roll's outcome: a VarInt status followed by the roll and the chance as
 * four-byte floats, read back in the same order.
 */
package com.telmelio.telmelio.common.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The result of an upgrade roll: status, the rolled value and the chance. */
public record UpgradeResultPayload(int status, float roll, float chance) implements CustomPacketPayload {
    public static final Type<UpgradeResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "upgrade_result"));

    /**
     * Floats hold a value like 0.25 exactly but keep only about seven significant digits; both
     * ends must list the fields in this order or values land in the wrong components.
     */
    public static final StreamCodec<FriendlyByteBuf, UpgradeResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UpgradeResultPayload::status,
            ByteBufCodecs.FLOAT, UpgradeResultPayload::roll,
            ByteBufCodecs.FLOAT, UpgradeResultPayload::chance,
            UpgradeResultPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
