package com.telmelio.telmelio.compat;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Shim for ItemStack.parse: empty stacks read from the tag yield an empty Optional. */
public final class StackNbt {
    private StackNbt() {}

    /**
     * An unreadable or air item gives an empty Optional rather than an empty stack.
     */
    public static Optional<ItemStack> parse(CompoundTag tag) {
        ItemStack st = ItemStack.m_41712_(tag);
        return st.m_41619_() ? Optional.empty() : Optional.of(st);
    }
}
