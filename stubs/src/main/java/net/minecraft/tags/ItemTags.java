// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = tag("swords");
    public static final TagKey<Item> AXES = tag("axes");
    public static final TagKey<Item> PICKAXES = tag("pickaxes");
    public static final TagKey<Item> SHOVELS = tag("shovels");
    public static final TagKey<Item> HOES = tag("hoes");

    private ItemTags() {}

    private static TagKey<Item> tag(String path) { return new TagKey<>(Identifier.withDefaultNamespace(path)); }
}
