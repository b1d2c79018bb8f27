package com.telmelio.telmelio.compat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Shim for the ItemEnchantments component, keyed by Holder<Enchantment>. The internal map
 * is a Holder-keyed fastutil map (EnchantmentHelper's map is Enchantment-keyed, so entries
 * are wrapped in their registry holders) and the public views are unmodifiable.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * Keys are registry holders, so the same enchantment always maps to one entry.
     */
    final Object2IntOpenHashMap<Holder<Enchantment>> values = new Object2IntOpenHashMap<>();

    /** Input map is the Enchantment-keyed map EnchantmentHelper returns. */
    public ItemEnchantments(Map<Enchantment, Integer> input) {
        // Each Enchantment is wrapped in its registry holder so lookups match holders made
        // elsewhere.
        input.forEach((enchantment, level) ->
                values.put(BuiltInRegistries.f_256876_.m_263177_(enchantment), level.intValue()));
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Collections.unmodifiableSet(values.object2IntEntrySet());
    }

    public int getLevel(Holder<Enchantment> h) {
        // Compares the underlying Enchantment by identity, so a holder of another kind for the
        // same enchantment still matches; returns 0 when absent.
        return values.entrySet().stream()
                .filter(entry -> entry.getKey().m_203334_() == h.m_203334_())
                .mapToInt(Map.Entry::getValue).findFirst().orElse(0);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Never lowers a level: an existing 3 upgraded with 2 stays 3, and upgraded with 5 becomes 5.
     */
    public void upgrade(Holder<Enchantment> h, int level) {
        Holder<Enchantment> normalized = BuiltInRegistries.f_256876_.m_263177_(h.m_203334_());
        values.put(normalized, Math.max(getLevel(h), level));
    }

    /** The equivalent native map, for EnchantmentHelper.m_44865_. */
    public Map<Enchantment, Integer> nativeMap() {
        // A new mutable map is built on each call, so changes to it do not touch this object.
        Map<Enchantment, Integer> out = new HashMap<>();
        values.forEach((holder, level) -> out.put(holder.m_203334_(), level));
        return out;
    }
}
