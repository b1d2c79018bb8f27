/*
 * Runs per-player quests kept in the player's persistent data: three rotating quests under one
 * key, a shared quest of the day under another, and two perk levels under a third. Game events
 * feed progress, with walk turning fractional distance into whole units first. action handles
 * client requests to claim, double, cancel, upgrade a perk or claim the daily quest, and send
 * packs the whole state into one payload for the client. The daily quest is seeded from the game
 * day and world seed, so all players share it that day. Walked distance is the only in-memory
 * state, and forget clears it per player.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Perks;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class QuestServer {
    /**
     * Action type ids passed to progress; they also index the GOALS rows and DAILY_GOALS.
     */
    public static final int KILL = 0, MINE = 1, JUMP = 2, WALK = 3, CASES = 4;
    /**
     * Base goal per type (row) and difficulty 1 to 3 (column); make scales it by the perk goal
     * multiplier.
     */
    public static final int[][] GOALS = {
            {10, 25, 50}, {40, 100, 200}, {40, 120, 250}, {300, 800, 1500}, {1, 2, 3}};
    public static final int CANCEL_COST = 300;
    private static final String KEY = "telmelio_quests";
    private static final String PERKS = "telmelio_perks";
    /**
     * Base coin reward per difficulty, which make jitters to 85–120 percent and rounds to tens.
     */
    private static final long[] COINS = {200, 550, 1300};
    /**
     * Candidate item rewards, looked up in the default namespace; an id that is not registered is
     * skipped.
     */
    private static final String[] ITEMS = {"iron_ingot", "gold_ingot", "diamond", "emerald", "golden_apple", "ender_pearl",
            "experience_bottle", "blaze_rod", "obsidian", "redstone", "lapis_lazuli", "copper_ingot"};
    /**
     * Leftover fractional walked distance per player; it is not persisted.
     */
    private static final Map<UUID, Double> WALKED = new HashMap<>();
    private static final String DAILY = "telmelio_daily";
    public static final int[] DAILY_GOALS = {120, 600, 700, 5000, 6};
    /**
     * Centre of the daily coin reward, which daily jitters to 90–120 percent.
     */
    private static final long DAILY_COINS = 6000;

    private static long gameDay(ServerPlayer p) {
        // One game day is 24000 ticks of overworld clock time.
        return p.level().getServer().overworld().getOverworldClockTime() / 24000L;
    }

    private static CompoundTag daily(ServerPlayer p) {
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(DAILY);
        long day = gameDay(p);
        // Regenerates when the stored tag has another revision, no day, or a stale day.
        if (t.getIntOr("sharedRevision", 0) != 1 || !t.contains("day") || t.getLongOr("day", 0) != day) {
            // The done flag survives only a same-day revision change, so a claimed reward cannot
            // be claimed again after it; a new day always starts undone.
            boolean done = t.contains("day") && t.getLongOr("day", 0) == day && t.getBooleanOr("done", false);
            // Seeded from the day and the world seed, so every player gets the same type, goal,
            // reward and case that day, while progress starts at 0 for each player.
            RandomSource r = RandomSource.create(day * 31 + p.level().getServer().overworld().getSeed());
            int type = r.nextInt(5);
            t = new CompoundTag();
            t.putLong("day", day);
            t.putInt("sharedRevision", 1);
            t.putInt("type", type);
            t.putInt("goal", DAILY_GOALS[type]);
            t.putInt("prog", 0);
            t.putBoolean("done", done);
            // Example: a draw of 0.5 gives 6000 × 1.05 = 6300, already a multiple of a hundred;
            // the range is 5400 to 7200.
            long amount = Math.round(DAILY_COINS * (0.9 + r.nextDouble() * 0.3) / 100.0) * 100L;
            t.putInt("rbase", (int) amount);
            // Reservoir sampling: the n-th eligible non-pool case replaces pc with chance 1/n, so
            // each case priced between 0.3 and 2.5 times the coins is equally likely, and pc stays
            // -1 if none fits.
            int pc = -1, n = 0;
            for (CaseDefs.Def d : CaseDefs.all()) {
                if (d.kind() == CaseDefs.Kind.POOL) continue;
                if (d.price() > amount * 2.5 || d.price() < amount * 0.3) continue;
                if (r.nextInt(++n) == 0) pc = d.id();
            }
            t.putInt("rcase", pc);
            p.getPersistentData().put(DAILY, t);
        }
        return t;
    }

    private static long dailyCoins(ServerPlayer p, CompoundTag t) {
        // The player argument is unused; the amount is the stored rbase.
        return t.getIntOr("rbase", 0);
    }

    private static void claimDaily(ServerPlayer p) {
        CompoundTag t = daily(p);
        // Needs full progress and no prior claim; done is set and stored before paying, so a
        // repeat call pays nothing.
        if (t.getBooleanOr("done", false) || t.getIntOr("prog", 0) < t.getIntOr("goal", 0)) return;
        t.putBoolean("done", true);
        p.getPersistentData().put(DAILY, t);
        Coins.add(p, dailyCoins(p, t));
        // An rcase of -1 means no case voucher is given.
        if (t.getIntOr("rcase", 0) >= 0) Vouchers.add(p, t.getIntOr("rcase", 0), 1);
        PlayerMessages.display(p,
                net.minecraft.network.chat.Component.translatable("Quest of the day complete!")
                        .withStyle(s -> s.withColor(0xFFD84A)), true);
    }

    private QuestServer() {
    }

    /** Рівень вміння гравця. */
    public static int perk(ServerPlayer p, int which) {
        return Perks.clamp(p.getPersistentData().getCompoundOrEmpty(PERKS).getIntOr("p" + which, 0));
    }

    private static boolean upgrade(ServerPlayer p, int which) {
        // Only perks 0 and 1 can be upgraded here.
        if (which < 0 || which >= 2) return false;
        int lv = perk(p, which);
        long cost = Perks.cost(which, lv);
        // A negative cost blocks the upgrade; coins are taken only when the cost is non-negative
        // and spend succeeds.
        if (cost < 0 || !Coins.spend(p, cost)) return false;
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(PERKS);
        t.putInt("p" + which, lv + 1);
        p.getPersistentData().put(PERKS, t);
        PlayerMessages.display(p, net.minecraft.network.chat.Component.translatable("%s upgraded to level %s",
                net.minecraft.network.chat.Component.translatable(Perks.NAME[which]), lv + 1)
                .withStyle(s -> s.withColor(0xFFD84A)), true);
        // A perk 1 upgrade also resends the AdServer state.
        if (which == 1) AdServer.sendState(p);
        return true;
    }

    /** Додаток до нагороди за рівнем вміння. */
    private static long bonus(ServerPlayer p, CompoundTag quest) {
        double m = Perks.mult(0, perk(p, 0));
        // Coin quests use rcnt, others use rbase, the coin value kept for them; with rcnt 550 and
        // multiplier 1.2 the bonus is round(550 × 0.2) = 110.
        long base = quest.getIntOr("rtype", 0) == 0 ? quest.getIntOr("rcnt", 0) : quest.getIntOr("rbase", 0);
        return Math.round(base * (m - 1));
    }

    private static CompoundTag make(RandomSource r) {
        // Used when padding the list, so those goals use the level-0 goal multiplier.
        return make(r, 0);
    }

    private static CompoundTag make(RandomSource r, int intelLv) {
        CompoundTag t = new CompoundTag();
        int type = r.nextInt(5);
        double d = r.nextDouble();
        // Type is uniform over the five actions.
        int diff = d < 0.5 ? 1 : d < 0.85 ? 2 : 3; // 50/35/15
        t.putInt("type", type);
        t.putInt("diff", diff);
        // Goal is scaled by the perk level and never below 1; for example MINE at difficulty 2
        // with multiplier 1.0 is 100.
        t.putInt("goal", (int) Math.max(1, Math.round(GOALS[type][diff - 1] * Perks.goalMult(intelLv))));
        t.putInt("prog", 0);
        t.putBoolean("dbl", false);
        // rr chooses the reward kind: under 0.78 coins, under 0.94 an item, under 0.985 a case
        // voucher, otherwise a skin.
        double rr = r.nextDouble();
        // Example: difficulty 2 with jitter 1.0 gives 550; rcnt and rbase both start at this
        // value.
        long base = Math.round(COINS[diff - 1] * (0.85 + r.nextDouble() * 0.35) / 10.0) * 10L;
        t.putInt("rtype", 0);
        t.putString("rid", "");
        t.putInt("rcnt", (int) base);
        t.putInt("rbase", (int) base); // база для подвоєння
        if (rr < 0.78) {
            return t;
        }
        if (rr < 0.94) {
            // предмет за вартістю, близькою до монет
            for (int k = 0; k < 12; k++) {
                String id = ITEMS[r.nextInt(ITEMS.length)];
                Optional<Item> it = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(id));
                if (it.isEmpty()) {
                    continue;
                }
                double u = ItemValues.unitValue(it.get());
                // Skips items with no value or worth more than 1.3 times the coins.
                if (u <= 0 || u > base * 1.3) {
                    continue;
                }
                // Count is about 1.1 × coins ÷ unit value, clamped to 1..64; 550 coins at unit
                // value 100 gives round(6.05) = 6.
                int cnt = (int) Math.max(1, Math.min(64, Math.round(base * 1.1 / u)));
                t.putInt("rtype", 1);
                t.putString("rid", id);
                t.putInt("rcnt", cnt);
                return t;
            }
        } else if (rr < 0.985) {
            if (diff >= 2) { // кейси — лише складні
                int best = -1;
                // Picks the cheapest non-pool case; it is granted only if its price is at most 2.2
                // times the coins, otherwise coins remain.
                for (CaseDefs.Def cd : CaseDefs.all()) {
                    if (cd.kind() != CaseDefs.Kind.POOL && (best < 0 || cd.price() < CaseDefs.get(best).price())) {
                        best = cd.id();
                    }
                }
                if (best >= 0 && CaseDefs.get(best).price() <= base * 2.2) {
                    t.putInt("rtype", 2);
                    t.putString("rid", Integer.toString(best));
                    t.putInt("rcnt", 1);
                }
            }
        } else {
            t.putInt("rtype", 3);
            t.putString("rid", randomSkin(r, ""));
            t.putInt("rcnt", 1);
        }
        return t;
    }

    private static String randomSkin(RandomSource r, String exclude) {
        List<Cosmetics.Cos> skins = new ArrayList<>();
        for (Cosmetics.Cos c : Cosmetics.all()) {
            // Eligible skins are in a skin slot, not super and not the excluded id; one is picked
            // uniformly.
            if (c.slot().isSkin() && !c.isSuper() && !c.id().equals(exclude)) {
                skins.add(c);
            }
        }
        return skins.get(r.nextInt(skins.size())).id();
    }

    private static ListTag quests(ServerPlayer p) {
        ListTag l = p.getPersistentData().getListOrEmpty(KEY);
        boolean changed = false;
        // Tops the list up to three quests; data is written back only when something was added.
        while (l.size() < 3) {
            l.add(make(p.getRandom()));
            changed = true;
        }
        if (changed) {
            p.getPersistentData().put(KEY, l);
        }
        return l;
    }

    /** Зарахувати прогрес по дії. */
    public static void progress(ServerPlayer p, int type, int amount) {
        // The daily quest advances first, only when its type matches and it is neither done nor
        // complete.
        CompoundTag d = daily(p);
        if (d.getIntOr("type", 0) == type && !d.getBooleanOr("done", false)
                && d.getIntOr("prog", 0) < d.getIntOr("goal", 0)) {
            d.putInt("prog", Math.min(d.getIntOr("goal", 0), d.getIntOr("prog", 0) + amount));
            p.getPersistentData().put(DAILY, d);
        }
        ListTag l = quests(p);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag q = l.getCompoundOrEmpty(i);
            // Every unfinished quest of this type advances, so two matching quests both gain the
            // full amount.
            if (q.getIntOr("type", 0) != type || q.getIntOr("prog", 0) >= q.getIntOr("goal", 0)) {
                continue;
            }
            // Capped at the goal, so any overshoot is dropped.
            q.putInt("prog", Math.min(q.getIntOr("goal", 0), q.getIntOr("prog", 0) + amount));
        }
    }

    /** Дистанція — накопичувачем. */
    public static void walk(ServerPlayer p, double dist) {
        // Example: 0.6 then 0.7 sum to 1.3, which reports 1 and keeps 0.3.
        double w = WALKED.merge(p.getUUID(), dist, Double::sum);
        if (w >= 1.0) {
            progress(p, WALK, (int) w);
            WALKED.put(p.getUUID(), w - (int) w);
        }
    }

    public static void forget(ServerPlayer p) {
        WALKED.remove(p.getUUID());
    }

    /** action: 1=забрати, 2=х2, 3=відмінити, 4=прокачка вміння idx, 5=квест дня. */
    public static void action(ServerPlayer p, int action, int idx) {
        // Fetched first so three quests exist before the index check.
        ListTag l = quests(p);
        if (action == 4) {
            upgrade(p, idx);
            send(p);
            return;
        }
        if (action == 5) {
            claimDaily(p);
            send(p);
            return;
        }
        int intelLv = perk(p, 0);
        // A bad index changes nothing but still resends state.
        if (idx < 0 || idx >= l.size()) {
            send(p);
            return;
        }
        CompoundTag q = l.getCompoundOrEmpty(idx);
        // Claiming needs full progress; the slot is refilled with a quest generated at the current
        // perk 0 level.
        if (action == 1 && q.getIntOr("prog", 0) >= q.getIntOr("goal", 0)) {
            pay(p, q);
            l.set(idx, make(p.getRandom(), intelLv));
        } else if (action == 2 && !q.getBooleanOr("dbl", false) && q.getIntOr("prog", 0) < q.getIntOr("goal", 0)) {
            q.putBoolean("dbl", true);
            q.putInt("goal", q.getIntOr("goal", 0) * 2);
            if (q.getIntOr("rtype", 0) == 3) {
                q.putString("rid", q.getStringOr("rid", "") + "," + randomSkin(p.getRandom(), q.getStringOr("rid", "")));
            } else {
                q.putInt("rcnt", q.getIntOr("rcnt", 0) * 2);
            }
            q.putInt("rbase", q.getIntOr("rbase", 0) * 2);
        } else if (action == 3 && Coins.spend(p, Perks.questCancel(intelLv))) {
            l.set(idx, make(p.getRandom(), intelLv));
        }
        // Every request ends by resending state, even when nothing changed.
        send(p);
    }

    private static void pay(ServerPlayer p, CompoundTag q) {
        String rid = q.getStringOr("rid", "");
        int cnt = q.getIntOr("rcnt", 0);
        // Bonus coins are paid first, separately from the reward.
        long extra = bonus(p, q);
        if (extra > 0) {
            Coins.add(p, extra);
        } // бонус від вміння монетами
        switch (q.getIntOr("rtype", 0)) {
            case 0 -> Coins.add(p, cnt);
            // An unregistered item id pays nothing.
            case 1 -> BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(rid))
                    .ifPresent(it -> Give.give(p, new ItemStack(it), cnt));
            case 2 -> {
                try {
                    // A non-numeric rid pays nothing.
                    Vouchers.add(p, Integer.parseInt(rid), cnt);
                } catch (NumberFormatException ignored) {
                }
            }
            default -> {
                // rtype 3 and any unknown type treat rid as comma-separated cosmetic ids; ids that
                // Cosmetics.get cannot find are skipped.
                for (String n : rid.split(",")) {
                    Cosmetics.Cos c = Cosmetics.get(n);
                    if (c != null) {
                        SkinServer.grant(p, c);
                    }
                }
            }
        }
        PlayerMessages.display(p, net.minecraft.network.chat.Component.translatable("Quest complete!"), true);
    }

    public static void send(ServerPlayer p) {
        ListTag l = quests(p);
        List<Integer> nums = new ArrayList<>();
        List<String> strs = new ArrayList<>();
        List<ItemStack> icons = new ArrayList<>();
        // Packs three slots: seven ints each (type, goal, prog, diff, dbl, rtype, rcnt), one rid
        // string and one icon.
        for (int i = 0; i < 3; i++) {
            CompoundTag q = l.getCompoundOrEmpty(i);
            for (String k : new String[]{"type", "goal", "prog", "diff"}) {
                nums.add(q.getIntOr(k, 0));
            }
            nums.add(q.getBooleanOr("dbl", false) ? 1 : 0);
            nums.add(q.getIntOr("rtype", 0));
            nums.add(q.getIntOr("rcnt", 0));
            strs.add(q.getStringOr("rid", ""));
            ItemStack icon = ItemStack.EMPTY;
            if (q.getIntOr("rtype", 0) == 1) {
                icon = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(q.getStringOr("rid", "")))
                        .map(ItemStack::new).orElse(ItemStack.EMPTY);
            } else if (q.getIntOr("rtype", 0) == 3) {
                // A doubled skin reward shows only its first skin.
                Cosmetics.Cos c = Cosmetics.get(q.getStringOr("rid", "").split(",")[0]);
                if (c != null) {
                    icon = Cosmetics.stack(c);
                }
            }
            icons.add(icon);
        }
        // бонуси (по слоту) і рівні вмінь (поточні)
        for (int i = 0; i < 3; i++) nums.add((int) Math.min(Integer.MAX_VALUE, bonus(p, l.getCompoundOrEmpty(i))));
        nums.add(perk(p, 0));
        nums.add(perk(p, 1));
        CompoundTag d = daily(p);
        nums.add(d.getIntOr("type", 0));
        nums.add(d.getIntOr("goal", 0));
        nums.add(d.getIntOr("prog", 0));
        nums.add(d.getBooleanOr("done", false) ? 1 : 0);
        nums.add((int) Math.min(Integer.MAX_VALUE, dailyCoins(p, d)));
        nums.add(d.getIntOr("rcase", 0));
        // With clock time 30000 the remainder is 6000, leaving 18000 ticks.
        nums.add((int) (24000 - p.level().getServer().overworld().getOverworldClockTime() % 24000L)); // тіків до нової доби
        PacketDistributor.sendToPlayer(p, new ExtraStatePayload(0, nums, strs, icons));
    }
}
