// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** An enchantment: its name, maximum level, weight, exclusive groups and the item kinds it fits. */
public final class Enchantment {
    public static final Registry<Enchantment> REGISTRY = new Registry<>(Registries.ENCHANTMENT);

    static {
        // id, max level, weight, exclusive groups, kinds it fits
        for (String row : List.of(
                "protection 4 10 prot armor", "fire_protection 4 5 prot armor", "feather_falling 4 5 - armor_feet",
                "blast_protection 4 2 prot armor", "projectile_protection 4 5 prot armor", "respiration 3 2 - armor_head",
                "aqua_affinity 1 2 - armor_head", "thorns 3 1 - armor", "depth_strider 3 2 boots armor_feet",
                "frost_walker 2 2 boots armor_feet", "binding_curse 1 1 - armor,elytra", "soul_speed 3 1 - armor_feet",
                "swift_sneak 3 1 - armor_legs", "sharpness 5 10 damage sword,axe,spear", "smite 5 5 damage sword,axe,mace,spear",
                "bane_of_arthropods 5 5 damage sword,axe,mace,spear", "knockback 2 5 - sword,spear", "fire_aspect 2 2 - sword,mace,spear",
                "looting 3 2 - sword,spear", "sweeping_edge 3 2 - sword", "efficiency 5 10 - pickaxe,axe,shovel,hoe",
                "silk_touch 1 1 mining pickaxe,axe,shovel,hoe", "unbreaking 3 5 - durable", "fortune 3 2 mining pickaxe,axe,shovel,hoe",
                "power 5 10 - bow", "punch 2 2 - bow", "flame 1 2 - bow", "infinity 1 1 infinite bow",
                "loyalty 3 5 loyalty trident", "impaling 5 2 - trident", "riptide 3 2 loyalty,channel trident",
                "channeling 1 1 channel trident", "multishot 1 2 pierce crossbow", "quick_charge 3 5 - crossbow",
                "piercing 4 10 pierce crossbow", "density 5 5 damage mace", "breach 4 2 damage mace", "wind_burst 3 2 - mace",
                "lunge 3 5 - spear", "mending 1 2 infinite durable", "vanishing_curse 1 1 - durable")) {
            // The enchantments are fixed by this table when the class loads; in Minecraft they are
            // data-pack entries, and exclusivity and fitting items are tags rather than these
            // group and kind words.
            String[] f = row.split(" ");
            REGISTRY.register(Identifier.withDefaultNamespace(f[0]), new Enchantment(f[0], Integer.parseInt(f[1]),
                    Integer.parseInt(f[2]), f[3].equals("-") ? Set.of() : Set.of(f[3].split(",")), Set.of(f[4].split(","))));
        }
    }

    private final String id;
    private final int maxLevel;
    private final EnchantmentDefinition definition;
    private final Set<String> groups, kinds;

    private Enchantment(String id, int maxLevel, int weight, Set<String> groups, Set<String> kinds) {
        this.id = id;
        this.maxLevel = maxLevel;
        this.definition = new EnchantmentDefinition(weight);
        this.groups = groups;
        this.kinds = kinds;
    }

    public record EnchantmentDefinition(int weight) {}

    public int getMaxLevel() { return maxLevel; }
    public EnchantmentDefinition definition() { return definition; }

    public boolean canEnchant(ItemStack stack) {
        String kind = stack.getItem().kind();
        return kinds.contains(kind) || kinds.contains("armor") && kind.startsWith("armor_")
                || kinds.contains("durable") && stack.isDamageableItem() || kinds.contains("trident") && stack.is(Items.TRIDENT);
    }

    boolean exclusiveWith(Enchantment other) {
        if (other == this) return true;
        for (String g : groups) if (other.groups.contains(g)) return true;
        return false;
    }

    public static Component getFullname(Holder<Enchantment> holder, int level) {
        Enchantment e = holder.value();
        // The name is literal English built from the id, e.g. "fire_aspect" at level 2 gives "Fire
        // Aspect II"; Minecraft uses translatable keys for the name and the level.
        StringBuilder name = new StringBuilder();
        for (String w : e.id.split("_")) name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        if (e.id.endsWith("_curse")) name.setLength(0);
        if (e.id.equals("binding_curse")) name.append("Curse of Binding");
        if (e.id.equals("vanishing_curse")) name.append("Curse of Vanishing");
        MutableComponent c = Component.literal(name.toString());
        if (level != 1 || e.maxLevel != 1) c.append(" " + (level >= 1 && level <= 10 ? new String[]{"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"}[level - 1] : String.valueOf(level)));
        return c.withStyle(s -> s.withColor(e.id.endsWith("_curse") ? 0xFF5555 : 0xAAAAAA));
    }
}
