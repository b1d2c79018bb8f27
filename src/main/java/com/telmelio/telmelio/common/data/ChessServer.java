/*
 * Runs server-side chess matches staked with coins and inventory items, played either against a
 * mob picked from a per-player board or against another searching player. Client actions enter
 * through action, which hands off to negotiation (offer, ready), escrow (start), play (move, play,
 * offerDraw) and teardown (end, leaveSession). Each of these paths ends by pushing a per-viewer
 * snapshot through send. All state sits in static maps keyed by player UUID, and both players of a
 * PvP game map to one shared Session. tick has to be driven regularly: it fires delayed mob
 * challenges, flags players whose clock has run out and plays mob moves computed on one background
 * thread.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Chess;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Chess against board mobs or other players, played for staked coins and items.
 * Each player sees a board of {@link #SLOTS} mobs of their own.
 */
public final class ChessServer {

    /**
     * Feature id placed in every ExtraStatePayload, so the client can route this state to the
     * chess screen.
     */
    public static final int FEATURE = 12;
    static final int SLOTS = 6;
    /**
     * MOB_TYPES bounds the random mob type and so must match the length of TYPE_LEVEL; MAX_STACKS
     * caps how many item stacks a player may stake.
     */
    static final int MOB_TYPES = 14, MAX_STACKS = 6;
    /**
     * Fractions of the loser's stake withheld from the winner's payout in end: 15% against mobs
     * and 10% in PvP.
     */
    static final double FEE_MOB = 0.15, FEE_PVP = 0.10;
    /**
     * All in milliseconds: 8 min per side against a mob; 5 min plus a 3 s increment per move in
     * PvP; INVITE_MS is both the invite lifetime and the minimum time a board mob stays listed.
     */
    static final long CLOCK_MOB = 480_000, CLOCK_PVP = 300_000, INC_PVP = 3_000, INVITE_MS = 30_000;

    /**
     * Level of each mob type, indexed by Mob.type; the level picks the stake range in spawn and
     * the AI strength in scheduleMob.
     */
    static final int[] TYPE_LEVEL = {1, 2, 2, 1, 3, 2, 4, 4, 3, 3, 1, 1, 4, 3};

    public static final int ST_NONE = 0, ST_MATE = 1, ST_STALEMATE = 2, ST_FIFTY = 3, ST_REPEAT = 4,
            ST_MATERIAL = 5, ST_RESIGN = 6, ST_TIME = 7, ST_LEFT = 8, ST_AGREED = 9;
    public static final int MOOD_HELLO = 1, MOOD_LOW = 2, MOOD_DEAL = 3, MOOD_CAPTURE = 4, MOOD_LOST = 5,
            MOOD_CHECK = 6, MOOD_WIN = 7, MOOD_LOSE = 8, MOOD_NO_DRAW = 9, MOOD_DRAW = 10, MOOD_HIGH = 11,
            MOOD_THINK = 12;
    public static final int NOTE_DECLINED = 1, NOTE_LEFT = 2, NOTE_STAKE = 3, NOTE_BUSY = 4, NOTE_SENT = 5,
            NOTE_INVITE = 6, NOTE_LOCKED = 7, NOTE_GONE = 8;

    /**
     * A board mob and its stake; value is coins plus the sell price of every stack.
     */
    static final class Mob {
        int type, level, coins, value;
        boolean sheikh;
        final List<ItemStack> stacks = new ArrayList<>();
        long until;                          // leaves the board
        long takenAt = Long.MAX_VALUE;       // another player takes it first
    }

    static final class Board {
        /**
         * Slot contents, with null for an empty slot; fillAt is only read while the matching slot
         * is null.
         */
        final Mob[] mobs = new Mob[SLOTS];
        final long[] fillAt = new long[SLOTS];   // respawn time per empty slot
        /**
         * False until board has rolled the first fill, which uses a chance per slot rather than
         * fillAt.
         */
        boolean init;
    }

    /**
     * One seat of a session, indexed by color; a mob seat has id null and is never paid or sent
     * packets.
     */
    static final class Side {
        UUID id;
        String name = "";
        Mob mob;                 // non-null → mob side
        int coins;
        /**
         * Inventory slot numbers, kept parallel to offer so check and start can find each staked
         * stack.
         */
        final List<Integer> slots = new ArrayList<>();
        final List<ItemStack> offer = new ArrayList<>();
        /**
         * Coins plus the sell price of the offered items; this value is compared against mobLo and
         * mobHi, and a loser's reward is this value negated.
         */
        long value;
        boolean ready;
        int heldCoins;           // escrow actually committed at deal time
        final List<ItemStack> held = new ArrayList<>();
    }

    static final class Session {
        int phase = 1;           // 1 negotiate · 2 playing · 3 over
        final Side[] s = new Side[2];
        boolean vsMob;
        int mobColor = -1;
        Chess pos;
        /**
         * Position key after every move, including the start position; play counts repeats here.
         */
        final List<Long> hist = new ArrayList<>();
        /**
         * SAN text of every move by either side, so its size is a ply count.
         */
        final List<String> moves = new ArrayList<>();
        /**
         * Milliseconds left per color, settled only when a move is made; the running side's live
         * value is clock minus (now - turnStart).
         */
        final long[] clock = new long[2];
        long turnStart;
        /**
         * winner is the winning color, or -1 for a draw or while the game is unfinished.
         */
        int status, winner = -1;
        int lastFrom = -1, lastTo = -1;
        /**
         * Color that has a pending PvP draw offer, or -1.
         */
        int drawOffer = -1;
        int drawAsks;            // draw requests made to the mob
        /**
         * moodSeq is bumped on every mood change, so the client can replay a mood that repeats.
         */
        int mood, moodSeq;
        // post-game, per color
        final long[] reward = new long[2];
        /**
         * Fee fraction set when the session is created; it is 0 when GodServer reports NOFEE.
         */
        double fee;
        // AI plumbing
        Future<Integer> think;
        long thinkAt;
    }

