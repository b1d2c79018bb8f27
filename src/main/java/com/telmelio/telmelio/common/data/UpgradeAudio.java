/*
 * start records one run per player, and tick, called with the server, plays a rising tick sound at
 * the run's interval and ends runs whose time has passed through finish. finish ends a run early
 * with its final sound, drop without it. tick discards runs for players who are offline or on
 * another server instance.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.event.FxEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Серии звука апгрейда, отслеживаемые по серверному времени; по окончании серии
 *  игроку проигрывается звук выигрыша или проигрыша. */
public final class UpgradeAudio {
    /**
     * start and end are server tick counts; the stored server tells stale runs from another server
     * instance apart.
     */
    private record Run(MinecraftServer server, boolean win, int start, int end, int interval) {}
    private static final int[] INTERVAL = { 5, 3, 2 };
    private static final int[] DURATION = { 80, 40, 16 };
    private static final Map<UUID, Run> ACTIVE = new HashMap<>();

    public static void start(ServerPlayer p, boolean win, int weight) {
        // floorMod keeps the group in 0..2 even for negative weights: weight 4 gives group 1, a
        // tick every 3 ticks for 40 ticks, and weight -1 gives group 2.
        int g = Math.floorMod(weight, 3);
        int now = p.level().getServer().getTickCount();
        // A new run replaces any unfinished run for the same player, which then plays no end
        // sound.
        ACTIVE.put(p.getUUID(), new Run(p.level().getServer(), win, now, now + DURATION[g], INTERVAL[g]));
    }

    /** Завершить серию немедленно и проиграть итоговый звук. */
    public static void finish(ServerPlayer p) {
        Run r = ACTIVE.remove(p.getUUID());
        if (r == null || r.server != p.level().getServer()) return;
        FxEvents.upgradeSound(p, r.win ? "upgrade_win" : "upgrade_lose", 1f);
    }

    public static void tick(MinecraftServer s) {
        int now = s.getTickCount();
        // Keys are copied because finish and the cleanup remove entries while the loop runs.
        for (UUID id : new ArrayList<>(ACTIVE.keySet())) {
            Run r = ACTIVE.get(id);
            ServerPlayer p = s.getPlayerList().getPlayer(id);
            if (r.server != s || p == null) { ACTIVE.remove(id); continue; }
            if (now >= r.end) { finish(p); continue; }
            int el = now - r.start;
            if (el > 0 && el % r.interval == 0) {
                // Example: in a 40-tick run, elapsed 20 gives k 0.5 and pitch 1.4; pitch climbs
                // from 0.8 toward 2.0.
                float k = (float) el / (r.end - r.start);  // 0→1 по ходу серии
                float pitch = 0.8f + k * 1.2f;
                FxEvents.upgradeSound(p, "upgrade_tick", pitch);
            }
        }
    }

    /** Убрать серию игрока без звука. */
    public static void drop(ServerPlayer p) { ACTIVE.remove(p.getUUID()); }
}
