/*
 * Runs PvP duels on the server from one set of static maps keyed by player UUID, which are shared
 * by every player and must be reset with clear. Client requests enter through action, which
 * updates the lobby (SEARCH, INVITES) or a Match, and each request ends with send pushing a JSON
 * snapshot back. tick, run from the server loop, prunes the lobby, pairs searchers, times out
 * stake talks and moves running duels from phase 2 to 3. pair creates a Match, offer negotiates
 * stakes, and start takes both stakes, picks the winner through DuelPvpRules and schedules the
 * prize with PendingRewards.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.DuelPvpRules;
import com.telmelio.telmelio.common.value.ItemValues;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of PvP duels: lobby search, invitations, shared stakes and the match lifecycle. */
public final class DuelPvpServer {
    private DuelPvpServer() {
    }

    /**
     * One player's stake. slots and offer are parallel lists: offer.get(i) is the stack taken from
     * inventory slot slots.get(i). value is coins plus the items' sell price, capped at Coins.MAX.
     */
    private static final class Side {
        UUID id;
        String name;
        long coins;
        long value;
        boolean ready;
        final List<Integer> slots = new ArrayList<>();
        final List<ItemStack> offer = new ArrayList<>();

        Side(ServerPlayer p) {
            id = p.getUUID();
            name = p.getName().getString();
        }
    }

    /**
     * Held under both players' UUIDs. Phase 1 is stake talk, 2 is the shot animation, and 3 is
     * finished. revision rises on every stake change so that stale confirmations are rejected.
     * started is a server tick, touched is wall-clock ms of the last activity, and fee is a
     * fraction such as 0.10.
     */
    private static final class Match {
        final String token = UUID.randomUUID().toString();
        final Side[] side = new Side[2];
        int phase = 1;
        int revision;
        int first;
        int bullet;
        int started;
        long touched;
        double fee;
    }

    /**
     * Both participants map to the same Match instance, so a change made through one key is
     * visible through the other.
     */
    private static final Map<UUID, Match> MATCHES = new HashMap<>();
    /**
     * Insertion order is kept so tick pairs the earliest searchers first; the value is when
     * searching began, and putIfAbsent keeps that first time.
     */
    private static final Map<UUID, Long> SEARCH = new LinkedHashMap<>();
    /**
     * Refreshed on every action; tick drops searchers whose last action is older than 15 s.
     */
    private static final Map<UUID, Long> SEEN = new HashMap<>();
    /**
     * Time of each player's last sent invitation, used for the 2-second throttle in invite.
     */
    private static final Map<UUID, Long> INVITE_AT = new HashMap<>();
    /**
     * Invited player to (inviter to expiry time in ms).
     */
    private static final Map<UUID, Map<UUID, Long>> INVITES = new HashMap<>();
    /**
     * At most one pending message per player; later notes overwrite earlier ones, and send
     * consumes the message.
     */
    private static final Map<UUID, String> NOTES = new HashMap<>();

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Any id other than side 0's yields 1, so callers must pass one of the two participants.
     */
    private static int index(Match m, UUID id) {
        return m.side[0].id.equals(id) ? 0 : 1;
    }

    private static ServerPlayer player(MinecraftServer s, UUID id) {
        return s == null ? null : s.getPlayerList().getPlayer(id);
    }

    private static void note(ServerPlayer p, String text) {
        NOTES.put(p.getUUID(), text);
    }

    /**
     * The config value is truncated to long and floored at 1, so a zero or negative setting
     * becomes 1 ms.
     */
    private static long setting(String key, double fallback) {
        return Math.max(1L, (long) GameplayConfig.number("DuelPvpServer." + key, fallback));
    }

    /**
     * Drops both the invitations this player received and those they sent to others.
     */
    private static void removeLobby(UUID id) {
        SEARCH.remove(id);
        INVITES.remove(id);
        for (Map<UUID, Long> l : INVITES.values()) {
            l.remove(id);
        }
    }

    public static boolean engaged(ServerPlayer p) {
        return MATCHES.containsKey(p.getUUID());
    }

