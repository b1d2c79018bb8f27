/*
 * Runs two-seat card tables on the server for 21, Texas Hold'em and Durak. A player either queues
 * for an opponent or asks for a computer-controlled mob, and each game lives in one Sess object
 * that is stored under every seated human's UUID. action() turns client requests into queue
 * changes or game moves, start() takes both stakes and deals, the per-game act methods change the
 * session, and end/endPoker work out final amounts that finish() pays back through Coins. tick()
 * drives everything time-based: it seats mobs for searches that waited too long, plays mob turns
 * and forces a default move when a human's turn timer runs out. After each change, send() packs
 * the whole table into an ExtraStatePayload of integer and string lists for each player.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Card games at tables: 21, Texas Hold'em and Durak, against another player or a mob.
 * Stakes are escrowed when a game starts and paid out when it ends; the winner's take
 * is reduced by a 5% cut in PvP and by 10% against a mob.
 */
public final class CardServer {
    private CardServer() {}

    /**
     * Feature id put on every outgoing ExtraStatePayload so the client can route the state to the
     * card screen.
     */
    public static final int FEATURE = 15;
    /**
     * Game ids come from the client's a argument. Queueing rejects anything outside 0..2, and the
     * init, act, mob and timeout dispatches treat any value other than G21 and POKER as Durak.
     */
    public static final int G21 = 0;
    public static final int POKER = 1;
    public static final int DURAK = 2;

    static final double FEE_MOB = 0.10;
    static final double FEE_PVP = 0.05;
    /**
     * Length of a human turn. When it passes, tick() plays a default move for that player.
     */
    static final long TURN_MS = 40_000;
    /**
     * parse() rejects any stake below this, scaled by ItemValues.SCALE.
     */
    static final long MIN_STAKE = (long) (10.0 * ItemValues.SCALE);
    /**
     * Display names for the mob seat, one picked at random with the session's Random.
     */
    static final String[] MOB_NAMES = {"Zombie", "Skeleton", "Creeper", "Villager", "Witch",
            "Piglin", "Enderman", "Pillager", "Drowned", "Wandering Trader"};

    /**
     * A queue entry. mobAt is the absolute millisecond time at which tick() seats a mob, and since
     * is used only to show elapsed seconds.
     */
    static final class Search {
        int game;
        long stake;
        long mobAt;
        long since;
    }

    /**
     * One table. Both seats are indexed 0 and 1, and the same instance is stored in SESS under
     * each human's UUID, so a change made for one player is seen by the other.
     */
    static final class Sess {
        int game;
        int phase = 1;            // 1 live, 2 over
        int turn;
        int winner = -2;          // -2 running, -1 draw, else side index
        int mob = -1;             // side that is the AI, -1 none
        /**
         * For a mob game id[1] stays null, which is why several loops skip null ids.
         */
        final UUID[] id = new UUID[2];
        final String[] name = new String[2];
        /**
         * Stake paid by each side; in poker it is also each side's starting stack.
         */
        long stake;               // per side
        /**
         * deadline applies to human turns and mobAt to mob turns; nextTurn resets both on every
         * turn change.
         */
        long deadline;
        long mobAt;
        String result = "";
        /**
         * Seeded once per session and used for shuffles, seating, mob names, mob timing and mob
         * decisions.
         */
        final Random r;
        /**
         * draw() takes from index 0. In Durak the last element is the face-up trump card, so it is
         * drawn last.
         */
        final List<Integer> deck = new ArrayList<>();
        final List<List<Integer>> hand = List.of(new ArrayList<>(), new ArrayList<>());
        /**
         * Set by finish() to the final amount minus the stake; send() reports the entry for the
         * viewing seat.
         */
        final long[] net = new long[2];

        // 21
        int banker;

        int lucky = -1;           // side the Fortune rigs in their favour (-1 none)

        // poker
        int dealer;
        /**
         * 0 pre-flop, 1 flop, 2 turn, 3 river. 4 means the board was run out or the river is
         * finished and a showdown happened.
         */
        int street;
        /**
         * The big blind. It is also the minimum raise size that lastRaise returns to at the start
         * of every street.
         */
        long bb;
        /**
         * Largest raise increment on the current street. A minimum raise has to match it.
         */
        long lastRaise;
        /**
         * stack holds chips not yet committed, bet holds what was put in on this street, and put
         * holds the total committed over the hand, which forms the pot.
         */
        final long[] stack = new long[2];
        final long[] bet = new long[2];
        final long[] put = new long[2];
        /**
         * Cleared at every new street. A raise clears the opponent's flag so they must respond.
         */
        final boolean[] acted = new boolean[2];
        final List<Integer> board = new ArrayList<>();
        /**
         * Once true, send() shows the opponent's hole cards.
         */
        boolean showdown;
        /**
         * Hand category for each side, taken from best() >> 40 at showdown; -1 until then.
         */
        final int[] combo = {-1, -1};

        // durak
        int trump;
        /**
         * Stays -1 outside Durak.
         */
        int trumpCard = -1;
        int attacker;
        /**
         * Largest number of attack pairs allowed this round: min(6, defender's hand size), fixed
         * when the round starts.
         */
        int limit;
        final List<int[]> table = new ArrayList<>(); // {attack, beat or -1}

        Sess(long seed) {
            this.r = new Random(seed);
        }

        /**
         * Only valid because there are always exactly two seats, 0 and 1.
         */
        int other(int i) {
            return 1 - i;
        }

        /**
         * With mob at -1 no side matches, so human-only games never take the mob path.
         */
        boolean isMob(int i) {
            return i == mob;
        }
    }

    /**
     * Entries remain after a game ends (phase 2), so send() keeps showing the result. They are
     * removed only when that player leaves or sends action 12, and each player's entry is removed
     * on its own.
     */
    private static final Map<UUID, Sess> SESS = new HashMap<>();
    /**
     * Insertion order means action 1 matches the longest-waiting compatible searcher first.
     */
    private static final Map<UUID, Search> SEARCH = new LinkedHashMap<>();
    /**
     * Cached so finish() can look up online players. Every entry point overwrites it with the
     * server it was given.
     */
    private static MinecraftServer SERVER;

    // ---- card helpers ----

    static int rank(int c) {
        // Cards are encoded as rank * 4 + suit, with ranks 2..14 and 14 as the ace (score21 and
        // the wheel check rely on this). For example card 57 has rank 57 >> 2 = 14 and suit 57 & 3
        // = 1.
        return c >> 2;
    }

    static int suit(int c) {
        return c & 3;
    }

    // ---- entry point ----

