package com.telmelio.slot;

import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.data.GodServer;
import com.telmelio.telmelio.common.data.PendingRewards;
import com.telmelio.telmelio.common.value.ItemValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Authoritative server logic: validates the bet, debits/credits coins, runs the cascade engine
 *  and sends the spin sequence. Handles base spins, cascades, free spins and the bonus buy.
 *  The packet entry is {@code synchronized}. */
public final class SlotServer {

    /** Result status codes sent in {@link SlotResultPayload#status()} (0 = valid spin). */
    public static final int STATUS_OK = 0;
    /**
     * These values go out as the status field; clients compare against them, so renumbering breaks
     * older clients.
     */
    public static final int STATUS_REJECTED = 1;
    public static final int STATUS_DISABLED = 2;
    public static final int STATUS_NO_MONEY = 3;
    public static final int STATUS_BAD_ITEM = 4;
    public static final int STATUS_BAD_BET = 5;
    public static final int STATUS_BUSY = 6;

    /**
     * Requests arriving closer together than this from one player are answered with STATUS_BUSY.
     */
    private static final long MIN_INTERVAL_MS = 180;
    private static final String KEY = "telmelio_slot";
    /**
     * This map is only touched from synchronized handle paths; forget() drops a player's entry so
     * the map does not keep growing.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /** God mode: how many spins to try to find one with the requested outcome. */
    private static final int GOD_TRIES = 600;

    private SlotServer() {}

    public static void forget(ServerPlayer p) { LAST.remove(p.getUUID()); }

    /** Persisted free-spin session ({@code telmelio_slot} compound in persistent data). */
    static final class Session {
        int freeLeft, freePlayed, freeCount, multIndex;
        long freeBet, freeTotal;

        static Session read(ServerPlayer p) {
            Session s = new Session();
            CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
            s.freeLeft = Math.max(0, t.getIntOr("left", 0));
            s.freePlayed = t.getIntOr("played", 0);
            s.freeCount = t.getIntOr("count", 0);
            s.multIndex = t.getIntOr("mult", 0);
            s.freeBet = t.getLongOr("bet", 0L);
            s.freeTotal = t.getLongOr("total", 0L);
            // A non-positive bet would make free spins pay against a zero stake, so the session is
            // treated as finished.
            if (s.freeBet <= 0) s.freeLeft = 0; // corrupt session has no bet to finish with
            return s;
        }

        void write(ServerPlayer p) {
            // Without an active session the tag is removed instead of stored, so a read with no
            // tag and a read after the end look the same.
            if (freeLeft <= 0) { p.getPersistentData().remove(KEY); return; }
            CompoundTag t = new CompoundTag();
            t.putInt("left", freeLeft);
            t.putInt("played", freePlayed);
            t.putInt("count", freeCount);
            t.putInt("mult", multIndex);
            t.putLong("bet", freeBet);
            t.putLong("total", freeTotal);
            p.getPersistentData().put(KEY, t);
        }
    }

    /**
     * This method is synchronized, so spins from different players run one at a time and LAST and
     * coin changes never interleave.
     */
    public static synchronized void handle(ServerPlayer p, SlotActionPayload a) {
        switch (a.action()) {
            case 0 -> spin(p, a.bet(), -1, 0);
            case 1 -> spin(p, 0, a.slot(), a.count());
            case 2 -> buy(p, a.bet());
            case 3 -> sendInfo(p);
            default -> reject(p, STATUS_REJECTED);
        }
    }

    public static void sendInfo(ServerPlayer p) {
        Session s = Session.read(p);
        PacketDistributor.sendToPlayer(p, new SlotInfoPayload(
                SlotConfig.infoJson(s.freeLeft, s.freeBet, s.freeTotal, s.freePlayed, s.freeCount, s.multIndex)));
    }

    private static boolean spam(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST.get(p.getUUID());
        // The time is only stored when a request is accepted, so a client that keeps sending every
        // 100 ms stays rejected as long as its last accepted request is under 180 ms old.
        if (last != null && now - last < MIN_INTERVAL_MS) return true;
        LAST.put(p.getUUID(), now);
        return false;
    }

