// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.Equippable;

/** An item type: its stack size, rarity, durability, kind and default components. */
public class Item {
    private final String path, kind;
    private final int maxStack;
    private final Rarity rarity;
    private final DataComponentMap components = new DataComponentMap();

    Item(String path, int maxStack, Rarity rarity, String kind) {
        this.path = path;
        this.maxStack = maxStack;
        this.rarity = rarity;
        this.kind = kind;
        EquipmentSlot slot = switch (kind) {
            case "armor_head" -> EquipmentSlot.HEAD;
            case "armor_chest", "elytra" -> EquipmentSlot.CHEST;
            case "armor_legs" -> EquipmentSlot.LEGS;
            case "armor_feet" -> EquipmentSlot.FEET;
            default -> null;
        };
        if (slot != null) components.set(DataComponents.EQUIPPABLE, new Equippable(slot));
        if (kind.equals("spear")) components.set(DataComponents.PIERCING_WEAPON, net.minecraft.util.Unit.INSTANCE);
    }

    public static Item of(String path, int maxStack, String rarity, String kind) {
        Rarity r = Rarity.valueOf(rarity.toUpperCase(Locale.ROOT));
        return switch (kind) {
            case "bow" -> new BowItem(path, maxStack, r, kind);
            case "crossbow" -> new CrossbowItem(path, maxStack, r, kind);
            case "mace" -> new MaceItem(path, maxStack, r, kind);
            case "shield" -> new ShieldItem(path, maxStack, r, kind);
            case "spawn_egg" -> new SpawnEggItem(path, maxStack, r, kind);
            default -> new Item(path, maxStack, r, kind);
        };
    }

    public DataComponentMap components() { return components; }
    public int getDefaultMaxStackSize() { return maxStack; }
    public Rarity rarity() { return rarity; }
    public String kind() { return kind; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** The English name: the id's words, capitalised (the host ships no language files). */
    public Component getName() {
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.literal(sb.toString());
    }

    /**
     * Tag membership is only a name test in this stub: kind "sword" matches any tag whose path is
     * "swords", whatever its namespace, while Minecraft reads tag members from data packs.
     */
    public boolean is(TagKey<Item> tag) { return tag.location().getPath().equals(kind + "s"); }

    /** Durability by kind and material; 0 when the item does not wear. */
    public int maxDamage() {
        // Durability here is derived from the id's first word and the kind, not read from a
        // max-damage component: "diamond_chestplate" gives 33 × 16 = 528, and an unknown first
        // word gives 0.
        String m = path.contains("_") ? path.substring(0, path.indexOf('_')) : "";
        int tool = switch (m) {
            case "wooden" -> 59; case "stone" -> 131; case "iron" -> 250; case "golden" -> 32;
            case "diamond" -> 1561; case "netherite" -> 2031; case "copper" -> 190; default -> 0;
        };
        int armor = switch (m) {
            case "leather" -> 5; case "chainmail", "iron" -> 15; case "golden" -> 7; case "diamond" -> 33;
            case "netherite" -> 37; case "copper" -> 11; case "turtle" -> 25; default -> 0;
        };
        return switch (kind) {
            case "sword", "axe", "pickaxe", "shovel", "hoe", "spear" -> tool;
            case "armor_head" -> armor * 11;
            case "armor_chest" -> armor * 16;
            case "armor_legs" -> armor * 15;
            case "armor_feet" -> armor * 13;
            case "bow" -> 384; case "crossbow" -> 465; case "shield" -> 336; case "mace" -> 500; case "elytra" -> 432;
            default -> path.equals("trident") ? 250 : 0;
        };
    }

    @Override public String toString() { return "minecraft:" + path; }
}