    public static void action(ServerPlayer p, int action, int a, int b, String text) {
        // Dispatch codes: 1 queues for a human opponent, 2 starts a mob game at once, 12 leaves,
        // and any other code is a move in the current session. A successful move pushes state to
        // both seats and returns. Every other path falls through to send(p), so the requester
        // always gets a fresh snapshot, even after a rejected move.
        MinecraftServer server = p.level().getServer();
        if (server == null) return;
        SERVER = server;
        UUID id = p.getUUID();
        Sess ss = SESS.get(id);

        switch (action) {
            case 1 -> {
                // A seated player cannot queue. A second action 1 while searching removes the
                // search (remove returns non-null), so the same request cancels the queue.
                if (ss != null || SEARCH.remove(id) != null) break;
                // Checks the stake against the minimum and the player's balance before the game id
                // is checked, and shows the player any rejection message.
                long stake = parse(p, text);
                if (stake < 0 || a < 0 || a > 2) break;
                // Iterates over a copy because entries are removed inside the loop. Searchers who
                // have gone offline are purged as they are found.
                for (var e : new ArrayList<>(SEARCH.entrySet())) {
                    if (e.getValue().game != a || e.getKey().equals(id)) continue;
                    ServerPlayer o = server.getPlayerList().getPlayer(e.getKey());
                    if (o == null) { SEARCH.remove(e.getKey()); continue; }
                    // Both play for the lower offer; for example, offers of 500 and 300 give a
                    // game for 300 each.
                    long st = Math.min(stake, e.getValue().stake);
                    SEARCH.remove(e.getKey());
                    // The waiting player goes first in the start() call, but start() then
                    // randomises the seats.
                    start(server, a, st, o, p);
                    return;
                }
                Search sr = new Search();
                sr.game = a;
                sr.stake = stake;
                sr.since = System.currentTimeMillis();
                // The mob arrives between 10 and about 25 seconds after queueing: 10_000 ms plus
                // up to 14_999.
                sr.mobAt = sr.since + 10_000 + p.getRandom().nextInt(15000);
                SEARCH.put(id, sr);
                PlayerMessages.display(p, Component.translatable(
                        "Searching for an opponent... A mob may challenge you if nobody comes."), true);
            }
            case 2 -> {
                if (ss != null) break;
                long stake = parse(p, text);
                if (stake < 0 || a < 0 || a > 2) break;
                SEARCH.remove(id);
                start(server, a, stake, p, null);
                return;
            }
            case 12 -> {
                SEARCH.remove(id);
                if (ss != null) {
                    // A live game is forfeited to the opponent first. After that only this
                    // player's mapping is dropped, and the opponent still sees the finished table.
                    if (ss.phase == 1) forfeit(server, ss, side(ss, id));
                    SESS.remove(id);
                }
            }
            default -> {
                if (ss == null || ss.phase != 1) break;
                int me = side(ss, id);
                // play() returns false for illegal or out-of-turn moves. The request then falls
                // through to send(p) so the client resyncs.
                if (me >= 0 && play(ss, me, action, a)) {
                    pushAll(server, ss);
                    return;
                }
            }
        }
        send(p);
    }

    /**
     * Any parse failure, including a null text, which throws on trim() and is caught, becomes -1.
     * The returned -1 tells the caller the stake was rejected. The balance is checked only here,
     * and start() pays the stake again separately.
     */
    private static long parse(ServerPlayer p, String s) {
        long v;
        try {
            v = Long.parseLong(s.trim());
        } catch (Exception e) {
            v = -1;
        }
        if (v < MIN_STAKE) {
            PlayerMessages.display(p, Component.translatable("Minimum stake: %s coins", MIN_STAKE), true);
            return -1;
        }
        if (Coins.get(p) < v) {
            PlayerMessages.display(p, Component.translatable("Not enough coins"), true);
            return -1;
        }
        return v;
    }

    /**
     * Returns -1 for a UUID that is not seated, for example the mob seat's null id never matches.
     */
    static int side(Sess ss, UUID id) {
        for (int i = 0; i < 2; i++) if (id.equals(ss.id[i])) return i;
        return -1;
    }

    private static void start(MinecraftServer server, int game, long stake, ServerPlayer a, ServerPlayer b) {
        // If the first payment fails nothing is started. If the second fails, the first player's
        // stake is handed back through Coins.refund before giving up, and both clients are resent
        // their state.
        if (!Coins.spend(a, stake)) {
            send(a);
            if (b != null) send(b);
            return;
        }
        if (b != null && !Coins.spend(b, stake)) {
            Coins.refund(a, stake);
            send(a);
            send(b);
            return;
        }
        Sess ss = new Sess(a.getRandom().nextLong());
        ss.game = game;
        ss.stake = stake;
        ss.id[0] = a.getUUID();
        ss.name[0] = a.getName().getString();
        if (b != null) {
            ss.id[1] = b.getUUID();
            ss.name[1] = b.getName().getString();
            // Random seating, so queue order does not decide who is seat 0.
            if (ss.r.nextBoolean()) { // random seat
                UUID t = ss.id[0]; ss.id[0] = ss.id[1]; ss.id[1] = t;
                String n = ss.name[0]; ss.name[0] = ss.name[1]; ss.name[1] = n;
            }
        } else {
            // The mob always takes seat 1, and its id stays null.
            ss.mob = 1;
            ss.name[1] = MOB_NAMES[ss.r.nextInt(MOB_NAMES.length)];
        }
        // Fortune: when exactly one side holds it, the deal favours that side.
        // With both holders it cancels out.
        boolean ga = GodServer.win(a);
        boolean gb = b != null && GodServer.win(b);
        if (ga != gb) {
            // lucky is found by UUID after the seat swap, so it points at the holder's actual
            // seat.
            UUID who = ga ? a.getUUID() : b.getUUID();
            ss.lucky = who.equals(ss.id[0]) ? 0 : 1;
        }
        switch (game) {
            case G21 -> init21(ss);
            case POKER -> initPoker(ss);
            default -> initDurak(ss);
        }
        // Registers the session under each human UUID and clears any leftover searches for them.
        for (UUID u : ss.id) if (u != null) { SESS.put(u, ss); SEARCH.remove(u); }
        // Sets the deadline and mob timer for the first turn chosen by the init method.
        nextTurn(ss, ss.turn);
        pushAll(server, ss);
    }

    /**
     * Every turn change restarts both timers. A mob waits 0.9 to 2.5 seconds before acting.
     */
    private static void nextTurn(Sess ss, int t) {
        ss.turn = t;
        long now = System.currentTimeMillis();
        ss.deadline = now + TURN_MS;
        ss.mobAt = now + 900 + ss.r.nextInt(1600);
    }

