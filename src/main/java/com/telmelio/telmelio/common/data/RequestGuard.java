/*
 * Counts raw requests per player in 20-tick windows and refuses them once a window passes 60.
 */
package com.telmelio.telmelio.common.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Обмеження частоти сирих запитів (20 тіків ≈ секунда). */
public final class RequestGuard {
    private static final Map<UUID, long[]> LIMITS = new HashMap<>();

    private RequestGuard() {
    }

    /** true — запит можна обробити; після 60 запитів/сек — false. */
    public static boolean allow(ServerPlayer player) {
        long tick = player.level().getServer().getTickCount();
        // row[0] is the window's start tick and row[1] the count within it.
        long[] row = LIMITS.computeIfAbsent(player.getUUID(), id -> new long[]{tick, 0});
        // Also resets if the tick count went backwards.
        if (tick - row[0] >= 20 || tick < row[0]) {
            row[0] = tick;
            row[1] = 0;
        }
        // The 61st request in a window is refused.
        return ++row[1] <= 60;
    }

    public static void forget(ServerPlayer player) {
        LIMITS.remove(player.getUUID());
    }
}