    /** Base spin or free spin (free spins are detected by active session). */
    private static void spin(ServerPlayer p, long bet, int invSlot, int count) {
        if (!SlotConfig.enabled()) { reject(p, STATUS_DISABLED); return; }
        if (spam(p)) { reject(p, STATUS_BUSY); return; }
        SlotTuning t = SlotConfig.tuning();
        Session s = Session.read(p);
        // Any open session turns this request into a free spin, whatever bet or item the client
        // sent.
        boolean free = s.freeLeft > 0;

        // Stake: a free spin is not charged again; it uses the session's stored bet.
        long stake;
        boolean item = false;
        if (free) {
            stake = s.freeBet;
            s.freeLeft--;
            s.freePlayed++;
        } else if (invSlot >= 0) {
            // Only slots below 36 are accepted, which keeps armor and offhand slots out.
            if (invSlot >= p.getInventory().getContainerSize() || invSlot >= 36) { reject(p, STATUS_BAD_ITEM); return; }
            ItemStack st = p.getInventory().getItem(invSlot);
            long unit = unitValue(st);
            // The count is checked against the stack before anything is changed; the stake is item
            // value times count, e.g. 3 items worth 40 each give 120.
            if (st.isEmpty() || unit <= 0 || count < 1 || count > st.getCount()) { reject(p, STATUS_BAD_ITEM); return; }
            stake = unit * count;
            if (stake < t.minBet || stake > t.maxBet) { reject(p, STATUS_BAD_BET); return; }
            // Items are removed only after the bet limits pass, so a rejected bet keeps the stack.
            st.shrink(count);
            p.getInventory().setChanged();
            item = true;
        } else {
            if (bet < t.minBet || bet > t.maxBet) { reject(p, STATUS_BAD_BET); return; }
            if (!Coins.spend(p, bet)) { reject(p, STATUS_NO_MONEY); return; }
            stake = bet;
        }

        // The player's random value is mixed with nanoTime, so two spins in a row do not share a
        // seed.
        Random rnd = new Random(p.getRandom().nextLong() ^ System.nanoTime());
        int startMult = free ? s.multIndex : 0;
        SlotEngine.Result res = GodServer.win(p)
                ? rigged(rnd, stake, free, startMult, t) : SlotEngine.spin(rnd, stake, free, startMult, t);

        // Session accounting.
        if (res.freeSpinsAwarded > 0) {
            // A new award outside free spins starts a fresh session at this stake; a retrigger
            // during free spins adds rounds to the current session.
            if (!free) {
                s.freeBet = stake;
                s.freeTotal = 0;
                s.freePlayed = 0;
                s.freeCount = 0;
                s.multIndex = 0;
            }
            s.freeLeft += res.freeSpinsAwarded;
            s.freeCount += res.freeSpinsAwarded;
        }
        if (free) {
            s.multIndex = res.endMultIndex;
            // Clamp each addition before summing so the persisted total cannot overflow.
            s.freeTotal = Math.min(Coins.MAX, s.freeTotal + Math.min(Coins.MAX, res.payout));
        }
        // The multiplier is reset only when the session has no rounds left.
        if (s.freeLeft <= 0) s.multIndex = 0;
        s.write(p);

        long pay = Math.max(0, Math.min(res.payout, Coins.MAX));
        // Coins are granted through the pending-reward queue, not right away.
        if (pay > 0) PendingRewards.addAnim(p, 2, pl -> Coins.add(pl, pay));

        int flags = (res.jackpot ? SlotResultPayload.FLAG_JACKPOT : 0)
                | (free ? SlotResultPayload.FLAG_FREE : 0)
                | (res.capped ? SlotResultPayload.FLAG_CAPPED : 0)
                | (item ? SlotResultPayload.FLAG_ITEM : 0);
        send(p, new SlotResultPayload(STATUS_OK, stake, pay, s.freeLeft, res.freeSpinsAwarded, flags,
                s.freeTotal, s.freePlayed, s.freeCount, s.multIndex, encode(res), pays(res)));
    }