    // ---- shared deck ----

    private static List<Integer> deck(Sess ss, int lowRank) {
        // Builds ranks lowRank..14 in four suits: lowRank 6 gives the 36-card deck, lowRank 2 the
        // full 52.
        List<Integer> d = new ArrayList<>();
        for (int r = lowRank; r <= 14; r++)
            for (int s = 0; s < 4; s++) d.add(r * 4 + s);
        Collections.shuffle(d, ss.r);
        return d;
    }

    private static int draw(Sess ss) {
        // Takes the top card. A 21 game uses at most ten of its 36 cards and poker at most nine of
        // 52, and Durak's refill checks for emptiness before drawing.
        return ss.deck.remove(0);
    }

    private static boolean play(Sess ss, int me, int action, int a) {
        if (ss.phase != 1) return false;
        return switch (ss.game) {
            case G21 -> act21(ss, me, action);
            case POKER -> actPoker(ss, me, action, a);
            default -> actDurak(ss, me, action, a);
        };
    }

    // ============================== 21 ==============================

    static int score21(List<Integer> h) {
        // Ranks 6..10 count face value, 11 counts 2, 12 counts 3, 13 counts 4, and the ace counts
        // 11.
        int sum = 0, aces = 0;
        for (int c : h) {
            int r = rank(c);
            if (r <= 10) sum += r;
            else if (r == 11) sum += 2;
            else if (r == 12) sum += 3;
            else if (r == 13) sum += 4;
            else { sum += 11; aces++; }
        }
        // Each ace drops from 11 to 1 while the total is over 21; for example ace, ace, king is 11
        // + 11 + 4 = 26, which becomes 16.
        while (sum > 21 && aces > 0) { sum -= 10; aces--; }
        return sum;
    }

    static boolean golden(List<Integer> h) {
        // Two aces would otherwise score 22 and be reduced to 12, so this rule is checked
        // separately and counts as an instant win.
        return h.size() == 2 && rank(h.get(0)) == 14 && rank(h.get(1)) == 14;
    }

    private static void init21(Sess ss) {
        ss.deck.addAll(deck(ss, 6)); // sixes up
        ss.banker = ss.r.nextInt(2);
        int pl = ss.other(ss.banker);
        ss.hand.get(pl).add(draw(ss)); // player first card
        ss.hand.get(ss.banker).add(draw(ss)); // banker first card, shown face up
        ss.turn = pl;
    }

    /**
     * Anyone may hold at most five cards, and the banker may not draw at 17 or more.
     */
    static boolean canHit21(Sess ss, int me) {
        if (ss.phase != 1 || ss.turn != me) return false;
        if (ss.hand.get(me).size() >= 5) return false;
        return me != ss.banker || score21(ss.hand.get(me)) < 17;
    }

    /**
     * The player may always stand. The banker needs 15 or more or five cards, so below 15 the
     * banker must hit, at 15 or 16 either is allowed, and at 17 or more the banker must stand.
     */
    static boolean canStand21(Sess ss, int me) {
        if (ss.phase != 1 || ss.turn != me) return false;
        return me != ss.banker || score21(ss.hand.get(me)) >= 15
                || ss.hand.get(me).size() >= 5;
    }

    private static boolean act21(Sess ss, int me, int action) {
        // Action 3 is hit and action 4 is stand.
        if (action == 3 && canHit21(ss, me)) {
            List<Integer> h = ss.hand.get(me);
            h.add(draw21(ss, me));
            int sc = score21(h);
            // Player branch: two aces or exactly 21 wins at once, a bust hands the win to the
            // banker, and a fifth card passes the turn to the banker.
            if (me != ss.banker) {
                if (golden(h)) end(ss, me, "Golden point! Two aces");
                else if (sc > 21) end(ss, ss.banker, "Bust! Over 21");
                else if (sc == 21) end(ss, me, "Exactly 21!");
                else if (h.size() >= 5) nextTurn(ss, ss.banker);
                else nextTurn(ss, me);
            } else {
                // Banker branch: the banker keeps drawing below 17 with fewer than five cards;
                // otherwise the hands are compared immediately.
                if (golden(h)) end(ss, me, "Golden point! Two aces");
                else if (sc > 21) end(ss, ss.other(me), "Banker bust! Over 21");
                else if (sc < 17 && h.size() < 5) nextTurn(ss, me);
                else compare21(ss);
            }
            return true;
        }
        if (action == 4 && canStand21(ss, me)) {
            // The player standing passes the turn to the banker, and the banker standing settles
            // the game.
            if (me != ss.banker) nextTurn(ss, ss.banker);
            else compare21(ss);
            return true;
        }
        return false;
    }

    /** Pick the next card for this player: with Fortune in play the holder gets the
     *  best card that keeps them at or under 21, the opponent a busting card if any. */
    private static int draw21(Sess ss, int me) {
        // Without Fortune, or with an empty deck, the normal top card is dealt.
        if (ss.lucky < 0 || ss.deck.isEmpty()) return draw(ss);
        List<Integer> h = new ArrayList<>(ss.hand.get(me));
        int pick = 0, bestSc = Integer.MIN_VALUE;
        for (int i = 0; i < ss.deck.size(); i++) {
            h.add(ss.deck.get(i));
            int sc = score21(h);
            h.remove(h.size() - 1);
            // The holder scores the highest non-busting total, and busting cards count negative.
            // The opponent scores 100 for any busting card and otherwise prefers the lowest total.
            // For example, at 15 a six gives 21 and a ten gives 25: the holder gets the six, the
            // opponent the ten.
            int val = me == ss.lucky ? (sc <= 21 ? sc : -sc) : (sc > 21 ? 100 : -sc);
            // Strict comparison keeps the earliest card in deck order when values tie.
            if (val > bestSc) { bestSc = val; pick = i; }
        }
        return ss.deck.remove(pick);
    }

    private static void compare21(Sess ss) {
        int pl = ss.other(ss.banker);
        int ps = score21(ss.hand.get(pl));
        int bs = score21(ss.hand.get(ss.banker));
        // Equal totals are a draw and both stakes come back.
        if (ps > bs) end(ss, pl, "More points");
        else if (bs > ps) end(ss, ss.banker, "More points");
        else end(ss, -1, "Equal points - stakes returned");
    }

