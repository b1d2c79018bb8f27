// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStackTemplate;

public record BundleContents(ItemContainerContents contents) {
    public static final Codec<BundleContents> CODEC = ItemContainerContents.CODEC.xmap(BundleContents::new, BundleContents::contents);

    public Iterable<ItemStackTemplate> items() { return contents.nonEmptyItems(); }
}
