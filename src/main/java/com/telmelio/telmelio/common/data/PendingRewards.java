package com.telmelio.telmelio.common.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player queue of delayed outcomes, applied once their due server tick
 * has passed and the player is online.
 */
public final class PendingRewards {
    private record Entry(long due, Consumer<ServerPlayer> apply, boolean anim) {}
    private static final Map<UUID, List<Entry>> PENDING = new HashMap<>();

    /// True only while {@link #flush(ServerPlayer)} applies queued outcomes;
    /// reset in a finally block so an exception cannot leave it set.
    private static volatile boolean flushing;

    private PendingRewards() {}

    public static boolean isFlushing() {
        return flushing;
    }

    /**
     * Queues an outcome to be applied after {@code delayTicks} server ticks.
     */
    public static synchronized void add(ServerPlayer p, int delayTicks, Consumer<ServerPlayer> apply) {
        // The due time is absolute server ticks; a negative delay makes the entry due on the next
        // tick.
        long due = p.level().getServer().getTickCount() + delayTicks;
        PENDING.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(new Entry(due, apply, false));
    }

    /**
     * Like {@link #add} but settled immediately when {@link #skip} is called.
     */
    public static synchronized void addAnim(ServerPlayer p, int delayTicks, Consumer<ServerPlayer> apply) {
        long due = p.level().getServer().getTickCount() + delayTicks;
        PENDING.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(new Entry(due, apply, true));
    }

    /**
     * Finishes the upgrade audio and applies this player's queued animated
     * outcomes immediately. Does nothing else when none are queued.
     */
    public static void skip(ServerPlayer p) {
        UpgradeAudio.finish(p);
        List<Entry> now = new ArrayList<>();
        // Only animated entries are taken out; plain delayed ones keep their due time.
        synchronized (PendingRewards.class) {
            var list = PENDING.get(p.getUUID());
            if (list == null) return;
            list.removeIf(e -> {
                if (e.anim()) { now.add(e); return true; }
                return false;
            });
            if (list.isEmpty()) PENDING.remove(p.getUUID());
        }
        // Outcomes run outside the lock so they may queue new rewards without deadlock.
        for (var e : now) e.apply().accept(p);
    }

    /**
     * Drops the upgrade audio and applies all of this player's queued
     * outcomes immediately.
     */
    public static void flush(ServerPlayer p) {
        UpgradeAudio.drop(p);
        List<Entry> list;
        // Removing the list under the lock means an entry is applied by exactly one of flush, skip
        // or tick.
        synchronized (PendingRewards.class) { list = PENDING.remove(p.getUUID()); }
        if (list != null) {
            flushing = true;
            try { for (var e : list) e.apply().accept(p); } finally { flushing = false; }
        }
    }

    public static void flushAll(MinecraftServer server) {
        // A copy is used because flushing may change the online player list.
        for (var p : new ArrayList<>(server.getPlayerList().getPlayers())) flush(p);
    }

    public static void tick(MinecraftServer server) {
        // Nothing queued: skip the allocations and the lock.
        if (PENDING.isEmpty()) return;
        long now = server.getTickCount();
        List<Map.Entry<UUID, Entry>> ready = new ArrayList<>();
        synchronized (PendingRewards.class) {
            Iterator<Map.Entry<UUID, List<Entry>>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                // Entries of offline players stay queued until they are online again.
                e.getValue().removeIf(x -> {
                    if (x.due() <= now && server.getPlayerList().getPlayer(e.getKey()) != null) {
                        ready.add(Map.entry(e.getKey(), x));
                        return true;
                    }
                    return false;
                });
                if (e.getValue().isEmpty()) it.remove();
            }
        }
        for (var e : ready) {
            // The player is looked up again since applying an earlier outcome may have removed
            // them; if so, that outcome is dropped.
            var p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) e.getValue().apply().accept(p);
        }
    }
}