    private static void mob21(Sess ss, int me) {
        int sc = score21(ss.hand.get(me));
        // A mob banker draws below 17. A mob player draws below 17, and at exactly 17 one time in
        // five.
        boolean hit = me == ss.banker ? sc < 17 : sc < 17 || (sc == 17 && ss.r.nextInt(5) == 0);
        if (hit && canHit21(ss, me)) act21(ss, me, 3);
        else if (canStand21(ss, me)) act21(ss, me, 4);
        else act21(ss, me, 3); // cannot stand yet - take a card
    }

    // ============================ Poker ============================

    private static void initPoker(Sess ss) {
        // Full 52-card deck.
        ss.deck.addAll(deck(ss, 2));
        if (ss.lucky >= 0) {
            // Fortune: reshuffle until the holder's hand beats the opponent's,
            // holding out for at least two pair during the first 150 tries.
            for (int tries = 0; tries < 400; tries++) {
                // Hole cards are dealt alternately from the front, so side i gets deck positions i
                // and i + 2. The board is then drawn from positions 4..8, which lets the final
                // hands be tested before anything is dealt.
                List<Integer> me = new ArrayList<>(List.of(
                        ss.deck.get(ss.lucky), ss.deck.get(ss.lucky + 2)));
                List<Integer> op = new ArrayList<>(List.of(
                        ss.deck.get(1 - ss.lucky), ss.deck.get(3 - ss.lucky)));
                List<Integer> board = ss.deck.subList(4, 9);
                me.addAll(board);
                op.addAll(board);
                long a = best(me), b = best(op);
                // Category 2 or higher means two pair or better; after try 150 any win is
                // accepted. If all 400 tries fail, the last shuffle is used whether or not it
                // favours the holder.
                if (a > b && ((a >> 40) >= 2 || tries > 150)) break;
                Collections.shuffle(ss.deck, ss.r);
            }
        }
        // Each side starts with its whole stake as chips.
        ss.stack[0] = ss.stack[1] = ss.stake;
        ss.dealer = ss.r.nextInt(2);
        // The small blind is a twentieth of the stake (at least 1) and the big blind a tenth (at
        // least 2); for example, a stake of 1000 gives 50 and 100.
        long sb = Math.max(1, ss.stake / 20);
        ss.bb = Math.max(2, ss.stake / 10);
        // The dealer posts the small blind and the other side the big blind.
        post(ss, ss.dealer, sb);
        post(ss, ss.other(ss.dealer), ss.bb);
        ss.lastRaise = ss.bb;
        for (int k = 0; k < 2; k++) for (int i = 0; i < 2; i++) ss.hand.get(i).add(draw(ss));
        ss.street = 0;
        ss.turn = ss.dealer; // sb acts first pre-flop (heads-up)
    }

    private static void post(Sess ss, int i, long amt) {
        // Clamps to the remaining stack, so a short stack goes all-in, and treats negative amounts
        // as zero.
        amt = Math.max(0, Math.min(amt, ss.stack[i]));
        ss.stack[i] -= amt;
        ss.bet[i] += amt;
        ss.put[i] += amt;
    }

    static long toCall(Sess ss, int i) {
        return Math.max(0, ss.bet[ss.other(i)] - ss.bet[i]);
    }

    static boolean canRaise(Sess ss, int i) {
        // A raise needs the opponent to still have chips and this side to have more than the
        // amount needed to call.
        return ss.stack[ss.other(i)] > 0 && ss.stack[i] > toCall(ss, i);
    }

    private static boolean actPoker(Sess ss, int me, int action, int a) {
        // Action 5 checks or folds, 6 calls, 7 raises (a = 2 pot-sized, otherwise minimum), and 8
        // goes all-in.
        if (ss.turn != me) return false;
        int o = ss.other(me);
        switch (action) {
            case 5 -> {
                if (toCall(ss, me) == 0) { // checking is free
                    ss.acted[me] = true;
                    return advance(ss);
                }
                // Action 5 while facing a bet is a fold.
                endPoker(ss, o, "Opponent folded");
                return true;
            }
            case 6 -> {
                // A stack too short to call goes all-in for what remains.
                post(ss, me, toCall(ss, me));
                ss.acted[me] = true;
                return advance(ss);
            }
            case 7, 8 -> {
                long call = toCall(ss, me);
                if (!canRaise(ss, me)) { // can only call
                    post(ss, me, call);
                    ss.acted[me] = true;
                    return advance(ss);
                }
                long to; // target total bet
                if (action == 8) to = ss.bet[me] + ss.stack[me];
                else if (a == 2) to = ss.bet[o] + ss.put[0] + ss.put[1] + call; // pot
                else to = ss.bet[o] + Math.max(ss.lastRaise, ss.bb);            // min
                long amt = Math.min(to - ss.bet[me], ss.stack[me]);
                // If the capped amount does not go beyond the call, the raise becomes a call.
                if (amt <= call) amt = Math.min(call, ss.stack[me]);
                post(ss, me, amt);
                long raise = ss.bet[me] - ss.bet[o];
                // lastRaise only grows within a street, so a later minimum raise must match the
                // biggest one so far.
                if (raise >= ss.lastRaise) ss.lastRaise = raise;
                ss.acted[me] = true;
                if (raise > 0) ss.acted[o] = false; // the other one must respond
                return advance(ss);
            }
            default -> { return false; }
        }
    }

    private static boolean advance(Sess ss) {
        // The street is done when every side with chips has acted and the bets match, unless the
        // lower bettor is all-in.
        boolean done = true;
        for (int i = 0; i < 2; i++) if (!ss.acted[i] && ss.stack[i] > 0) done = false;
        int lo = ss.bet[0] < ss.bet[1] ? 0 : 1;
        if (ss.bet[0] != ss.bet[1] && ss.stack[lo] > 0) done = false;

        if (!done) {
            int nx = ss.other(ss.turn);
            // An all-in side never gets the turn; it stays with the side that still has chips.
            if (ss.stack[nx] == 0) nx = ss.turn;
            nextTurn(ss, nx);
            return true;
        }
        // Street over: return the unmatched all-in excess.
        if (ss.bet[0] != ss.bet[1]) {
            // For example, with bets of 300 and 200 and the 200 side all-in, 100 goes back to the
            // other side's stack.
            int hi = ss.other(lo);
            long d = ss.bet[hi] - ss.bet[lo];
            ss.bet[hi] -= d;
            ss.put[hi] -= d;
            ss.stack[hi] += d;
        }
        ss.bet[0] = ss.bet[1] = 0;
        ss.acted[0] = ss.acted[1] = false;
        ss.lastRaise = ss.bb;
        if (ss.stack[0] == 0 || ss.stack[1] == 0) { // run it out to showdown
            while (ss.board.size() < 5) ss.board.add(draw(ss));
            ss.street = 4;
            showdown(ss);
            return true;
        }
        ss.street++;
        // Street 1 deals the three-card flop, streets 2 and 3 deal one card each, and finishing
        // street 3 goes to showdown.
        if (ss.street == 1) for (int k = 0; k < 3; k++) ss.board.add(draw(ss));
        else if (ss.street > 3) { showdown(ss); return true; }
        else ss.board.add(draw(ss));
        nextTurn(ss, ss.other(ss.dealer)); // big blind is out of position post-flop
        return true;
    }

