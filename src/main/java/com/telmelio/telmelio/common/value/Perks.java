package com.telmelio.telmelio.common.value;

/**
 * Perks, each levelled from 0 to MAX_LEVEL. Each level multiplies the perk's
 * reward by REWARD_STEP and its next-level cost by COST_STEP.
 */
public final class Perks {

    public static final int QUESTS = 0;
    public static final int ADS = 1;

    public static final int COUNT = 2;
    public static final int MAX_LEVEL = 25;

    public static final String[] NAME = {"Quests", "Agency rate"};

    // per-level multiplicative reward step
    private static final double[] REWARD_STEP = {1.12, 1.12};
    // price of the next level: nice(COST_BASE * COST_STEP^level)
    private static final double[] COST_BASE = {3000, 4500};
    private static final double[] COST_STEP = {1.3D, 1.3D};

    private Perks() {
    }

    /** multiplicative reward for a perk at a level (mult(lv) = step^lv, mult(0) = 1). */
    public static double mult(int perk, int level) {
        // The level is clamped, so negative levels give 1.0 and levels above 25 give 1.12^25 ≈
        // 17.0.
        return Math.pow(REWARD_STEP[perk], clamp(level));
    }

    /** cost of the NEXT level, or -1 when maxed. */
    public static long cost(int perk, int level) {
        // Callers must check for the -1 sentinel before charging, because a maxed perk has no next
        // level.
        if (level >= MAX_LEVEL) return -1L;
        // For example, QUESTS at level 2 is 3000 * 1.3^2 = 5070 before nice() rounding.
        return ItemValues.nice(COST_BASE[perk] * Math.pow(COST_STEP[perk], clamp(level)));
    }

    /** goal multiplier: +8% per level, 1.0 at level 0. */
    public static double goalMult(int level) {
        return 1.0 + 0.08D * clamp(level);
    }

    /**
     * player-quest cancel fee in CHEGOCOIN, growing with the quests perk level
     * (300 * sqrt of the quests multiplier).
     */
    public static long questCancel(int level) {
        // Level 0 gives 300. Level 25 gives 300 * sqrt(17.0) ≈ 1237 before rounding.
        return ItemValues.nice(300.0D * Math.sqrt(mult(QUESTS, level)));
    }

    public static int clamp(int level) {
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }
}
