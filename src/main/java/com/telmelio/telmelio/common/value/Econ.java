package com.telmelio.telmelio.common.value;

import net.minecraft.server.MinecraftServer;

/**
 * Economy constants and rules shared by server and client: banks, ad contracts, the 42-cell casino
 * wheel and the rocket curve. Non-final numbers and the arrays' contents are set by GameplayConfig.
 */
public final class Econ {

    private Econ() {
    }

    // ---- banks (index = bank id; CreditStatePayload carries at most 8) ----
    public static final String[] BANK_NAME = {"Village Savings", "Iron Golem Bank", "Gold Block Credit",
            "Ender Finance", "Nether Express", "Wither Loans"};
    /**
     * The bank arrays are parallel by bank id and must keep the same length.
     */
    public static final int[] BANK_RGB = {0x55CC66, 0xCCCCD8, 0xFFD84A, 0xAA66FF, 0xFF6633, 0x9A9AB0};
    /** Compound interest per game day. */
    public static final double[] BANK_RATE = {0.02, 0.03, 0.045, 0.06, 0.08, 0.10};
    public static final long[] BANK_MAX = {2000, 5000, 10000, 20000, 35000, 50000};
    /** Loan term in game days; past it the loan is overdue. */
    public static int CREDIT_DAYS = 5;
    public static long CREDIT_MIN = 200;

    /** Every bank lends for the same term. */
    public static int creditDays(int bank) {
        // bank is ignored; all banks share CREDIT_DAYS.
        return CREDIT_DAYS;
    }

    // ---- ad contracts ----
    public static final String[] AD_NAME = {"SpinCraft", "Lucky Block Bet", "Creeper Casino", "Diamond Slots",
            "Ender Jackpot", "Nether Vegas", "Golden Carrot", "Redstone Roll", "Pixel Poker", "Emerald Spins"};
    public static final int[] AD_RGB = {0xFF4FA3, 0xFFD84A, 0x55DD55, 0x55DDFF, 0xB266FF,
            0xFF5533, 0xFFAA33, 0xE03030, 0x4F7BFF, 0x33CC88};
    /** Screen anchors 0..5: top row left to right, then bottom row. */
    public static final String[] ANCHOR_NAME = {"Top left", "Top center", "Top right",
            "Bottom left", "Bottom center", "Bottom right"};
    /** Daily pay of the first brand's small ad; each brand pays 10% more than the one before. */
    public static double AD_BASE = 150;
    /** Pay factor per ad size step (small, medium, large). */
    public static double AD_LEVEL_MULT = 2;
    /** Game days between paydays. */
    public static int AD_PERIOD_DAYS = 1;

    /** Coins per day on the first day of a contract, level 1..3. */
    public static long adPay(int brand, int level) {
        // Brand 2, level 3: 150 × 1.2 × 2² = 720.
        return Math.round(AD_BASE * (1 + 0.1 * brand) * Math.pow(AD_LEVEL_MULT, level - 1));
    }

    /** Pay for day {@code day} (1 = first) of a contract: +10% of the first day's pay per day. */
    public static long adPayDay(int brand, int level, int day) {
        // Day 3 of that contract: 720 × 1.2 = 864. The first day's pay is rounded before the
        // raise, so rounding happens twice.
        return Math.round(adPay(brand, level) * (1 + 0.1 * Math.max(0, day - 1)));
    }

    // ---- casino: cells 0 ("0") and 41 ("00") are green, 1..40 odd red / even black ----
    public static int cellColor(int cell) {
        // 0 red, 1 black, 2 green.
        return cell == 0 || cell == 41 ? 2 : cell % 2 == 1 ? 0 : 1;
    }

    public static String cellLabel(int cell) {
        return cell == 0 ? "0" : cell == 41 ? "00" : String.valueOf(cell);
    }

    public static int numberMult(int cell) {
        return cell == 0 ? 25 : cell == 41 ? 50 : 20;
    }

    /** Draw weight: every number bet has the same expected return, so 0 and 00 come up less. */
    public static double cellWeight(int cell) {
        // Weights are 1 for 1..40, 0.8 for 0 and 0.4 for 00. Weight times payout is 20 for every
        // cell, so each number bet returns the same on average.
        return 20.0 / numberMult(cell);
    }

    // ---- rocket: the multiplier grows as e^(0.1 t) ----
    public static double ROCKET_CAP = 100;
    public static double ROCKET_MIN_CASH = 1.1;
    private static final double ROCKET_RATE = 0.1;

    public static double rocketMult(double seconds) {
        // Negative times count as 0, so the curve starts at 1.
        return Math.exp(ROCKET_RATE * Math.max(0, seconds));
    }

    /** Seconds until the multiplier reaches {@code mult}; the inverse of {@link #rocketMult}. */
    public static double rocketTime(double mult) {
        // Multipliers below 1 give 0 seconds; 100 takes ln 100 / 0.1 ≈ 46.1 s.
        return Math.log(Math.max(1, mult)) / ROCKET_RATE;
    }

    /** Game day index of the overworld clock. */
    public static long today(MinecraftServer server) {
        // 24000 ticks make one game day.
        return server.overworld().getOverworldClockTime() / 24000L;
    }
}
