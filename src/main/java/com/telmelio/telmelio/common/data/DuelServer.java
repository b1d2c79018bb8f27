/*
 * Runs a per-player board of six mob slots, each carrying a randomly built reward of coins and
 * item stacks, and settles a one-shot duel when the player stakes coins and inventory items
 * against one slot. Boards are kept by player id and advanced only when touched: update() seeds
 * the board once, then expires mobs past their deadline and spawns into empty slots whose refill
 * time has passed, all from wall-clock milliseconds. spawn() picks a target value, splits it
 * across stacks found by pickStack() and rounds the remainder into coins. start() validates and
 * escrows the stake, clears the slot, reports the shot and queues the payout on a win, and every
 * outcome ends by resending the board.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.DuelBoardPayload;
import com.telmelio.telmelio.common.network.DuelResultPayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.ItemValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * server-authoritative duel against six mob slots, each offering a reward of coins and/or item stacks.
 * all pricing/values via ItemValues. tick-free: board recomputed lazily from wall-clock time.
 */
public final class DuelServer {
    public static final int SLOTS = 6;
    public static final int MOB_TYPES = 14;
    /**
     * Fraction taken from a won reward: the reported payout, the paid coins and each won stack's
     * count are all scaled by 1 - FEE, unless the no-fee flag makes it zero.
     */
    public static final double FEE = 0.25;
    public static final int MAX_MY_STACKS = 6;

    /** one spawned mob's reward */
    private static final class Mob {
        int type;
        boolean sheikh;
        int coins;
        List<ItemStack> stacks = new ArrayList<>();
        int value;     // coins-equivalent shown on card
        /**
         * Wall-clock millisecond deadline; the first update() at or after it empties the slot.
         */
        long until;
    }

    private static final class Board {
        final Mob[] mobs = new Mob[SLOTS];
        /**
         * Per-slot wall-clock time for the next spawn, read only while the matching mobs entry is
         * null.
         */
        final long[] fillAt = new long[SLOTS];
        /**
         * Stays false until the first update() seeds the board, so the initial fill runs once per
         * board.
         */
        boolean init;
    }

    private static final Map<UUID, Board> BOARDS = new HashMap<>();
    /** lazily built candidate list: Items whose unit value is in a sane duel-stake band */
    private static volatile List<Item> POOL;
    private static volatile int POOL_EPOCH = -1;

    private DuelServer() {
    }

    private static List<Item> pool() {
        List<Item> p = POOL;
        // Rebuilds whenever the value table's epoch changes, so the band filter (unit value 1 to
        // 8000 in SCALE units) follows new prices.
        if (p == null || POOL_EPOCH != ItemValues.epoch()) {
            POOL_EPOCH = ItemValues.epoch();
            p = new ArrayList<>();
            for (Item it : CaseDefs.everything()) {
                double u = ItemValues.unitValue(it);
                if (u >= 1 * ItemValues.SCALE && u <= 8000 * ItemValues.SCALE) {
                    p.add(it);
                }
            }
            POOL = p;
        }
        return p;
    }

    /** random item stack whose sell value lands near targetValue. EMPTY if nothing fits. */
    static ItemStack pickStack(RandomSource rn, double targetValue) {
        List<Item> p = pool();
        // Each of up to 60 draws is discarded if any check fails; after 60 failures EMPTY is
        // returned and spawn() simply skips that stack.
        for (int tries = 0; tries < 60; tries++) {
            // bias up-band by taking the richer of two rolls
            Item a = p.get(rn.nextInt(p.size()));
            Item b = p.get(rn.nextInt(p.size()));
            Item it = ItemValues.unitValue(a) >= ItemValues.unitValue(b) ? a : b;
            double sellUnit = ItemValues.unitValue(it) * ItemValues.SELL_RATE;
            // Count is the target over the per-unit sell value, rounded: a target of 300 with
            // sellUnit 40 gives round(7.5) = 8.
            int count = (int) Math.round(targetValue / sellUnit);
            // A single item dearer than the whole target is still accepted when it costs at most
            // 1.4 times the target.
            if (count < 1) {
                if (sellUnit > targetValue * 1.4) {
                    continue;       // one item still too pricey for the budget
                }
                count = 1;
            }
            // Counts above 64 or the item's own stack limit are dropped, so each reward fits in
            // one stack.
            if (count < 1 || count > Math.min(64, it.getDefaultInstance().getMaxStackSize())) {
                continue;
            }
            ItemStack st = new ItemStack(it, count);
            // whole-stack value must be at least 15
            if (ItemValues.sellPrice(st, count) < 15 * ItemValues.SCALE) {
                continue;
            }
            return st;
        }
        return ItemStack.EMPTY;
    }