    /**
     * Codes: 1 toggles search (a==1 starts it when idle, a==0 leaves an unstarted match, anything
     * else just leaves the lobby), 2 invites, 3 updates the stake, 9 leaves, 11 accepts and 12
     * declines. SEEN is stamped first so tick keeps the searcher. send runs even when the request
     * is ignored, so the client always gets current state.
     */
    public static void action(ServerPlayer p, int action, int a, int revision, String text) {
        long n = now();
        SEEN.put(p.getUUID(), n);
        Match m = MATCHES.get(p.getUUID());
        switch (action) {
            case 1 -> {
                if (m == null && !ChessServer.engaged(p) && a == 1) {
                    SEARCH.putIfAbsent(p.getUUID(), n);
                } else if (a == 0 && m != null && m.phase == 1) {
                    leave(p, false);
                } else {
                    removeLobby(p.getUUID());
                }
            }
            case 2 -> invite(p, text);
            case 3 -> {
                if (m != null && m.phase == 1) {
                    offer(p, m, a, revision, text);
                }
            }
            // The token must match the current match, so a leave request from an earlier session
            // cannot abandon a newer match.
            case 9 -> {
                if (m == null) {
                    removeLobby(p.getUUID());
                } else if (m.token.equals(text)) {
                    leave(p, false);
                }
            }
            case 11 -> accept(p, text);
            case 12 -> {
                Map<UUID, Long> l = INVITES.get(p.getUUID());
                if (l != null) {
                    ServerPlayer f = p.level().getServer() == null ? null :
                            p.level().getServer().getPlayerList().getPlayerByName(text);
                    if (f != null) {
                        l.remove(f.getUUID());
                    }
                }
            }
        }
        send(p);
    }

    /**
     * Checks run in this order: the target must still be searching and both players must be free,
     * then a silent 2000 ms throttle applies, then the target's expired invitations are pruned.
     * Each target holds at most 6 distinct inviters, and a repeat invitation only refreshes its
     * expiry. Example: sent at n=10,000 with the default inviteMs, it expires at 40,000.
     */
    private static void invite(ServerPlayer p, String name) {
        MinecraftServer server = p.level().getServer();
        ServerPlayer t = server == null ? null : server.getPlayerList().getPlayerByName(name);
        if (t == null || t == p || !SEARCH.containsKey(t.getUUID())
                || engaged(t) || engaged(p) || ChessServer.engaged(p) || ChessServer.engaged(t)) {
            note(p, "Opponent is busy or no longer searching");
            return;
        }
        long n = now();
        if (n - INVITE_AT.getOrDefault(p.getUUID(), 0L) < 2000) {
            return;
        }
        INVITE_AT.put(p.getUUID(), n);
        Map<UUID, Long> l = INVITES.computeIfAbsent(t.getUUID(), k -> new LinkedHashMap<>());
        l.values().removeIf(exp -> exp < n);
        if (l.size() >= 6 && !l.containsKey(p.getUUID())) {
            note(p, "Opponent has too many invitations");
            return;
        }
        l.put(p.getUUID(), n + setting("inviteMs", 30_000));
        note(p, "Invitation sent");
        note(t, "You have a duel invitation");
        send(t);
    }

    /**
     * The accepting player need not be searching; only an unexpired entry from the named inviter
     * in their own inbox is required. The accepting player becomes side 0.
     */
    private static void accept(ServerPlayer p, String name) {
        MinecraftServer server = p.level().getServer();
        ServerPlayer f = server == null ? null : server.getPlayerList().getPlayerByName(name);
        Map<UUID, Long> l = INVITES.get(p.getUUID());
        Long exp = f == null || l == null ? null : l.get(f.getUUID());
        if (f == null || exp == null || exp < now() || engaged(f) || engaged(p)
                || ChessServer.engaged(p) || ChessServer.engaged(f)) {
            note(p, "Invitation expired or opponent is busy");
            return;
        }
        pair(server, p, f);
    }

