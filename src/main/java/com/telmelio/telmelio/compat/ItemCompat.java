/*
 * Gathers item helpers: custom model data stored and read as a single float, enchanted book
 * creation, NBT conversion of stacks through registry-aware ops, and a recipe's output computed
 * without real inputs. Each method is static and keeps no state.
 */
package com.telmelio.telmelio.compat;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Centralized item APIs. */
public final class ItemCompat {
    private ItemCompat() {}

    /**
     * The model number becomes the first float; the flag, string and color lists stay empty.
     */
    public static CustomModelData modelData(int model) {
        return new CustomModelData(java.util.List.of((float) model), java.util.List.of(),
                java.util.List.of(), java.util.List.of());
    }
    public static int modelValue(CustomModelData data) {
        Float value = data.getFloat(0);
        // A missing first float reads as 0; otherwise it rounds to nearest, e.g. 2.6 gives 3.
        return value == null ? 0 : Math.round(value);
    }

    public static ItemStack book(net.minecraft.world.item.enchantment.EnchantmentInstance instance) {
        ItemStack book = new ItemStack(net.minecraft.world.item.Items.ENCHANTED_BOOK);
        EnchantmentHelper.updateEnchantments(book, e -> e.upgrade(instance.enchantment(), instance.level()));
        return book;
    }

    public static java.util.Optional<ItemStack> parse(HolderLookup.Provider registries, CompoundTag tag) {
        // Parse errors give an empty Optional rather than throwing.
        return ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag).result();
    }

    public static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
        // Unlike parse, an encoding error throws here, and the result is cast on the basis that a
        // stack encodes to a compound tag.
        return (CompoundTag) ItemStack.CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), stack).getOrThrow();
    }

    public static ItemStack result(net.minecraft.world.item.crafting.Recipe<?> recipe, net.minecraft.core.RegistryAccess access) {
        // Assembles with empty input to get a fixed result; other recipe types, or any
        // RuntimeException while assembling, fall through to an empty stack.
        try {
            if (recipe instanceof net.minecraft.world.item.crafting.CraftingRecipe crafting) {
                return crafting.assemble(net.minecraft.world.item.crafting.CraftingInput.EMPTY);
            }
            if (recipe instanceof net.minecraft.world.item.crafting.StonecutterRecipe stonecutter) {
                return stonecutter.assemble(
                        new net.minecraft.world.item.crafting.SingleRecipeInput(ItemStack.EMPTY));
            }
        } catch (RuntimeException ignored) {
        }
        return ItemStack.EMPTY;
    }
}
