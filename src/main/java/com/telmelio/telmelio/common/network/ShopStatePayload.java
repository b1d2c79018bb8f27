package com.telmelio.telmelio.common.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The shop contents. {@code remainingMs} is the time left in milliseconds; {@code slots} holds the offers.
 */
public record ShopStatePayload(long remainingMs, List<ShopSlot> slots) implements CustomPacketPayload {
    /**
     * Channel id shared by both sides.
     */
    public static final Type<ShopStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("telmelio", "shop_state"));
    /**
     * Needs a registry-aware buffer because item stacks are encoded through registries. The slot
     * list has no size cap here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, ShopStatePayload::remainingMs,
            ShopSlot.CODEC.apply(ByteBufCodecs.list()), ShopStatePayload::slots,
            ShopStatePayload::new);

    /**
     * One shop tile: its kind, item stack (may be empty), case id, price, whether it was bought,
     * and two extra values {@code base} and {@code tag}.
     */
    public record ShopSlot(int kind, ItemStack stack, int caseId, int price, boolean bought, int base, int tag) {
        /**
         * Hand-written codec because the record has seven fields; the writer and reader must list
         * fields in exactly the same order, or every later value is read shifted.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopSlot> CODEC = StreamCodec.of(
                (buf, v) -> { buf.writeVarInt(v.kind()); ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, v.stack());
                    buf.writeVarInt(v.caseId()); buf.writeVarInt(v.price()); buf.writeBoolean(v.bought());
                    buf.writeVarInt(v.base()); buf.writeVarInt(v.tag()); },
                buf -> new ShopSlot(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                        buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
