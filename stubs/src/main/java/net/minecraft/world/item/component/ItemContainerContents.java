// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public record ItemContainerContents(List<ItemStack> items) {
    public static final Codec<ItemContainerContents> CODEC = Codec.of(t -> {
        List<ItemStack> l = new ArrayList<>();
        for (Tag e : (ListTag) t) l.add(ItemStack.CODEC.decode(e));
        return new ItemContainerContents(l);
    }, c -> {
        ListTag l = new ListTag();
        for (ItemStack s : c.items) l.add(ItemStack.CODEC.encode(s));
        return l;
    });

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack s : items) l.add(s.copy());
        return new ItemContainerContents(l);
    }

    public Iterable<ItemStackTemplate> nonEmptyItems() {
        return items.stream().filter(s -> !s.isEmpty()).map(s -> new ItemStackTemplate(s.copy())).toList();
    }
}
