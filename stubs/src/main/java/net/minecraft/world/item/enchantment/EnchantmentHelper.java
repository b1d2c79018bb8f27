// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Collection;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Books keep their enchantments stored, other items applied. */
    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        DataComponentType<ItemEnchantments> type = stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        change.accept(m);
        ItemEnchantments result = m.toImmutable();
        if (result.isEmpty()) stack.remove(type); else stack.set(type, result);
        return result;
    }

    public static boolean isEnchantmentCompatible(Collection<Holder<Enchantment>> present, Holder<Enchantment> candidate) {
        for (Holder<Enchantment> e : present) if (e.value().exclusiveWith(candidate.value())) return false;
        return true;
    }
}