    /**
     * Lobby entries, notes and chess searches are cleared for both players before the match is
     * registered, so neither appears as searchable or busy elsewhere.
     */
    private static void pair(MinecraftServer server, ServerPlayer a, ServerPlayer b) {
        removeLobby(a.getUUID());
        removeLobby(b.getUUID());
        NOTES.remove(a.getUUID());
        NOTES.remove(b.getUUID());
        ChessServer.stopSearch(a);
        ChessServer.stopSearch(b);
        Match m = new Match();
        m.side[0] = new Side(a);
        m.side[1] = new Side(b);
        m.touched = now();
        m.fee = GameplayConfig.probability("DuelPvpServer.feeChance", 0.10);
        MATCHES.put(a.getUUID(), m);
        MATCHES.put(b.getUUID(), m);
        push(server, m);
    }

    /**
     * text is JSON with session, coins as a string, and items as {slot, count} entries. ready is 0
     * for no change, 1 to confirm and 2 to withdraw. Any nonzero ready must carry the current
     * revision. Missing fields, wrong types or a bad number throw RuntimeException, which is
     * reported as an invalid stake.
     */
    private static void offer(ServerPlayer p, Match m, int ready, int revision, String text) {
        int me = index(m, p.getUUID());
        Side sd = m.side[me];
        try {
            JsonObject j = JsonParser.parseString(text).getAsJsonObject();
            if (!m.token.equals(j.get("session").getAsString())) {
                return;
            }
            if (ready != 0 && revision != m.revision) {
                note(p, "Stakes changed. Review them and confirm again");
                return;
            }
            long coins = Long.parseLong(j.get("coins").getAsString());
            if (coins < 0 || coins > Coins.MAX || coins > Coins.get(p)) {
                note(p, "Not enough coins");
                return;
            }
            JsonArray items = j.getAsJsonArray("items");
            if (items.size() > 6) {
                return;
            }
            Set<Integer> seen = new HashSet<>();
            List<Integer> slots = new ArrayList<>();
            List<ItemStack> stacks = new ArrayList<>();
            long value = coins;
            for (JsonElement e : items) {
                JsonObject x = e.getAsJsonObject();
                int slot = x.get("slot").getAsInt();
                int count = x.get("count").getAsInt();
                // Only slots 0 to 35 are accepted, and the set rejects a slot listed twice.
                if (slot < 0 || slot >= 36 || !seen.add(slot)) {
                    note(p, "Invalid stake");
                    return;
                }
                ItemStack st = p.getInventory().getItem(slot);
                if (st.isEmpty() || count < 1 || count > st.getCount()
                        || !ItemValues.canUpgrade(st.getItem())) {
                    note(p, "Your inventory changed. Update the stake");
                    return;
                }
                slots.add(slot);
                stacks.add(st.copyWithCount(count));
                // Negative sell prices count as zero, and the sum saturates at Coins.MAX instead
                // of overflowing.
                value = Math.min(Coins.MAX,
                        value + Math.max(0, ItemValues.sellPrice(st, count)));
            }
            // Slot order matters, and stacks are compared by count plus item and components. Any
            // difference bumps revision and clears both ready flags, so the opponent must confirm
            // again against the new revision.
            boolean changed = sd.coins != coins || !sd.slots.equals(slots)
                    || sd.offer.size() != stacks.size();
            if (!changed) {
                for (int i = 0; i < stacks.size(); i++) {
                    if (sd.offer.get(i).getCount() != stacks.get(i).getCount()
                            || !ItemStack.isSameItemSameComponents(sd.offer.get(i), stacks.get(i))) {
                        changed = true;
                        break;
                    }
                }
            }
            if (changed) {
                sd.coins = coins;
                sd.value = value;
                sd.slots.clear();
                sd.slots.addAll(slots);
                sd.offer.clear();
                sd.offer.addAll(stacks);
                m.revision++;
                for (Side s : m.side) {
                    s.ready = false;
                }
            }
            if (ready == 1) {
                sd.ready = true;
            } else if (ready == 2) {
                sd.ready = false;
            }
            m.touched = now();
            // The duel starts as soon as both are ready; start may instead clear the flags if a
            // stake is no longer available.
            if (m.side[0].ready && m.side[1].ready) {
                start(p.level().getServer(), m);
            }
            push(p.level().getServer(), m);
        } catch (RuntimeException ex) {
            note(p, "Invalid stake");
        }
    }

