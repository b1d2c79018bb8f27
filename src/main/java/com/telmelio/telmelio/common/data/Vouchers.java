/*
 * Stores a per-player voucher count for each case id under KEY, one int per "c"-prefixed id, and
 * calls Coins.sync after every change; spend takes one voucher only when at least one is held.
 */
package com.telmelio.telmelio.common.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Ваучеры на кейсы по типу кейса: хранятся в persistentData,
 *  синхронизируются через Coins.sync. */
public final class Vouchers {
    public static final String KEY = "telmelio_vouchers";
    private Vouchers() {}

    public static int get(ServerPlayer p, int caseId) {
        return p.getPersistentData().getCompoundOrEmpty(KEY).getIntOr("c" + caseId, 0);
    }

    public static void add(ServerPlayer p, int caseId, int n) {
        CompoundTag tag = p.getPersistentData().getCompoundOrEmpty(KEY);
        // The total is clamped at zero, so removing more than is held leaves 0 rather than a
        // negative count.
        tag.putInt("c" + caseId, Math.max(0, get(p, caseId) + n));
        p.getPersistentData().put(KEY, tag);
        Coins.sync(p);
    }

    public static boolean spend(ServerPlayer p, int caseId) {
        if (get(p, caseId) < 1) return false;
        add(p, caseId, -1);
        return true;
    }

    /** Количество ваучеров по кейсам (индекс = id кейса). */
    public static List<Integer> all(ServerPlayer p) {
        List<Integer> v = new ArrayList<>(15);
        // Only case ids 0 through 14 are listed; counts stored for higher ids are left out.
        for (int i = 0; i < 15; i++) v.add(get(p, i));
        return v;
    }
}
