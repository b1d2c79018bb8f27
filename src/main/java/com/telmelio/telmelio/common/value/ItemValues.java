package com.telmelio.telmelio.common.value;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.compat.ItemCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.slf4j.LoggerFactory;

/**
 * Computes a base value (in coins) for every item: curated seed values, lowered along crafting
 * and stonecutting recipes with a "cheapest ingredient" formula, and a rarity/stack-size fallback.
 * Win chances are derived from these values via {@link #chance}.
 */
public final class ItemValues {

	private ItemValues() {
	}

	public static double RTP = GameplayConfig.number("ItemValues.RTP", 0.92);

	public static double MIN_CHANCE = GameplayConfig.number("ItemValues.MIN_CHANCE", 0.01);

	public static double MAX_CHANCE = GameplayConfig.number("ItemValues.MAX_CHANCE", 0.95);
	public static final int MAX_OUT = 64;
	public static double SELL_RATE = GameplayConfig.number("ItemValues.SELL_RATE", 0.7);
	/** Added before a sell price is floored, so a product a hair under an exact step (5500 x 0.7) keeps that step. */
	public static final double FLOOR_MARGIN = 1e-6;

	// SCALE converts item-value units into displayed coin prices.
	public static double SCALE = GameplayConfig.number("ItemValues.SCALE", 25.0);
	private static double LOG_PRICE = GameplayConfig.number("ItemValues.LOG_PRICE", 0.40);
	private static double STRIPPED_BONUS = GameplayConfig.number("ItemValues.STRIPPED_BONUS", 1.05);

	public static double K = SCALE / 6.0;

	public static double BOOK_ENCH = GameplayConfig.number("ItemValues.BOOK_ENCH", 250.0);

	public static double ITEM_ENCH = GameplayConfig.number("ItemValues.ITEM_ENCH", 60.0);

	/**
	 * Round a coin price to a "nice" number so displayed prices feel friendly: step is
	 * finer for small values and coarser for big ones, always rounded to the nearest step.
	 */
	public static long nice(double v) {
		if (Double.isNaN(v) || v <= 0)
			return 0;
		v = Math.min(v, 1e18);
		// The step thresholds are applied to the value before rounding, so a value just under 200
		// rounds to a multiple of 5, and can land on 200.
		double step = v < 200 ? 5 : v < 2_000 ? 50 : v < 20_000 ? 100 : v < 200_000 ? 500 : 1000;
		// The result is never below one step. Example: 2 coins rounds to 0 and comes back as 5.
		// 1234 uses a step of 50 and gives 1250. The 1e18 cap keeps the long product from
		// overflowing.
		return Math.max((long) step, Math.round(v / step) * (long) step);
	}

	/**
	 * Curated values, extended by {@code /data/telmelio/prices.csv}.
	 * Lines: {@code path,value} or {@code pattern*,value} (first matching glob wins by file order); {@code #} = comment.
	 * {@link #CURATED} = exact item rules; {@link #PATTERNS} = glob rules for families like {@code *_boat};
	 * {@link #PRIZE_PATHS} = the curated items offered as prizes.
	 */
	private static final List<Map.Entry<Pattern, Double>> PATTERNS = new ArrayList<>();
	private static final Map<String, Double> CURATED = new HashMap<>();
	private static final Set<String> PRIZE_PATHS = new LinkedHashSet<>();

	private static final Set<String> BANNED = Set.of("bedrock", "barrier", "command_block", "chain_command_block",
			"repeating_command_block", "command_block_minecart", "structure_block", "structure_void", "jigsaw",
			"debug_stick", "light", "knowledge_book", "spawner", "trial_spawner", "vault", "reinforced_deepslate",
			"end_portal_frame", "test_block", "test_instance_block");

	// Vanilla items that stay upgradable but are never offered as targets.
	private static final Set<String> CREATIVE_ONLY = Set.of("farmland", "budding_amethyst", "frogspawn",
			"chipped_anvil", "damaged_anvil", "enchanted_book", "written_book", "filled_map", "petrified_oak_slab");

	private static final double[] SOUND_STEPS = {0.60, 0.40, 0.25, 0.15, 0.08, 0.05, 0.03};

	public static long maxCoinAdd(double itemsValue) {
		// Floored to whole coins. Non-positive and NaN inputs both give 0.
		return itemsValue <= 0 ? 0 : (long) Math.floor(itemsValue);
	}

	public static double chance(double valueIn, double valueOut) {
		// A free or negative output always gets the maximum chance. This also avoids dividing by
		// zero.
		if (valueOut <= 0)
			return MAX_CHANCE;
		// There is no lower clamp here, so results can fall below MIN_CHANCE. Example: 10 in for
		// 100 out at RTP 0.92 gives 0.092.
		return Math.min(MAX_CHANCE, valueIn / valueOut * RTP);
	}

	// ===== Item rarity tier =====