    /**
     * Mob board of each viewer, created on first use and dropped in leave.
     */
    private static final Map<UUID, Board> BOARDS = new HashMap<>();
    /**
     * Session per player; both PvP players map to the same object, a mob session has one entry.
     */
    private static final Map<UUID, Session> SESS = new HashMap<>();
    /**
     * Players looking for a game; the set keeps insertion order, so send lists opponents in the
     * order they began searching.
     */
    private static final Set<UUID> SEARCH = new LinkedHashSet<>();
    /**
     * Time at which tick will offer a board mob to a searching player who still has no session.
     */
    private static final Map<UUID, Long> MOB_CALL = new HashMap<>();
    /**
     * Invites keyed by the invited player, then by the inviter, with the expiry time as the value.
     */
    private static final Map<UUID, Map<UUID, Long>> INV = new HashMap<>();
    /**
     * One-shot notice code per player; send removes it as it reports it.
     */
    private static final Map<UUID, Integer> NOTE = new HashMap<>();

    /**
     * One daemon thread computes every mob move, so the moves of several sessions queue behind
     * each other and never block server shutdown.
     */
    private static final ExecutorService AI =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "telmelio-chess-ai"); t.setDaemon(true); return t;
            });

    public static boolean engaged(ServerPlayer player) {
        // True for any phase, including a finished game that has not been left yet.
        return SESS.containsKey(player.getUUID());
    }

    /** Ends the search, cancels any pending mob call and drops invites. Active sessions are kept. */
    public static void stopSearch(ServerPlayer player) {
        UUID id = player.getUUID();
        SEARCH.remove(id);
        MOB_CALL.remove(id);
        INV.remove(id);
        // Also removes this player as an inviter from every other player's pending invites.
        for (Map<UUID, Long> m : INV.values()) m.remove(id);
    }

    private ChessServer() {
    }

    // ---- board mobs (level by type, stake split into coins and loot) ----

    private static Mob spawn(RandomSource r, long now) {
        Mob m = new Mob();
        // Chance is configurable and defaults to 6%; a sheikh ignores its type's level and always
        // gets level 5.
        m.sheikh = r.nextDouble() < GameplayConfig.probability("ChessServer.randomThreshold01", 0.06);
        m.type = r.nextInt(MOB_TYPES);
        m.level = m.sheikh ? 5 : TYPE_LEVEL[m.type];
        // Log-uniform draw of the total stake value, in ItemValues.SCALE units, for the mob's
        // level.
        double target = switch (m.level) {
            case 1 -> DuelServer.logUniform(r, 20 * ItemValues.SCALE, 150 * ItemValues.SCALE);
            case 2 -> DuelServer.logUniform(r, 80 * ItemValues.SCALE, 500 * ItemValues.SCALE);
            case 3 -> DuelServer.logUniform(r, 250 * ItemValues.SCALE, 1400 * ItemValues.SCALE);
            case 4 -> DuelServer.logUniform(r, 700 * ItemValues.SCALE, 3500 * ItemValues.SCALE);
            default -> DuelServer.logUniform(r, 2500 * ItemValues.SCALE, 12000 * ItemValues.SCALE);
        };
        double coinV = target;
        // With a configurable chance (default half), one stack, or two with a further 30% chance,
        // replaces part of the coin stake.
        if (r.nextDouble() < GameplayConfig.probability("ChessServer.randomThreshold02", 0.5)) {          // loot
            int n = 1 + (r.nextDouble() < GameplayConfig.probability("ChessServer.randomThreshold03", 0.3) ? 1 : 0);
            for (int i = 0; i < n; i++) {
                // Each stack aims at 35% of the target but at least 15 SCALE; an empty pick is
                // skipped.
                ItemStack st = DuelServer.pickStack(r, Math.max(15 * ItemValues.SCALE, target * 0.35));
                if (st.isEmpty()) continue;
                int v = ItemValues.sellPrice(st, st.getCount());
                // A stack worth 90% or more of the coins still left is dropped, so the coin part
                // stays positive, e.g. coinV 200 skips any stack priced at 180 or more.
                if (v >= coinV * 0.9) continue;
                m.stacks.add(st);
                coinV -= v;
                m.value += v;
            }
        }
        // Coins are rounded to a step of 5, 25 or 100 SCALE by size and are at least one step;
        // e.g. coinV 437 SCALE uses step 25, round(17.48) = 17, giving 425 SCALE.
        int step = (int) (coinV < 100 * ItemValues.SCALE ? 5 * ItemValues.SCALE
                : coinV < 1000 * ItemValues.SCALE ? 25 * ItemValues.SCALE : 100 * ItemValues.SCALE);
        m.coins = (int) Math.max(step, Math.round(coinV / step) * step);
        m.value += m.coins;
        // Listed for 30 to 120 s after spawning.
        m.until = now + INVITE_MS + r.nextInt(90_000);
        // Chance that another player takes the mob first grows with value and is capped at 70%;
        // e.g. value 300 SCALE gives 0.35 + 0.15 = 0.5.
        double takeP = 0.35 + Math.min(0.35, m.value / (2000.0 * ItemValues.SCALE));
        // When taken, the moment falls uniformly between 8 s after spawn and the listing's end.
        m.takenAt = r.nextDouble() < takeP
                ? now + 8_000 + (long) (r.nextDouble() * (m.until - now - 8_000)) : Long.MAX_VALUE;
        return m;
    }

    /** Expire / replace vanished slots for this viewer and roll first fills. */
    private static Board board(ServerPlayer player) {
        // Mob lifecycle is driven lazily: every call expires and refills slots by wall-clock time,
        // so send and tick both advance the board.
        Board b = BOARDS.computeIfAbsent(player.getUUID(), k -> new Board());
        long now = System.currentTimeMillis();
        RandomSource r = player.getRandom();
        for (int i = 0; i < SLOTS; i++) {
            Mob m = b.mobs[i];
            if (m != null && (now >= m.until || now >= m.takenAt)) {
                b.mobs[i] = null;
                // A slot emptied by expiry or by being taken refills after 2 to 10 s.
                b.fillAt[i] = now + 2_000 + r.nextInt(8_000);
            } else if (m == null && (!b.init
                    ? r.nextDouble() < GameplayConfig.probability("ChessServer.randomThreshold04", 0.7)
                    : now >= b.fillAt[i])) {
                if (!b.init || b.fillAt[i] != 0) b.mobs[i] = spawn(r, now);
                if (b.mobs[i] == null) b.fillAt[i] = now + 1_000 + r.nextInt(6_000);
            }
        }
        b.init = true;
        return b;
    }

    // ---- action dispatch ----

    public static void action(ServerPlayer player, int action, int a, int b, String text) {
        UUID id = player.getUUID();
        Session ss = SESS.get(id);
        // While in a non-chess duel and without a chess session, only action 0 (refresh) and
        // action 9 (leave) get through; anything else stops searching.
        if (ss == null && DuelPvpServer.engaged(player) && action != 0 && action != 9) {
            stopSearch(player);
            send(player);
            return;
        }
        // Action codes as sent by the client; a and b carry numbers such as coins, flags, squares
        // or slots, and text carries a stake spec, a promotion piece or a player name.
        switch (action) {
            case 1 -> {
                // start searching (a == 1, outside a session) or stop
                if (ss != null || a != 1) {
                    SEARCH.remove(id);
                    MOB_CALL.remove(id);
                } else {
                    SEARCH.add(id);
                    MOB_CALL.put(id, System.currentTimeMillis() + 10_000 + player.getRandom().nextInt(20_000));
                }
            }
            case 2 -> pickMob(player, b);
            case 3 -> {
                if (ss != null && ss.phase == 1) offer(player, ss, a, text);
            }
            case 4 -> {
                if (ss != null && ss.phase == 1) ready(player, ss, a == 1);
            }
            case 5 -> {
                if (ss != null && ss.phase == 2) move(player, ss, a, b, text);
            }
            case 6 -> {
                // Resigning makes the opponent the winner.
                if (ss != null && ss.phase == 2) end(ss, color(ss, id) ^ 1, ST_RESIGN);
            }
            case 7 -> {
                if (ss != null && ss.phase == 2) offerDraw(player, ss);
            }
            case 8 -> {
                // Accepts only an offer pending from the opponent's color.
                if (ss != null && ss.phase == 2 && ss.drawOffer == (color(ss, id) ^ 1)) end(ss, -1, ST_AGREED);
            }
            case 9 -> leaveSession(player, false);
            case 10 -> invite(player, text);
            case 11 -> acceptInvite(player, text);
            case 12 -> declineInvite(player, text);
            default -> {}
        }
        send(player);
    }

    private static int color(Session ss, UUID id) {
        // Any id that does not match seat 0 maps to color 1.
        return ss.s[0] != null && id.equals(ss.s[0].id) ? 0 : 1;
    }

    private static void pickMob(ServerPlayer player, int slot) {
        if (DuelPvpServer.engaged(player) || SESS.containsKey(player.getUUID())
                || slot < 0 || slot >= SLOTS) return;
        Board b = board(player);
        Mob m = b.mobs[slot];
        // The slot may have expired or been taken since the client last saw the board, because
        // board() refreshes it first.
        if (m == null) {                       // slot is empty by now
            NOTE.put(player.getUUID(), NOTE_GONE);
            return;
        }
        b.mobs[slot] = null;
        // Picking the mob frees its slot, which refills 3 to 9 s later.
        b.fillAt[slot] = System.currentTimeMillis() + 3_000 + player.getRandom().nextInt(6_000);
        SEARCH.remove(player.getUUID());
        MOB_CALL.remove(player.getUUID());

        Session ss = new Session();
        ss.vsMob = true;
        ss.fee = GodServer.on(player, GodServer.NOFEE) ? 0 : FEE_MOB;
        Side me = human(player);
        Side sh = new Side();
        sh.mob = m;
        sh.coins = m.coins;
        // Mob stacks are copied so the session stake is independent of the board's Mob object.
        for (ItemStack st : m.stacks) sh.offer.add(st.copy());
        sh.value = m.value;
        // The mob's color is a coin flip; the player gets the other.
        int mc = player.getRandom().nextBoolean() ? 0 : 1;   // mob takes a color
        ss.mobColor = mc;
        ss.s[mc] = sh;
        ss.s[mc ^ 1] = me;
        mood(ss, MOOD_HELLO);
        SESS.put(player.getUUID(), ss);
    }

    private static Side human(ServerPlayer player) {
        Side s = new Side();
        s.id = player.getUUID();
        s.name = player.getName().getString();
        return s;
    }

    private static void mood(Session ss, int m) {
        ss.mood = m;
        ss.moodSeq++;
    }

    private static long mobLo(Mob m) {
        // A mob accepts a total stake from value up to 1.5 times value, e.g. value 400 accepts 400
        // to 600.
        return m.value;
    }

    private static long mobHi(Mob m) {
        return m.value * 3L / 2L;
    }

    // ---- negotiation ----

    private static void offer(ServerPlayer player, Session ss, int coins, String spec) {
        Side me = ss.s[color(ss, player.getUUID())];
        // Coins are clamped to the range from 0 to the player's current balance; the offer is
        // rebuilt from scratch on every call.
        me.coins = (int) Math.max(0, Math.min(coins, Coins.get(player)));
        me.slots.clear();
        me.offer.clear();
        me.value = me.coins;
        if (spec != null && !spec.isEmpty()) {
            Set<Integer> seen = new HashSet<>();
            // Spec is "slot:count" pairs separated by commas; malformed pairs, slots outside 0..35
            // or repeated, empty slots and items that fail canUpgrade are skipped, and parsing
            // stops at MAX_STACKS stacks.
            for (String part : spec.split(",")) {
                if (me.offer.size() >= MAX_STACKS) break;
                String[] kv = part.split(":");
                if (kv.length != 2) continue;
                int sl, n;
                try {
                    sl = Integer.parseInt(kv[0].trim());
                    n = Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (sl < 0 || sl >= 36 || !seen.add(sl)) continue;
                ItemStack st = player.getInventory().getItem(sl);
                if (st.isEmpty() || !ItemValues.canUpgrade(st.getItem())) continue;
                // Count is clamped to the range from 1 to the stack size, so "4:0" stakes one
                // item.
                n = Math.max(1, Math.min(n, st.getCount()));
                me.slots.add(sl);
                me.offer.add(st.copyWithCount(n));
                me.value += ItemValues.sellPrice(st, n);
            }
        }
        // Any change to an offer withdraws this side's readiness.
        me.ready = false;

        Side op = ss.s[color(ss, player.getUUID()) ^ 1];
        if (ss.vsMob) {
            Mob m = op.mob;
            // The mob's readiness is fully determined by whether the new total lies inside its
            // range.
            boolean ok = me.value >= mobLo(m) && me.value <= mobHi(m);
            op.ready = ok;
            mood(ss, ok ? MOOD_DEAL : (me.value < mobLo(m) ? MOOD_LOW : MOOD_HIGH));
        } else {
            // In PvP a changed offer also cancels the other player's acceptance, so nobody is held
            // to terms they did not see.
            op.ready = false;
            pushOther(ss, player.getUUID());
        }
    }

    private static void ready(ServerPlayer player, Session ss, boolean yes) {
        Side me = ss.s[color(ss, player.getUUID())];
        me.ready = yes;
        Side op = ss.s[color(ss, player.getUUID()) ^ 1];
        // Against a mob, readying with an out-of-range stake is refused and answered with a
        // too-low or too-high mood.
        if (ss.vsMob && yes && !op.ready) {
            mood(ss, me.value < mobLo(op.mob) ? MOOD_LOW : MOOD_HIGH);
            me.ready = false;
            return;
        }
        if (me.ready && op.ready) start(player.level().getServer(), ss);
        else if (!ss.vsMob) pushOther(ss, player.getUUID());
    }

    /** Re-check escrow + inventory right before committing. */
    private static int check(ServerPlayer player, Side sd) {
        // Return value is a NOTE code, or 0 when the staked coins and items are still present in
        // the exact slots offered.
        if (sd.coins > 0 && Coins.locked(player)) return NOTE_LOCKED;
        if (Coins.get(player) < sd.coins) return NOTE_STAKE;
        for (int i = 0; i < sd.offer.size(); i++) {
            ItemStack inv = player.getInventory().getItem(sd.slots.get(i));
            ItemStack want = sd.offer.get(i);
            if (!ItemStack.isSameItemSameComponents(inv, want) || inv.getCount() < want.getCount())
                return NOTE_STAKE;
        }
        return 0;
    }

    private static void start(MinecraftServer server, Session ss) {
        if (server == null) return;
        ServerPlayer[] pl = new ServerPlayer[2];
        // First pass only validates every human seat, so no stake is taken while another seat
        // could still fail the check.
        for (int c = 0; c < 2; c++) {
            Side sd = ss.s[c];
            if (sd.mob != null) continue;
            pl[c] = server.getPlayerList().getPlayer(sd.id);
            int bad = pl[c] == null ? NOTE_LEFT : check(pl[c], sd);
            if (bad != 0) {
                for (Side x : ss.s) x.ready = false;
                if (pl[c] != null) NOTE.put(sd.id, bad);
                Side o = ss.s[c ^ 1];
                if (o.mob == null) NOTE.put(o.id, NOTE_STAKE);
                if (ss.vsMob) {
                    // Only the human must ready again, since the mob's terms did not change.
                    ss.s[ss.mobColor].ready = true;   // the mob's side of the deal still stands
                    mood(ss, MOOD_LOW);
                }
                pushAll(server, ss);
                return;
            }
        }
        // Second pass moves stakes into escrow; mob stakes are copied and not taken from anywhere.
        for (int c = 0; c < 2; c++) {
            Side sd = ss.s[c];
            if (sd.mob != null) {
                sd.heldCoins = sd.coins;
                for (ItemStack st : sd.offer) sd.held.add(st.copy());
                continue;
            }
            // If spending fails, seats earlier in this loop get back what they had already
            // escrowed, and the deal returns to negotiation.
            if (sd.coins > 0 && !Coins.spend(pl[c], sd.coins)) {
                for (int k = 0; k < c; k++) {
                    Side x = ss.s[k];
                    if (x.mob == null && pl[k] != null) {
                        Coins.refund(pl[k], x.heldCoins);
                        for (ItemStack st : x.held) Give.give(pl[k], st, st.getCount());
                    }
                    x.heldCoins = 0;
                    x.held.clear();
                }
                for (Side x : ss.s) x.ready = false;
                NOTE.put(sd.id, NOTE_STAKE);
                Side o = ss.s[c ^ 1];
                if (o.mob == null) NOTE.put(o.id, NOTE_STAKE);
                if (ss.vsMob) ss.s[ss.mobColor].ready = true;
                pushAll(server, ss);
                return;
            }
            sd.heldCoins = sd.coins;
            for (int i = 0; i < sd.offer.size(); i++) {
                // Items are taken by shrinking the live inventory stack, and the held copy keeps
                // the staked count.
                ItemStack inv = pl[c].getInventory().getItem(sd.slots.get(i));
                sd.held.add(inv.copyWithCount(sd.offer.get(i).getCount()));
                inv.shrink(sd.offer.get(i).getCount());
            }
            pl[c].getInventory().setChanged();
        }
        ss.phase = 2;
        ss.pos = Chess.start();
        // Start position is recorded so that returning to it counts toward repetition.
        ss.hist.add(ss.pos.key());
        long clk = ss.vsMob ? CLOCK_MOB : CLOCK_PVP;   // ms
        ss.clock[0] = clk;
        ss.clock[1] = clk;
        ss.turnStart = System.currentTimeMillis();
        if (ss.vsMob) mood(ss, MOOD_THINK);
        // Has an effect only when the mob plays color 0, the side to move in the start position.
        scheduleMob(server, ss);
        pushAll(server, ss);
    }

    // ---- play ----

    private static void move(ServerPlayer player, Session ss, int from, int to, String promo) {
        int me = color(ss, player.getUUID());
        // Ignored unless it is this player's turn and both squares are within 0..63.
        if (ss.pos.side != me || from < 0 || from > 63 || to < 0 || to > 63) return;
        int pr = 0;
        if (promo != null && !promo.isEmpty()) {
            // Promotion piece codes: 'n', 'b' and 'r' map to 2, 3 and 4, and any other first
            // character maps to 5.
            pr = switch (promo.charAt(0)) {
                case 'n' -> 2;
                case 'b' -> 3;
                case 'r' -> 4;
                default -> 5;
            };
        }
        int m = ss.pos.find(from, to, pr);
        if (m < 0) return;      // not a legal move in this position
        play(player.level().getServer(), ss, m);
    }

    private static void play(MinecraftServer server, Session ss, int m) {
        long now = System.currentTimeMillis();
        int mover = ss.pos.side;
        // Thinking time is charged on move; a move arriving after the clock hits 0 is not played
        // and the mover loses on time.
        ss.clock[mover] -= now - ss.turnStart;
        if (ss.clock[mover] <= 0) {
            ss.clock[mover] = 0;
            flag(ss, mover);
            return;
        }
        // PvP increment is added after the deduction, e.g. 10 s left, 4 s spent, gives 6 s plus 3
        // s = 9 s.
        if (!ss.vsMob) ss.clock[mover] += INC_PVP;
        ss.turnStart = now;
        // SAN is built before make, since it is derived from the position before the move.
        ss.moves.add(ss.pos.san(m));
        int cap = ss.pos.make(m);
        ss.lastFrom = Chess.from(m);
        ss.lastTo = Chess.to(m);
        ss.hist.add(ss.pos.key());
        // A draw offer by the player who just moved stays open.
        if (ss.drawOffer == (mover ^ 1)) ss.drawOffer = -1;   // moving declines the opponent's offer

        boolean check = ss.pos.inCheck();
        if (ss.vsMob) {
            // Mob mood reacts to giving check or to a capture result whose magnitude is at least
            // 2, and to losing such a piece itself.
            if (mover == ss.mobColor) {
                if (check) mood(ss, MOOD_CHECK);
                else if (cap != 0 && Math.abs(cap) >= 2) mood(ss, MOOD_CAPTURE);
            } else if (cap != 0 && Math.abs(cap) >= 2) mood(ss, MOOD_LOST);
        }

        int[] legal = ss.pos.legal();
        if (legal.length == 0) {
            // With no legal replies, a check means the mover delivered mate and wins; otherwise it
            // is stalemate.
            end(ss, check ? mover : -1, check ? ST_MATE : ST_STALEMATE);
            return;
        }
        // half counts half-moves since the last capture or pawn move, so 100 means fifty full
        // moves.
        if (ss.pos.half >= 100) {
            end(ss, -1, ST_FIFTY);
            return;
        }
        long k = ss.pos.key();
        int rep = 0;
        // hist already includes the current position, so a count of 3 means this position has now
        // occurred three times.
        for (long h : ss.hist) if (h == k) rep++;
        if (rep >= 3) {
            end(ss, -1, ST_REPEAT);
            return;
        }
        if (ss.pos.insufficient()) {
            end(ss, -1, ST_MATERIAL);
            return;
        }
        scheduleMob(server, ss);
        pushAll(server, ss);
    }

    private static void scheduleMob(MinecraftServer server, Session ss) {
        // Does nothing unless the game is running against a mob and it is the mob's move.
        if (!ss.vsMob || ss.phase != 2 || ss.pos.side != ss.mobColor) return;
        Side hum = ss.s[ss.mobColor ^ 1];
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(hum.id);
        // GodServer.win flags a player the mob plays weaker against.
        boolean weak = p != null && GodServer.win(p);     // mob plays weaker for this player
        int level = ss.s[ss.mobColor].mob.level;
        // The AI thread gets its own copy of the position, so play on the server thread never
        // shares it.
        Chess snap = ss.pos.copy();
        long seed = System.nanoTime();
        ss.think = AI.submit(() -> ChessAI.pick(snap, level, weak, seed));
        Random r = new Random(seed);
        // The same seed drives a move delay of 500 ms plus up to 400 + 350 per level ms; level 5
        // waits between 500 and 2649 ms even when the search finishes sooner.
        ss.thinkAt = System.currentTimeMillis() + 500 + r.nextInt(400 + level * 350);
    }

    private static void offerDraw(ServerPlayer player, Session ss) {
        int me = color(ss, player.getUUID());
        // Offering while the opponent has an offer pending accepts it.
        if (ss.drawOffer == (me ^ 1)) {            // they offered first → this accepts
            end(ss, -1, ST_AGREED);
            return;
        }
        if (ss.vsMob) {
            if (ss.drawAsks >= 3) {                 // mob stops listening after three asks
                mood(ss, MOOD_NO_DRAW);
                return;
            }
            ss.drawAsks++;
            boolean god = GodServer.win(player);
            int ev = ChessAI.evalFor(ss.pos, ss.mobColor);   // mob's view
            // accepts when well behind, or in a level position late in the game
            if (!god && ev >= -150 && (ss.moves.size() <= 60 || Math.abs(ev) >= 40)) {
                mood(ss, MOOD_NO_DRAW);
            } else {
                mood(ss, MOOD_DRAW);
                end(ss, -1, ST_AGREED);
            }
        } else {
            // PvP offers stay open until the offerer's opponent moves, accepts or the game ends.
            ss.drawOffer = me;
            pushOther(ss, player.getUUID());
        }
    }

    // ---- time & end ----

    private static void flag(Session ss, int loser) {
        // Running out of time loses only if the opponent still has mating material; otherwise it
        // is a draw.
        if (ss.pos.canMate(loser ^ 1)) end(ss, loser ^ 1, ST_TIME);
        else end(ss, -1, ST_TIME);                 // opponent can't mate: draw
    }

    private static void end(Session ss, int winner, int status) {
        // Only a running game can end, so later calls such as a flag after a resign change
        // nothing.
        if (ss.phase != 2) return;
        ss.phase = 3;
        ss.status = status;
        ss.winner = winner;
        ss.drawOffer = -1;
        if (ss.think != null) {
            // A pending AI search is cancelled so no move can be played after the end.
            ss.think.cancel(true);
            ss.think = null;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (int c = 0; c < 2; c++) {
            Side sd = ss.s[c];
            Side op = ss.s[c ^ 1];
            // Only human seats whose player is online are paid here; a mob seat is never paid.
            if (sd.mob != null) continue;
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(sd.id);
            if (p == null) continue;
            if (winner == -1) {                    // draw: everything comes home
                if (sd.heldCoins > 0) Coins.refund(p, sd.heldCoins);
                for (ItemStack st : sd.held) Give.give(p, st, st.getCount());
                continue;
            }
            if (winner == c) {
                long gain = 0;
                // The winner first gets their own escrow back in full, then the opponent's stake
                // less the fee.
                if (sd.heldCoins > 0) Coins.refund(p, sd.heldCoins);
                for (ItemStack st : sd.held) Give.give(p, st, st.getCount());
                // Coins are floored after the fee, e.g. 1000 held with a 0.15 fee pays 850.
                long oc = (long) Math.floor(op.heldCoins * (1 - ss.fee));
                if (oc > 0) Coins.add(p, oc);
                gain += oc;
                for (ItemStack st : op.held) {
                    // Each stack is cut by the fee but keeps at least one item, e.g. 10 items at
                    // 0.15 give 8, and 1 item gives 1.
                    int n = ss.fee <= 0 ? st.getCount()
                            : Math.max(1, (int) Math.floor(st.getCount() * (1 - ss.fee)));
                    Give.give(p, st, n);
                    gain += ItemValues.sellPrice(st, n);
                }
                ss.reward[c] = gain;
            } else {
                // A loser's reward is minus the value they offered, which counts items at sell
                // price.
                ss.reward[c] = -sd.value;
            }
        }
        if (ss.vsMob) mood(ss, winner == -1 ? MOOD_DRAW : (winner == ss.mobColor ? MOOD_WIN : MOOD_LOSE));
        if (server != null) pushAll(server, ss);
    }

    /** Leaves the session. Mid-game only a disconnect counts, and it loses the game. */
    private static void leaveSession(ServerPlayer player, boolean disconnect) {
        UUID id = player.getUUID();
        Session ss = SESS.get(id);
        if (ss == null) return;
        int me = color(ss, id);
        Side op = ss.s[me ^ 1];
        if (ss.phase == 2) {
            // A voluntary leave mid-game is ignored; a disconnect is a loss and moves the phase to
            // 3, so the block below is skipped.
            if (!disconnect) return;
            end(ss, me ^ 1, ST_LEFT);
        }
        // Leaving during PvP negotiation dissolves the session for both players; in phase 3 only
        // the leaver's entry goes.
        if (ss.phase == 1 && op.mob == null) {
            // tell the other player the deal is off
            SESS.remove(op.id);
            NOTE.put(op.id, NOTE_LEFT);
            ServerPlayer o2 = player.level().getServer() == null ? null
                    : player.level().getServer().getPlayerList().getPlayer(op.id);
            if (o2 != null) send(o2);
        }
        SESS.remove(id);
    }

    // ---- PvP plumbing ----

    private static ServerPlayer byName(ServerPlayer player, String name) {
        if (name == null || name.isEmpty() || player.level().getServer() == null) return null;
        return player.level().getServer().getPlayerList().getPlayerByName(name);
    }

    private static void invite(ServerPlayer player, String name) {
        ServerPlayer t = byName(player, name);
        // Only a player who is searching and in no duel or session can be invited, and the inviter
        // must be free too.
        if (t == null || t == player || DuelPvpServer.engaged(player) || DuelPvpServer.engaged(t)
                || !SEARCH.contains(t.getUUID()) || SESS.containsKey(t.getUUID())
                || SESS.containsKey(player.getUUID())) {
            NOTE.put(player.getUUID(), NOTE_BUSY);
            return;
        }
        // A repeat invite from the same player refreshes its 30 s expiry.
        INV.computeIfAbsent(t.getUUID(), k -> new LinkedHashMap<>())
                .put(player.getUUID(), System.currentTimeMillis() + INVITE_MS);
        NOTE.put(player.getUUID(), NOTE_SENT);
        NOTE.put(t.getUUID(), NOTE_INVITE);
        send(t);
    }

    private static void acceptInvite(ServerPlayer player, String name) {
        ServerPlayer f = byName(player, name);
        Map<UUID, Long> mine = INV.get(player.getUUID());
        // name is the inviter; an expired or missing invite is discarded and answered with
        // NOTE_BUSY.
        Long exp = f == null || mine == null ? null : mine.get(f.getUUID());
        if (f == null || DuelPvpServer.engaged(player) || DuelPvpServer.engaged(f) || exp == null
                || exp < System.currentTimeMillis() || SESS.containsKey(f.getUUID())
                || SESS.containsKey(player.getUUID())) {
            if (mine != null && f != null) mine.remove(f.getUUID());
            NOTE.put(player.getUUID(), NOTE_BUSY);
            return;
        }
        // Accepting clears every pending invite of both players and takes both out of the search.
        INV.remove(player.getUUID());
        INV.remove(f.getUUID());
        SEARCH.remove(player.getUUID());
        SEARCH.remove(f.getUUID());
        Session ss = new Session();
        // The fee is waived if either player has NOFEE.
        ss.fee = GodServer.on(player, GodServer.NOFEE) || GodServer.on(f, GodServer.NOFEE) ? 0 : FEE_PVP;
        int c = player.getRandom().nextBoolean() ? 0 : 1;   // random colors
        ss.s[c] = human(player);
        ss.s[c ^ 1] = human(f);
        SESS.put(player.getUUID(), ss);
        SESS.put(f.getUUID(), ss);
        send(f);
    }

    private static void declineInvite(ServerPlayer player, String name) {
        ServerPlayer f = byName(player, name);
        Map<UUID, Long> mine = INV.get(player.getUUID());
        if (mine == null || f == null) return;
        // Only a pending invite triggers the declined notice to the inviter.
        if (mine.remove(f.getUUID()) != null) {
            NOTE.put(f.getUUID(), NOTE_DECLINED);
            send(f);
        }
    }

    /** Fires due mob challenges, runs the clocks and plays finished AI moves. */
    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        if (!MOB_CALL.isEmpty()) {
            // Iterates over a copy, since pickMob and rescheduling change MOB_CALL while looping.
            for (UUID u : new ArrayList<>(MOB_CALL.keySet())) {
                Long at = MOB_CALL.get(u);
                if (at == null || now < at) continue;
                MOB_CALL.remove(u);
                ServerPlayer pl = server.getPlayerList().getPlayer(u);
                if (pl != null && SEARCH.contains(u) && !SESS.containsKey(u)) {
                    Board b = board(pl);
                    List<Integer> free = new ArrayList<>();
                    for (int i = 0; i < SLOTS; i++) {
                        // Only mobs worth at most three times the player's coins plus 50 SCALE are
                        // offered, e.g. 100 SCALE in coins allows mobs up to 350 SCALE.
                        if (b.mobs[i] != null
                                && b.mobs[i].value <= Coins.get(pl) * 3 + 50 * ItemValues.SCALE) free.add(i);
                    }
                    if (free.isEmpty()) {
                        // With no affordable mob, the challenge is retried 8 to 18 s later.
                        MOB_CALL.put(u, now + 8_000 + pl.getRandom().nextInt(10_000));
                        continue;
                    }
                    int slot = free.get(pl.getRandom().nextInt(free.size()));
                    pickMob(pl, slot);
                    PlayerMessages.display(pl,
                            Component.translatable("No players found, but a mob challenged you!"), true);
                    send(pl);
                }
            }
        }
        if (SESS.isEmpty()) return;
        // Copy of the values, since a PvP session appears twice in SESS and end may alter
        // sessions.
        for (Session ss : new HashSet<>(SESS.values())) {
            if (ss.phase != 2) continue;
            int side = ss.pos.side;
            // Flags a player whose clock runs out while waiting, without needing a move to arrive.
            if (ss.clock[side] - (now - ss.turnStart) <= 0) {
                ss.clock[side] = 0;
                flag(ss, side);
                continue;
            }
            // The mob moves only after its search finishes and the delay from scheduleMob has
            // passed.
            if (ss.vsMob && side == ss.mobColor && ss.think != null && ss.think.isDone()
                    && now >= ss.thinkAt) {
                int m;
                try {
                    m = ss.think.get();
                } catch (Exception e) {
                    m = -1;
                }
                ss.think = null;
                int[] legal = ss.pos.legal();
                boolean ok = false;
                for (int x : legal) if (x == m) ok = true;
                // A failed or illegal AI result falls back to the first legal move; play then
                // reschedules the AI as needed.
                if (!ok && legal.length > 0) m = legal[0];   // fall back to the first legal move
                if (legal.length > 0) play(server, ss, m);
            }
        }
    }

    public static void leave(ServerPlayer player) {
        // Full cleanup on disconnect, counted as a loss mid-game through leaveSession.
        UUID id = player.getUUID();
        SEARCH.remove(id);
        MOB_CALL.remove(id);
        INV.remove(id);
        for (Map<UUID, Long> m : INV.values()) m.remove(id);
        leaveSession(player, true);
        BOARDS.remove(id);
        NOTE.remove(id);
    }

    // ---- sync ----

    private static void pushOther(Session ss, UUID me) {
        // Refreshes every human seat except the acting one, whose refresh comes from the action
        // handler.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (Side sd : ss.s) {
            if (sd.mob != null || sd.id.equals(me)) continue;
            ServerPlayer o = server.getPlayerList().getPlayer(sd.id);
            if (o != null) send(o);
        }
    }

    private static void pushAll(MinecraftServer server, Session ss) {
        for (Side sd : ss.s) {
            if (sd.mob != null) continue;
            ServerPlayer o = server.getPlayerList().getPlayer(sd.id);
            if (o != null) send(o);
        }
    }

    /**
     * Four ints per seat (coins, value capped at Integer.MAX_VALUE, ready flag, stack count) and
     * then the stacks; once the game starts the escrowed amounts are sent in place of the offer.
     */
    private static void addSide(List<Integer> ints, List<ItemStack> stacks, Side sd, boolean held) {
        List<ItemStack> l = held ? sd.held : sd.offer;
        ints.add(held ? sd.heldCoins : sd.coins);
        ints.add((int) Math.min(Integer.MAX_VALUE, sd.value));
        ints.add(sd.ready ? 1 : 0);
        ints.add(l.size());
        for (ItemStack st : l) stacks.add(st.copy());
    }

    /** Per-viewer snapshot: board mobs, other entrants, pending invites, and this seat. */
    public static void send(ServerPlayer player) {
        // The client reads these lists by position, so the order of each add here is the wire
        // format and must match the client.
        UUID id = player.getUUID();
        Session ss = SESS.get(id);
        List<Integer> ints = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<ItemStack> stacks = new ArrayList<>();
        // Removed as it is read, so each notice reaches the client once.
        Integer note = NOTE.remove(id);
        ints.add(ss == null ? 0 : ss.phase);
        ints.add(SEARCH.contains(id) ? 1 : 0);
        ints.add(note == null ? 0 : note);

        // Building the snapshot also refreshes this viewer's board.
        Board b = board(player);
        long now = System.currentTimeMillis();
        for (int i = 0; i < SLOTS; i++) {
            Mob m = b.mobs[i];
            if (m == null) {
                ints.add(0);
                continue;
            }
            ints.add(1);
            ints.add(m.type);
            ints.add(m.sheikh ? 1 : 0);
            ints.add(m.level);
            ints.add(m.coins);
            ints.add(m.value);
            // Seconds left before the mob leaves, floored and never negative.
            ints.add((int) Math.max(0, (m.until - now) / 1000));
            ints.add(m.stacks.size());
            for (ItemStack st : m.stacks) stacks.add(st.copy());
        }

        List<String> players = new ArrayList<>();
        if (player.level().getServer() != null) {
            for (UUID u : SEARCH) {
                // Lists up to 20 other searching players who are online and not already in a
                // session.
                if (u.equals(id) || SESS.containsKey(u)) continue;
                ServerPlayer o = player.level().getServer().getPlayerList().getPlayer(u);
                if (o != null && players.size() < 20) players.add(o.getName().getString());
            }
        }
        ints.add(players.size());
        texts.addAll(players);
        List<String> inv = new ArrayList<>();
        Map<UUID, Long> mine = INV.get(id);
        if (mine != null && player.level().getServer() != null) {
            // Expired invites are pruned here; up to 6 live inviters are listed.
            mine.values().removeIf(t -> t < now);
            for (UUID u : mine.keySet()) {
                ServerPlayer o = player.level().getServer().getPlayerList().getPlayer(u);
                if (o != null && !SESS.containsKey(u) && inv.size() < 6) inv.add(o.getName().getString());
            }
        }
        ints.add(inv.size());
        texts.addAll(inv);

        if (ss != null) {
            int me = color(ss, id);
            Side mobSide = ss.vsMob ? ss.s[ss.mobColor] : null;
            ints.add(me);
            ints.add(ss.vsMob ? 1 : 0);
            ints.add(mobSide != null ? mobSide.mob.type : 0);
            ints.add(mobSide != null && mobSide.mob.sheikh ? 1 : 0);
            ints.add(mobSide != null ? mobSide.mob.level : 0);
            ints.add(ss.status);
            ints.add(ss.winner);
            // Reward is clamped into int range for the wire.
            ints.add((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, ss.reward[me])));
            ints.add(ss.mood);
            ints.add(ss.moodSeq);
            ints.add((int) Math.round(ss.fee * 100));
            ints.add(mobSide != null ? (int) mobLo(mobSide.mob) : 0);
            ints.add(mobSide != null ? (int) Math.min(Integer.MAX_VALUE, mobHi(mobSide.mob)) : 0);
            for (int c = 0; c < 2; c++) addSide(ints, stacks, ss.s[c], ss.phase >= 2);
            texts.add(ss.s[0].name);
            texts.add(ss.s[1].name);
            if (ss.phase >= 2) {
                for (int i = 0; i < 64; i++) ints.add(ss.pos.b[i]);
                ints.add(ss.pos.side);
                ints.add(ss.pos.castle);
                ints.add(ss.pos.ep);
                ints.add(ss.pos.half);
                ints.add(ss.lastFrom);
                ints.add(ss.lastTo);
                for (int c = 0; c < 2; c++) {
                    // The side to move has its running time subtracted, so the client sees a live
                    // clock.
                    long left = ss.clock[c]
                            - (ss.phase == 2 && ss.pos.side == c ? now - ss.turnStart : 0);
                    ints.add((int) Math.max(0, left));
                }
                ints.add(ss.drawOffer);
                // Sends at most the last 80 SAN moves along with the total count, so the client
                // can number them.
                int from = Math.max(0, ss.moves.size() - 80);
                ints.add(ss.moves.size());
                ints.add(ss.moves.size() - from);
                for (int i = from; i < ss.moves.size(); i++) texts.add(ss.moves.get(i));
            }
        }

        PacketDistributor.sendToPlayer(player,
                new ExtraStatePayload(FEATURE, ints, texts, stacks));
    }
}
