// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item BARRIER = get("barrier");
    public static final Item BEACON = get("beacon");
    public static final Item BOOK = get("book");
    public static final Item BOW = get("bow");
    public static final Item COAL = get("coal");
    public static final Item CROSSBOW = get("crossbow");
    public static final Item DIAMOND = get("diamond");
    public static final Item DIAMOND_AXE = get("diamond_axe");
    public static final Item DIAMOND_CHESTPLATE = get("diamond_chestplate");
    public static final Item DIAMOND_HOE = get("diamond_hoe");
    public static final Item DIAMOND_PICKAXE = get("diamond_pickaxe");
    public static final Item DIAMOND_SHOVEL = get("diamond_shovel");
    public static final Item DIAMOND_SPEAR = get("diamond_spear");
    public static final Item DIAMOND_SWORD = get("diamond_sword");
    public static final Item DIRT = get("dirt");
    public static final Item DRAGON_EGG = get("dragon_egg");
    public static final Item ELYTRA = get("elytra");
    public static final Item EMERALD = get("emerald");
    public static final Item ENCHANTED_BOOK = get("enchanted_book");
    public static final Item ENCHANTED_GOLDEN_APPLE = get("enchanted_golden_apple");
    public static final Item ENDER_CHEST = get("ender_chest");
    public static final Item GOLD_INGOT = get("gold_ingot");
    public static final Item GOLD_NUGGET = get("gold_nugget");
    public static final Item IRON_INGOT = get("iron_ingot");
    public static final Item IRON_SWORD = get("iron_sword");
    public static final Item MACE = get("mace");
    public static final Item NETHERITE_AXE = get("netherite_axe");
    public static final Item NETHERITE_CHESTPLATE = get("netherite_chestplate");
    public static final Item NETHERITE_HOE = get("netherite_hoe");
    public static final Item NETHERITE_INGOT = get("netherite_ingot");
    public static final Item NETHERITE_PICKAXE = get("netherite_pickaxe");
    public static final Item NETHERITE_SHOVEL = get("netherite_shovel");
    public static final Item NETHERITE_SPEAR = get("netherite_spear");
    public static final Item NETHERITE_SWORD = get("netherite_sword");
    public static final Item NETHER_STAR = get("nether_star");
    public static final Item PAPER = get("paper");
    public static final Item PLAYER_HEAD = get("player_head");
    public static final Item SHIELD = get("shield");
    public static final Item SHULKER_BOX = get("shulker_box");
    public static final Item STICK = get("stick");
    public static final Item TOTEM_OF_UNDYING = get("totem_of_undying");
    public static final Item TRIDENT = get("trident");
    public static final Item ZOMBIE_HEAD = get("zombie_head");

    private Items() {}

    /**
     * Each constant is looked up in the registry when this class loads, whereas Minecraft's Items
     * registers every item itself; only these few items have constants here.
     */
    private static Item get(String path) { return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path)); }
}
