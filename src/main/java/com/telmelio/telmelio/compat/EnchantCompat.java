package com.telmelio.telmelio.compat;

import java.util.Collection;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Enchantment mutation helpers routed through vanilla EnchantmentHelper.
 */
public final class EnchantCompat {
    private EnchantCompat() {}

    public static void updateEnchantments(ItemStack stack, Consumer<ItemEnchantments> action) {
        // The action works on a copy; changes reach the stack only when the map is written back
        // after it.
        ItemEnchantments enchantments = new ItemEnchantments(EnchantmentHelper.m_44831_(stack));
        action.accept(enchantments);
        EnchantmentHelper.m_44865_(enchantments.nativeMap(), stack);
    }

    /** True when the wanted enchantment is compatible with every one of the others. */
    public static boolean isEnchantmentCompatible(Collection<Holder<Enchantment>> others, Holder<Enchantment> wanted) {
        // Returns true for an empty collection.
        return others.stream().allMatch(h -> h.m_203334_().m_44695_(wanted.m_203334_()));
    }

    /** Full display name of the enchantment at the given level. */
    public static Component getFullname(Holder<Enchantment> h, int level) {
        return h.m_203334_().m_44700_(level);
    }
}
