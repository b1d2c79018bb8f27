/*
 * Defines ten reel symbols, each with a display label, relative reel weight and base pay, which
 * SlotTuning copies into its arrays by ordinal. Ordinals double as numeric ids, so declaration
 * order matters: the paying symbols must come before WILD and SCATTER.
 */
package com.telmelio.slot;

/** Slot symbols: 8 paying + WILD + SCATTER. */
public enum SlotSymbol {
    // label           weight  pay
    BARRIER("Barrier", 12.0, 1.0),
    STICK("Stick", 12.0, 1.0),
    COAL("Coal", 11.0, 2.0),
    IRON("Iron", 10.0, 3.0),
    GOLD("Gold", 9.0, 5.0),
    EMERALD("Emerald", 8.0, 8.0),
    DIAMOND("Diamond", 6.0, 15.0),
    NETHERITE("Netherite", 2.0, 40.0),
    WILD("Wild", 1.2, 0.0),
    SCATTER("Scatter", 0.8, 0.0);

    public static final SlotSymbol[] VALUES = values();
    /** Number of paying symbols (occupy indices 0..PAYING-1). */
    public static final int PAYING = NETHERITE.ordinal() + 1;

    public final String label;
    public final double weight;
    public final double pay;

    SlotSymbol(String label, double weight, double pay) {
        this.label = label;
        this.weight = weight;
        this.pay = pay;
    }

    public boolean isWild() { return this == WILD; }
    public boolean isScatter() { return this == SCATTER; }
    public boolean isPaying() { return ordinal() < PAYING; }

    /** 0 barrier/stick, 1 coal/iron, 2 gold/emerald, 3 diamond/netherite, 4 special. */
    public int tier() {
        return switch (this) {
            case BARRIER, STICK -> 0;
            case COAL, IRON -> 1;
            case GOLD, EMERALD -> 2;
            case DIAMOND, NETHERITE -> 3;
            case WILD, SCATTER -> 4;
        };
    }

    public static SlotSymbol byId(int id) {
        // An out-of-range id such as -1 or 10 falls back to BARRIER instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : BARRIER;
    }
}