    private static void showdown(Sess ss) {
        // Shown hole cards and categories stay visible because the session keeps them after it
        // ends.
        ss.showdown = true;
        long[] sc = new long[2];
        for (int i = 0; i < 2; i++) {
            List<Integer> all = new ArrayList<>(ss.hand.get(i));
            all.addAll(ss.board);
            sc[i] = best(all);
            // Only the category bits are kept for display.
            ss.combo[i] = (int) (sc[i] >> 40);
        }
        if (sc[0] > sc[1]) endPoker(ss, 0, "Showdown");
        else if (sc[1] > sc[0]) endPoker(ss, 1, "Showdown");
        else endPoker(ss, -1, "Split pot");
    }

    /** Best 5-card score over all combinations. Category<<40 | tiebreak bytes. */
    static long best(List<Integer> cards) {
        // With fewer than five cards it returns only a pair flag and the high and low ranks.
        int n = cards.size();
        if (n < 5) { // pre-flop: pair = 1, else high ranks
            int hi = 0, lo = 15;
            boolean pair = n == 2 && rank(cards.get(0)) == rank(cards.get(1));
            for (int c : cards) { hi = Math.max(hi, rank(c)); lo = Math.min(lo, rank(c)); }
            return (pair ? 1L : 0) << 40 | (long) hi << 32 | (long) lo << 24;
        }
        long best = -1;
        int[] five = new int[5];
        // Tries every 5-card subset, for example 21 subsets of seven cards, and keeps the largest
        // packed score.
        for (int a = 0; a < n; a++) for (int b = a + 1; b < n; b++) for (int c = b + 1; c < n; c++)
            for (int d = c + 1; d < n; d++) for (int e = d + 1; e < n; e++) {
                five[0] = cards.get(a); five[1] = cards.get(b); five[2] = cards.get(c);
                five[3] = cards.get(d); five[4] = cards.get(e);
                best = Math.max(best, score5(five));
            }
        return best;
    }

    static long score5(int[] c) {
        // Packs the category into bits 40 and up, then up to five ranks in 8-bit slots from bit 32
        // down, ordered by group size and then by rank. Comparing the longs therefore compares the
        // hands; for example K K 7 7 2 becomes 2<<40 | 13<<32 | 7<<24 | 2<<16.
        int[] r = new int[5];
        boolean flush = true;
        for (int i = 0; i < 5; i++) {
            r[i] = rank(c[i]);
            if (suit(c[i]) != suit(c[0])) flush = false;
        }
        Arrays.sort(r);
        // descending
        for (int i = 0; i < 2; i++) { int t = r[i]; r[i] = r[4 - i]; r[4 - i] = t; }
        boolean uniq = r[0] != r[1] && r[1] != r[2] && r[2] != r[3] && r[3] != r[4];
        int straightHi = 0;
        // Five distinct ranks spanning four form a straight. A-5-4-3-2 counts as a straight with 5
        // as its top card.
        if (uniq && r[0] - r[4] == 4) straightHi = r[0];
        else if (uniq && r[0] == 14 && r[1] == 5 && r[4] == 2) straightHi = 5; // wheel

        int[] cnt = new int[15];
        for (int x : r) cnt[x]++;
        List<Integer> order = new ArrayList<>(); // high-rank first within count
        for (int x : r) if (!order.contains(x)) order.add(x);
        order.sort((x, y) -> cnt[x] != cnt[y] ? cnt[y] - cnt[x] : y - x);
        int g0 = cnt[order.get(0)], g1 = order.size() > 1 ? cnt[order.get(1)] : 0;

        int cat;
        // An ace-high straight flush gets its own category, 9.
        if (straightHi > 0 && flush) cat = straightHi == 14 ? 9 : 8;
        else if (g0 == 4) cat = 7;
        else if (g0 == 3 && g1 == 2) cat = 6;
        else if (flush) cat = 5;
        else if (straightHi > 0) cat = 4;
        else if (g0 == 3) cat = 3;
        else if (g0 == 2 && g1 == 2) cat = 2;
        else if (g0 == 2) cat = 1;
        else cat = 0;
        long v = (long) cat << 40;
        // Straights and straight flushes compare only by their top card, so the wheel (5) loses to
        // a 6-high straight.
        if (straightHi > 0 && cat != 5) return v | (long) straightHi << 32;
        int sh = 32;
        for (int x : order) { v |= (long) x << sh; sh -= 8; }
        return v;
    }

    private static void endPoker(Sess ss, int w, String why) {
        long[] fin = new long[2];
        double fee = ss.mob >= 0 ? FEE_MOB : FEE_PVP;
        if (w >= 0) {
            int l = ss.other(w);
            // The winner gets back their own unused stack and committed chips plus the loser's
            // committed chips minus the fee; the loser keeps their unused stack. For example, with
            // a PvP stake of 1000 and 400 put in each, the winner gets 600 + 400 + 380 = 1380 and
            // the loser 600.
            fin[w] = ss.stack[w] + ss.put[w] + Math.round(ss.put[l] * (1 - fee));
            fin[l] = ss.stack[l];
        } else {
            // On a split each side gets stack + put, which equals the stake because post and the
            // excess return only move chips between those two.
            for (int i = 0; i < 2; i++) fin[i] = ss.stack[i] + ss.put[i];
        }
        finish(ss, w, why, fin);
    }

