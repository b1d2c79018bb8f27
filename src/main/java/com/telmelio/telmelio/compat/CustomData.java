/*
 * Wraps a compound tag as custom item data; update ignores its key and lets the consumer edit the
 * stack's tag in place.
 */
package com.telmelio.telmelio.compat;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record CustomData(CompoundTag tag) {
    public CompoundTag copyTag() {
        return tag.m_6426_();
    }

    public static void update(ComponentKey<CustomData> key, ItemStack stack, Consumer<CompoundTag> consumer) {
        consumer.accept(stack.m_41784_());
    }
}