	/**
	 * Rarity tier (0..4) of a whole result stack. Plain items use value thresholds; enchanted books
	 * reflect their best enchantment by level relative to the maximum, with a bonus for low-weight enchantments.
	 */
	public static int stackTier(ItemStack st) {
		if (st.is(Items.ENCHANTED_BOOK)) {
			ItemEnchantments ench = st.get(DataComponents.STORED_ENCHANTMENTS);
			if (ench != null && !ench.isEmpty()) {
				int best = 0;
				for (var e : ench.entrySet()) {
					int max = Math.max(1, e.getKey().value().getMaxLevel()), lvl = e.getIntValue();
					int w = e.getKey().value().definition().weight();
					int bonus = w <= 2 ? 1 : 0; // low-weight enchantments get +1 tier
					int t;
					// Single-level enchantments are tiered by weight alone, since level says
					// nothing. Example: weight 1 gives tier 4.
					if (max == 1)
						t = w <= 1 ? 4 : w <= 2 ? 3 : 2;
					else if (lvl >= max)
						t = 3 + bonus;
					else if ((double) lvl / max >= 0.6)
						t = 2 + bonus;
					else
						t = lvl >= 2 ? 1 + bonus : bonus;
					// Capped at 4 because the weight bonus can push a tier to 5. The book's tier
					// is its best enchantment.
					best = Math.max(best, Math.min(4, t));
				}
				return best;
			}
		}
		return tier(stackValue(st));
	}

	/** Value tier thresholds in value units: {@code < 3} = 0, {@code < 40} = 1, {@code < 400} = 2, {@code < 2000} = 3, else 4. */
	public static int tier(double unit) {
		// The thresholds are in value units, but callers pass coin values. Example: a 1000-coin
		// stack at SCALE 25 is 40 units, which is tier 2.
		unit /= SCALE;
		if (unit < 3)
			return 0;
		if (unit < 40)
			return 1;
		if (unit < 400)
			return 2;
		if (unit < 2000)
			return 3;
		return 4;
	}

	/** Curated, selectable prize items (only those present in this version). */
	private static volatile List<Item> prizes;
	private static volatile Set<Item> prizeSet; // O(1) membership for the hot pool-build loop
	private static volatile List<Item> targets;

	private static double gear(String path) {
		int u = path.indexOf('_');
		if (u < 0)
			return -1;
		// Index 0 is the tool base and index 1 the chestplate value. Armor pieces scale from the
		// chestplate and tools from the base. Example: iron helmet is 41 * 0.625 = 25.625.
		double[] m = switch (path.substring(0, u)) {
		case "wooden", "stone" -> new double[]{0.5, 0.5};
		case "copper" -> new double[]{0.85, 2};
		case "leather" -> new double[]{1, 8};
		case "chainmail" -> new double[]{12, 18};
		case "iron" -> new double[]{15.5, 41};
		case "golden" -> new double[]{25, 66};
		case "diamond" -> new double[]{185, 490};
		case "netherite" -> new double[]{1550, 1850};
		default -> null;
		};
		if (m == null)
			return -1;
		return switch (path.substring(u + 1)) {
		case "helmet" -> m[1] * 0.625;
		case "chestplate" -> m[1];
		case "leggings" -> m[1] * 0.875;
		case "boots" -> m[1] * 0.5;
		case "sword", "hoe" -> m[0] * 0.7;
		case "shovel" -> m[0] * 0.35;
		case "spear" -> m[0] * 0.36;
		// Any other suffix after a known material, such as pickaxe or axe, gets the full tool
		// base.
		default -> m[0];
		};
	}

	/** Price multipliers of wood products relative to planks. */
	private static final Map<String, Double> WOOD_PRODUCTS = new HashMap<>();

	static {
		WOOD_PRODUCTS.put("slab", 0.5);
		WOOD_PRODUCTS.put("stairs", 0.75);
		WOOD_PRODUCTS.put("fence", 1.1);
		WOOD_PRODUCTS.put("fence_gate", 1.8);
		WOOD_PRODUCTS.put("door", 1.6);
		WOOD_PRODUCTS.put("trapdoor", 1.8);
		WOOD_PRODUCTS.put("pressure_plate", 1.8);
		WOOD_PRODUCTS.put("button", 0.6);
		WOOD_PRODUCTS.put("sign", 2.0);
		WOOD_PRODUCTS.put("hanging_sign", 3.5);
		WOOD_PRODUCTS.put("boat", 5.0);
		WOOD_PRODUCTS.put("chest_boat", 7.0);
		WOOD_PRODUCTS.put("raft", 5.0);
		WOOD_PRODUCTS.put("chest_raft", 7.0);
	}
	/** Lazily computed values for items missing from {@link #TABLE}. */
	private static final Map<Item, Double> CACHE = new ConcurrentHashMap<>();
	/** Bumped whenever prices are rebuilt. */
	private static volatile int epoch;