    private static void mobPoker(Sess ss, int me) {
        List<Integer> all = new ArrayList<>(ss.hand.get(me));
        all.addAll(ss.board);
        double s;
        // Pre-flop strength comes from the hole cards; for example, a pair of tens gives 0.5 +
        // 10/28 ≈ 0.857. Unpaired hands get bonuses for being suited or close in rank.
        if (ss.board.isEmpty()) {
            int a = rank(all.get(0)), b = rank(all.get(1));
            int hi = Math.max(a, b), lo = Math.min(a, b);
            if (a == b) s = 0.5 + a / 28.0;
            else s = (hi + lo) / 28.0 * 0.7
                    + (suit(all.get(0)) == suit(all.get(1)) ? 0.05 : 0)
                    + (hi - lo <= 2 ? 0.04 : 0);
        } else {
            // Post-flop strength is looked up by the made-hand category 0..9.
            double[] t = {0.22, 0.50, 0.68, 0.78, 0.85, 0.88, 0.94, 0.98, 1.00, 1.00};
            s = t[(int) (best(all) >> 40)];
        }
        // Adds noise of ±0.08 so the mob's play varies.
        s += ss.r.nextDouble() * 0.16 - 0.08;
        long call = toCall(ss, me);
        long pot = ss.put[0] + ss.put[1];
        boolean cr = canRaise(ss, me);
        double x = ss.r.nextDouble();
        // Decision ladder: strong hands raise pot-sized and occasionally go all-in, medium hands
        // sometimes min-raise, a free action checks and rarely min-raises, a reasonable hand or a
        // call of at most a quarter of the pot is called, and anything else folds.
        if (s > 0.82 && cr && x < 0.7)
            actPoker(ss, me, s > 0.95 && x < 0.25 ? 8 : 7, 2);
        else if (s > 0.60 && cr && x < 0.35) actPoker(ss, me, 7, 1);
        else if (call == 0) actPoker(ss, me, cr && x < 0.12 ? 7 : 6, 1);
        else if (s > 0.45 || (s > 0.30 && call <= pot * 0.25)) actPoker(ss, me, 6, 0);
        else actPoker(ss, me, 5, 0);
    }

    // ============================ Durak ============================

    /**
     * Rigged deal: the holder gets the six strongest cards, the opponent the six
     * weakest. The trump card stays at the bottom of the deck.
     */
    private static void rigDurak(Sess ss) {
        // The trump card is taken off first so it is neither dealt nor ranked. It goes back on the
        // bottom at the end.
        int trumpCard = ss.deck.remove(ss.deck.size() - 1);
        int tr = suit(trumpCard);
        List<Integer> rest = new ArrayList<>(ss.deck);
        // Strongest first, where a trump gets +20; a trump six (26) therefore outranks a non-trump
        // ace (14).
        rest.sort((x, y) -> Integer.compare(strength(y, tr), strength(x, tr)));
        List<Integer> strong = new ArrayList<>(rest.subList(0, 6));
        List<Integer> weak = new ArrayList<>(rest.subList(rest.size() - 6, rest.size()));
        List<Integer> mid = new ArrayList<>(rest.subList(6, rest.size() - 6));
        Collections.shuffle(mid, ss.r);
        ss.deck.clear();
        // Positions 2k + i match initDurak's dealing order (six rounds, side 0 then side 1), so
        // the lucky side draws every strong card.
        for (int k = 0; k < 6; k++) for (int i = 0; i < 2; i++) {
            ss.deck.add(i == ss.lucky ? strong.get(k) : weak.get(k));
        }
        ss.deck.addAll(mid);
        ss.deck.add(trumpCard); // keeps being the trump card, drawn last
    }

    private static int strength(int c, int trump) {
        return rank(c) + (suit(c) == trump ? 20 : 0);
    }

    private static void initDurak(Sess ss) {
        ss.deck.addAll(deck(ss, 6)); // 36-card deck
        if (ss.lucky >= 0) rigDurak(ss);
        for (int k = 0; k < 6; k++) for (int i = 0; i < 2; i++) ss.hand.get(i).add(draw(ss));
        // Read after dealing, the last card of the remaining 24 is the trump.
        ss.trumpCard = ss.deck.get(ss.deck.size() - 1);
        ss.trump = suit(ss.trumpCard);
        // Whoever holds the lowest trump attacks first. If neither side holds a trump, the random
        // default stands.
        int low = 99, who = ss.r.nextInt(2);
        for (int i = 0; i < 2; i++) for (int c : ss.hand.get(i))
            if (suit(c) == ss.trump && rank(c) < low) { low = rank(c); who = i; }
        ss.attacker = who;
        // The limit is at most the defender's hand size, so no more pairs can be played than the
        // defender can cover.
        ss.limit = Math.min(6, ss.hand.get(ss.other(who)).size());
        ss.turn = who;
    }

    static boolean beats(Sess ss, int d, int a) {
        // A higher card of the same suit beats, and any trump beats any non-trump.
        if (suit(d) == suit(a)) return rank(d) > rank(a);
        return suit(d) == ss.trump && suit(a) != ss.trump;
    }

    static boolean uncovered(Sess ss) {
        // Attacks and defences alternate, so only the last pair can be open.
        return !ss.table.isEmpty() && ss.table.get(ss.table.size() - 1)[1] < 0;
    }

    static boolean canThrow(Sess ss, int card) {
        // The first attack may be any card. Later throw-ins need every pair covered, room under
        // the limit, and a rank already on the table.
        if (ss.table.isEmpty()) return true;
        if (uncovered(ss) || ss.table.size() >= ss.limit) return false;
        for (int[] pr : ss.table)
            if (rank(pr[0]) == rank(card) || (pr[1] >= 0 && rank(pr[1]) == rank(card))) return true;
        return false;
    }

    static boolean hasThrow(Sess ss, int i) {
        for (int c : ss.hand.get(i)) if (canThrow(ss, c)) return true;
        return false;
    }

    private static boolean actDurak(Sess ss, int me, int action, int card) {
        // Action 9 plays card a (attacking, or covering the last pair), 10 makes the defender take
        // the table, and 11 lets the attacker end the round.
        if (ss.turn != me) return false;
        int def = ss.other(ss.attacker);
        List<Integer> h = ss.hand.get(me);
        if (action == 9) {
            if (!h.contains(card)) return false;
            if (me == ss.attacker) {
                if (!canThrow(ss, card)) return false;
                // The Integer cast makes this remove by value rather than by index.
                h.remove((Integer) card);
                ss.table.add(new int[]{card, -1});
                nextTurn(ss, def);
                return true;
            }
            if (!uncovered(ss)) return false;
            int[] pr = ss.table.get(ss.table.size() - 1);
            if (!beats(ss, card, pr[0])) return false;
            h.remove((Integer) card);
            pr[1] = card;
            // attacker may throw in another card of a rank already on the table
            if (ss.hand.get(ss.attacker).isEmpty() || h.isEmpty()
                    || ss.table.size() >= ss.limit || !hasThrow(ss, ss.attacker)) bito(ss);
            else nextTurn(ss, ss.attacker);
            return true;
        }
        if (action == 10 && me == def && uncovered(ss)) {
            // The defender picks up every attack card and every card that covered one.
            for (int[] pr : ss.table) { h.add(pr[0]); if (pr[1] >= 0) h.add(pr[1]); }
            ss.table.clear();
            refill(ss, ss.attacker);
            refill(ss, def);
            round(ss, ss.attacker); // defender skips this round
            return true;
        }
        // The attacker may end the round only when there are pairs on the table and all are
        // covered.
        if (action == 11 && me == ss.attacker
                && !ss.table.isEmpty() && !uncovered(ss)) {
            bito(ss);
            return true;
        }
        return false;
    }