    /** log-uniform pick in [a, b] fixed-point */
    static double logUniform(RandomSource rn, double a, double b) {
        // Uniform in log space, so each factor of two is equally likely: in [30, 150] half the
        // picks fall below the geometric mean, about 67.
        return Math.exp(Math.log(a) + rn.nextDouble() * (Math.log(b) - Math.log(a)));
    }

    private static Mob spawn(RandomSource rn, long now) {
        Mob m = new Mob();
        m.type = rn.nextInt(MOB_TYPES);

        // total reward target, weighted low; sheikhs are rare and rich
        double target;
        double r = rn.nextDouble();
        // r picks the tier: below 0.15 a sheikh (2500 to 14000, lasting 70 to 180 s), 0.15 to 0.35
        // low, 0.35 to 0.75 middle, above that high; non-sheikhs last 25 to 120 s.
        if (r < 0.15) {
            m.sheikh = true;
            target = logUniform(rn, 2500 * ItemValues.SCALE, 14000 * ItemValues.SCALE);
            m.until = now + 70_000 + rn.nextInt(110_000);
        } else {
            if (r < 0.35) {
                target = logUniform(rn, 30 * ItemValues.SCALE, 150 * ItemValues.SCALE);
            } else if (r < 0.75) {
                target = logUniform(rn, 150 * ItemValues.SCALE, 700 * ItemValues.SCALE);
            } else {
                target = logUniform(rn, 700 * ItemValues.SCALE, 2800 * ItemValues.SCALE);
            }
            m.until = now + 25_000 + rn.nextInt(95_000);
        }

        // structure: coins-only / 1 stack / 2-3 stacks / sheikh 2-3 stacks, plus optional coins share
        double sh = m.sheikh ? 1.0 : rn.nextDouble();
        boolean coinsOnly = sh < 0.20;
        // A sheikh has sh = 1.0, so it is never coins-only and always gets 2 or 3 stacks; others
        // are coins-only below 0.20, one stack below 0.55, else 2 or 3 stacks.
        int nStacks = coinsOnly ? 0 : (m.sheikh ? 2 + rn.nextInt(2) : (sh < 0.55 ? 1 : 2 + rn.nextInt(2)));
        // A 15 to 45 percent coin share is given only to sheikhs or multi-stack mobs, and only
        // when the configured chance (default 0.40) hits; otherwise the stacks carry the whole
        // target.
        double coinShare = coinsOnly ? 1.0 : ((nStacks <= 1 && !m.sheikh) || !(rn.nextDouble() < GameplayConfig.probability("DuelServer.randomThreshold01", 0.40)) ? 0.0 : 0.15 + 0.30 * rn.nextDouble());

        double rest = target * (1.0 - coinShare);
        for (int i = 0; i < nStacks; i++) {
            // Each stack but the last gets an even split of what remains, times 0.7 to 1.3; rest
            // then drops by the stack's real sell price, so any over- or undershoot lands on later
            // stacks.
            double share = i == nStacks - 1 ? rest : (rest / (nStacks - i)) * (0.7 + 0.6 * rn.nextDouble());
            ItemStack st = pickStack(rn, Math.max(15 * ItemValues.SCALE, share));
            if (!st.isEmpty()) {
                m.stacks.add(st);
                rest -= ItemValues.sellPrice(st, st.getCount());
            }
        }
        double coinV = target * coinShare;
        // If every pick failed, the whole target is paid in coins instead.
        if (m.stacks.isEmpty()) {
            coinV = target;
        }
        // round coin remainder to a pretty number
        int step = coinV < 100 * ItemValues.SCALE ? 30 : coinV < 1000 * ItemValues.SCALE ? 60 : 300;
        m.coins = (int) (Math.round(coinV / step) * step);

        int total = m.coins;
        for (ItemStack s : m.stacks) {
            total += ItemValues.sellPrice(s, s.getCount());
        }
        m.value = total;
        // Fallback so a mob never shows a zero value.
        if (m.value < 1) {
            m.coins = 150;
            m.value = 150;
        }
        return m;
    }

