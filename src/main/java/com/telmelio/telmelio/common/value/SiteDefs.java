package com.telmelio.telmelio.common.value;

import com.telmelio.telmelio.common.config.GameplayConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared constants and helpers for the site mini-games: site ids, item pools,
 * prices, payout tables and the numbers derived from them.
 */
public final class SiteDefs {

    public static final int CASES = 0;
    public static final int INVEST = 1;
    public static final int SLOTS = 2;
    public static final int SHOP = 3;
    public static final int CRASH = 4;
    public static final int DICE = 5;
    public static final int MINES = 6;
    public static final int UPGRADE = 7;
    public static final int LOTTERY = 8;
    public static final int EXCHANGE = 9;
    public static final int MINING = 10;
    public static final int BETTING = 11;
    public static final int WHEEL = 12;
    public static final int PLINKO = 13;

    public static final int COUNT = 14;

    private SiteDefs() {
    }

    // ===== item pool the games hand out (registry path -> base value) =====
    public static final String[] DROPS = {
            "stick", "iron_ingot", "gold_ingot", "emerald", "diamond", "golden_apple",
            "ender_pearl", "netherite_ingot", "elytra", "nether_star", "netherite_block",
            "totem_of_undying", "beacon", "enchanted_golden_apple", "trident", "heart_of_the_sea"};
    /**
     * Indexed like DROPS. casePrice divides by sums of these, so a pool must not sum to zero.
     */
    public static final double[] DROP_VALUE = {
            0.05, 0.25, 0.5, 0.8, 1.5, 2.5, 1.0, 9, 30, 45, 80, 20, 60, 70, 25, 18};

    // ===== cases: base prices, rescaled by casePrice() =====

    public static final String[] CASE_NAME = {"Starter", "Miner", "Nether", "Ender", "Legend", "Netherite"};
    /**
     * CASE_NAME, CASE_PRICE, CASE_POOL and CASE_RGB are parallel and indexed by case tier. Pool
     * entries are indexes into DROPS.
     */
    public static final double[] CASE_PRICE = {0.5, 1, 2.5, 5, 12, 30};
    // case index -> drop indexes
    public static final int[][] CASE_POOL = {
            {0, 1, 2, 3, 4, 5},
            {1, 2, 3, 4, 5, 6, 7},
            {2, 3, 4, 6, 7, 11, 15},
            {4, 6, 7, 8, 11, 14, 15},
            {7, 8, 9, 11, 12, 13, 14},
            {7, 8, 9, 10, 12, 13}};
    public static final int[] CASE_RGB = {0x9AA0A6, 0x4FA3E0, 0xE0503A, 0x9B59E0, 0xF2C230, 0x5A4A5A};

    // investment plans
    public static final String[] PLAN_NAME = {"Start", "Silver", "Gold", "Whale"};
    /**
     * PLAN_NAME, PLAN_LOCK, PLAN_SCAM, PLAN_HONEST and PLAN_MIN are parallel and indexed by plan.
     */
    public static final int[] PLAN_LOCK = {60, 150, 300, 600};
    public static final double[] PLAN_SCAM = {0.025, 0.04, 0.06, 0.10};
    public static final double[] PLAN_HONEST = {0.0015, 0.0025, 0.0035, 0.005};
    public static final double[] PLAN_MIN = {1, 3, 8, 20};

    // slots: paytable for three of a kind, and the selectable bets
    public static final String[] SLOT_SYM = {"apple", "gold_ingot", "emerald", "diamond", "nether_star", "creeper_head"};
    /**
     * Indexed like SLOT_SYM.
     */
    public static final int[] SLOT_PAY3 = {3, 5, 8, 15, 50, 0}; // creeper pays nothing
    public static final int[] SLOT_BET = {1, 2, 5, 10};

    // shop catalog: item and stack count
    public static final String[] PRODUCT = {"diamond", "golden_apple", "netherite_ingot", "elytra", "totem_of_undying", "ender_pearl"};
    /**
     * Indexed like PRODUCT.
     */
    public static final int[] PRODUCT_CNT = {8, 6, 2, 1, 1, 16};

    // shop order states
    public static final String[] ORDER_STATUS = {"Paid", "Packing", "Shipping", "Delivered", "Cancelled"};

    // crash targets, bet chips and dice win chances
    public static final double[] CRASH_TARGET = {1.2, 1.5, 2, 3, 5, 10};
    public static final int[] CHIP = {1, 2, 5, 10, 25};
    public static final int[] DICE_CHANCE = {10, 25, 50, 75, 90};

    // mines: selectable mine counts on the 25-cell board
    public static final int[] MINES_N = {1, 3, 5, 10};

    // upgrade target items
    public static final String[] UPG_ITEM = {"diamond", "golden_apple", "netherite_ingot", "trident", "elytra", "nether_star"};

    // lottery: numbers to pick from, numbers picked, seconds between draws
    public static final int LOT_NUMS = 12;
    public static final int LOT_PICK = 3;
    public static final int LOT_DRAW_SEC = 60;
    // payout by count of matched numbers
    public static final int[] LOT_PAY = {0, 0, 4, 60};

    // mining rigs: price and earn rate, honest vs scam
    public static final String[] RIG_NAME = {"GPU Mini", "GPU Pro", "ASIC X1", "Nether Farm"};
    /**
     * RIG_NAME, RIG_PRICE and both rate arrays are parallel and indexed by rig.
     */
    public static final double[] RIG_PRICE = {2, 6, 15, 40};
    public static final double[] RIG_RATE_HONEST = {0.033, 0.10, 0.25, 0.66};
    public static final double[] RIG_RATE_SCAM = {0.8, 2.4, 6.0, 16.0};