    /** Paid bonus entry (only outside an active free-spin session). */
    private static void buy(ServerPlayer p, long bet) {
        if (!SlotConfig.enabled()) { reject(p, STATUS_DISABLED); return; }
        if (spam(p)) { reject(p, STATUS_BUSY); return; }
        SlotTuning t = SlotConfig.tuning();
        Session s = Session.read(p);
        if (t.buyBonusCost <= 0 || s.freeLeft > 0) { reject(p, STATUS_REJECTED); return; }
        if (bet < t.minBet || bet > t.maxBet) { reject(p, STATUS_BAD_BET); return; }
        // The number of bought rounds is the same as a trigger with at least 3 scatters, e.g. 10
        // with the default table.
        int spins = t.freeSpinsFor(Math.max(t.scatterTrigger, 3));
        if (spins <= 0) { reject(p, STATUS_REJECTED); return; }
        double costD = bet * t.buyBonusCost;
        // The check is made on the double value before rounding, so the long cast cannot overflow.
        if (costD > 1e18) { reject(p, STATUS_BAD_BET); return; }
        long cost = Math.round(costD);
        // The session is only written after the coins are taken; a failed payment leaves the
        // existing state as it was.
        if (!Coins.spend(p, cost)) { reject(p, STATUS_NO_MONEY); return; }

        s.freeLeft = spins;
        s.freeCount = spins;
        s.freePlayed = 0;
        s.freeBet = bet;
        s.freeTotal = 0;
        s.multIndex = 0;
        s.write(p);

        Random rnd = new Random(p.getRandom().nextLong());
        int[] heights = new int[SlotTuning.REELS];
        int[][] grid = SlotEngine.bonusGrid(rnd, t, heights);
        List<Integer> data = new ArrayList<>();
        // The layout matches encode(): a single step with an empty win list.
        data.add(1); // step count
        for (int h : heights) data.add(h);
        for (int[] reel : grid) for (int v : reel) data.add(v);
        data.add(0); // multIndex
        data.add(0); // win count
        send(p, new SlotResultPayload(STATUS_OK, cost, 0, s.freeLeft, spins, SlotResultPayload.FLAG_BOUGHT,
                0, 0, s.freeCount, 0, data, List.of()));
    }

    /** God mode: run up to {@link #GOD_TRIES} spins and return the first that reaches a random target
     *  multiple of the stake (plus a bonus when one is wanted); after half the tries any spin reaching
     *  the target is accepted, otherwise the best-scoring spin is returned. */
    static SlotEngine.Result rigged(Random rnd, long stake, boolean free, int startMult, SlotTuning t) {
        // The target is 4 to 15 times the stake during free spins and 8 to 37 times on base spins.
        double wantX = free ? 4 + rnd.nextInt(12) : 8 + rnd.nextInt(30);
        boolean wantBonus = !free && rnd.nextInt(3) == 0;
        SlotEngine.Result best = null;
        double bestScore = -1;
        for (int i = 0; i < GOD_TRIES; i++) {
            SlotEngine.Result r = SlotEngine.spin(rnd, stake, free, startMult, t);
            double x = (double) r.payout / Math.max(1, stake);
            boolean bonus = r.freeSpinsAwarded > 0;
            // A bonus adds 40 to the score, so a spin that triggers free rounds outranks any base
            // win under 40x.
            double score = x + (bonus ? 40 : 0);
            if (score > bestScore) { bestScore = score; best = r; }
            if (x >= wantX && (!wantBonus || bonus)) return r;
            // Past half the tries, the bonus requirement is dropped.
            if (i > GOD_TRIES / 2 && x >= wantX) return r;
        }
        return best;
    }

    /** Coin value of one item = its sell price per unit. */
    public static long unitValue(ItemStack st) {
        if (st.isEmpty()) return 0;
        // Negative sell prices count as 0, and the caller rejects them.
        return Math.max(0, ItemValues.sellPrice(st, 1));
    }

    private static void reject(ServerPlayer p, int status) {
        send(p, SlotResultPayload.status(status));
    }

    private static void send(ServerPlayer p, SlotResultPayload payload) {
        PacketDistributor.sendToPlayer(p, payload);
    }

    /** [step count] then per step: heights(REELS), grid per reel, multIndex, winCount, wins×[symbol,reels,ways]. */
    static List<Integer> encode(SlotEngine.Result res) {
        List<Integer> out = new ArrayList<>();
        out.add(res.steps.size());
        for (SlotEngine.Step st : res.steps) {
            for (int h : st.heights) out.add(h);
            for (int r = 0; r < SlotTuning.REELS; r++) for (int v : st.grid[r]) out.add(v);
            out.add(st.multIndex);
            out.add(st.wins.size());
            for (SlotEngine.Win w : st.wins) { out.add(w.symbol()); out.add(w.reels()); out.add(w.ways()); }
        }
        return out;
    }

    /** Per-win payouts, same order as the `wins` entries in {@link #encode}. */
    static List<Long> pays(SlotEngine.Result res) {
        List<Long> out = new ArrayList<>();
        for (SlotEngine.Step st : res.steps) for (SlotEngine.Win w : st.wins) out.add(w.pay());
        return out;
    }
}
