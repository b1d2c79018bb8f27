/*
 * Declares the ComponentKey constants that Components dispatches on by name; each string must
 * match a case there or get and set throw. ENCHANTMENTS and STORED_ENCHANTMENTS reach the same
 * enchantment data, while CONTAINER and BUNDLE_CONTENTS read different NBT paths.
 */
package com.telmelio.telmelio.compat;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    private DataComponents() {}

    public static final ComponentKey<CustomData> CUSTOM_DATA = new ComponentKey<>("custom");
    public static final ComponentKey<CustomModelData> CUSTOM_MODEL_DATA = new ComponentKey<>("model");
    public static final ComponentKey<Component> CUSTOM_NAME = new ComponentKey<>("name");
    public static final ComponentKey<ItemContainerContents> CONTAINER = new ComponentKey<>("container");
    public static final ComponentKey<ItemContainerContents> BUNDLE_CONTENTS = new ComponentKey<>("bundle");
    public static final ComponentKey<ItemEnchantments> ENCHANTMENTS = new ComponentKey<>("ench");
    public static final ComponentKey<ItemEnchantments> STORED_ENCHANTMENTS = new ComponentKey<>("stored");
}