    private static Board update(ServerPlayer sp) {
        Board b = BOARDS.computeIfAbsent(sp.getUUID(), k -> new Board());
        long now = System.currentTimeMillis();
        RandomSource rn = sp.getRandom();
        if (!b.init) {
            b.init = true;
            for (int i = 0; i < SLOTS; i++) {
                // Each slot starts filled with the configured chance (default 0.70); the others
                // get a refill time 1 to 11 s away.
                if (rn.nextDouble() < GameplayConfig.probability("DuelServer.randomThreshold02", 0.70)) {
                    b.mobs[i] = spawn(rn, now);
                } else {
                    b.fillAt[i] = now + 1000 + rn.nextInt(10_000);
                }
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            // An expired mob is not replaced at once: the slot stays empty for 3 to 20 s, and each
            // slot moves at most one step per call.
            if (b.mobs[i] != null && now >= b.mobs[i].until) {
                b.mobs[i] = null;
                b.fillAt[i] = now + 3000 + rn.nextInt(17_000);
            } else if (b.mobs[i] == null && now >= b.fillAt[i]) {
                b.mobs[i] = spawn(rn, now);
            }
        }
        return b;
    }

    public static void sendBoard(ServerPlayer sp) {
        Board b = update(sp);
        List<DuelBoardPayload.DuelMob> out = new ArrayList<>(SLOTS);
        for (Mob m : b.mobs) {
            // Empty slots are sent as placeholders so the list always holds SLOTS entries in slot
            // order.
            out.add(m == null
                    ? new DuelBoardPayload.DuelMob(false, 0, false, 0, List.of(), 0)
                    : new DuelBoardPayload.DuelMob(true, m.type, m.sheikh, m.coins, List.copyOf(m.stacks), m.value));
        }
        PacketDistributor.sendToPlayer(sp, new DuelBoardPayload(out));
    }

    public static void forget(ServerPlayer sp) {
        // The next update() for this player builds and seeds a fresh board.
        BOARDS.remove(sp.getUUID());
    }

    private static void reject(ServerPlayer sp) {
        // Result code 1 marks a refused request; the board is resent so the client shows the live
        // slots.
        PacketDistributor.sendToPlayer(sp, new DuelResultPayload(1, 0, false, false, 0));
        sendBoard(sp);
    }

    public static void start(ServerPlayer player, int slot, int coins, List<Integer> invSlots, List<Integer> counts) {
        // Returns with no reply at all while a player-versus-player duel is running.
        if (DuelPvpServer.engaged(player)) {
            return;      // already dueling somebody
        }
        // Updating first means an expired mob cannot be dueled.
        Board board = update(player);
        if (slot < 0 || slot >= SLOTS || board.mobs[slot] == null || coins < 0 || coins > Coins.get(player)
                || invSlots.size() != counts.size() || invSlots.size() > MAX_MY_STACKS) {
            reject(player);
            return;
        }
        Mob mob = board.mobs[slot];
        // validate my stake (live)
        long mine = coins;
        Set<Integer> seen = new HashSet<>();
        List<ItemStack> myStacks = new ArrayList<>();
        for (int k = 0; k < invSlots.size(); k++) {
            int s = invSlots.get(k);
            int n = counts.get(k);
            // Only inventory slots 0 to 35 count; any other index reads as empty and is rejected.
            ItemStack st = s >= 0 && s < 36 ? player.getInventory().getItem(s) : ItemStack.EMPTY;
            // seen rejects a repeated slot, so one stack cannot be counted twice toward the stake.
            if (!seen.add(s) || st.isEmpty() || n < 1 || n > st.getCount() || !ItemValues.canUpgrade(st.getItem())) {
                reject(player);
                return;
            }
            mine += ItemValues.sellPrice(st, n);
            myStacks.add(st);
        }
        if (mine < 1) {
            reject(player);
            return;     // empty stake
        }
        // stake window: 0.75..1.25 of mob value for coin-only mobs, 1.0..1.25 when the mob carries stacks
        long minQ = mob.stacks.isEmpty() ? 3L : 4L;
        // Integer form of the window: a mob worth 400 with stacks needs a stake of 400 to 500, a
        // coins-only one 300 to 500.
        if (mine * 4 < mob.value * minQ || mine * 4 > mob.value * 5L) {
            reject(player);
            return;
        }
        // escrow
        if (coins > 0 && !Coins.spend(player, coins)) {
            reject(player);
            return;
        }
        List<ItemStack> back = new ArrayList<>();
        for (int k = 0; k < invSlots.size(); k++) {
            ItemStack keep = myStacks.get(k);
            // Copies are taken before shrink() edits the live inventory stack; they are handed
            // back only on a win, so a loss keeps the whole stake.
            back.add(keep.copyWithCount(counts.get(k)));
            keep.shrink(counts.get(k));
        }
        final int backCoins = coins;

        RandomSource rn = player.getRandom();
        long now = System.currentTimeMillis();
        board.mobs[slot] = null;
        board.fillAt[slot] = now + 10_000 + rn.nextInt(25_000);         // slot stays empty for a while

        int bullet = rn.nextInt(6);
        boolean mobFirstRoll = rn.nextBoolean();
        boolean mobFirst = GodServer.win(player) ? bullet % 2 == 0 : mobFirstRoll;      // god: force a win when flagged
        double fee = GodServer.on(player, GodServer.NOFEE) ? 0.0 : FEE;          // god: no fee
        // The player wins when the bullet's evenness matches mobFirst: bullet 3 with mobFirst
        // false wins, bullet 2 with mobFirst false loses; the win flag sets mobFirst to match.
        boolean playerWins = (bullet % 2 == 0) == mobFirst;
        PacketDistributor.sendToPlayer(player, new DuelResultPayload(0, bullet, mobFirst, playerWins,
                playerWins ? (int) (mob.value * (1 - fee)) : 0));

        if (playerWins) {
            final Mob win = mob;
            // payout is delayed until the shot animation has played
            PendingRewards.addAnim(player, (bullet + 1) * 50 + 30, p -> {
                if (backCoins > 0) {
                    Coins.refund(p, backCoins);
                }
                for (ItemStack s : back) {
                    Give.give(p, s, s.getCount());
                }
                if (win.coins > 0) {
                    Coins.add(p, (long) Math.floor(win.coins * (1 - fee)));
                }
                for (ItemStack s : win.stacks) {
                    // Each won stack is scaled by 1 - fee, floored but at least 1: 10 items at fee
                    // 0.25 give 7.
                    int c = Math.max(1, (int) Math.floor(s.getCount() * (1 - fee)));
                    Give.give(p, s.copyWithCount(1), c);
                }
            });
        }
        sendBoard(player);
    }
}
