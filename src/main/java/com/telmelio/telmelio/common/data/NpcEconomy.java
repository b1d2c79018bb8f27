/*
 * Pure clamped arithmetic for NPC loans: how much a roll grants, and how much of a debt stays
 * unpaid.
 */
package com.telmelio.telmelio.common.data;

/// Pure bounds for NPC credit decisions.
final class NpcEconomy {
    private NpcEconomy() {}

    static long grant(long wallet, long loaned, long limit, long requested, double roll, double chance) {
        if (wallet <= 0 || loaned < 0 || limit <= loaned || requested <= 0 || !Double.isFinite(roll) || roll < 0) return 0;
        if (roll >= Math.max(0, Math.min(1, chance))) return 0;
        // With wallet 50, loaned 30, limit 100 and requested 80, the grant is min(50, 80, 70) =
        // 50.
        return Math.max(0, Math.min(wallet, Math.min(requested, limit - loaned)));
    }

    static long remaining(long debt, long paid) {
        // Paid is clamped to [0, debt], so debt 10 with paid 15 leaves 0.
        return Math.max(0, debt - Math.max(0, Math.min(debt, paid)));
    }
}
