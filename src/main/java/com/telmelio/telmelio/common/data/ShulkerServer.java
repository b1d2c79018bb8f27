/*
 * Runs a daily shared auction for a randomly filled shulker box, where players bid coins against
 * simulated mob bidders. session() creates a round when a player first interacts, filling the loot
 * and seating the mobs. tick() then counts the lobby down, opens the bidding, lets mobTick answer
 * on each server tick, runs the hammer timer and closes the round. Player bids go through
 * action(), which takes coins up front; a displaced player's bid and a winner's box wait in the
 * Store until collect() pays them out. All state sits in one SavedData on the overworld, and
 * snapshot() flattens it into int and string lists for the client.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.ItemCompat;
import com.telmelio.telmelio.compat.SavedDataMigration;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ShulkerServer {

    /**
     * Smallest raise in coins: a player's raise must be at least this, and increment() never
     * returns less.
     */
    public static final int STEP = (int) ItemValues.nice(50.0 * ItemValues.K);
    /**
     * Every bid resets the timer to this; tick() logs the two warnings at 70 and 35 ticks left.
     */
    public static final int HAMMER = 110; // ~5.5 s after the last bid
    /** Ticks in the lobby before the bidding opens (~30 s). */
    private static final int LOBBY_AUTO = 600;

    private static final String DAY_KEY = "telmelio_shulker_day";

    /** Item pool for the surprise. */
    private static final String[] POOL = {
            "iron_ingot", "gold_ingot", "diamond", "emerald", "redstone", "lapis_lazuli",
            "coal", "golden_apple", "ender_pearl", "experience_bottle", "blaze_rod",
            "quartz", "amethyst_shard", "obsidian", "netherite_scrap", "diamond_block",
            "emerald_block", "netherite_ingot", "nether_star", "totem_of_undying",
            "enchanted_golden_apple", "gold_block", "iron_block"
    };

    // ---- mob bidders ----------------------------------------------------

    public static final int CAREFUL = 0;
    public static final int AGGRO = 1;
    public static final int SNIPER = 2;
    public static final int RICH = 3;
    public static final int BLUFF = 4;
    public static final int EXPERT = 5;

    /**
     * One simulated mob at the table: type picks its name and family, style picks its raise size
     * and eagerness, and it only acts when wait has counted down to zero in mobTick.
     */
    private static final class Bidder {
        int type;           // index into MOB_NAME
        /**
         * One of the CAREFUL..EXPERT constants above.
         */
        int style;
        /**
         * Bid ceiling set in seat() as a multiple of the hidden value; RICH and BLUFF may lift it
         * in mobTick.
         */
        long max;
        int wait;           // ticks until this bidder thinks again
        boolean out;        // folded
        int lastBid;        // this mob's own last bid
        int flash;          // ticks of the bid glow, for everyone to see
        String nick;
    }

    // ---- session state --------------------------------------------------

    public static final int PH_LOBBY = 0, PH_LIVE = 1, PH_WON = 3, PH_CLOSED = 4;

    /**
     * Per-player state, keyed by UUID in Session.players. A new seat starts neither joined nor
     * passed, and only a joined seat that has not passed may bid.
     */
    private static final class Seat {
        String name;
        boolean joined;
        boolean passed;
        int myBid;
    }

    /**
     * Serialized whole by Gson in Store.save; loot is transient, so Gson skips it and the Store
     * writes it separately as NBT.
     */
    private static final class Session {
        long day;
        int phase = PH_LOBBY;
        int timer;          // ticks to the hammer
        /**
         * The configured lobby length is clamped to 20..2400 ticks, so a configured 10 becomes 20.
         */
        int lobby = Math.max(20, Math.min(2400,
                (int) GameplayConfig.number("ShulkerServer.lobbyTicks", LOBBY_AUTO)));
        int value;          // hidden sell value
        /**
         * Current highest bid; it starts at opening, and while a player leads it equals the coins
         * already taken from them.
         */
        long bid;
        // leader: 0 = player, k = mobs[k-1]; UUID matters more while a player leads
        int leader = -1;
        /**
         * Non-null only while a player holds the lead; that player's bid is owed back if anyone
         * outbids them.
         */
        UUID playerLeader;
        int myBid;
        UUID winner;
        long opening;
        /**
         * Reset to 0 on every raise, so it reads 1 on the tick after a raise and tick() broadcasts
         * then.
         */
        int quietFor;       // ticks since the last raise
        final Map<UUID, Seat> players = new LinkedHashMap<>();
        final List<Bidder> mobs = new ArrayList<>();
        final List<String> log = new ArrayList<>();
        final transient List<ItemStack> loot = new ArrayList<>();
    }

    /** Saved with the overworld: the session as Gson JSON, item stacks as NBT. */
    private static final class Store extends SavedData {
        Session current;
        /**
         * Coins owed per player; merge sums repeated refunds, and collect() pays them once the
         * player is online.
         */
        final Map<UUID, Long> refunds = new HashMap<>();
        /**
         * Won boxes waiting for delivery by collect().
         */
        final Map<UUID, ItemStack> rewards = new HashMap<>();

        private static final Gson JSON = new Gson();

        public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
            if (current != null) {
                // Loot is written below as NBT because the transient field is missing from this
                // JSON.
                t.putString("round", JSON.toJson(current));
                ListTag loot = new ListTag();
                for (ItemStack s : current.loot) loot.add(ItemCompat.save(s, r));
                t.put("loot", loot);
            }
            CompoundTag ref = new CompoundTag();
            refunds.forEach((id, n) -> ref.putLong(id.toString(), n));
            t.put("refunds", ref);
            CompoundTag rew = new CompoundTag();
            rewards.forEach((id, s) -> rew.put(id.toString(), ItemCompat.save(s, r)));
            t.put("rewards", rew);
            return t;
        }

        static Store load(CompoundTag t, HolderLookup.Provider r) {
            Store d = new Store();
            if (t.contains("round")) {
                d.current = JSON.fromJson(t.getStringOr("round", ""), Session.class);
                ListTag loot = t.getListOrEmpty("loot");
                for (int i = 0; i < loot.size(); i++) {
                    // Stacks that fail to parse are dropped rather than aborting the load.
                    ItemCompat.parse(r, loot.getCompoundOrEmpty(i)).ifPresent(d.current.loot::add);
                }
            }
            CompoundTag ref = t.getCompoundOrEmpty("refunds");
            // Keys are the UUID strings written by save, so fromString turns them back into ids.
            for (String k : ref.keySet()) d.refunds.put(UUID.fromString(k), ref.getLongOr(k, 0));
            CompoundTag rew = t.getCompoundOrEmpty("rewards");
            for (String k : rew.keySet()) {
                ItemCompat.parse(r, rew.getCompoundOrEmpty(k)).ifPresent(s -> d.rewards.put(UUID.fromString(k), s));
            }
            return d;
        }
    }

    /**
     * Looked up on every call; computeIfAbsent creates an empty Store the first time and
     * afterwards returns the stored one, and the codec routes through load and save with the
     * level's registry access.
     */
    private static Store store(MinecraftServer server) {
        SavedDataMigration.prepare(server, "telmelio_world_auction", "world_auction");
        return server.overworld().getDataStorage().computeIfAbsent(new SavedDataType<>(
                Identifier.fromNamespaceAndPath("telmelio", "world_auction"),
                lv -> new Store(),
                lv -> CompoundTag.CODEC.xmap(t -> Store.load(t, lv.registryAccess()),
                        d -> d.save(new CompoundTag(), lv.registryAccess()))
        ));
    }

    private ShulkerServer() {}

    /**
     * Entries are removed before paying, so each refund or reward is handed over once. The data is
     * marked dirty only when something was paid.
     */
    private static void collect(ServerPlayer p, Store d) {
        Long refund = d.refunds.remove(p.getUUID());
        ItemStack reward = d.rewards.remove(p.getUUID());
        if (refund != null) Coins.refund(p, refund);
        if (reward != null) Give.give(p, reward, 1);
        if (refund != null || reward != null) d.setDirty();
    }

    /**
     * Moves the leading player's full bid into refunds and pays it at once if they are online. It
     * reads s.bid, so callers must run it before changing the bid, and they must set bid and
     * leader themselves afterwards.
     */
    private static void refundLeader(MinecraftServer server, Store d, Session s) {
        if (s.playerLeader == null) return;
        UUID id = s.playerLeader;
        d.refunds.merge(id, s.bid, Long::sum);
        s.playerLeader = null;
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) collect(p, d);
        d.setDirty();
    }

    /**
     * A player who disconnects during the call passes. If they were leading,
     * their bid is refunded and the lead falls back to the highest mob bid.
     */
    public static void forget(ServerPlayer p) {
        Store d = store(p.level().getServer());
        Session s = d.current;
        if (s == null) return;
        Seat seat = s.players.get(p.getUUID());
        if (seat != null && s.phase == PH_LIVE) seat.passed = true;
        if (p.getUUID().equals(s.playerLeader) && s.phase == PH_LIVE) {
            refundLeader(p.level().getServer(), d, s);
            collect(p, d); // the returned bid must be spendable immediately
            s.leader = -1;
            // The lead falls back to the highest mob lastBid, starting from the opening; with a
            // strict greater-than, the first mob wins a tie. Folded mobs' last bids count too.
            // Example: opening 1000 and mob bids 0, 1500, 1500 give bid 1500 and leader 2.
            s.bid = s.opening;
            for (int i = 0; i < s.mobs.size(); i++) {
                if (s.mobs.get(i).lastBid > s.bid) {
                    s.bid = s.mobs.get(i).lastBid;
                    s.leader = i + 1;
                }
            }
            s.timer = HAMMER;
            log(s, Tr.enc("%s disconnected. Their bid was refunded.", p.getGameProfile().name()));
        }
        d.setDirty();
    }

    /**
     * Picks a tier from one roll. A roll at or above 1 minus the treasure chance (0.96 by default)
     * gives a treasure base of 12000..29999. Otherwise a roll under 0.70 gives 1600..4399 and the
     * rest give 4400..7999. The base is scaled by ItemValues.K and capped at 100,000,000 to fit in
     * an int.
     */
    private static void fill(Session s, RandomSource r) {
        // A rare treasure box is worth several times a normal one.
        double roll = r.nextDouble();
        boolean treasure = roll >= 1.0 - GameplayConfig.probability("ShulkerServer.treasureChance", 0.04);
        int base = treasure
                ? 12000 + r.nextInt(18000)
                : roll < 0.70 ? 1600 + r.nextInt(2800) : 4400 + r.nextInt(3600);
        int target = (int) Math.min(100_000_000L, Math.round(base * ItemValues.K));
        int left = target;
        int slots = treasure ? 18 + r.nextInt(10) : 8 + r.nextInt(5);
        int placed = 0;
        // Spends the budget over a fixed number of slots; the attempt cap of 240 ends the loop
        // even if too many draws are redrawn.
        for (int attempt = 0; placed < slots && attempt < 240 && left > 0; attempt++) {
            Item it = BuiltInRegistries.ITEM.getOptional(
                            Identifier.withDefaultNamespace(POOL[r.nextInt(POOL.length)]))
                    .orElse(Items.IRON_INGOT);
            int one = ItemValues.sellPrice(new ItemStack(it), 1);
            if (one < 1 || one > left) continue; // redraw
            // Splits the remaining budget evenly over the slots still open. Example: left 10000
            // with 5 slots open gives a share of 2000, so an item selling for 300 yields min(stack
            // size, 33, 6) = 6.
            int share = Math.max(one, left / Math.max(1, slots - placed));
            int cnt = Math.max(1, Math.min(it.getDefaultMaxStackSize(),
                    Math.min(left / one, share / one)));
            ItemStack st = new ItemStack(it, cnt);
            s.loot.add(st);
            placed++;
            // The actual price of the stack is subtracted, and the loop stops once the budget
            // reaches zero.
            left -= ItemValues.sellPrice(st, cnt);
        }
        // Falls back to 8 iron ingots if every draw was skipped, so the box is never empty.
        if (s.loot.isEmpty()) s.loot.add(new ItemStack(Items.IRON_INGOT, 8));

        int total = 0;
        for (ItemStack st : s.loot) total += ItemValues.sellPrice(st, st.getCount());
        total += ItemValues.sellPrice(new ItemStack(Items.SHULKER_BOX), 1); // the empty box comes along
        // The hidden value is recomputed from the placed stacks rather than taken from the target;
        // snapshot reveals it only once the round is over.
        s.value = total;
    }

    // Types that can take a seat. They fall into nine families, so six seats
    // never run the pool dry.
    private static final int[] MOB_TYPES = {0, 1, 2, 4, 5, 6, 7, 8, 9, 11, 12, 13};

    private static int family(int type) {
        return switch (type) {
            case 0, 11 -> 0;  // zombie, drowned
            case 1, 12 -> 1;  // skeleton, wither skeleton
            case 4, 8 -> 4;   // villager, pillager
            default -> 100 + type; // everyone else is alone in its family
        };
    }

    /**
     * Seats 4 to 6 mobs. Each pick removes its whole family from the remaining types, and nine
     * families cover six seats.
     */
    private static void seat(Session s, RandomSource r) {
        int n = 4 + r.nextInt(3);
        List<Integer> types = new ArrayList<>();
        for (int t : MOB_TYPES) types.add(t);

        // At most one Expert per table.
        boolean expert = false;
        for (int i = 0; i < n; i++) {
            Bidder b = new Bidder();
            b.type = types.remove(r.nextInt(types.size()));
            int fam = family(b.type);
            types.removeIf(t -> family(t) == fam); // no two from the same family

            b.nick = "";
            double k;
            double roll = r.nextDouble();
            // Once an Expert is seated, a roll under 0.35 falls through to the RICH branch, so a
            // later roll of 0.2 gives RICH.
            if (!expert && roll < 0.35) {
                b.style = EXPERT;
                expert = true;
                k = 0.85 + r.nextDouble() * 0.30;
            } else if (roll < 0.47) { b.style = RICH; k = 1.0 + r.nextDouble() * 0.45; }
            else if (roll < 0.60) { b.style = BLUFF; k = 0.5 + r.nextDouble() * 0.9; } // sometimes far over
            else if (roll < 0.75) { b.style = SNIPER; k = 0.85 + r.nextDouble() * 0.45; }
            else if (roll < 0.88) { b.style = AGGRO; k = 0.85 + r.nextDouble() * 0.5; }
            else { b.style = CAREFUL; k = 0.75 + r.nextDouble() * 0.5; }
            // a piglin that is not an expert goes a little higher
            if (b.type == 5 && b.style != EXPERT) k += 0.1;
            // Ceiling as a multiple of the hidden value, at least two steps. Example: value 10000
            // with k 1.2 gives nice(12000).
            b.max = Math.max(STEP * 2L, ItemValues.nice(s.value * k));
            b.wait = 8 + r.nextInt(22);
            s.mobs.add(b);
        }
    }

    // ---- lifecycle ------------------------------------------------------

    private static Session session(ServerPlayer p) {
        Store d = store(p.level().getServer());
        collect(p, d);
        long day = Econ.today(p.level().getServer());
        Session s = d.current;
        // A finished round is replaced by a new one on the next day.
        if (s == null || (s.phase >= PH_WON && s.day != day)) {
            s = new Session();
            s.day = day;
            fill(s, p.getRandom());
            seat(s, p.getRandom());
            // The opening is 15-30% of the hidden value and at least one STEP. Example: value
            // 20000 with a draw of 0.5 gives nice(4500).
            s.bid = Math.max(STEP, ItemValues.nice(s.value * (0.15 + p.getRandom().nextDouble() * 0.15)));
            s.opening = s.bid;
            d.current = s;
            d.setDirty();
        }
        return s;
    }

    /**
     * Seats up to 120 players; past that a newcomer gets null and can only watch.
     */
    private static Seat player(Session s, ServerPlayer p) {
        Seat seat = s.players.get(p.getUUID());
        if (seat == null && s.players.size() >= 120) return null;
        if (seat == null) {
            seat = new Seat();
            seat.name = p.getGameProfile().name();
            s.players.put(p.getUUID(), seat);
            store(p.level().getServer()).setDirty();
        }
        return seat;
    }

    private static String mobName(Bidder b) { return Tr.enc(MOB_NAME[b.type]); }
    /**
     * Log lines refer to a mob by this token with its table index instead of its name.
     */
    private static String ref(Session s, Bidder b) { return "@m" + s.mobs.indexOf(b); }

    private static final String[] MOB_NAME = {"Zombie", "Skeleton", "Creeper", "Spider",
            "Villager", "Piglin", "Enderman", "Witch", "Pillager", "Blaze", "Slime",
            "Drowned", "Wither Skeleton", "Iron Golem"};

    /**
     * Only the last 7 log lines are kept.
     */
    private static void log(Session s, String line) {
        s.log.add(line);
        while (s.log.size() > 7) s.log.remove(0);
    }

    private static void start(Session s) {
        s.phase = PH_LIVE;
        s.timer = HAMMER;
        log(s, Tr.enc("The auctioneer opens the bidding at %s coins.", s.bid));
    }

    // ---- logic ----------------------------------------------------------

    private static final int AGGRO_STEPS = 5, SNIPER_STEPS = 3, RICH_STEPS = 4, BLUFF_STEPS = 6;

    /**
     * Action codes: 0 only syncs, 1 raises the bid by a, 2 folds mid-call, 3 joins from the lobby,
     * and 4 leaves the lobby. Every other path marks the data dirty, broadcasts to the seated
     * players and then sends to the caller.
     */
    public static void action(ServerPlayer p, int action, int a) {
        Session s = session(p);
        Store d = store(p.level().getServer());
        Seat me = player(s, p);
        if (me == null) { send(p, s); return; } // the room is full; the player can only watch

        switch (action) {
            case 0 -> { send(p, s); return; } // sync only
            case 3 -> {
                // joining from the lobby; a locked wallet cannot join
                if (s.phase == PH_LOBBY) {
                    // A locked wallet leaves the seat unjoined and passed, so this player cannot
                    // bid in this round.
                    me.joined = !Coins.locked(p);
                    me.passed = !me.joined;
                }
            }
            case 4, 2 -> { // leaving the lobby, or putting the paddle down mid-call
                if (s.phase == PH_LOBBY) {
                    me.joined = false;
                    me.passed = true;
                } else if (action == 2 && s.phase == PH_LIVE && me.joined && !p.getUUID().equals(s.playerLeader)) {
                    me.passed = true;
                    log(s, Tr.enc("%s puts the paddle down.", me.name));
                }
            }
            // Here a is the raise, not the new total. The 10,000,000 cap and the Integer.MAX_VALUE
            // check keep the (int) cast of next exact.
            case 1 -> {
                // The bounds keep the bid within int range.
                if (s.phase == PH_LIVE && me.joined && !me.passed
                        && !p.getUUID().equals(s.playerLeader)
                        && a >= STEP && a <= 10_000_000 && s.bid + a <= Integer.MAX_VALUE
                        && !Coins.locked(p)) {
                    long next = s.bid + a;
                    // Coins are taken before the lead changes. The caller can never be the player
                    // leader here, so refundLeader returns the previous player leader's stake
                    // while s.bid still holds it.
                    if (Coins.spend(p, next)) {
                        refundLeader(p.level().getServer(), d, s);
                        s.bid = next;
                        s.playerLeader = p.getUUID();
                        s.leader = 0;
                        me.myBid = (int) next;
                        s.timer = HAMMER;
                        s.quietFor = 0;
                        log(s, Tr.enc("%s: %s", me.name, next));
                        // Wake the room so the mobs answer the player's bid.
                        for (Bidder b : s.mobs) {
                            // Also shortens any longer wait, so every active mob reconsiders
                            // within 8..29 ticks.
                            if (!b.out) b.wait = 8 + p.getRandom().nextInt(22);
                        }
                    }
                }
            }
        }
        d.setDirty();
        broadcast(p.level().getServer(), s);
        send(p, s);
    }

    /** How much one mob raises this round: a few steps, with occasional jumps. */
    private static long increment(Bidder b, Session s, RandomSource r) {
        long base = STEP;
        long room = b.max - s.bid;
        // Raw raise by style; for example, AGGRO drawing 3 gives 5 steps, and BLUFF jumps 4..9
        // steps at the configured chance, 0.25 by default.
        long raw = switch (b.style) {
            case AGGRO -> base * (2 + r.nextInt(AGGRO_STEPS));
            case SNIPER -> base * (1 + r.nextInt(SNIPER_STEPS));
            case RICH -> base * (1 + r.nextInt(RICH_STEPS));
            case BLUFF -> (r.nextFloat() < GameplayConfig.probability("ShulkerServer.randomThreshold01", 0.25)
                    ? base * (4 + r.nextInt(BLUFF_STEPS)) : base * (1 + r.nextInt(2)));
            case EXPERT -> base * (1 + r.nextInt(2));
            default -> base;
        };
        // Adds 0..2 steps while the bid is under 35% of the hidden value. The raise is then capped
        // by the room left under max but kept at one step at least, so with 2 steps of room, a
        // 5-step draw becomes 2.
        if (s.bid < s.value * 0.35) raw += base * r.nextInt(3); // early in the call, a little faster
        raw = Math.min(raw, Math.max(base, room));
        return Math.max(base, ItemValues.nice(raw));
    }

    /**
     * At most one mob bids per tick. Folded mobs and the mob already leading are skipped, and a
     * mob only considers a bid once its wait reaches zero.
     */
    private static void mobTick(MinecraftServer server, Store d, Session s, RandomSource r) {
        ServerPlayer leader = s.playerLeader == null ? null
                : server.getPlayerList().getPlayer(s.playerLeader);
        if (leader != null && GodServer.on(leader, GodServer.SHULKER)) return; // mobs don't outbid this god-mode leader
        for (int i = 0; i < s.mobs.size(); i++) {
            Bidder b = s.mobs.get(i);
            if (b.flash > 0) b.flash--;
            if (b.out || (s.playerLeader == null && s.leader == i + 1)) continue;
            if (--b.wait > 0) continue;
            // A sniper mostly holds back (85% by default) while more than 32 ticks remain, so its
            // bids cluster near the hammer.
            if (b.style == SNIPER && s.timer > 32 && r.nextFloat() < GameplayConfig.probability("ShulkerServer.randomThreshold02", 0.85)) { b.wait = 8 + r.nextInt(10); continue; }

            long next = s.bid + STEP;
            // A mob that cannot afford one more step folds, unless a RICH or BLUFF mob stretches
            // its max, which it does only within 125% of the old max.
            if (next > b.max) {
                // rich and bluff sometimes stretch past their limit
                if ((b.style == RICH || b.style == BLUFF) && r.nextFloat() < GameplayConfig.probability("ShulkerServer.randomThreshold03", 0.18)
                        && next <= b.max * 1.25) {
                    b.max = next;
                } else { b.out = true; log(s, Tr.enc(OUT_LINES[r.nextInt(OUT_LINES.length)], ref(s, b))); continue; }
            }

            // eagerness depends on the style and rises near the hammer
            float c = switch (b.style) { case CAREFUL -> 0.65F; case AGGRO -> 0.9F; case SNIPER -> 0.95F; case RICH -> 0.8F; default -> 0.8F; };
            // With fewer than 40 ticks left, AGGRO, SNIPER and the 0.8 styles reach at least 1.1,
            // and since nextFloat stays below 1 they always bid.
            if (s.timer < 40) c += 0.3F;
            if (r.nextFloat() > c) { b.wait = 10 + r.nextInt(30); continue; }

            long inc = increment(b, s, r);
            // Runs before s.bid changes because it refunds the current value.
            refundLeader(server, d, s);
            // The raise is clamped to the mob's max, and the next line restores the one-step
            // minimum when the increment would fall short.
            s.bid = Math.min(Integer.MAX_VALUE, Math.min(b.max, s.bid + inc));
            if (s.bid < next) s.bid = next; // the floor still wins
            s.leader = i + 1;
            s.timer = HAMMER;
            s.quietFor = 0;
            b.lastBid = (int) Math.min(Integer.MAX_VALUE, s.bid);
            b.flash = 16; // ticks of the bid glow
            boolean jump = inc >= STEP * 4L; // big raises are announced as jumps
            log(s, Tr.enc(jump ? "%s jumps to %s!" : "%s: %s", ref(s, b), s.bid));

            // Everyone else answers a fresh raise only after a beat.
            for (Bidder o : s.mobs) if (o != b && !o.out) o.wait = Math.max(o.wait, 8 + r.nextInt(20));
            b.wait = 12 + r.nextInt(20);
            return; // one bid per tick: the room takes turns
        }
    }

    private static final String[] OUT_LINES = {
            "%s shakes their head and drops out.", "%s: \"Too rich for me.\"",
            "%s folds their arms. Out.", "%s looks at their wallet and gives up.",
            "%s mutters something and leaves the bidding." };

    /**
     * Only players with a seat get the update; others fetch state through send or snapshot.
     */
    private static void broadcast(MinecraftServer server, Session s) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (s.players.containsKey(p.getUUID())) send(p, s);
        }
    }

    // ---- server tick ----------------------------------------------------

    public static void tick(MinecraftServer server) {
        Store d = store(server);
        Session s = d.current;
        // Pays out owed refunds and boxes to every online player each tick. With nobody online it
        // returns early, so the lobby and hammer freeze.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) collect(p, d);
        if (s == null || server.getPlayerList().getPlayers().isEmpty()) return;

        if (s.phase == PH_LOBBY) {
            if (--s.lobby <= 0) start(s);
            d.setDirty();
            // While in the lobby, the state is broadcast once every 20 ticks.
            if (s.lobby % 20 == 0) broadcast(server, s);
            return;
        }
        if (s.phase != PH_LIVE) return;

        RandomSource r = server.overworld().getRandom();
        mobTick(server, d, s, r);

        // The timer counts down after mobTick, so a fresh mob bid leaves 109 ticks and quietFor
        // reaches 1 this same tick.
        s.timer--;
        s.quietFor++;
        // Two warnings before the hammer.
        if (s.timer == 70 || s.timer == 35) {
            log(s, Tr.enc(s.timer == 70 ? "Going once... %s" : "Going twice... %s", s.bid));
        }
        if (s.timer <= 0) {
            // Closing sets PH_CLOSED; PH_WON is only what snapshot shows the winner.
            s.phase = PH_CLOSED;
            if (s.playerLeader != null) {
                s.winner = s.playerLeader;
                ItemStack box = new ItemStack(Items.SHULKER_BOX);
                box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(s.loot));
                box.set(DataComponents.CUSTOM_NAME, Component.translatable("Mystery Shulker").withStyle(st -> st.withItalic(false).withColor(0xD08CFF)));
                // Only a player winner gets a box, stored in rewards and delivered by collect; a
                // mob win just logs. The winner's coins stay spent.
                d.rewards.put(s.winner, box);
                log(s, Tr.enc("SOLD to %s for %s!", s.players.get(s.winner).name, s.bid));
                s.playerLeader = null;
            } else if (s.leader > 0) {
                log(s, Tr.enc("SOLD to %s for %s!", mobName(s.mobs.get(s.leader - 1)), s.bid));
            } else {
                log(s, Tr.enc("No bids. The shulker goes back to storage."));
            }
        }
        d.setDirty();
        // Broadcasts every 5th tick, on the tick after any raise, and once at close.
        if (s.timer % 5 == 0 || s.quietFor == 1 || s.phase == PH_CLOSED) broadcast(server, s);
    }

    public static void send(ServerPlayer p) {
        send(p, session(p));
    }

    public static ExtraStatePayload snapshot(ServerPlayer p) {
        return snapshot(p, session(p));
    }

    /**
     * Player-relative view. rel is 0 when the caller leads, 1..mobs for a mob, and mobs+1 onward
     * for the other players in seat order; it is -1 when nobody leads. Example: with 5 mobs and
     * the other players [A, B], B leading gives 7.
     */
    private static ExtraStatePayload snapshot(ServerPlayer p, Session s) {
        Seat me = player(s, p);
        boolean open = s.phase >= PH_WON;
        UUID leader = open ? s.winner : s.playerLeader;

        List<Integer> ints = new ArrayList<>();
        List<String> strs = new ArrayList<>();
        int rel = leader == null ? s.leader
                : leader.equals(p.getUUID()) ? 0 : -1;
        // another player leading is addressed by their seat after the mobs
        List<UUID> others = new ArrayList<>();
        for (UUID id : s.players.keySet()) if (!id.equals(p.getUUID())) others.add(id);
        if (leader != null && !leader.equals(p.getUUID())) rel = s.mobs.size() + others.indexOf(leader) + 1;

        // The winner sees PH_WON while everyone else sees the stored phase.
        ints.add(open && p.getUUID().equals(s.winner) ? PH_WON : s.phase);
        ints.add((int) Math.min(Integer.MAX_VALUE, s.bid)); // server-authoritative value, must never wrap
        ints.add(rel);
        ints.add(s.timer);
        // ticks left in the current day
        int day = (int) (24_000L - Math.floorMod(p.level().getServer().overworld().getOverworldClockTime(), 24_000L));
        ints.add(day);
        ints.add(open ? s.value : 0);
        ints.add(me == null ? 0 : me.myBid);
        ints.add(me != null && me.joined ? 1 : 0);
        ints.add(me != null && me.passed ? 1 : 0);
        ints.add(s.lobby);
        // Eleven header ints come first, then four ints per seat (type, out, last bid, flash). The
        // strings are the seat names followed by the log.
        ints.add(s.mobs.size() + others.size());
        for (Bidder b : s.mobs) {
            ints.add(b.type); ints.add(b.out ? 1 : 0); ints.add(b.lastBid); ints.add(b.flash);
            strs.add(mobName(b));
        }
        for (UUID id : others) {
            Seat seat = s.players.get(id);
            ints.add(-1); // type -1 marks a player
            ints.add(seat.passed || !seat.joined ? 1 : 0);
            ints.add(seat.myBid);
            // A player leader gets the full 16-tick glow every time rather than a counted-down
            // flash.
            ints.add(id.equals(leader) ? 16 : 0);
            strs.add(seat.name);
        }
        strs.addAll(s.log);
        // Loot is sent only once the round is over, so the contents stay hidden during the
        // bidding.
        return new ExtraStatePayload(1, ints, strs,
                open ? new ArrayList<>(s.loot) : List.of());
    }

    private static void send(ServerPlayer p, Session s) {
        // Pays out first so that the coins returned from a refund are spendable by the time this
        // snapshot arrives.
        collect(p, store(p.level().getServer()));
        PacketDistributor.sendToPlayer(p, snapshot(p, s));
    }
}
