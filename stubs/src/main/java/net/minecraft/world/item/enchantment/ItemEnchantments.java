// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** Enchantments and their levels, in the order they were added. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(t -> {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> m = new Object2IntLinkedOpenHashMap<>();
        CompoundTag c = (CompoundTag) t;
        for (String k : c.keySet()) Enchantment.REGISTRY.getOptional(Identifier.parse(k))
                .ifPresent(e -> m.put(Enchantment.REGISTRY.wrapAsHolder(e), c.getIntOr(k, 1)));
        return new ItemEnchantments(m);
    }, e -> {
        CompoundTag c = new CompoundTag();
        for (var entry : e.entrySet()) c.putInt(entry.getKey().toString(), entry.getIntValue());
        return c;
    });

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    /**
     * The map is stored as given with no level check, whereas Minecraft's constructor throws an
     * IllegalArgumentException for any level below 0 or above 255; levels read by CODEC are not
     * range-checked here.
     */
    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }

    public boolean isEmpty() { return levels.isEmpty(); }
    public int size() { return levels.size(); }
    public int getLevel(Holder<Enchantment> e) { return levels.getInt(e); }
    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }

    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) { levels = new Object2IntLinkedOpenHashMap<>(from.levels); }

        /** Keeps the higher of the present and the given level. */
        public void upgrade(Holder<Enchantment> e, int level) {
            if (level > 0) levels.put(e, Math.max(levels.getInt(e), Math.min(level, 255)));
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels)); }
    }
}
