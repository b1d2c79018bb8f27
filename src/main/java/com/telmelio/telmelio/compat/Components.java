/*
 * Maps each ComponentKey name onto item-stack NBT so callers can read, write and clear
 * component-style values. get switches on the key name and builds a fresh record from the stack
 * tag or from EnchantmentHelper, and set writes the record back to the same places. A null value
 * passed to set is routed to remove, and getOrDefault layers a fallback over a null from get. A
 * key name outside the handled cases throws IllegalArgumentException, and remove handles only
 * "model" and "name".
 */
package com.telmelio.telmelio.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Component get/set/remove over the item's NBT storage. */
public final class Components {
    private Components() {}

    @SuppressWarnings("unchecked")
    public static <T> T get(ItemStack stack, ComponentKey<T> key) {
        // May be null when the stack has no tag; each case that reads the tag checks for that and
        // yields null.
        CompoundTag tag = stack.m_41783_();
        Object value;
        switch (key.name()) {
            case "model":
                // 99 matches any numeric tag type
                value = tag != null && tag.m_128425_("CustomModelData", 99)
                        ? new CustomModelData(tag.m_128451_("CustomModelData")) : null;
                break;
            case "custom":
                // The whole stack tag, not a sub-compound, becomes the custom data.
                value = tag != null ? new CustomData(tag) : null;
                break;
            case "name":
                value = stack.m_41788_() ? stack.m_41786_() : null;
                break;
            case "ench":
            case "stored":
                // Both keys read the same source, and this case never yields null, so getOrDefault
                // returns this object rather than its fallback for them.
                value = new ItemEnchantments(EnchantmentHelper.m_44831_(stack));
                break;
            case "container":
            case "bundle":
                if (tag == null) { value = null; break; }
                // container reads Items inside the BlockEntityTag sub-compound, while bundle reads
                // Items directly on the stack tag.
                CompoundTag owner = key.name().equals("container")
                        ? tag.m_128469_("BlockEntityTag") : tag;
                // 9 = list tag, 10 = compound tag
                if (!owner.m_128425_("Items", 9)) { value = null; break; }
                // Non-compound entries in the list are not read as stacks; an entry with a Slot is
                // placed at that position, with empty stacks filling the gaps before it.
                ListTag list = owner.m_128437_("Items", 10);
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.m_128728_(i);
                    ItemStack s = ItemStack.m_41712_(entry);
                    // Empty stacks are dropped, so they take no position among the unslotted
                    // entries.
                    if (s.m_41619_()) continue;
                    if (entry.m_128441_("Slot")) {
                        // The & 255 turns the signed byte into 0..255, so a stored -1 means slot
                        // 255; for slots 0 and 3 the result is [s0, empty, empty, s3], and a later
                        // entry with the same slot overwrites an earlier one.
                        int slot = entry.m_128445_("Slot") & 255;
                        while (items.size() <= slot) items.add(ItemStack.f_41583_);
                        items.set(slot, s);
                    } else {
                        items.add(s);
                    }
                }
                value = new ItemContainerContents(List.copyOf(items));
                break;
            default:
                throw new IllegalArgumentException(key.name());
        }
        return (T) value;
    }

    public static <T> T getOrDefault(ItemStack stack, ComponentKey<T> key, T def) {
        T v = get(stack, key);
        return v == null ? def : v;
    }

    @SuppressWarnings("unchecked")
    public static <T> void set(ItemStack stack, ComponentKey<T> key, T value) {
        // A null value clears the component instead of writing it, so only model and name accept
        // null; the other keys throw from remove.
        if (value == null) { remove(stack, key); return; }
        switch (key.name()) {
            case "model":
                stack.m_41784_().m_128405_("CustomModelData",
                        ((CustomModelData) value).value());
                break;
            case "custom":
                // The stack's tag is replaced with the tag returned by copyTag.
                stack.m_41751_(((CustomData) value).copyTag());
                break;
            case "name":
                stack.m_41714_((Component) value);
                break;
            case "ench":
            case "stored":
                // ench and stored write to the same place, matching get, which reads both from the
                // same source.
                EnchantmentHelper.m_44865_(((ItemEnchantments) value).nativeMap(), stack);
                break;
            case "container":
            case "bundle":
                ListTag list = new ListTag();
                // i advances for every position including empty stacks, so each stack's Slot is
                // its index in items(): [a, empty, b] writes slots 0 and 2, and get refills the
                // gap. Indices 128 to 255 are stored as negative bytes and recovered by get's &
                // 255.
                int i = 0;
                for (ItemStack item : ((ItemContainerContents) value).items()) {
                    if (!item.m_41619_()) {
                        CompoundTag itemTag = item.m_41739_(new CompoundTag());
                        itemTag.m_128344_("Slot", (byte) i);
                        list.add(itemTag);
                    }
                    i++;
                }
                // container nests the Items list under BlockEntityTag and bundle puts it on the
                // stack tag itself, the same paths get reads.
                if (key.name().equals("container")) {
                    CompoundTag containerTag = stack.m_41784_().m_128469_("BlockEntityTag");
                    containerTag.m_128365_("Items", list);
                    stack.m_41784_().m_128365_("BlockEntityTag", containerTag);
                } else {
                    stack.m_41784_().m_128365_("Items", list);
                }
                break;
            default:
                throw new IllegalArgumentException(key.name());
        }
    }

    /**
     * Only model and name can be removed; every other key throws here.
     */
    public static void remove(ItemStack stack, ComponentKey<?> key) {
        if (key.name().equals("model")) {
            stack.m_41749_("CustomModelData");
        } else if (key.name().equals("name")) {
            stack.m_41787_();
        } else {
            throw new IllegalArgumentException("Unsupported removal: " + key.name());
        }
    }
}
