// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import standin.NbtIo;

/** An item, a count and the data components set on this stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private static final DataComponentType<?>[] SAVED = {DataComponents.CUSTOM_NAME, DataComponents.CUSTOM_MODEL_DATA,
            DataComponents.CUSTOM_DATA, DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS,
            DataComponents.CONTAINER, DataComponents.BUNDLE_CONTENTS, DataComponents.ITEM_MODEL, DataComponents.DAMAGE};
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::load, ItemStack::save);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of((buf, st) -> {
        try { NbtIo.write(save(st), new ByteBufOutputStream(buf)); } catch (IOException e) { throw new EncoderException(e); }
    }, buf -> {
        try { return load(NbtIo.read(new ByteBufInputStream(buf))); } catch (IOException e) { throw new DecoderException(e); }
    });
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list());

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    private static Tag save(ItemStack st) {
        CompoundTag t = new CompoundTag();
        if (st.isEmpty()) return t;
        t.putString("id", BuiltInRegistries.ITEM.getKey(st.item).toString());
        t.putInt("count", st.count);
        CompoundTag c = new CompoundTag();
        // Only SAVED types are written, so other components are lost on a save and load;
        // Minecraft's codec writes the whole component patch.
        for (DataComponentType<?> type : SAVED) if (st.has(type)) c.put(type.name(), encode(type, st.get(type)));
        if (!c.isEmpty()) t.put("components", c);
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) { return type.codec().encode((T) value); }

    private static ItemStack load(Tag tag) {
        CompoundTag t = (CompoundTag) tag;
        if (!t.contains("id")) return EMPTY;
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(t.getStringOr("id", "")))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + t.getStringOr("id", "")));
        ItemStack st = new ItemStack(item, t.getIntOr("count", 1));
        CompoundTag c = t.getCompoundOrEmpty("components");
        for (DataComponentType<?> type : SAVED) if (c.contains(type.name())) st.components.put(type, type.codec().decode(c.get(type.name())));
        return st;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().is(tag); }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public Rarity getRarity() { return getItem().rarity(); }
    /**
     * Read from the item's kind and id, so a stack cannot change its own maximum as Minecraft's
     * max-damage component allows.
     */
    public int getMaxDamage() { return getItem().maxDamage(); }
    /**
     * Minecraft also requires a damage component and no unbreakable component; here any positive
     * maximum counts.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    /**
     * Not clamped here, unlike Minecraft, which keeps the result between 0 and the maximum damage.
     */
    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }
    public boolean isEnchanted() { return has(DataComponents.ENCHANTMENTS); }

    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.putAll(components);
        return c;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type) || getItem().components().has(type); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return components.containsKey(type) ? (T) components.get(type) : getItem().components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { return Objects.requireNonNullElse(get(type), fallback); }
    public <T> void set(DataComponentType<T> type, T value) { if (this != EMPTY) components.put(type, value); }
    /**
     * Drops only this stack's own value, so an item default (such as an armor piece's equippable)
     * still shows through has and get; in Minecraft remove hides the default too.
     */
    public void remove(DataComponentType<?> type) { components.remove(type); }

    public void enchant(Holder<Enchantment> e, int level) { EnchantmentHelper.updateEnchantments(this, m -> m.upgrade(e, level)); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, damage); }
    public boolean isEnchantable() { return !isEnchanted() && Enchantment.REGISTRY.listElements().anyMatch(h -> h.value().canEnchant(this)); }

    /** The components set on this stack beyond its item's defaults. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() { return components; }
}
