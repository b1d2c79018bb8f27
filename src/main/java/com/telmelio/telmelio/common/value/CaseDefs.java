/*
 * Defines a fixed, ordered catalogue of loot cases, built once in the static initializer, and
 * turns a case into a prize. Each case has a price, a colour, a kind and a weighted drop list.
 * Callers read cases through get or all, which pass each stored Def through
 * GameplayConfig.configureCase. roll picks by kind: ALL draws uniformly from an item catalogue
 * cached per ItemValues epoch, ENCHANT draws a book from an enchantment pool cached per
 * RegistryAccess, and the rest make a weighted pick over their drops. toResult then turns a coin
 * drop into a coin Result and any other drop into a stack through makeStack, which may randomize
 * enchantments by how likely the drop was.
 */
package com.telmelio.telmelio.common.value;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.compat.ItemCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public final class CaseDefs {
    /**
     * Matches the fifteen add and addRaw calls in the static initializer, but it is not derived
     * from DEFS, so adding or removing a case means changing it by hand.
     */
    public static final int COUNT = 15;

    /** coins = currency payout; other ids resolve to items or cosmetics. */
    public record Drop(String id, int count, double weight, String ench) {
        public Drop(String id, int count, double weight) { this(id, count, weight, ""); }
        public boolean isCoins() { return "coins".equals(id); }
    }

    /**
     * ITEMS and POOL both go through the weighted drop path in roll, while ALL and ENCHANT ignore
     * the drop list entirely.
     */
    public enum Kind { ITEMS, ALL, ENCHANT, POOL }

    /**
     * id always equals the Def's index in DEFS because add and addRaw use DEFS.size() as they
     * append, and get relies on that. The texture path is built from key, so "gem" maps to
     * textures/gui/case_gem.png.
     */
    public record Def(int id, String key, String name, int price, int rgb, Kind kind, List<Drop> drops) {
        public Identifier texture() {
            return Identifier.fromNamespaceAndPath("telmelio", "textures/gui/case_" + key + ".png");
        }
    }

    /**
     * A coin payout is marked by coins > 0 and comes with an empty stack, and an item prize
     * carries coins = 0.
     */
    public record Result(ItemStack stack, int coins) {
        public boolean isCoins() { return coins > 0; }
    }

    private static final List<Def> DEFS = new ArrayList<>();

    /**
     * Scales the price by ItemValues.K and passes it through ItemValues.nice, whereas addRaw
     * stores the price exactly as given.
     */
    private static void add(String key, String name, int price, int rgb, Kind kind, List<Drop> drops) {
        DEFS.add(new Def(DEFS.size(), key, name, (int) ItemValues.nice(price * ItemValues.K), rgb, kind, drops));
    }

    private static void addRaw(String key, String name, int price, int rgb, Kind kind, List<Drop> drops) {
        DEFS.add(new Def(DEFS.size(), key, name, price, rgb, kind, drops));
    }

    private static Drop d(String id, double w) { return new Drop(id, 1, w); }
    private static Drop e(String id, double w, String spec) { return new Drop(id, 1, w, spec); }

    /**
     * ench must hold at least four specs, because entries 0 to 3 serve as rising tiers. The twelve
     * weights sum to 105.4, so the enchanted netherite entry has 0.4 / 105.4 ≈ 0.0038 chance,
     * which makeStack treats as its rarest tier.
     */
    private static List<Drop> toolLadder(String t, String[] ench) {
        return List.of(
            d("wooden_" + t, 14), d("stone_" + t, 14), d("golden_" + t, 9),
            d("iron_" + t, 16), e("iron_" + t, 10, ench[0]),
            d("diamond_" + t, 12), e("diamond_" + t, 9, ench[1]), e("diamond_" + t, 5, ench[2]), e("diamond_" + t, 1.8, ench[3]),
            d("netherite_" + t, 2.2), e("netherite_" + t, 0.4, ench[3]),
            d("copper_" + t, 12));
    }

    /**
     * Each array is indexed by ladder tier, and arsenal also reuses single entries from these
     * arrays.
     */
    public static final String[] SWORD_ENCH = {
        "sharpness:2,unbreaking:1", "sharpness:3,unbreaking:2",
        "sharpness:4,unbreaking:3", "sharpness:5,looting:3,unbreaking:3,mending:1"};
    public static final String[] PICK_ENCH = {
        "efficiency:2,unbreaking:1", "efficiency:3,unbreaking:2",
        "efficiency:4,unbreaking:3,fortune:1", "efficiency:5,fortune:3,unbreaking:3,mending:1"};
    public static final String[] AXE_ENCH = {
        "efficiency:2,unbreaking:1", "efficiency:3,sharpness:2,unbreaking:2",
        "efficiency:4,sharpness:3,unbreaking:3", "efficiency:5,sharpness:5,unbreaking:3,mending:1"};

    static {
        addRaw("farm_swords", "Farm Swords", 2450, 0xC9503C, Kind.ITEMS,
            toolLadder("sword", SWORD_ENCH));
        add("gem", "Gem", 1540, 0x2F9FD8, Kind.ITEMS, List.of(
            d("lapis_lazuli", 4), d("quartz", 4), d("amethyst_shard", 4),
            d("emerald", 10), d("diamond", 10), d("netherite_scrap", 16),
            d("echo_shard", 12), d("emerald_block", 18), d("diamond_block", 14),
            d("heart_of_the_sea", 6), d("netherite_ingot", 3.5), d("nether_star", 1)));
        add("all", "ALL", 502, 0x8A4FD6, Kind.ALL, List.of());
        List<Drop> armor = new ArrayList<>();
        // The weight given for each material is shared across its four pieces. Diamond's 24.0
        // becomes 6.0 per piece, and leather's 5.0 becomes 1.25.
        Object[][] mats = {{"leather", 5.0}, {"chainmail", 6.0}, {"iron", 9.0}, {"golden", 9.0},
            {"diamond", 24.0}, {"netherite", 5.0}};
        for (Object[] m : mats)
            for (String piece : new String[]{"helmet", "chestplate", "leggings", "boots"})
                armor.add(d(m[0] + "_" + piece, (double) m[1] / 4));
        armor.add(d("turtle_helmet", 2));
        armor.add(e("diamond_chestplate", 7, "protection:4,unbreaking:3,mending:1"));
        armor.add(e("diamond_leggings", 6, "protection:4,unbreaking:3"));
        armor.add(e("diamond_helmet", 6, "protection:4,respiration:3,aqua_affinity:1,mending:1"));
        armor.add(e("netherite_boots", 2, "protection:4,feather_falling:4,depth_strider:3,mending:1"));
        for (String piece : new String[]{"helmet", "chestplate", "leggings", "boots"})
            armor.add(d("copper_" + piece, 2.5));
        add("armor", "Armor", 2240, 0x6B7A8F, Kind.ITEMS, armor);
        List<Drop> tm = new ArrayList<>();
        tm.add(d("netherite_upgrade_smithing_template", 6));
        for (String t : new String[]{"coast", "dune", "wild", "sentry", "raiser", "shaper", "host"})
            tm.add(d(t + "_armor_trim_smithing_template", 10));
        for (String t : new String[]{"snout", "rib", "eye", "spire", "tide", "bolt"})
            tm.add(d(t + "_armor_trim_smithing_template", 6));
        for (String t : new String[]{"ward", "wayfinder", "silence", "vex", "flow"})
            tm.add(d(t + "_armor_trim_smithing_template", 4));
        add("upgrades", "Upgrades!", 875, 0x3F7D4A, Kind.ITEMS, tm);

        // Money case: coin payouts and their weights.
        int[] amounts = {5, 50, 250, 800, 1800, 3000, 5000, 6500, 9000};
        // Must line up index by index with amounts, and it must be at least as long, because the
        // loop walks amounts.length.
        double[] weights = {8, 14, 20, 26, 18, 8, 4, 1.5, 0.5};
        List<Drop> money = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++)
            // scaled by the same price multiplier as the case prices
            money.add(new Drop("coins", (int) ItemValues.nice(amounts[i] * ItemValues.K), weights[i]));
        add("money", "Money", 1600, 0xD9A520, Kind.ITEMS, money);

        add("enchant", "Enchant", 935, 0xB44FC9, Kind.ENCHANT, List.of());
        // The weights total 100, so the chances are 85% for the stick, 13.5% for the ingot and
        // 1.5% for the block.
        add("all_in", "ALL IN", 1535, 0xC4262E, Kind.ITEMS, List.of(
            d("stick", 85), d("netherite_ingot", 13.5), d("netherite_block", 1.5)));

        // The four flags select skins, effects, wearables and mythic weighting, in the order
        // cosDrops takes them.
        add("skins", "Skins", 2800, 0xFF8A3D, Kind.POOL, cosDrops(true, false, false, false));
        add("visuals", "Visuals", 2800, 0xBB55FF, Kind.POOL, cosDrops(false, true, false, false));
        add("mythic", "Mythic", 5200, 0xFF5577, Kind.POOL, cosDrops(true, true, true, true));

        // Two more tool ladders with unscaled prices.
        addRaw("pickaxes", "Pickaxes", 3050, 0x3FB8C9, Kind.ITEMS,
            toolLadder("pickaxe", PICK_ENCH));
        addRaw("axes", "Axes", 3050, 0xB8873F, Kind.ITEMS,
            toolLadder("axe", AXE_ENCH));
        // Mixed weapons, tools and armour from wood to netherite, with enchanted high ends.
        addRaw("arsenal", "Arsenal", 3300, 0xE0E0F0, Kind.ITEMS, List.of(
            d("wooden_sword", 5), d("stone_pickaxe", 5), d("stone_axe", 5),
            d("leather_chestplate", 5), d("golden_sword", 3), d("golden_chestplate", 3),
            d("iron_sword", 5), d("iron_pickaxe", 5), d("iron_chestplate", 4),
            d("iron_helmet", 4), d("iron_axe", 4), e("iron_sword", 3, SWORD_ENCH[0]),
            d("diamond_sword", 4), d("diamond_pickaxe", 3), d("diamond_axe", 3),
            d("diamond_helmet", 3), d("diamond_chestplate", 2), d("diamond_boots", 3),
            e("diamond_sword", 2, SWORD_ENCH[1]), e("diamond_pickaxe", 2, PICK_ENCH[1]),
            e("diamond_chestplate", 1.5, "protection:3,unbreaking:2"),
            e("diamond_sword", 1.2, SWORD_ENCH[2]), e("diamond_pickaxe", 1.2, PICK_ENCH[2]),
            e("diamond_sword", 0.5, SWORD_ENCH[3]), e("diamond_pickaxe", 0.5, PICK_ENCH[3]),
            e("diamond_chestplate", 0.5, "protection:4,unbreaking:3,mending:1"),
            d("netherite_sword", 0.6), d("netherite_pickaxe", 0.5),
            d("netherite_chestplate", 0.35), e("netherite_sword", 0.1, SWORD_ENCH[3]),
            d("copper_sword", 3), d("copper_pickaxe", 3), d("copper_chestplate", 3),
            d("wooden_spear", 3), d("stone_spear", 3), d("copper_spear", 3),
            d("iron_spear", 3), d("golden_spear", 2), d("diamond_spear", 1.8),
            d("netherite_spear", 0.15)));
        // Wearable cosmetics only.
        add("wardrobe", "Wardrobe", 2800, 0x3DC9A0, Kind.POOL,
            cosDrops(false, false, true, false));
    }

    /**
     * Each cosmetic falls into exactly one group by slot: skin slots follow the skins flag, wear
     * slots follow the wear flag, and every other slot follows fx. The mythic flag only changes
     * the weights computed against the chosen pool. Ids get the "cos:" prefix that available,
     * preview and makeStack look for.
     */
    private static List<Drop> cosDrops(boolean skins, boolean fx, boolean wear, boolean mythic) {
        List<Cosmetics.Cos> pool = new ArrayList<>();
        for (Cosmetics.Cos c : Cosmetics.all()) {
            boolean in = c.slot().isSkin()
                ? skins
                : c.slot().isWear() ? wear : fx;
            if (in) pool.add(c);
        }
        List<Drop> l = new ArrayList<>();
        for (Cosmetics.Cos c : pool)
            l.add(new Drop("cos:" + c.id(), 1, Cosmetics.weight(c, pool, mythic)));
        return l;
    }

    private CaseDefs() {}

    /**
     * Returns null for an index out of range. configureCase runs on every call, so the stored Def
     * stays unconfigured and each call reflects the config current at that moment.
     */
    public static Def get(int id) {
        return id >= 0 && id < DEFS.size() ? GameplayConfig.configureCase(DEFS.get(id)) : null;
    }

    /**
     * Builds a new configured list on every call, in the same order as the ids.
     */
    public static List<Def> all() { return DEFS.stream().map(GameplayConfig::configureCase).toList(); }

    private static volatile List<Item> everything;
    private static volatile int everythingEpoch = -1;

    /**
     * Rebuilds the list when nothing is cached yet or when ItemValues.epoch() has changed since
     * the last build. The result holds the prizes followed by the targets, as an unmodifiable
     * copy.
     */
    public static List<Item> everything() {
        List<Item> l = everything;
        if (l == null || everythingEpoch != ItemValues.epoch()) {
            everythingEpoch = ItemValues.epoch();
            List<Item> t = new ArrayList<>(ItemValues.prizes());
            t.addAll(ItemValues.targets());
            l = List.copyOf(t);
            everything = l;
        }
        return l;
    }

    /** Whether a drop resolves to something that can currently be awarded,
     *  checked against the live item registry. */
    public static boolean available(Drop d) {
        // A coin drop always counts as available. A cosmetic drop counts only if its id still
        // resolves, and an item drop must exist, not be air, and pass ItemValues.canTarget.
        if (d.isCoins()) return true;
        if (d.id().startsWith("cos:")) return Cosmetics.get(d.id().substring(4)) != null;
        Item it = item(d.id());
        return it != null && it != Items.AIR && ItemValues.canTarget(it);
    }

    private static Item item(String path) {
        // Returns null when the id cannot be parsed or is not registered. A bare path such as
        // "stick" parses into the default minecraft namespace.
        Identifier id = Identifier.tryParse(path);
        return id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    /** Roulette strip — the case's actual item set. */
    public static List<ItemStack> preview(Def def) {
        List<ItemStack> out = new ArrayList<>();
        // An enchant case shows a single enchanted book because its actual prize is only chosen
        // inside roll.
        if (def.kind() == Kind.ENCHANT) { out.add(new ItemStack(Items.ENCHANTED_BOOK)); return out; }
        if (def.kind() == Kind.ALL) {
            // Spread the visible roulette over the entire catalogue, not just its
            // first 24 entries.
            List<Item> e = everything();
            // The stride is max(1, size / 24). With 240 items it is 10, giving indices 0, 10, …
            // 230, and with 30 items it is 1, so the first 24 are shown. The modulo keeps every
            // index inside the list.
            for (int i = 0; i < Math.min(24, e.size()); i++)
                out.add(e.get(i * Math.max(1, e.size() / 24) % e.size())
                    .getDefaultInstance());
            return out;
        }
        for (Drop dr : def.drops()) {
            // Coin drops have no item form, so the Money case shows no entries for them.
            if (dr.isCoins()) continue;
            if (dr.id().startsWith("cos:")) {
                // Passing a null access is fine here because the cosmetic branch of makeStack
                // returns before it touches the registry. Plain items below skip makeStack, so the
                // preview shows them unenchanted.
                ItemStack cs = makeStack(dr, null);
                if (!cs.isEmpty()) out.add(cs);
            } else {
                Item it = item(dr.id());
                if (it != null) out.add(new ItemStack(it, dr.count()));
            }
        }
        return out;
    }

    private static List<EnchantmentInstance> poolCache;
    private static RegistryAccess poolAccess;
    /**
     * The method is synchronized and rebuilds the pool whenever a different RegistryAccess
     * instance is passed in. Each enchantment contributes one entry per level, so one whose
     * maximum level is 5 gets five entries and is drawn five times as often as a single-level one.
     */
    public static synchronized List<EnchantmentInstance> enchantPool(RegistryAccess access) {
        if (poolCache == null || poolAccess != access) {
            List<EnchantmentInstance> pool = new ArrayList<>();
            Registry<Enchantment> reg = access.lookupOrThrow(Registries.ENCHANTMENT);
            for (Holder.Reference<Enchantment> h : reg.listElements().toList())
                for (int lvl = 1; lvl <= h.value().getMaxLevel(); lvl++)
                    pool.add(new EnchantmentInstance(h, lvl));
            poolCache = List.copyOf(pool);
            poolAccess = access;
        }
        return poolCache;
    }

    public static ItemStack book(EnchantmentInstance e) {
        return ItemCompat.book(e);
    }

    /** Count worth about 80 coins, capped at 32 and the item's stack size. */
    private static int allCount(Item it) {
        double u = ItemValues.unitValue(it);
        int max = it.getDefaultInstance().getMaxStackSize();
        // The count aims at round(80 × SCALE / unit value) and is clamped to between 1 and
        // min(stack size, 32), and the unit value is floored at 0.01 so the division stays finite.
        // An item worth 8 × SCALE per unit gives 10.
        return Math.max(1, Math.min(Math.min(max, 32), (int) Math.round(80.0 * ItemValues.SCALE / Math.max(0.01, u))));
    }

    public static Result roll(Def def, RandomSource rnd, RegistryAccess access) {
        return switch (def.kind()) {
            case ALL -> {
                List<Item> e = everything();
                // Every catalogue item is equally likely, whatever its value.
                Item it = e.get(rnd.nextInt(e.size()));
                yield new Result(new ItemStack(it, allCount(it)), 0);
            }
            case ENCHANT -> {
                List<EnchantmentInstance> pool = enchantPool(access);
                yield new Result(book(pool.get(rnd.nextInt(pool.size()))), 0);
            }
            default -> {
                // r falls in [0, total), and the loop subtracts each weight until r turns
                // negative. For All In with r = 90, the stick leaves 5 and the ingot then drives
                // it to −8.5, so the ingot wins. The trailing pick of the last drop covers
                // floating-point leftovers, and the probability passed on is weight / total.
                double total = 0;
                for (Drop dr : def.drops()) total += dr.weight();
                double r = rnd.nextDouble() * total;
                for (Drop dr : def.drops()) {
                    r -= dr.weight();
                    if (r < 0) yield toResult(dr, access, rnd, dr.weight() / total);
                }
                Drop last = def.drops().get(def.drops().size() - 1);
                yield toResult(last, access, rnd, last.weight() / total);
            }
        };
    }

    /** Takes the lowest-weight drop; ALL, ENCHANT and empty cases roll normally. */
    public static Result rollRarest(Def def, RandomSource rnd, RegistryAccess access) {
        // The strict < keeps the first of several drops that tie on the lowest weight.
        if (def.kind() == Kind.ALL || def.kind() == Kind.ENCHANT || def.drops().isEmpty())
            return roll(def, rnd, access);
        Drop best = def.drops().get(0);
        for (Drop d : def.drops()) if (d.weight() < best.weight()) best = d;
        double total = def.drops().stream().mapToDouble(Drop::weight).sum();
        return toResult(best, access, rnd, best.weight() / total);
    }

    /** Builds the stack for a drop with every listed enchantment at its configured level. */
    public static ItemStack makeStack(Drop dr, RegistryAccess access) {
        // Without a RandomSource the stack gets every listed enchantment, each at min(its maximum
        // level, max(1, configured)).
        return makeStack(dr, access, null, 1);
    }

    private static ItemStack makeStack(Drop dr, RegistryAccess access,
                                       RandomSource rnd, double probability) {
        if (dr.id().startsWith("cos:")) {
            Cosmetics.Cos c = Cosmetics.get(dr.id().substring(4));
            return c == null ? ItemStack.EMPTY : Cosmetics.stack(c);
        }
        Item it = item(dr.id());
        if (it == null) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(it, dr.count());
        if (!dr.ench().isEmpty()) {
            Registry<Enchantment> reg =
                access.lookupOrThrow(Registries.ENCHANTMENT);
            String[] parts = dr.ench().split(",");
            // Rarer drops get more enchantments and higher level ceilings.
            int tier = probability <= 0.01 ? 3 : probability <= 0.04 ? 2 : probability <= 0.10 ? 1 : 0;
            // With randomness, tiers 2 and 3 apply 1 to 3 enchantments and lower tiers apply 1 or
            // 2. Without it, every part is applied.
            int budget = rnd == null ? parts.length : 1 + rnd.nextInt(tier >= 2 ? 3 : 2);
            List<String> candidates = new ArrayList<>(List.of(parts));
            // A Fisher–Yates shuffle, so that the budget takes a random subset of the listed
            // enchantments rather than always the first ones.
            if (rnd != null) for (int n = candidates.size() - 1; n > 0; n--) {
                int k = rnd.nextInt(n + 1);
                String v = candidates.get(n); candidates.set(n, candidates.get(k)); candidates.set(k, v);
            }
            int applied = 0;
            for (String part : candidates) {
                int sep = part.lastIndexOf(':');
                // Malformed, unknown or unparsable entries are skipped and do not count against
                // the budget.
                if (sep <= 0) continue;
                Identifier id = Identifier.tryParse(part.substring(0, sep));
                if (id == null) continue;
                Optional<Holder.Reference<Enchantment>> h =
                    reg.get(ResourceKey.create(Registries.ENCHANTMENT, id));
                if (h.isEmpty()) continue;
                int configured;
                try { configured = Integer.parseInt(part.substring(sep + 1)); }
                catch (NumberFormatException e) { continue; }
                int cap = Math.min(h.get().value().getMaxLevel(), Math.max(1, configured));
                if (rnd != null) {
                    // Mending is kept rare.
                    if (id.getPath().equals("mending") && rnd.nextDouble() > (tier >= 2 ? 0.18 : 0.025))
                        continue;
                    // Tiers 0, 1 and 2 limit levels to 2, 3 and 4, while tier 3 is limited only by
                    // cap.
                    int tierCeiling = tier == 0 ? 2 : tier == 1 ? 3 : tier == 2 ? 4 : cap;
                    cap = Math.min(cap, tierCeiling);
                    // Level 1 is most common; rarer tiers skew toward the cap.
                    double luck = tier >= 2 ? 0.75 : 1.8;
                    // With cap 3 and a draw of 0.5, luck 1.8 gives 0.5^1.8 ≈ 0.29, so floor(0.86)
                    // + 1 = level 1. Luck 0.75 gives 0.5^0.75 ≈ 0.59, so floor(1.78) + 1 = level
                    // 2.
                    int level = 1 + (int) Math.floor(Math.pow(rnd.nextDouble(), luck) * cap);
                    st.enchant(h.get(), Math.min(cap, level));
                } else st.enchant(h.get(), cap);
                applied++;
                if (applied >= budget) break;
            }
            // When the random path applied nothing, for example because mending was rejected or
            // every entry was skipped, the first listed entry is applied at level 1 if it
            // resolves.
            if (applied == 0 && rnd != null && parts.length > 0) {
                String part=parts[0]; int sep=part.lastIndexOf(':');
                if(sep>0){Identifier id=Identifier.tryParse(part.substring(0,sep));
                    if(id!=null)reg.get(ResourceKey.create(Registries.ENCHANTMENT,id)).ifPresent(h->st.enchant(h,1));}
            }
        }
        return st;
    }

    private static Result toResult(Drop dr, RegistryAccess access, RandomSource rnd, double probability) {
        // For a coin drop, count holds the coin amount, which add pre-scaled in the Money case.
        if (dr.isCoins()) return new Result(ItemStack.EMPTY, dr.count());
        ItemStack st = makeStack(dr, access, rnd, probability);
        // A drop that cannot become a stack, such as an unknown item or a cosmetic that no longer
        // exists, pays out a single stick instead.
        return st.isEmpty()
            ? new Result(new ItemStack(Items.STICK), 0) : new Result(st, 0);
    }
}
