package com.telmelio.slot;

/**
 * All slot numbers in one editable place: which symbol how common/valuable, the multiplier ladder,
 * the scatter table and the paying formula are pulled from these fields.
 *
 * <p>6 reels with variable height (2..7 by default), cascading wins with a rising multiplier,
 * and free spins with retriggers. A symbol forming a way on {@code reels} reels pays
 * <code>payTable[reels] * symbolPay[symbol] * payScale</code> (see {@link #wayPay}).
 */
public final class SlotTuning {

    public static final int REELS = 6;

    // --- symbols ---
    /** Relative reel frequency weight per symbol (index = {@link SlotSymbol} ordinal). */
    public final double[] weights = new double[SlotSymbol.VALUES.length];
    /** Pay value per paying symbol (indices 0..{@link SlotSymbol#PAYING}-1). */
    public final double[] symbolPay = new double[SlotSymbol.PAYING];

    // --- pay formula ---
    /** Base pay per number of reels forming the way; index 0..2 unused, 3 = minimum win. */
    public final double[] payTable = {0, 0, 0, 200, 210, 220, 250};
    /** Global scale applied to every way payout. */
    public double payScale = 0.0000628;
    /** Win cap in multiples of the bet. */
    public double maxWinX = 25000.0;
    /** Multiplier ladder (index = cascade step, last one sticks). */
    public final int[] cascadeMult = {1, 2, 3, 4, 6};
    /** Free-game base rounds for scatter count (index=scatters 0..6; below the trigger count -> 0). */
    public final int[] scatterSpins = {0, 0, 0, 10, 12, 15, 20};

    // --- free spins ---
    /** Extra rounds per retrigger during free spins. */
    public int freeSpinsRetrigger = 5;
    /** Minimum scatter count for a free-game trigger. */
    public int scatterTrigger = 3;
    /** Wild weight multiplier during free spins. */
    public double freeWildBoost = 1.5;

    // --- reels ---
    /** Variable reel height range per reel (symbols per reel). */
    public int minReelHeight = 2, maxReelHeight = 7;

    // --- economy ---
    /** Minimum and maximum stake. */
    public long minBet = 1;
    /**
     * This upper limit matches the 1e18 caps in SlotServer, so payout sums stay within a long.
     */
    public long maxBet = 1_000_000_000_000_000_000L;
    /** Bonus-buy price = bet × this cost multiplier (0 = disabled). */
    public double buyBonusCost = 20.0;

    public SlotTuning() {
        for (SlotSymbol s : SlotSymbol.VALUES) {
            weights[s.ordinal()] = s.weight;
            if (s.isPaying()) symbolPay[s.ordinal()] = s.pay;
        }
    }

    /** Reel frequency of a symbol (WILD is never on reel 0). */
    public double weight(SlotSymbol s, boolean freeSpin, int reel) {
        // Because WILD has zero weight on reel 0, a way can never begin with a wild.
        if (s.isWild() && reel == 0) return 0;
        double w = weights[s.ordinal()];
        return freeSpin && s.isWild() ? w * freeWildBoost : w;
    }

    /** Multiplier for a cascade step (stays at the last ladder value beyond the end). */
    public int mult(int stepIndex) {
        return cascadeMult[Math.max(0, Math.min(stepIndex, cascadeMult.length - 1))];
    }

    /** Free spins for a number of scatters (below the trigger count -> 0). */
    public int freeSpinsFor(int scatters) {
        if (scatters < scatterTrigger) return 0;
        // A count at or above the trigger always gives at least 1 round, even if the table holds
        // 0.
        return Math.max(1, scatterSpins[Math.min(scatters, scatterSpins.length - 1)]);
    }

    /** Win amount for the ways on {@code reels} reels of {@code symbol} (without the step multiplier). */
    public double wayPay(int symbol, int reels) {
        // Ways on fewer than 3 reels pay nothing; more than 6 reels use the 6-reel entry.
        if (symbol < 0 || symbol >= SlotSymbol.PAYING || reels < 3) return 0;
        return payTable[Math.min(reels, payTable.length - 1)] * symbolPay[symbol] * payScale;
    }

    /** Deep copy. */
    public SlotTuning copy() {
        SlotTuning t = new SlotTuning();
        System.arraycopy(weights, 0, t.weights, 0, weights.length);
        System.arraycopy(symbolPay, 0, t.symbolPay, 0, symbolPay.length);
        System.arraycopy(payTable, 0, t.payTable, 0, payTable.length);
        System.arraycopy(cascadeMult, 0, t.cascadeMult, 0, cascadeMult.length);
        System.arraycopy(scatterSpins, 0, t.scatterSpins, 0, scatterSpins.length);
        t.minReelHeight = minReelHeight;
        t.maxReelHeight = maxReelHeight;
        t.freeSpinsRetrigger = freeSpinsRetrigger;
        t.scatterTrigger = scatterTrigger;
        t.freeWildBoost = freeWildBoost;
        t.payScale = payScale;
        t.buyBonusCost = buyBonusCost;
        t.maxWinX = maxWinX;
        t.minBet = minBet;
        t.maxBet = maxBet;
        return t;
    }
}