    private static void bito(Sess ss) {
        // Covered cards are discarded. The attacker refills first, then the defender, and the
        // defender attacks next.
        ss.table.clear();
        int def = ss.other(ss.attacker);
        refill(ss, ss.attacker);
        refill(ss, def);
        round(ss, def);
    }

    private static void refill(Sess ss, int i) {
        while (ss.hand.get(i).size() < 6 && !ss.deck.isEmpty()) ss.hand.get(i).add(draw(ss));
    }

    /**
     * The game can end only once the deck is empty. A side left with no cards wins, both empty is
     * a draw, and a side still holding cards is the fool.
     */
    private static void round(Sess ss, int att) {
        if (ss.deck.isEmpty()) {
            boolean e0 = ss.hand.get(0).isEmpty(), e1 = ss.hand.get(1).isEmpty();
            if (e0 && e1) { end(ss, -1, "Both got rid of cards - draw"); return; }
            if (e0) { end(ss, 0, "Opponent is the fool!"); return; }
            if (e1) { end(ss, 1, "Opponent is the fool!"); return; }
        }
        ss.attacker = att;
        // Recomputed from the defender's hand each round.
        ss.limit = Math.min(6, ss.hand.get(ss.other(att)).size());
        nextTurn(ss, att);
    }

    private static int lowest(Sess ss, List<Integer> cands) {
        // Uses the same trump-weighted strength as strength(); returns -1 when there are no
        // candidates.
        int bestC = -1, bestV = 999;
        for (int c : cands) {
            int v = rank(c) + (suit(c) == ss.trump ? 20 : 0);
            if (v < bestV) { bestV = v; bestC = c; }
        }
        return bestC;
    }

    private static void mobDurak(Sess ss, int me) {
        List<Integer> h = ss.hand.get(me);
        if (me == ss.attacker) {
            // The mob leads with its weakest card. It throws in only non-trumps below king while
            // four or more cards remain in the deck, and otherwise ends the round.
            if (ss.table.isEmpty()) { actDurak(ss, me, 9, lowest(ss, h)); return; }
            List<Integer> c = new ArrayList<>();
            for (int x : h) if (canThrow(ss, x)
                    && (ss.deck.size() < 4 || (suit(x) != ss.trump && rank(x) < 13))) c.add(x);
            if (c.isEmpty()) actDurak(ss, me, 11, 0);
            else actDurak(ss, me, 9, lowest(ss, c));
            return;
        }
        int att = ss.table.get(ss.table.size() - 1)[0];
        List<Integer> c = new ArrayList<>();
        for (int x : h) if (beats(ss, x, att)) c.add(x);
        int pick = lowest(ss, c);
        // Early in the game the mob would rather take a single non-trump attack than spend a trump
        // king or ace on it.
        boolean save = pick >= 0 && suit(pick) == ss.trump && rank(pick) >= 13
                && ss.deck.size() > 8 && ss.table.size() == 1 && suit(att) != ss.trump;
        if (pick >= 0 && !save) actDurak(ss, me, 9, pick);
        else actDurak(ss, me, 10, 0);
    }

    // ============================ end / join ============================

    private static void end(Sess ss, int w, String why) {
        long[] fin = new long[2];
        double fee = ss.mob >= 0 ? FEE_MOB : FEE_PVP;
        if (w >= 0) {
            // The winner gets back their own stake plus the loser's stake minus the fee. Against a
            // mob with a stake of 1000 that is 1000 + 900 = 1900, and the loser gets 0.
            fin[w] = ss.stake + Math.round(ss.stake * (1 - fee));
            fin[ss.other(w)] = 0;
        } else fin[0] = fin[1] = ss.stake;
        finish(ss, w, why, fin);
    }

    private static void finish(Sess ss, int w, String why, long[] fin) {
        ss.phase = 2;
        ss.winner = w;
        ss.result = why;
        for (int i = 0; i < 2; i++) {
            // net is computed for both seats, including the mob, before the online checks.
            ss.net[i] = fin[i] - ss.stake; // raw net
            if (ss.id[i] == null || SERVER == null) continue;
            ServerPlayer pl = SERVER.getPlayerList().getPlayer(ss.id[i]);
            if (pl == null) continue;
            // For example, 1900 is paid as 1000 back through refund plus 900 through add, and 600
            // is paid as 600 through refund with no profit.
            long back = Math.min(fin[i], ss.stake); // escrow back onto the balance
            long profit = fin[i] - back;            // opponent's stake on top
            Coins.refund(pl, back);
            if (profit > 0) Coins.add(pl, profit);
            // The message colour depends on draw, win or loss.
            int col = w < 0 ? 0xCCCCCC : (w == i ? 0x55FF77 : 0xFF5566);
            PlayerMessages.display(pl, Component.translatable(
                    w < 0 ? "Draw - stake returned"
                            : (w == i ? "You won %s coins!" : "You lost %s coins"),
                    Math.abs(ss.net[i])).withStyle(s -> s.withColor(col)), true);
        }
    }

    private static void forfeit(MinecraftServer server, Sess ss, int me) {
        SERVER = server;
        if (me < 0 || ss.phase != 1) return;
        int o = ss.other(me);
        // In poker a forfeit settles only the chips committed so far; the other games settle the
        // whole stake.
        if (ss.game == POKER)
            endPoker(ss, o, "Opponent left the table");
        else
            end(ss, o, "Opponent left the table");
        pushAll(server, ss);
    }

    // ============================ ticking & sync ============================

