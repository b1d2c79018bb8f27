/*
 * Holds network codecs for resource locations and single item stacks, plus an item-list codec
 * built from the single-stack codec.
 */
package com.telmelio.telmelio.compat;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class NetCodecs {
    private NetCodecs() {}

    public static final StreamCodec<FriendlyByteBuf, ResourceLocation> RESOURCE_LOCATION =
            StreamCodec.of(FriendlyByteBuf::m_130085_, FriendlyByteBuf::m_130281_);
    public static final StreamCodec<FriendlyByteBuf, ItemStack> OPTIONAL_ITEM =
            StreamCodec.of((b, v) -> b.m_130055_(v), FriendlyByteBuf::m_130267_);
    /**
     * ByteBufCodecs.list caps the list at 1024 stacks, so a longer list fails on encode and on
     * decode.
     */
    public static final StreamCodec<FriendlyByteBuf, List<ItemStack>> ITEM_LIST =
            OPTIONAL_ITEM.apply(ByteBufCodecs.list(1024));
}
