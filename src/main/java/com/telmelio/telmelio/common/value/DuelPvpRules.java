package com.telmelio.telmelio.common.value;

/**
 * Timing and payout of the revolver duel between two players, shared by the server and the client view.
 * The cylinder spins for SPIN ticks, then one shot every SHOT ticks; shot n is aimed at side first ^ (n & 1)
 * and shot number bullet is the loaded one.
 */
public final class DuelPvpRules {
    private static final int SPIN = 30;
    private static final int SHOT = 50;

    private DuelPvpRules() {
    }

    /** The side (0/1) left standing: the other one takes the loaded shot. */
    public static int winner(int bullet, int first) {
        // The loaded shot hits side first ^ (bullet & 1). For example, first 0 and bullet 2 hit
        // side 0, so side 1 wins.
        return first ^ (bullet & 1) ^ 1;
    }

    /** The loser's coins after the fee, rounded down. */
    public static long netCoins(long coins, double fee) {
        // The fee is a fraction: 1005 coins at 0.1 give 904.
        return (long) Math.floor(coins * (1 - fee));
    }

    /** The loser's item count after the fee, rounded down but never below one. */
    public static int netItems(int count, double fee) {
        // A single item stays one at any fee.
        return Math.max(1, (int) Math.floor(count * (1 - fee)));
    }

    /** Ticks after the start at which shot number {@code shot} (0-based) fires. */
    public static int hitTick(int shot) {
        // Shot 0 fires at tick 80, and each later shot 50 ticks after the one before.
        return SPIN + (shot + 1) * SHOT;
    }

    /** Shots fired by {@code age} ticks after the start; none after the loaded one. */
    public static int shots(int age, int bullet) {
        // A shot counts once its tick is reached: age 80 gives 1. shots(hitTick(n)) is n + 1, up
        // to the loaded shot.
        return Math.min(bullet + 1, Math.max(0, (age - SPIN) / SHOT));
    }
}