    public static void tick(MinecraftServer server) {
        SERVER = server;
        // Runs every fifth server tick.
        if (server.getTickCount() % 5 != 0) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because entries are removed inside the loop.
        for (UUID u : new ArrayList<>(SEARCH.keySet())) {
            Search sr = SEARCH.get(u);
            if (sr == null || now < sr.mobAt) continue;
            ServerPlayer pl = server.getPlayerList().getPlayer(u);
            // The search is removed even when no mob ends up being seated.
            SEARCH.remove(u);
            if (pl == null || SESS.containsKey(u)) continue;
            if (Coins.get(pl) < sr.stake) { send(pl); continue; } // can't cover the mob
            PlayerMessages.display(pl, Component.translatable(
                    "No players found - a mob sat down at your table!"), true);
            start(server, sr.game, sr.stake, pl, null);
        }

        // An identity set, so a session listed under two UUIDs is processed once.
        Set<Sess> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Sess ss : new ArrayList<>(SESS.values())) {
            if (!seen.add(ss) || ss.phase != 1) continue;
            int t = ss.turn;
            boolean changed = false;
            if (ss.isMob(t)) {
                if (now >= ss.mobAt) {
                    switch (ss.game) {
                        case G21 -> mob21(ss, t);
                        case POKER -> mobPoker(ss, t);
                        default -> mobDurak(ss, t);
                    }
                    changed = true;
                }
            } else if (now >= ss.deadline) {
                switch (ss.game) {
                    // On timeout a 21 hand stands if allowed, otherwise it hits (a banker below
                    // 15).
                    case G21 -> { if (!act21(ss, t, 4)) act21(ss, t, 3); }
                    // On timeout poker checks when that is free (calling 0) and otherwise folds.
                    case POKER -> actPoker(ss, t, toCall(ss, t) == 0 ? 6 : 5, 0);
                    default -> {
                        if (t == ss.attacker) {
                            // On timeout a Durak attacker leads its weakest card or ends the
                            // round, and a defender takes.
                            if (ss.table.isEmpty()) actDurak(ss, t, 9, lowest(ss, ss.hand.get(t)));
                            else actDurak(ss, t, 11, 0);
                        } else actDurak(ss, t, 10, 0);
                    }
                }
                changed = true;
            }
            // This is true only if no call reset the timers, for example when the forced move was
            // rejected. Restarting them makes the next retry wait a full period.
            if (ss.phase == 1 && ss.turn == t && (ss.isMob(t) ? now >= ss.mobAt : now >= ss.deadline))
                nextTurn(ss, t); // safety: never stall
            if (changed) pushAll(server, ss);
        }
    }

    /**
     * A live game is forfeited before this player's mapping is dropped.
     */
    public static void leave(ServerPlayer p) {
        UUID id = p.getUUID();
        SEARCH.remove(id);
        Sess ss = SESS.get(id);
        if (ss != null && ss.phase == 1 && p.level().getServer() != null)
            forfeit(p.level().getServer(), ss, side(ss, id));
        SESS.remove(id);
    }

    private static void pushAll(MinecraftServer server, Sess ss) {
        SERVER = server;
        for (UUID u : ss.id) {
            // Skips seats whose SESS entry is gone or points at a different session, for example
            // after that player left.
            if (u == null || SESS.get(u) != ss) continue;
            ServerPlayer o = server.getPlayerList().getPlayer(u);
            if (o != null) send(o);
        }
    }

    private static void cards(List<Integer> I, List<Integer> l, boolean open) {
        // Writes the count, then each card or -1 when it is hidden.
        I.add(l.size());
        for (int c : l) I.add(open ? c : -1);
    }

    public static void send(ServerPlayer p) {
        UUID id = p.getUUID();
        Sess ss = SESS.get(id);
        Search sr = SEARCH.get(id);
        List<Integer> I = new ArrayList<>();
        List<String> T = new ArrayList<>();
        long now = System.currentTimeMillis();
        // The payload always starts with phase (0 = no session), a searching flag, the game id and
        // the seconds spent searching. Session fields follow, and the string list carries the
        // names, stake, net, result and any poker amounts.
        I.add(ss == null ? 0 : ss.phase);
        I.add(sr != null ? 1 : 0);
        I.add(ss != null ? ss.game : (sr != null ? sr.game : 0));
        I.add(sr != null ? (int) Math.max(0, (now - sr.since) / 1000) : 0);
        if (ss != null) {
            // Clamped to 0 in case the player is no longer seated in this session.
            int me = Math.max(0, side(ss, id));
            int o = 1 - me;
            boolean over = ss.phase != 1;
            I.add(me);
            I.add(over ? -1 : ss.turn);
            // Seconds left on the turn timer; 0 once the game is over.
            I.add(over ? 0 : (int) Math.max(0, (ss.deadline - now) / 1000));
            I.add(ss.winner);
            I.add(ss.mob);
            T.add(ss.name[0] == null ? "?" : ss.name[0]);
            T.add(ss.name[1] == null ? "?" : ss.name[1]);
            T.add(Long.toString(ss.stake));
            T.add(Long.toString(ss.net[me]));
            T.add(ss.result);
            switch (ss.game) {
                case G21 -> {
                    I.add(ss.banker);
                    for (int i = 0; i < 2; i++) {
                        List<Integer> h = ss.hand.get(i);
                        I.add(h.size());
                        for (int k = 0; k < h.size(); k++)
                            // opponent cards stay face down, except the banker's first card
                            I.add(i == me || over || (i == ss.banker && k == 0) ? h.get(k) : -1);
                    }
                    I.add(canHit21(ss, me) ? 1 : 0);
                    I.add(canStand21(ss, me) ? 1 : 0);
                }
                case POKER -> {
                    I.add(ss.dealer);
                    I.add(ss.street);
                    cards(I, ss.board, true);
                    cards(I, ss.hand.get(me), true);
                    // The opponent's hole cards are shown only after a showdown.
                    cards(I, ss.hand.get(o), ss.showdown);
                    I.add(!over && ss.turn == me && canRaise(ss, me) ? 1 : 0);
                    I.add(ss.combo[me]);
                    I.add(ss.combo[o]);
                    T.add(Long.toString(ss.stack[me]));
                    T.add(Long.toString(ss.stack[o]));
                    T.add(Long.toString(ss.bet[me]));
                    T.add(Long.toString(ss.bet[o]));
                    // The pot is the total committed by both sides.
                    T.add(Long.toString(ss.put[0] + ss.put[1]));
                    T.add(Long.toString(toCall(ss, me)));
                }
                default -> {
                    I.add(ss.trumpCard);
                    I.add(ss.deck.size());
                    I.add(ss.attacker);
                    cards(I, ss.hand.get(me), true);
                    I.add(ss.hand.get(o).size()); // opponent cards stay hidden
                    I.add(ss.table.size());
                    // Pairs are flattened as attack, cover, with -1 for a card not yet covered.
                    for (int[] pr : ss.table) { I.add(pr[0]); I.add(pr[1]); }
                    I.add(ss.limit);
                }
            }
        }
        PacketDistributor.sendToPlayer(p,
                new ExtraStatePayload(FEATURE, I, T, new ArrayList<>()));
    }
}
