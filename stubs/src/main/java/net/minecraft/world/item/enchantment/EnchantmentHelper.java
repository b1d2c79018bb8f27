// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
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

    /** A copy with random fitting, compatible enchantments; a higher cost gives more of them and higher levels. */
    public static ItemStack enchantItem(RandomSource r, ItemStack stack, int cost, RegistryAccess access, Optional<?> among) {
        ItemStack out = stack.copy();
        List<Holder<Enchantment>> pool = new ArrayList<>(access.lookupOrThrow(Registries.ENCHANTMENT).listElements().filter(h -> h.value().canEnchant(out)).toList());
        List<Holder<Enchantment>> chosen = new ArrayList<>();
        // Picks are uniform here, ignoring each enchantment's weight and the among argument, where
        // Minecraft draws by weight; for cost 30 this makes 1 to 3 picks, sharpness at level
        // round(5 × 30 / 30) = 5.
        for (int n = 1 + r.nextInt(1 + cost / 15); n > 0 && !pool.isEmpty(); n--) {
            Holder<Enchantment> h = pool.remove(r.nextInt(pool.size()));
            if (!isEnchantmentCompatible(chosen, h)) continue;
            chosen.add(h);
            out.enchant(h, Math.max(1, Math.round(h.value().getMaxLevel() * cost / 30f)));
        }
        return out;
    }
}