	public static int epoch() {
		return epoch;
	}

	private record Rec(List<Ingredient> ings, int out) {
	}

	/** Crafting and stonecutting recipes by output item. Rebuilt on setRecipes. */
	private static volatile Map<Item, List<Rec>> RECIPES = Map.of();

	private static final Set<Item> BUSY = new HashSet<>(), HITS = new HashSet<>();

	private static final double RECIPE_MARKUP = 1;
	private static int cycleHits;
	private static volatile Map<Item, Double> TABLE = Map.of();

	public static synchronized void invalidate() {
		CACHE.clear();
		// The seeds may have changed, for example through config overrides, so the table is
		// rebuilt from the recipes already indexed. epoch lets callers holding derived data detect
		// the rebuild.
		TABLE = buildTable(RECIPES); // re-derive recipe prices from the current seeds
		prizes = null;
		prizeSet = null;
		targets = null;
		epoch++;
	}

	/** Install the server recipes so recipe-derived prices track the current recipes. */
	public static synchronized void setRecipes(RecipeManager rm, RegistryAccess access) {
		setRecipes(rm.getRecipes(), access);
	}

	public static synchronized void setRecipes(Collection<RecipeHolder<?>> recipes, RegistryAccess access) {
		Map<Item, List<Rec>> idx = new HashMap<>();
		for (var h : recipes) {
			try {
				if (!(h.value() instanceof CraftingRecipe) && !(h.value() instanceof StonecutterRecipe))
					continue;
				Recipe<?> cr = h.value();
				ItemStack res = ItemCompat.result(cr, access);
				if (res == null || res.isEmpty())
					continue;
				List<Ingredient> ings = new ArrayList<>();
				for (Ingredient i : cr.placementInfo().ingredients())
					if (!i.isEmpty())
						ings.add(i);
				if (ings.isEmpty())
					continue;
				// Output count is at least 1, so the division in relax and recipeValue never
				// divides by zero.
				idx.computeIfAbsent(res.getItem(), k -> new ArrayList<>()).add(new Rec(ings, Math.max(1, res.getCount())));
			} catch (RuntimeException ex) {
				LoggerFactory.getLogger(ItemValues.class).debug("Skipping unsupported pricing recipe {}", h.id(), ex);
			}
		}
		// The index is published before the table is built. A baseValue call missing the table
		// then already derives against the new recipes.
		RECIPES = idx;
		TABLE = buildTable(idx); // seeds first, relax toward recipes
		CACHE.clear();
		prizes = null;
		prizeSet = null;
		targets = null;
		epoch++;
	}

	/**
	 * Seed value of an item in value units: a configured price override (converted from coins), else the
	 * curated value of a vanilla item, else the gear formula for unstackable items, or {@code -1} if none applies.
	 */
	private static double seed(Item item) {
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		String path = id.getPath();
		// A configured price is in coins, and dividing by SCALE turns it into value units.
		// Example: 100 coins at SCALE 25 is 4 units.
		double override = GameplayConfig.itemPrice(id.toString());
		if (override >= 0)
			return override / SCALE;
		if ("minecraft".equals(id.getNamespace())) {
			double v = curated(path);
			if (v >= 0)
				return v;
		}
		// Only unstackable items try the gear table. gear() returns -1 for names it does not know,
		// which leaves them to recipes.
		if (item.getDefaultInstance().getMaxStackSize() == 1)
			return gear(path);
		return -1; // recipe-derived in buildTable
	}

	/**
	 * Build the price table: seeds as starting values, then relax along recipes.
	 * Items still without a value get the {@link #fallback}, followed by a second relaxation.
	 */
	private static Map<Item, Double> buildTable(Map<Item, List<Rec>> recipes) {
		Map<Item, Double> v = new HashMap<>();
		try {
			for (Item it : BuiltInRegistries.ITEM) {
				if (it == Items.AIR)
					continue;
				double s = seed(it);
				if (s >= 0)
					v.put(it, s);
			}
			relax(v, recipes);
			// items without a seed that no recipe could price
			for (Item it : BuiltInRegistries.ITEM)
				if (it != Items.AIR && !v.containsKey(it))
					v.put(it, fallback(it));
			// The second relaxation lets fallback-priced ingredients price, or lower, products
			// that had no priced ingredient in the first run.
			relax(v, recipes); // let fallback items lower recipe products
			return v;
		} catch (RuntimeException e) {
			// Leave the table empty; baseValue() then computes values lazily.
			return Map.of();
		}
	}

