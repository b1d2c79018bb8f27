package com.telmelio.telmelio.common.config;

import java.util.Arrays;

/** Roulette step multipliers and the preset win-probability tables. */
public final class RouletteChances {

    /** Reward step multipliers, index 0 = the first step. */
    public static final double[] MULTIPLIERS = {1.5, 2, 2.5, 3, 4, 4.5, 6, 9.9};
    public static final int STEPS = MULTIPLIERS.length;

    public enum Mode { DEFAULT, EQUALITY, EQUALITY_X2, CUSTOM }

    /** Built-in default win chance per step. */
    private static final double[] DEFAULT =
            {.35, .32, .30, .28, .25, .23, .20, .15};

    private static Mode mode = Mode.DEFAULT;
    private static double[] current = DEFAULT;

    private RouletteChances() {}

    /** The shared table from GameplayConfig. */
    public static double[] get() { return GameplayConfig.rouletteChances(); }
    public static Mode mode() { return mode; }

    public static void setDefault() { apply(Mode.DEFAULT, DEFAULT); }
    public static void setEquality() { apply(Mode.EQUALITY, filled(.25)); }
    public static void setEqualityX2() { apply(Mode.EQUALITY_X2, filled(.50)); }

    /** {@code percents} is what the player typed, 0–100; stored clamped to that range. */
    public static void setCustom(double[] percents) {
        double[] c = new double[STEPS];
        for (int i = 0; i < STEPS; i++) {
            // Clamped to 0–100 and then scaled, so 150 is stored as 1.0 and -5 as 0.0. percents
            // must hold at least STEPS entries, or this throws.
            c[i] = Math.max(0, Math.min(100, percents[i])) / 100.0;
        }
        apply(Mode.CUSTOM, c);
    }

    /** Back to the default table. */
    public static void reset() { setDefault(); }

    private static void apply(Mode m, double[] c) { mode = m; current = c; }

    private static double[] filled(double v) {
        double[] a = new double[STEPS];
        Arrays.fill(a, v);
        return a;
    }

    /** “25%”, “12.5%” — whole numbers without the trailing .0. */
    public static String formatPercent(double chance) {
        double p = chance * 100;
        // The 1e-9 tolerance absorbs float error: 0.25 gives "25%", while 0.125 gives "12.5%".
        return Math.abs(p - Math.rint(p)) < 1e-9
                ? (long) Math.rint(p) + "%"
                : String.format("%.1f%%", p);
    }
}
