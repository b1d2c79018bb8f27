package com.telmelio.telmelio.compat;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Shim for the ItemContainerContents item component: the stacks held by a container item.
 */
public record ItemContainerContents(List<ItemStack> items) {
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        // Each stack is copied, so later changes to the caller's stacks do not show up here.
        return new ItemContainerContents(items.stream().map(ItemStack::m_41777_).toList());
    }

    public List<ItemStack> nonEmptyItems() {
        // The items list itself may contain empty stacks; this view drops them.
        return items.stream().filter(s -> !s.m_41619_()).toList();
    }
}