	/**
	 * Lowers each recipe product to {@code min over recipes of (cheapest-ingredient sum / output)},
	 * repeating until nothing changes or 200 passes have run.
	 */
	private static void relax(Map<Item, Double> v, Map<Item, List<Rec>> recipes) {
		// Each pass only lowers values, so the loop settles. The 200-pass cap bounds the time if
		// long recipe chains keep shrinking a little each pass.
		for (int pass = 0; pass < 200; pass++) {
			boolean changed = false;
			for (var e : recipes.entrySet()) {
				for (Rec r : e.getValue()) {
					double sum = 0;
					boolean ok = true;
					for (Ingredient ing : r.ings()) {
						double best = Double.NaN;
						for (var st : ing.items().map(h -> new ItemStack(h)).toList()) {
							Double x = v.get(st.getItem());
							// Only non-negative known values count. An ingredient with no priced
							// option makes the whole recipe skip this pass, and a later pass may
							// price it.
							if (x != null && x >= 0 && (Double.isNaN(best) || x < best))
								best = x;
						}
						if (Double.isNaN(best)) { ok = false; break; }
						sum += best;
					}
					if (!ok)
						continue;
					// The 0.005 floor keeps every recipe product strictly positive. Example: one
					// bamboo block at 0.036 split into 2 planks gives 0.018. A lower product only
					// replaces the current value when it is cheaper by more than 1e-6, so float
					// noise cannot keep the loop running.
					double cost = Math.max(0.005, sum / r.out() * RECIPE_MARKUP);
					Double cur = v.get(e.getKey());
					if (cur == null || cost < cur - 1e-6) {
						v.put(e.getKey(), cost);
						changed = true;
					}
				}
			}
			if (!changed)
				break; // fixed point reached
		}
	}

	static {
		// Prize items and their seed values.
		prize("cobblestone", 0.05);
		prize("coal", .8);
		prize("redstone", .6);
		prize("copper_ingot", .25);
		prize("lapis_lazuli", 1.2);
		prize("iron_ingot", 5);
		prize("gold_ingot", 8);
		prize("emerald", 8);
		prize("blaze_rod", 56);
		prize("ender_pearl", 80);
		prize("experience_bottle", 4);
		prize("iron_block", 45);
		prize("diamond", 60);
		prize("gold_block", 72);
		prize("golden_apple", 65);
		prize("diamond_sword", 125);
		prize("shulker_shell", 180);
		prize("diamond_pickaxe", 185);
		prize("netherite_scrap", 220);
		prize("diamond_chestplate", 490);
		prize("diamond_block", 540);
		prize("totem_of_undying", 700);
		prize("heart_of_the_sea", 800);
		prize("netherite_ingot", 900);
		prize("mace", 1020);
		prize("trident", 1200);
		prize("netherite_sword", 1500);
		prize("enchanted_golden_apple", 1600);
		prize("netherite_chestplate", 1850);
		prize("nether_star", 3500);
		prize("beacon", 3520);
		prize("elytra", 4000);
		prize("netherite_block", 8100);
		prize("dragon_egg", 12000);

		// Valued non-prize items.
		value("dirt", .02);
		value("coarse_dirt", .03);
		value("grass_block", .04);
		value("podzol", .06);
		value("mycelium", .08);
		value("rooted_dirt", .04);
		value("mud", .04);
		value("netherrack", .02);
		value("stone", .06);
		value("deepslate", .06);
		value("cobbled_deepslate", .05);
		value("tuff", .05);
		value("granite", .05);
		value("diorite", .05);
		value("andesite", .05);
		value("calcite", .08);
		value("blackstone", .06);
		value("basalt", .06);
		value("smooth_basalt", .07);
		value("end_stone", .12);
		value("sand", .04);
		value("red_sand", .04);
		value("gravel", .04);
		value("soul_sand", .08);
		value("soul_soil", .08);
		value("ice", .1);
		value("packed_ice", .9);
		value("blue_ice", 8.1);
		value("snowball", .03);
		value("snow_block", .12);
		value("clay_ball", .15);
		value("dripstone_block", .08);
		value("pointed_dripstone", .06);
		value("moss_block", .1);
		value("magma_block", .6);
		value("obsidian", 8);
		value("crying_obsidian", 6);
		value("glass", .08);
		value("stick", .05);
		value("wheat", .12);
		value("wheat_seeds", .02);
		value("carrot", .10);
		value("potato", .10);
		value("beetroot", .10);
		value("beetroot_seeds", .02);
		value("pumpkin", .30);
		value("melon_slice", .08);
		value("sweet_berries", .08);
		value("glow_berries", .15);
		value("cocoa_beans", .15);
		value("sugar_cane", .02);
		value("bamboo", .004);
		value("cactus", .02);
		value("kelp", .008);
		value("apple", .6);
		value("bread", .4);
		value("egg", .1);
		value("beef", .25);
		value("porkchop", .25);
		value("mutton", .25);
		value("chicken", .20);
		value("rabbit", .30);
		value("cod", .30);
		value("salmon", .40);
		value("tropical_fish", 1.2);
		value("pufferfish", 1.6);
		value("cooked_cod", .40);
		value("cooked_salmon", .50);
		value("red_mushroom", .15);
		value("brown_mushroom", .15);
		value("lily_pad", .10);
		value("chorus_fruit", .40);
		value("rotten_flesh", .03);
		value("bone", .30);
		value("string", .30);
		value("spider_eye", .60);
		value("gunpowder", 1.5);
		value("slime_ball", 1.2);
		value("leather", 1);
		value("feather", .20);
		value("ink_sac", .30);
		value("glowstone_dust", .32);
		value("quartz", .40);
		value("ghast_tear", 40);
		value("phantom_membrane", 8);
		value("iron_nugget", .56);
		value("gold_nugget", .89);
		value("raw_copper", .20);
		value("raw_iron", 4.5);
		value("raw_gold", 7);
		value("coal_ore", .8);
		value("redstone_ore", .6);
		value("copper_ore", .2);
		value("lapis_ore", 1.2);
		value("iron_ore", 4.5);
		value("gold_ore", 7);
		value("nether_gold_ore", 7.5);
		value("nether_quartz_ore", .4);
		value("emerald_ore", 9);
		value("diamond_ore", 60);
		value("ancient_debris", 220);
		value("blaze_powder", 28);
		value("ender_eye", 108);
		value("ender_chest", 90);
		value("shulker_box", 360);
		value("turtle_helmet", 40);
		value("amethyst_shard", .6);
		value("amethyst_cluster", 3);
		value("large_amethyst_bud", 1.5);
		value("medium_amethyst_bud", 1);
		value("small_amethyst_bud", .5);
		value("echo_shard", 35);
		value("netherite_upgrade_smithing_template", 450);
		// Armor trim templates in three value tiers.
		for (String t : new String[]{"coast", "dune", "wild", "sentry", "raiser", "shaper", "host"})
			value(t + "_armor_trim_smithing_template", 90);
		for (String t : new String[]{"snout", "rib", "eye", "spire", "tide", "bolt"})
			value(t + "_armor_trim_smithing_template", 140);
		for (String t : new String[]{"ward", "wayfinder", "silence", "vex", "flow"})
			value(t + "_armor_trim_smithing_template", 220);

		// Wood families: log, wood, planks and WOOD_PRODUCTS prices derive from the log price
		for (String w : new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "pale_oak", "poplar", "crimson", "warped"})
			wood(w, LOG_PRICE);
		wood("bamboo", 0.036);

