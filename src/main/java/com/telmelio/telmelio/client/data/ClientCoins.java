package com.telmelio.telmelio.client.data;

import java.util.List;
import java.util.Locale;

/**
 * The client's copy of the coin balance and the case vouchers (index = case id), fed by BalancePayload. While a round holds
 * the balance, get() keeps showing the value from when the hold began, so the result is not given away
 * before the animation ends; release() shows the real balance again and may be called more often than hold().
 */
public final class ClientCoins {
    private static long balance, shown, start;
    private static boolean held, started;
    private static List<Integer> vouchers = List.of();

    private ClientCoins() {}

    public static void set(long balance, List<Integer> vouchers) {
        ClientCoins.balance = balance;
        ClientCoins.vouchers = vouchers;
        // start is the first balance after login or reset() and is the base of session().
        if (!started) start = balance;
        started = true;
    }

    public static long get() { return held ? shown : balance; }

    public static void hold() {
        // A second hold() keeps the first snapshot, so nested holds still hide the whole result.
        if (!held) shown = balance;
        held = true;
    }

    /**
     * The flag clears without counting holds, so one release ends any number of holds.
     */
    public static void release() { held = false; }

    /** Change of the shown balance since login. */
    public static long session() { return started ? get() - start : 0; }

    /**
     * A case id outside the list counts as 0 vouchers.
     */
    public static int voucher(int caseId) { return caseId >= 0 && caseId < vouchers.size() ? vouchers.get(caseId) : 0; }

    public static void reset() {
        balance = shown = start = 0;
        held = started = false;
        vouchers = List.of();
    }

    /** Digits grouped by threes with spaces, e.g. -1 234 567. */
    public static String fmt(long v) { return String.format(Locale.ROOT, "%,d", v).replace(',', ' '); }
}
