// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public record Ingredient(List<Holder<Item>> values) {
    public Stream<Holder<Item>> items() { return values.stream(); }
    public boolean isEmpty() { return values.isEmpty(); }
}