		// Additional values and families from the bundled pricing file
		loadCsv();
	}

	/** Registers values for a wood family derived from its log price. */
	private static void wood(String name, double base) {
		boolean nether = name.equals("crimson") || name.equals("warped");
		// Nether woods use stem and hyphae names, and bamboo uses block. Bamboo has no wood or
		// hyphae variant, so those are skipped below.
		String log = nether ? "_stem" : name.equals("bamboo") ? "_block" : "_log";
		String wd = nether ? "_hyphae" : "_wood";
		// Planks are rounded to 3 decimals before products are derived, so product prices multiply
		// the rounded plank price. Example: a 0.40 log gives 0.1 planks and 0.05 slabs.
		double plank = Math.round(base * 0.25 * 1000) / 1000.0; // planks = quarter-log, rounded to 3dp
		value(name + log, base);
		value("stripped_" + name + log, base * STRIPPED_BONUS);
		if (!name.equals("bamboo")) {
			value(name + wd, base * 1.1);
			value("stripped_" + name + wd, base * 1.1 * STRIPPED_BONUS);
		}
		value(name + "_planks", plank);
		for (var e : WOOD_PRODUCTS.entrySet())
			value(name + "_" + e.getKey(), Math.round(plank * e.getValue() * 1000) / 1000.0);
	}

	private static void prize(String path, double v) {
		CURATED.put(path, v);
		PRIZE_PATHS.add(path);
	}

	/**
	 * Registers a curated value for a vanilla item path.
	 */
	private static void value(String path, double v) {
		CURATED.put(path, v);
	}

	/**
	 * Load {@code /data/telmelio/prices.csv} into {@link #CURATED}/{@link #PATTERNS}.
	 * Malformed lines are skipped; later exact rules overwrite earlier ones.
	 */
	private static void loadCsv() {
		try (InputStream in = ItemValues.class.getResourceAsStream("/data/telmelio/prices.csv")) {
			if (in == null)
				return;
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				// The last comma splits key and value, so a key may itself contain commas.
				int c = line.lastIndexOf(',');
				if (c < 0)
					continue;
				String key = line.substring(0, c).trim();
				double v;
				try {
					v = Double.parseDouble(line.substring(c + 1).trim());
				} catch (NumberFormatException ex) {
					continue;
				}
				if (key.contains("*"))
					PATTERNS.add(Map.entry(Pattern.compile("\\Q" + key.replace("*", "\\E.*\\Q") + "\\E"), v));
				else
					CURATED.put(key, v);
			}
		} catch (IOException ignored) {
			// CSV file is optional; built-in seeds + fallback cover every item.
		}
	}

	/**
	 * Curated (incl. CSV) value for a vanilla item path, or {@code -1} if it has none.
	 * Resolution: exact item key -> {@code deepslate_X_ore} reuses {@code X_ore} +5% -> first matching glob pattern (CSV order).
	 */
	private static double curated(String path) {
		Double v = CURATED.get(path);
		if (v != null)
			return v;
		if (path.startsWith("deepslate_") && path.endsWith("_ore")) {
			// Example: deepslate_iron_ore with iron_ore at 4.5 gives 4.725. An exact curated entry
			// for the deepslate ore wins over this.
			Double o = CURATED.get(path.substring("deepslate_".length()));
			if (o != null)
				return o * 1.05;
		}
		// Patterns are checked in file order, and the first match wins even if a later one fits
		// better.
		for (var e : PATTERNS)
			if (e.getKey().matcher(path).matches())
				return e.getValue();
		return -1;
	}

	// ===== Selling =====

	/** Durability wear multiplier from the stack's damage relative to its max damage. */
	public static double wear(ItemStack st) {
		if (st.isDamageableItem() && st.getMaxDamage() > 0)
			return 1 - 0.7 * st.getDamageValue() / st.getMaxDamage(); // from 100% down to 30%
		return 1;
	}

	/**
	 * Sell price in coins of {@code count} items of the stack, including SELL_RATE and durability wear.
	 * 0 for empty stacks, non-positive counts and non-upgradable items.
	 */
	public static int sellPrice(ItemStack st, int count) {
		if (st.isEmpty() || count < 1 || !canUpgrade(st.getItem()))
			return 0;
		// The result is clamped to Integer.MAX_VALUE before the cast, so huge stacks do not wrap
		// negative. The result is floored to whole coins.
		return (int) Math.min(Integer.MAX_VALUE, Math.floor(stackValue(st) * count * SELL_RATE * wear(st) + FLOOR_MARGIN));
	}

	/**
	 * Sell value of ONE item of the stack, including SELL_RATE and durability wear.
	 * Uses {@link #stackValue(ItemStack)} so enchanted/component-carrying instances keep their contained value.
	 */
	public static double sellEach(ItemStack st) {
		if (st.isEmpty() || !canUpgrade(st.getItem()))
			return 0;
		return stackValue(st) * SELL_RATE * wear(st);
	}

	// ===== Value =====

	/**
	 * Value of one item of the stack, without durability wear, SELL_RATE or stack count.
	 * Includes cosmetic value, enchantments and the contents of containers/bundles inside that stack.
	 */
	public static double stackValue(ItemStack st) {
		if (st.isEmpty())
			return 0;
		// Cosmetic items carry their own value.
		Cosmetics.Cos cos = Cosmetics.of(st);
		if (cos != null)
			return cos.value();
		if (st.is(Items.ENCHANTED_BOOK)) {
			ItemEnchantments ench = st.get(DataComponents.STORED_ENCHANTMENTS);
			double override = GameplayConfig.itemPrice(BuiltInRegistries.ITEM.getKey(st.getItem()).toString());

			// The book base is 20 units in coins, or the override taken as coins. Unlike
			// unitValue, the override here is always used as is.
			double v = override >= 0 ? override : 20 * SCALE;

			if (ench != null)
				for (var e : ench.entrySet()) {
					int max = Math.max(1, e.getKey().value().getMaxLevel());
					int w = e.getKey().value().definition().weight(); // lower weight = rarer enchantment
					double rarity = w >= 10 ? 0.35 : w >= 5 ? 0.6 : w >= 2 ? 1.0 : 1.4;
					// Example: a level 3 of a max 4 enchantment with weight 5, BOOK_ENCH 250 and
					// SCALE 25 adds 250 * 25 * 0.6 * 0.75^1.3 ≈ 2585 coins. Full level adds the
					// whole rarity-weighted amount.
					v += BOOK_ENCH * SCALE * rarity * Math.pow((double) e.getIntValue() / max, 1.3);
				}
			return v;
		}
		// Container and bundle contents are counted per stack, through a recursive stackValue
		// call, so nested containers add up their full contents.
		double v = unitValue(st.getItem()) + contentsValue(st);

		ItemEnchantments ench = st.get(DataComponents.ENCHANTMENTS);
		if (ench != null && !ench.isEmpty()) {
			for (var e : ench.entrySet()) {
				int max = Math.max(1, e.getKey().value().getMaxLevel());
				int w = e.getKey().value().definition().weight();
				double rarity = w >= 10 ? 0.35 : w >= 5 ? 0.6 : w >= 2 ? 1.0 : 1.4;
				v += ITEM_ENCH * SCALE * rarity * Math.pow((double) e.getIntValue() / max, 1.3);
			}
		}
		return v;
	}

	/** Bundles and containers carry their contents' value. */
	private static double contentsValue(ItemStack st) {
		double v = 0;

		ItemContainerContents cont = st.get(DataComponents.CONTAINER);
		if (cont != null)
			for (ItemStackTemplate template : cont.nonEmptyItems()) {
				ItemStack in = template.create();
				v += stackValue(in) * in.getCount();
			}
		
		BundleContents bundle = st.get(DataComponents.BUNDLE_CONTENTS);
		if (bundle != null)
			for (ItemStackTemplate template : bundle.items()) {
				ItemStack in = template.create();
				v += stackValue(in) * in.getCount();
			}
		return v;
	}

	/** Coin value of one item: the configured price override unless recipe caps are respected, else base value * SCALE. */
	public static double unitValue(Item item) {
		double override = GameplayConfig.itemPrice(BuiltInRegistries.ITEM.getKey(item).toString());
		// An override replaces the derived price only while recipe caps are off. With caps on, the
		// override acts only as a seed and recipes may lower it.
		return override >= 0 && !GameplayConfig.respectRecipeCaps() ? override : (baseValue(item) * SCALE );
	}

	/**
	 * Base value for an item in value units: the prebuilt table, else a cached or freshly evaluated value
	 * (curated/gear values capped by recipes, else recipe derivation, else {@link #fallback}).
	 */
	private static double baseValue(Item item) {
		// The prebuilt table wins. The lazy path only serves items missing from it, or all items
		// when buildTable returned an empty map.
		Double t = TABLE.get(item);
		if (t != null)
			return t;
		Double v = CACHE.get(item);
		if (v != null)
			return v;
		// Checked again under the lock: another thread may have filled the cache while this one
		// waited.
		synchronized (ItemValues.class) {
			v = CACHE.get(item);
			if (v != null)
				return v;
			// BUSY and HITS are shared static scratch sets. They are only touched under the class
			// lock and must start empty for each top-level evaluation.
			BUSY.clear();
			HITS.clear();
			double r = eval(item);
			if (Double.isNaN(r))
				r = fallback(item);
			CACHE.put(item, r);
			return r;
		}
	}

	// Depth-first evaluation with cycle detection
	private static double eval(Item item) {
		Double c = CACHE.get(item);
		if (c != null)
			return c;
		// Re-entering an item already being evaluated means a recipe loop, such as block and ingot
		// crafting each other. HITS records the node and cycleHits lets compute() tell a blocked
		// recipe from a missing one.
		if (BUSY.contains(item)) { // cycle: mark the item and report no value
			HITS.add(item);
			cycleHits++;
			return Double.NaN;
		}
		BUSY.add(item);
		double v = compute(item);
		BUSY.remove(item);
		HITS.remove(item);
		// Any HITS entry left after removing this item means the value was computed while a cycle
		// member had no value yet. Caching it would freeze a result that a later, complete
		// evaluation could lower.
		if (HITS.isEmpty()) // this result depended on no unresolved cycle node -> safe to cache
			CACHE.put(item, v);
		return v;

	}

	/** Value of the cheapest positively valued item matching the ingredient, or NaN if none. */
	private static double ingredientValue(Ingredient ing) {
		double best = Double.NaN;
		for (var st : ing.items().map(h -> new ItemStack(h)).toList()) {
			double v = eval(st.getItem());
			if (!Double.isNaN(v) && v > 0 && (Double.isNaN(best) || v < best))
				best = v;
		}
		return best;
	}

	/** Cheapest valid recipe derivation, or NaN if none resolves (cycle / missing ingredient). */
	private static double recipeValue(Item item) {
		List<Rec> recs = RECIPES.get(item);
		if (recs == null)
			return Double.NaN;
		double best = Double.NaN;
		for (Rec r : recs) {
			double sum = 0;
			boolean ok = true;
			for (Ingredient ing : r.ings()) {
				double v = ingredientValue(ing);
				if (Double.isNaN(v)) {
					ok = false;
					break;
				}
				sum += v;
			}
			if (ok) {
				double v = sum / r.out() * RECIPE_MARKUP;
				if (Double.isNaN(best) || v < best)
					best = v;
			}
		}
		// Truncated down to whole hundredths with a 0.01 floor. Example: 3 ingredients of 0.05
		// making 4 items gives 0.0375, stored as 0.03. The 1e-6 keeps values like 0.07 from
		// dropping to 0.06 through float error.
		return Double.isNaN(best) ? best : Math.max(0.01, Math.floor(best * 100 + 1e-6) / 100);
	}

	/** Curated or gear value (capped by recipes), else recipe derivation, else fallback; NaN if blocked by a cycle. */
	private static double compute(Item item) {
		if (item == Items.AIR)
			return 0;
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		String path = id.getPath();
		if ("minecraft".equals(id.getNamespace())) {
			double v = curated(path);
			if (v >= 0)
				return capByRecipe(item, v);
		}
		ItemStack d = item.getDefaultInstance();
		int stack = d.getMaxStackSize();
		if (stack == 1) {
			double g = gear(path);
			if (g >= 0)
				return capByRecipe(item, g);
		}
		int hits0 = cycleHits;
		double rv = recipeValue(item);
		if (!Double.isNaN(rv))
			return rv;
		// A changed counter means some ingredient hit an item still on the evaluation stack. NaN
		// is returned instead of the fallback so a partial cycle result is not mistaken for "no
		// recipe" and cached.
		if (cycleHits != hits0) // recipe blocked by a cycle, not missing
			return Double.NaN;
		return fallback(item);
	}

	private static double capByRecipe(Item item, double v) {
		double rv = recipeValue(item);
		return Double.isNaN(rv) ? v : Math.min(v, rv);
	}

	/** Heuristic value from rarity and max stack size, with a deterministic per-item factor of 0.8..1.25. */
	private static double fallback(Item item) {
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		ItemStack d = item.getDefaultInstance();
		int stack = d.getMaxStackSize();
		Rarity r = d.getRarity();
		double base;
		if (r == Rarity.COMMON) {
			base = stack >= 64 ? 0.06 : stack >= 16 ? 0.4 : 2.0;
		} else {
			base = r == Rarity.UNCOMMON ? 5.0 : r == Rarity.RARE ? 40.0 : 250.0;
			base *= stack >= 64 ? 1.0 : stack >= 16 ? 1.5 : 2.0;
		}
		int h = id.toString().hashCode();
		h ^= h >>> 16;
		// floorMod keeps the result in 0..999 even for a negative hash, so k stays in 0.8..1.2495.
		double k = 0.8 + Math.floorMod(h, 1000) / 1000.0 * 0.45;
		// Example: base 0.4 with k 1.1 gives 0.44, rounded to two decimals. The hash mix keeps the
		// factor the same for an id on every run.
		return Math.round(base * k * 100) / 100.0;
	}

	// ===== Whitelist =====

	/** Items that can be upgraded or offered. Excludes air, disabled, banned and telmelio: items. */
	public static boolean canUpgrade(Item item) {
		if (item == Items.AIR)
			return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		if (GameplayConfig.disabled(id.toString()))
			return false;
		if ("telmelio".equals(id.getNamespace()))
			return false;
		// The banned list applies only to the minecraft namespace. Items from other mods pass
		// unless disabled in config.
		return !"minecraft".equals(id.getNamespace()) || !BANNED.contains(id.getPath());
	}

	/**
	 * Items valid as a target: upgradable, has a positive value, never a spawn egg, and never one of the
	 * vanilla creative-only items or infested_* blocks.
	 */
	public static boolean canTarget(Item item) {
		if (!canUpgrade(item) || item instanceof SpawnEggItem)
			return false;
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		if ("minecraft".equals(id.getNamespace())) {
			String p = id.getPath();
			if (CREATIVE_ONLY.contains(p) || p.startsWith("infested_"))
				return false;
		}
		return unitValue(item) > 0;
	}

	/**
	 * The win sound tier for a chance (1..N): 1 for the most likely wins, higher numbers for rarer ones.
	 */
	public static int winSound(double chance) {
		for (int i = 0; i < SOUND_STEPS.length; i++)
			if (chance >= SOUND_STEPS[i])
				return i + 1;
		return SOUND_STEPS.length + 1;
	}

	/** Curated prizes sorted ASCENDING by value. */
	public static List<Item> prizes() {
		var l = prizes;
		if (l == null) {
			List<Item> tmp = new ArrayList<>();
			for (String p : PRIZE_PATHS)
				BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(p)).filter(ItemValues::canTarget).ifPresent(tmp::add);
			tmp.sort(Comparator.comparingDouble(ItemValues::unitValue));
			l = List.copyOf(tmp);
			// prizeSet is assigned before prizes. A caller that sees a non-null prizes list
			// therefore always finds the set filled in.
			prizeSet = Set.copyOf(l);
			prizes = l;
		}
		return l;
	}

	/** All targetable non-prize items, sorted ASCENDING by unit value, then by id. */
	public static List<Item> targets() {
		var l = targets;
		if (l == null) {
			// Calling prizes() makes sure prizeSet is filled before it is read below. The caches
			// are rebuilt lazily after each invalidate.
			prizes(); // seed prizeSet
			List<Item> tmp = new ArrayList<>();
			for (Item it : BuiltInRegistries.ITEM)
				if (!prizeSet.contains(it) && canTarget(it))
					tmp.add(it);
			tmp.sort(Comparator.comparingDouble(ItemValues::unitValue)
					.thenComparing(it -> BuiltInRegistries.ITEM.getKey(it).toString()));
			l = List.copyOf(tmp);
			targets = l;
		}
		return l;
	}

	/** Whether the item is one of the curated prizes. */
	public static boolean isPrize(Item item) {
		prizes();
		return prizeSet.contains(item);
	}
}
