// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    BowItem(String path, int maxStack, Rarity rarity, String kind) { super(path, maxStack, rarity, kind); }
}