    /**
     * Rechecked at start because coins or inventory may have changed since the offer. A frozen
     * player fails, as does a coin stake while payments are locked or a stake worth nothing. Each
     * offered stack must still sit in its slot with at least that count and the same components.
     */
    private static boolean valid(ServerPlayer p, Side sd) {
        if (p == null || Coins.get(p) < sd.coins || GodServer.on(p, GodServer.FREEZE) || (sd.coins > 0 && Coins.locked(p))) {
            return false;
        }
        if (sd.value <= 0 || (sd.coins == 0 && sd.offer.isEmpty())) {
            return false;
        }
        for (int i = 0; i < sd.offer.size(); i++) {
            ItemStack inv = p.getInventory().getItem(sd.slots.get(i));
            ItemStack want = sd.offer.get(i);
            if (inv.getCount() < want.getCount() || !ItemStack.isSameItemSameComponents(inv, want)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: validate both sides, spend side 0's coins, then side 1's, refunding side 0 if
     * the second spend fails. Only then are items shrunk from inventories. The winner keeps their
     * own stake and gets the loser's coins and item counts reduced by the fee, delivered after the
     * same hitTick + 30 delay that tick uses to enter phase 3.
     */
    private static void start(MinecraftServer server, Match m) {
        if (m.phase != 1 || server == null) {
            return;
        }
        ServerPlayer a = player(server, m.side[0].id);
        ServerPlayer b = player(server, m.side[1].id);
        if (!valid(a, m.side[0]) || !valid(b, m.side[1])) {
            for (Side sd : m.side) {
                sd.ready = false;
                NOTES.put(sd.id, "Stake is unavailable or payments are locked");
            }
            return;
        }
        long ac = m.side[0].coins;
        long bc = m.side[1].coins;
        if (ac > 0 && !Coins.spend(a, ac)) {
            for (Side sd : m.side) {
                sd.ready = false;
            }
            return;
        }
        if (bc > 0 && !Coins.spend(b, bc)) {
            Coins.refund(a, ac);
            for (Side sd : m.side) {
                sd.ready = false;
            }
            return;
        }
        for (int c = 0; c < 2; c++) {
            ServerPlayer p = c == 0 ? a : b;
            Side sd = m.side[c];
            for (int i = 0; i < sd.offer.size(); i++) {
                p.getInventory().getItem(sd.slots.get(i)).shrink(sd.offer.get(i).getCount());
            }
            p.getInventory().setChanged();
        }
        // bullet is 0 to 5 and first is 0 or 1; both come from side 0's random source.
        m.bullet = a.getRandom().nextInt(6);
        m.first = a.getRandom().nextBoolean() ? 0 : 1;
        m.started = server.getTickCount();
        m.phase = 2;
        int winner = DuelPvpRules.winner(m.bullet, m.first);
        Side won = m.side[winner];
        Side lost = m.side[winner ^ 1];
        ServerPlayer wp = winner == 0 ? a : b;
        long own = won.coins;
        long net = DuelPvpRules.netCoins(lost.coins, m.fee);
        List<ItemStack> returned = new ArrayList<>();
        List<ItemStack> prize = new ArrayList<>();
        // Copies are taken before scheduling, so later edits to the Side lists do not alter the
        // reward.
        for (ItemStack st : won.offer) {
            returned.add(st.copy());
        }
        for (ItemStack st : lost.offer) {
            prize.add(st.copyWithCount(DuelPvpRules.netItems(st.getCount(), m.fee)));
        }
        // The reward is delivered once the shot animation has played out.
        PendingRewards.add(wp, DuelPvpRules.hitTick(m.bullet) + 30, pl -> {
            Coins.refund(pl, own);
            for (ItemStack extra : returned) {
                Give.give(pl, extra, extra.getCount());
            }
            if (net > 0) {
                Coins.add(pl, net);
            }
            for (ItemStack extra : prize) {
                Give.give(pl, extra, extra.getCount());
            }
        });
    }

    /**
     * Only sides that are online receive the snapshot; an offline side simply gets nothing.
     */
    private static void push(MinecraftServer server, Match m) {
        for (Side sd : m.side) {
            ServerPlayer p = player(server, sd.id);
            if (p != null) {
                send(p);
            }
        }
    }

    /**
     * In phase 1 the match is dissolved for both players and the other side is notified. In phase
     * 2 only a disconnect removes this player's entry, so a plain leave keeps them bound until the
     * shot finishes.
     */
    public static void leave(ServerPlayer p, boolean disconnect) {
        UUID id = p.getUUID();
        removeLobby(id);
        SEEN.remove(id);
        INVITE_AT.remove(id);
        NOTES.remove(id);
        Match m = MATCHES.get(id);
        if (m == null) {
            return;
        }
        if (m.phase == 1) {
            for (Side sd : m.side) {
                MATCHES.remove(sd.id);
                if (!sd.id.equals(id)) {
                    NOTES.put(sd.id, "Opponent left before the duel");
                    ServerPlayer other = player(p.level().getServer(), sd.id);
                    if (other != null) {
                        send(other);
                    }
                }
            }
        } else if (m.phase == 3 || disconnect) {
            // Only this player's entry is dropped; an already scheduled reward stays pending.
            MATCHES.remove(id);
        }
    }

    /**
     * Clears every map here; rewards already handed to PendingRewards are not touched by this
     * method.
     */
    public static void clear() {
        MATCHES.clear();
        SEARCH.clear();
        SEEN.clear();
        INVITES.clear();
        NOTES.clear();
        INVITE_AT.clear();
    }

    /**
     * Runs on every fifth tick. Searchers are dropped when offline, idle for over 15 s, or busy.
     * Invitations are dropped when expired, when the inviter is offline or now in a match, and
     * empty inboxes are removed.
     */
    public static void tick(MinecraftServer server) {
        int tick = server.getTickCount();
        if (tick % 5 != 0) {
            return;
        }
        long n = now();
        SEARCH.keySet().removeIf(uid -> player(server, uid) == null
                || n - SEEN.getOrDefault(uid, 0L) > 15_000 || engaged(player(server, uid))
                || ChessServer.engaged(player(server, uid)));
        for (Map<UUID, Long> l : INVITES.values()) {
            l.entrySet().removeIf(e -> e.getValue() < n || player(server, e.getKey()) == null
                    || MATCHES.containsKey(e.getKey()));
        }
        INVITES.entrySet().removeIf(e -> e.getValue().isEmpty());
        // Iterates a copy because pair removes paired players from SEARCH. Eligible searchers,
        // those searching for at least searchDelayMs, pair in order. Example: with A, B and C
        // eligible, A plays B and C waits for the next pass.
        List<UUID> waiting = new ArrayList<>(SEARCH.keySet());
        ServerPlayer candidate = null;
        for (UUID id : waiting) {
            if (n - SEARCH.getOrDefault(id, n) < setting("searchDelayMs", 3000)) {
                continue;
            }
            ServerPlayer p = player(server, id);
            if (p == null || engaged(p)) {
                continue;
            }
            if (candidate == null) {
                candidate = p;
            } else {
                pair(server, candidate, p);
                candidate = null;
            }
        }
        // The set removes the duplicate that comes from each match being stored under two keys,
        // and lets entries be removed from MATCHES inside the loop.
        for (Match m : new HashSet<>(MATCHES.values())) {
            if (m.phase == 1 && n - m.touched > setting("offerTimeoutMs", 120_000)) {
                for (Side sd : m.side) {
                    MATCHES.remove(sd.id);
                    NOTES.put(sd.id, "Stake discussion timed out");
                    ServerPlayer p = player(server, sd.id);
                    if (p != null) {
                        send(p);
                    }
                }
            } else if (m.phase == 2) {
                // During phase 2 both players get a snapshot every fifth tick; once hitTick + 30
                // ticks have passed, the match enters phase 3.
                if (tick - m.started >= DuelPvpRules.hitTick(m.bullet) + 30) {
                    m.phase = 3;
                    m.touched = n;
                }
                push(server, m);
            } else if (m.phase == 3 && n - m.touched > 300_000) {
                for (Side sd : m.side) {
                    // Two-argument remove only drops the entry if it still points to this match,
                    // so a player already in a newer match keeps it.
                    MATCHES.remove(sd.id, m);
                }
            }
        }
    }

    /**
     * Reading the note also deletes it, so each message is shown once. The lobby list holds at
     * most 10 free searchers other than the player, and the invitation list at most 6 unexpired
     * ones. Coin amounts are sent as strings to keep full long precision.
     */
    public static void send(ServerPlayer p) {
        long n = now();
        UUID id = p.getUUID();
        Match m = MATCHES.get(id);
        JsonObject j = new JsonObject();
        j.addProperty("phase", m == null ? 0 : m.phase);
        j.addProperty("searching", SEARCH.containsKey(id));
        j.addProperty("note", NOTES.getOrDefault(id, ""));
        NOTES.remove(id);
        JsonArray players = new JsonArray();
        JsonArray invitations = new JsonArray();
        for (UUID u : SEARCH.keySet()) {
            ServerPlayer o = player(p.level().getServer(), u);
            if (o != null && !u.equals(id) && players.size() < 10 && !engaged(o)) {
                players.add(o.getName().getString());
            }
        }
        Map<UUID, Long> incoming = INVITES.get(id);
        if (incoming != null) {
            for (Map.Entry<UUID, Long> e : incoming.entrySet()) {
                ServerPlayer o = player(p.level().getServer(), e.getKey());
                if (o != null && e.getValue() >= n && !engaged(o) && invitations.size() < 6) {
                    invitations.add(o.getName().getString());
                }
            }
        }
        j.add("players", players);
        j.add("invites", invitations);
        List<ItemStack> stacks = new ArrayList<>();
        if (m != null) {
            j.addProperty("session", m.token);
            j.addProperty("revision", m.revision);
            j.addProperty("me", index(m, id));
            j.addProperty("fee", Math.round(m.fee * 100));
            JsonArray ids = new JsonArray();
            JsonArray names = new JsonArray();
            JsonArray coins = new JsonArray();
            JsonArray values = new JsonArray();
            JsonArray ready = new JsonArray();
            JsonArray counts = new JsonArray();
            // All offered stacks are flattened into one list; counts tells how to split it.
            // Example: counts [2,1] means the first two stacks are side 0's and the third is side
            // 1's.
            for (Side sd : m.side) {
                ids.add(sd.id.toString());
                names.add(sd.name);
                coins.add(Long.toString(sd.coins));
                values.add(Long.toString(sd.value));
                ready.add(sd.ready);
                counts.add(sd.offer.size());
                for (ItemStack st : sd.offer) {
                    stacks.add(st.copy());
                }
            }
            j.add("ids", ids);
            j.add("names", names);
            j.add("coins", coins);
            j.add("values", values);
            j.add("ready", ready);
            j.add("counts", counts);
            if (m.phase >= 2) {
                // age is clamped to at least 0 ticks. winner is added only in phase 3, so it is
                // not in the snapshot while the shot is still playing.
                int age = Math.max(0, p.level().getServer().getTickCount() - m.started);
                j.addProperty("age", age);
                j.addProperty("first", m.first);
                j.addProperty("shots", DuelPvpRules.shots(age, m.bullet));
                j.addProperty("bang", age >= DuelPvpRules.hitTick(m.bullet));
                if (m.phase == 3) {
                    j.addProperty("winner", DuelPvpRules.winner(m.bullet, m.first));
                }
            }
        }
        PacketDistributor.sendToPlayer(p, new ExtraStatePayload(
                14, List.of(), List.of(j.toString()), stacks));
    }
}
