// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.Equippable;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import standin.ComponentCodec;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name", ComponentCodec.CODEC);
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>("custom_model_data", CustomModelData.CODEC);
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data", CustomData.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container", ItemContainerContents.CODEC);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents", BundleContents.CODEC);
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model",
            Codec.of(t -> Identifier.parse(((StringTag) t).value()), id -> StringTag.valueOf(id.toString())));
    /**
     * The game saves equippable data with its own codec; this stub gives no codec, so the data is
     * never written.
     */
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable", null);
    public static final DataComponentType<Unit> PIERCING_WEAPON = new DataComponentType<>("piercing_weapon", null);
    /**
     * The game accepts only non-negative damage values; this codec does no such check.
     */
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("damage",
            Codec.of(t -> ((IntTag) t).value(), IntTag::valueOf));

    private DataComponents() {}
}