    // betting: mob teams, matches shown and match length in seconds
    public static final String[] MOBS = {"Zombies", "Skeletons", "Creepers", "Spiders", "Endermen",
            "Piglins", "Villagers", "Golems", "Witches", "Pillagers"};
    public static final int MATCHES = 4;
    public static final int MATCH_SEC = 45;

    // fortune wheel: payout multiplier of each slot in reel order
    public static final double[] WHEEL_X = {0, 1.2, 0, 2, 0, 1.2, 0, 3, 0, 2, 0, 1.2, 0, 2, 0, 1.2, 0, 5, 0, 0};
    // color of each wheel slot
    public static final int[] WHEEL_RGB = {0x3A3D4A, 0x3FA34D, 0x2A2C36, 0x3B7DD8,
            0x3A3D4A, 0x3FA34D, 0x2A2C36, 0x9B59E0,
            0x3A3D4A, 0x3B7DD8, 0x2A2C36, 0x3FA34D,
            0x3A3D4A, 0x3B7DD8, 0x2A2C36, 0x3FA34D,
            0x3A3D4A, 0xF2C230, 0x2A2C36, 0x3A3D4A};

    // plinko: 8-row peg board, bin multipliers per risk level
    public static final int PLINKO_ROWS = 8;
    /**
     * Each row has PLINKO_ROWS + 1 = 9 bins and is mirrored around the middle bin. The rows are
     * indexed like RISK.
     */
    public static final double[][] PLINKO_X = {
            {5.6, 2.1, 1.1, 1.0, 0.5, 1.0, 1.1, 2.1, 5.6},
            {13, 3, 1.3, 0.7, 0.4, 0.7, 1.3, 3, 13},
            {29, 4, 1.5, 0.3, 0.2, 0.3, 1.5, 4, 29}};
    public static final String[] RISK = {"Low", "Medium", "High"};

    /** average wheel multiplier over all slots */
    public static double wheelEdge() {
        // WHEEL_X and WHEEL_RGB must both have 20 slots. With the current table the sum is 4*1.2 +
        // 3*2 + 3 + 5 = 18.8, and 18.8 / 20 = 0.94.
        double s = 0;
        for (double w : WHEEL_X) s += w;
        return s / WHEEL_X.length;
    }

    /** mines payout multiplier after opening safe cells on a 25-cell board, scaled by the configured return */
    public static double mineMult(int picks, int picked) {
        double p = 1;
        // This is the fair multiplier for drawing picked safe cells without replacement. For
        // example, 3 mines and 2 picks give 25/22 * 24/21 ≈ 1.299, which times 0.97 is ≈ 1.26.
        // picked must stay below 25 - picks, or the divisor reaches zero or goes negative.
        for (int k = 0; k < picked; k++) p *= (25.0 - k) / (25.0 - picks - k);
        return p * GameplayConfig.probability("SiteDefs.minesRtp", 0.97);
    }

    public static Item dropItem(int drop) {
        // floorMod wraps any index, negative ones included, into DROPS. An id the registry lacks
        // falls back to a stick.
        return BuiltInRegistries.ITEM
                .getOptional(Identifier.withDefaultNamespace(DROPS[Math.floorMod(drop, DROPS.length)]))
                .orElse(Items.STICK);
    }

    public static int dropIndex(String id) {
        // An id not found in DROPS maps to index 0.
        for (int i = 0; i < DROPS.length; i++) if (DROPS[i].equals(id)) return i;
        return 0;
    }

    /** sell value of one drop item, at least 1 */
    public static long dropCoins(int drop) {
        // The floor of 1 keeps worthless items from being worth zero coins.
        return Math.max(1, Math.round(ItemValues.sellEach(new ItemStack(dropItem(drop)))));
    }

    /** full unit value of one drop item, at least 1 */
    public static long dropFull(int drop) {
        return Math.max(1, Math.round(ItemValues.unitValue(dropItem(drop))));
    }

    /** coin price of one case: the base price scaled by the pool's live sell values over its base values */
    public static long casePrice(int caseTier) {
        int[] pool = CASE_POOL[caseTier];
        double real = 0, old = 0;
        for (int d : pool) {
            real += dropCoins(d);
            old += DROP_VALUE[d];
        }
        // For example, the Starter pool's base values sum to 5.6. If the live sell values sum to
        // 56, the price is 0.5 * 56 / 5.6 = 5.
        return Math.max(1, Math.round(CASE_PRICE[caseTier] * real / old));
    }

    /** sell value of an upgrade target item */
    public static long upgValue(int level) {
        // Any level wraps around UPG_ITEM through floorMod.
        return dropCoins(dropIndex(UPG_ITEM[Math.floorMod(level, UPG_ITEM.length)]));
    }

    /** one-line tagline of a site game */
    public static String tagline(int game) {
        switch (game) {
            case CASES: return "Open cases, drop legendary items";
            case INVEST: return "Passive income on autopilot";
            case SLOTS: return "Hot slots with instant payouts";
            case SHOP: return "Top items with huge discounts";
            case CRASH: return "Catch the rocket before it crashes";
            case DICE: return "Provably fair dice";
            case MINES: return "Find gems, avoid the mines";
            case UPGRADE: return "Turn small bets into big items";
            case LOTTERY: return "Daily jackpot draws";
            case EXCHANGE: return "Trade CHEGOCOIN 24/7";
            case MINING: return "Rent mining rigs, earn every minute";
            case BETTING: return "Bet on mob battles live";
            case WHEEL: return "Spin the wheel up to x5";
            case PLINKO:
            // PLINKO and any unknown game id share this tagline.
            default: return "Drop the ball, hit x29";
        }
    }
}
