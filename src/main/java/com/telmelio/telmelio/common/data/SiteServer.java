/*
 * Runs the server side of in-game websites reached from mail messages. Each message lazily gets
 * one St account object that holds every kind of state: registration, a linked card owner, an
 * on-site balance, per-game data and a withdrawal stage. action routes each browser request to
 * register, linkCard, deposit, withdraw, payFee, play, act or takeItem, then sends a full snapshot
 * through view. Card charges run in two steps: the request is checked and marked paying, then a
 * deferred callback checks it again before Coins.spend runs, with BankServer.note set to the site
 * host. tick runs per player and moves the timed parts forward: withdrawal payouts and holds, the
 * dishonest exit timer, mining income, exchange price moves, lottery draws, match rounds and shop
 * deliveries.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Cards;
import com.telmelio.telmelio.common.value.SiteDefs;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Серверная логика сайтов из писем (kind 4): аккаунт, кошелёк, игры и вывод средств.
 * Реальные оплаты и выплаты идут через BankServer.
 */
final class SiteServer {
 // коды действий браузера; FEATURE — id пакета состояния
    static final int FEATURE = 21, REG = 21, CARD = 22, DEPOSIT = 23, WITHDRAW = 24, FEE = 25,
            CANCEL = 26, PLAY = 27, ACT = 28, VIEW = 20, CLOSE = 30, TAKE = 31;

 /** Серверное состояние аккаунта на одном сайте. */
    static final class St {
        /**
         * Set once by register and never cleared; play, act and takeItem do nothing or fail until
         * it is true.
         */
        boolean reg;
        boolean bonusOffer = true; // приветственный бонус ещё не предлагался
        /**
         * Set only by vanish. After that action just re-sends the view for every request except
         * VIEW and CLOSE, and tick skips the message.
         */
        boolean dead;
        /**
         * minesLive marks an open Mines round. maint is set by the dishonest exit timer and blocks
         * play, deposits and withdrawals. paying marks a deferred card charge that is still
         * pending, so a second deposit or fee payment is refused.
         */
        boolean minesLive, maint, paying;
        /**
         * msg is the latest status text shown to the client, written by result or fail. tail keeps
         * at most the last three card digits for display.
         */
        String nick = "", tail = "", msg = "";
        /**
         * wd is the withdrawal stage: 0 none, 1 to 3 a fee waiting for payment, 4 waiting before
         * the first hold, 5 queued for payout, 6 all fees taken and waiting to vanish. seq goes up
         * on every result or fail so the client can spot a new outcome. res is -1 after a failure.
         * minesMask uses bits 0 to 24 of a 25-cell board.
         */
        int avatar, plays, wins, wd, wcount, seq, res, minesN, minesMask, minesOpen, drawNo, orderNo = 1000;
        /**
         * UUID of the player that Cards.owner resolved from the card number and code, not the card
         * number itself; deposits, fees and payouts go to that player.
         */
        UUID card;
        /**
         * All time fields (wdAt, drawAt, matchEnd, exitAt) are in sec() seconds, and 0 in drawAt,
         * matchEnd or exitAt means not scheduled. wamt is money already taken from bal and held
         * for a withdrawal. bonusLeft is the wagering still owed before any withdrawal is allowed.
         */
        long bal, dep, out, wagered, bonusLeft, best, wamt, wfee, wdAt, minesBet, drawAt, matchEnd, exitAt, ticketPrice;
        /**
         * Last game outcome values sent to the client; which slots are used, and what they mean,
         * depends on the variant handled in play, act or resolveMatches.
         */
        final int[] rv = new int[12];
        /**
         * Newest entries are at the end; log() keeps at most 14.
         */
        final List<String> log = new ArrayList<>();
        final List<long[]> plans = new ArrayList<>(); // {тип, вклад, старт}
        final int[] rigs = new int[4];
        /**
         * mined keeps fractional income until the player collects the whole coins. price is the
         * exchange price, which starts at 100, and units is the amount of that currency held.
         */
        double mined, price = 100, units;
        /**
         * Starts at 10000 in every slot, which is the starting price of 100 in hundredths.
         */
        final int[] chart = new int[32]; // сотые доли монеты, новое в конце
        /**
         * Each ticket is a sorted triple of distinct numbers from 1 to 12 made by pick3.
         */
        final List<int[]> tickets = new ArrayList<>();
        final int[] lastDraw = new int[3];
        final int[] match = new int[20]; // по 5 на матч: хозяин, гость, коэф. п1/х/п2 x100
        /**
         * The result slot is 0 while the bet is open, then 1 for won or 2 for lost after
         * resolveMatches.
         */
        final List<long[]> bets = new ArrayList<>(); // {матч, исход, ставка, коэф. x100, итог}
        /**
         * The stage counts from 0 up to 3, which means delivered; tick sets 4 when a dishonest
         * shop cancels and refunds.
         */
        final List<long[]> orders = new ArrayList<>(); // {товар, цена, стадия, срок, номер}
        /**
         * Drop indices into SiteDefs.DROPS; play keeps the list at no more than 12 items before
         * adding a case drop or upgrade prize.
         */
        final List<Integer> inv = new ArrayList<>();
        /**
         * Account age shown by view: 300 to 2799 on honest sites and 1 to 9 on dishonest ones,
         * fixed when the state is created.
         */
        int age;
    }

    private SiteServer() {}

    /**
     * Whole seconds since the server started, from ticks divided by 20 (1234 ticks give 61). Every
     * timer in St is measured on this scale.
     */
    private static long sec(ServerPlayer p) {
        return p.level().getServer().getTickCount() / 20;
    }

    /**
     * Creates the state on first access and stores it on the message, so every later call for the
     * same message works on the same object.
     */
    static St st(ServerPlayer p, MailServer.Msg m) {
        if (m.site == null) {
            St s = new St();
            RandomSource r = p.getRandom();
            // The dishonest range is kept tiny so the account history looks new next to honest
            // sites.
            s.age = m.honest ? 300 + r.nextInt(2500) : 1 + r.nextInt(9);
            s.avatar = r.nextInt(8);
            for (int i = 0; i < s.chart.length; i++) {
                s.chart[i] = 10000;
            }
            // Lottery ticket price is half the base value, but at least 1: extra 7 gives 3, and
            // extra 1 gives max(1, 0) = 1.
            s.ticketPrice = Math.max(1, m.extra / 2);
            m.site = s;
        }
        return m.site;
    }

 /** При режиме GodServer 4 мошеннические сайты для игрока заблокированы. */
    private static boolean safe(ServerPlayer p) {
        // Used both in action, to ignore requests to blocked dishonest sites, and in view, to set
        // the blocked flag bit.
        return GodServer.on(p, GodServer.NOSCAM);
    }

    private static boolean hook(MailServer.Msg m, St s) {
        // The bait phase is for dishonest sites only: it lasts while the balance is below four
        // times the larger of total deposits and the base value. With dep 50 and extra 20 the
        // limit is 200, so a balance of 150 still counts as hooked. The games use it to tilt
        // outcomes toward the player.
        return !m.honest && s.bal < Math.max(s.dep, m.extra) * 4L;
    }

    private static void log(St s, String enc) {
        s.log.add(enc);
        // Drops the oldest entries until only the newest 14 remain.
        while (s.log.size() > 14) {
            s.log.remove(0);
        }
    }

    private static String host(MailServer.Msg m) {
        // Name used in log lines, bank notes, delivery messages and the view; it depends on the
        // variant, message id and mirror, so it stays the same for a message.
        return SiteNames.host(MailServer.SITE, m.variant, m.id, m.mirror);
    }

 /** Базовая ставка сайта (m.extra, не меньше 1). */
    private static long b(MailServer.Msg m) {
        return Math.max(1, m.extra);
    }

    private static long parse(String s, long def) {
        if (s == null) {
            return def;
        }
        // Removes every non-digit, so "1,500 coins" reads as 1500 and "-5" reads as 5. Null or
        // digit-free text gives the caller's default.
        String d = s.replaceAll("[^0-9]", "");
        if (d.isEmpty()) {
            return def;
        }
        try {
            // Keeps at most the first 10 digits and caps the result at one billion:
            // "12345678901234" becomes 1234567890, which is then capped to 1000000000.
            return Math.min(1_000_000_000L, Long.parseLong(d.length() > 10 ? d.substring(0, 10) : d));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static Item item(int dropIdx) {
        // floorMod wraps any index into the table, so -1 maps to the last drop; an id missing from
        // the registry falls back to a stick.
        return BuiltInRegistries.ITEM
                .getOptional(Identifier.withDefaultNamespace(SiteDefs.DROPS[Math.floorMod(dropIdx, SiteDefs.DROPS.length)]))
                .orElse(Items.STICK);
    }

 /** Цена дропа по таблице SiteDefs. */
    static long dropValue(MailServer.Msg m, int idx) {
        return SiteDefs.dropCoins(idx);
    }

 /** Цена магазина: честный 1.0 полной цены, мошеннический 0.3. */
    static long productPrice(MailServer.Msg m, int i) {
        int idx = dropIndex(SiteDefs.PRODUCT[i]);
        // The full item price times the product count, scaled per site. For example, a full price
        // of 40 and a count of 3 give 120 on an honest shop and round(36.0) = 36 on a dishonest
        // one; the result is never below 1.
        double full = (double) SiteDefs.dropFull(idx) * SiteDefs.PRODUCT_CNT[i];
        return Math.max(1L, Math.round(full * (m.honest ? 1.0 : 0.3)));
    }

    static int dropIndex(String id) {
        return SiteDefs.dropIndex(id);
    }

    static double planRate(MailServer.Msg m, int i) {
        // Profit per minute as a fraction of the stake, used by planProfit; view also sends it
        // times 100000 for display.
        return (m.honest ? SiteDefs.PLAN_HONEST : SiteDefs.PLAN_SCAM)[i];
    }

    static double rigRate(MailServer.Msg m, int i) {
        // Income per rig in base units; tick adds rigs × rate × base / 60 to mined on every call.
        return (m.honest ? SiteDefs.RIG_RATE_HONEST : SiteDefs.RIG_RATE_SCAM)[i];
    }

 /**
     * Списать ставку с аккаунта и учесть её в отыгрыше бонуса. true — можно
     * играть; иначе причина уже записана в msg.
     */
    private static boolean takeBet(MailServer.Msg m, St s, long bet) {
        // Order matters: a zero or negative bet is reported first, then a low balance. Nothing
        // changes unless both checks pass.
        if (bet <= 0) {
            return fail(s, "Enter a bet.");
        }
        if (s.bal < bet) {
            return fail(s, "Not enough site balance. Top it up in the Wallet.");
        }
        s.bal -= bet;
        s.wagered += bet;
        // Every coin bet counts toward the bonus wagering, floored at zero: with 30 left, a bet of
        // 50 leaves 0.
        s.bonusLeft = Math.max(0, s.bonusLeft - bet);
        // Counted here for each successful bet; the lottery and exchange branches correct this
        // count afterwards.
        s.plays++;
        return true;
    }

    /**
     * Always returns false so callers can write return fail(...). res -1 and the new seq let the
     * client show the reason.
     */
    private static boolean fail(St s, String key, Object... args) {
        s.msg = Tr.enc(key, args);
        s.res = -1;
        s.seq++;
        return false;
    }

    private static void win(St s, long amt) {
        // Zero or negative amounts are ignored, so no win is counted for them.
        if (amt <= 0) {
            return;
        }
        // Caps the balance at two billion, which still fits an int after ci in view.
        s.bal = Math.min(2_000_000_000L, s.bal + amt);
        s.wins++;
        s.best = Math.max(s.best, amt);
    }

    private static void result(St s, int res, String enc) {
        // Unlike fail, the caller chooses the result code; seq still goes up so the client sees a
        // fresh outcome.
        s.res = res;
        s.msg = enc;
        s.seq++;
    }

 /**
     * Выбор исхода с заданной средней отдачей: веса v[i]^-k, где k подбирается
     * бисекцией так, чтобы ожидаемое значение было около target. Чем дороже
     * исход, тем реже он выпадает.
     */
    private static int calibrated(RandomSource r, double[] v, double target) {
        // Each v[i] is weighted by v[i]^-k. A positive k favours cheap outcomes and a negative k
        // favours expensive ones, so the mean falls as k rises. The search range -4 to 6 limits
        // how far either way the skew can go.
        double lo = -4, hi = 6;
        double[] w = new double[v.length];
        // Forty halvings shrink the 10-wide range to about 1e-11, which is far finer than any
        // outcome needs.
        for (int it = 0; it < 40; it++) {
            double k = (lo + hi) / 2, sw = 0, ev = 0;
            for (int i = 0; i < v.length; i++) {
                w[i] = Math.pow(v[i], -k);
                sw += w[i];
                ev += w[i] * v[i];
            }
            // A mean above target means cheap outcomes need more weight, so the lower bound moves
            // up. If target cannot be reached, k ends pinned near -4 or 6.
            if (ev / sw > target) {
                lo = k;
            } else {
                hi = k;
            }
        }
        // Weights are rebuilt with the middle of the final range. For example, v = {10, 100} and
        // target 20 need the 100 to have probability 1/9, so 10^-k = 1/8 and k ≈ 0.903.
        double k = (lo + hi) / 2, sw = 0;
        for (int i = 0; i < v.length; i++) {
            sw += w[i] = Math.pow(v[i], -k);
        }
        // Roulette selection: a point in [0, sum) is walked down by each weight until it falls
        // inside one.
        double x = r.nextDouble() * sw;
        for (int i = 0; i < v.length; i++) {
            if ((x -= w[i]) <= 0) {
                return i;
            }
        }
        // Only reached if rounding leaves x slightly positive after the last weight.
        return v.length - 1;
    }

 /** Обработчик браузера для сайтовых писем (kind 4). */
    static void action(ServerPlayer p, MailServer.Msg m, int action, int arg, String text) {
        St s = st(p, m);
        MailServer.Box box = MailServer.box(p);
        // VIEW and CLOSE are handled before the dead and blocked check, so a vanished or blocked
        // site can still be opened and closed.
        if (action == VIEW) {
            box.viewing = m.id;
            view(p, m);
            return;
        }
        if (action == CLOSE) {
            box.viewing = 0;
            return;
        }
        // A dead site, or a dishonest site blocked for this player, ignores every other request
        // and only re-sends the current state.
        if (s.dead || (!m.honest && safe(p))) {
            view(p, m);
            return;
        }
        RandomSource r = p.getRandom();
        switch (action) {
            case REG ->
                register(m, s, text);
            case CARD ->
                linkCard(p, m, s, text);
            case DEPOSIT ->
                deposit(p, m, s, arg, "1".equals(text));
            case WITHDRAW ->
                withdraw(p, m, s, arg);
            case FEE ->
                payFee(p, m, s);
            case CANCEL -> {
                // A cancel only works while a fee is due (stages 1 to 3). The held amount goes
                // back to the site balance, and fees already paid stay paid. Stages 4, 5 and 6
                // cannot be cancelled.
                if (s.wd >= 1 && s.wd <= 3) {
                    s.bal += s.wamt;
                    s.wd = 0;
                    s.wfee = 0;
                    s.wamt = 0;
                    log(s, Tr.enc("Withdrawal cancelled"));
                    result(s, 0, Tr.enc("Withdrawal cancelled"));
                }
            }
            case PLAY -> {
                if (!s.reg) {
                    fail(s, "Sign up first.");
                } else if (s.maint) {
                    fail(s, "Technical maintenance. Please try later.");
                } else {
                    play(p, m, s, arg, text, r);
                }
            }
            case ACT -> {
                // ACT and TAKE are ignored without a sign-up and, unlike PLAY, they set no
                // message.
                if (s.reg) {
                    act(p, m, s, arg, r);
                }
            }
            case TAKE -> {
                if (s.reg) {
                    takeItem(p, m, s, arg);
                }
            }
            default -> {
            }
        }
        // The view is always sent, even after a failure, so the client sees the new msg. Deposits
        // and fee payments send a second view from their deferred callback.
        view(p, m);
    }

    private static void register(MailServer.Msg m, St s, String str) {
        // Registration happens only once; later REG requests change nothing and set no message.
        if (s.reg) {
            return;
        }
        // Input is "nick|password". The -1 limit keeps empty trailing parts, so "bob|" gives an
        // empty password rather than a missing one.
        String[] parts = (str == null ? "" : str).split("\\|", -1);
        // Invalid characters are stripped before the length check, so "a b!c" becomes "abc" and is
        // accepted.
        String nick = parts[0].replaceAll("[^A-Za-z0-9_]", "");
        String pass = parts.length > 1 ? parts[1] : "";
        if (nick.length() < 3 || nick.length() > 16) {
            fail(s, "Nickname: 3-16 letters, digits or _");
            return;
        }
        // The password is only checked for length and is never stored.
        if (pass.length() < 4) {
            fail(s, "Password is too short: at least 4 characters.");
            return;
        }
        s.reg = true;
        s.nick = nick;
        log(s, Tr.enc("Account created: %s", nick));
        result(s, 1, Tr.enc("Welcome, %s! Link a card in the Wallet to start.", nick));
    }

    private static void linkCard(ServerPlayer p, MailServer.Msg m, St s, String str) {
        if (!s.reg) {
            fail(s, "Sign up first.");
            return;
        }
        String[] parts = (str == null ? "" : str).split("\\|", -1);
        // Input is "number|code". Without the separator, no lookup is done and the card is
        // declined. Linking again replaces any earlier card without a check.
        ServerPlayer owner = parts.length > 1 ? Cards.owner(p.level().getServer(), parts[0], parts[1]) : null;
        if (owner == null) {
            fail(s, "Card declined. Check the number and code and try again.");
            return;
        }
        s.card = owner.getUUID();
        String d = Cards.digits(parts[0]);
        // Keeps the last three digits, or all of them when there are fewer than three.
        s.tail = d.substring(Math.max(0, d.length() - 3));
        log(s, Tr.enc("Card linked: %s", "**** " + s.tail));
        result(s, 2, Tr.enc("Card linked: %s", "**** " + s.tail));
        // мошеннический сайт может опустошить только что привязанную карту
        if (!m.honest && p.getRandom().nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold01", 0.3)) {
            MailServer.drainCard(owner, m, 1400 + p.getRandom().nextInt(900));
        }
    }

    private static ServerPlayer payer(ServerPlayer p, St s) {
        // Null when no card is linked or when the card owner is not online, because getPlayer
        // looks up only connected players.
        return s.card == null ? null : p.level().getServer().getPlayerList().getPlayer(s.card);
    }

    private static void deposit(ServerPlayer p, MailServer.Msg m, St s, int a, boolean bonus) {
        if (s.paying) {
            fail(s, "Payment processing... Please wait.");
            return;
        }
        ServerPlayer owner = payer(p, s);
        // Balance and lock checks are made on the card owner, who may not be the player using the
        // browser. Every failure shares one message, so the reason is not shown.
        if (!s.reg || owner == null || s.maint || a < 1 || Coins.get(owner) < a || Coins.locked(owner)) {
            fail(s, "Payment declined. Check card and balance.");
            return;
        }
        // Set before scheduling so a second deposit or fee payment is refused until the callback
        // clears it.
        s.paying = true;
        result(s, 0, Tr.enc("Payment processing... Please wait."));
        // Captured so the callback can tell if the card was changed while the charge was pending.
        UUID card = s.card;
        MailServer.later(p, MailServer.delayTicks(p, "MailServer.paymentDelayTicks"), pl -> {
            // Cleared first, so even an abandoned callback unlocks the wallet.
            s.paying = false;
            // If the message has left the mailbox or a different card is now linked, the deposit
            // is dropped without any charge.
            if (!MailServer.box(pl).list.contains(m) || !Objects.equals(s.card, card)) {
                return;
            }
            commitDeposit(pl, m, s, a, bonus);
            view(pl, m);
        });
    }

    private static void commitDeposit(ServerPlayer p, MailServer.Msg m, St s, int a, boolean bonus) {
        // Everything is checked again because sign-up, card, maintenance and the owner's online
        // status may have changed during the delay.
        if (!s.reg || s.card == null) {
            fail(s, "Link a card first.");
            return;
        }
        if (s.maint) {
            fail(s, "Technical maintenance. Please try later.");
            return;
        }
        long amt = Math.max(1, a);
        ServerPlayer payer = payer(p, s);
        if (payer == null) {
            fail(s, "Card declined. Check the number and code and try again.");
            return;
        }
        // The site host is placed in BankServer.note only for the length of the spend, and the
        // finally block puts the old value back even if the spend throws.
        String old = BankServer.note;
        BankServer.note = host(m);
        boolean ok;
        try {
            ok = Coins.spend(payer, amt);
        } finally {
            BankServer.note = old;
        }
        if (!ok) {
            fail(s, "Not enough coins on the card.");
            return;
        }
        s.bal += amt;
        s.dep += amt;
        log(s, Tr.enc("Deposit by card: +%s", amt));
        MailServer.bankNote(payer, Tr.enc("Card payment: -%s coins at %s. Balance: %s.", amt, host(m), Coins.get(payer)), 0);
        String txt = Tr.enc("Deposit by card: +%s", amt);
        // The welcome offer is used up by the first completed deposit, even when the player did
        // not ask for the bonus.
        if (s.bonusOffer) {
            s.bonusOffer = false;
            if (bonus) {
                // Honest bonus is 10% of the deposit capped at ten times base: 500 with base 20
                // gives min(50, 200) = 50, with 500 to wager. A dishonest site gives the full
                // deposit but demands five times it: 100 gives +100 and 500 to wager.
                long bon = m.honest ? Math.min(amt / 10, b(m) * 10) : amt; // фальш-бонус полностью
                if (bon > 0) {
                    s.bal += bon;
                    s.bonusLeft += bon * (m.honest ? 10L : 5L);
                    log(s, Tr.enc("Welcome bonus: +%s", bon));
                    txt = Tr.enc("Deposit +%s and bonus +%s!", amt, bon);
                }
            }
        }
        if (!m.honest && s.exitAt == 0) { // первый взнос запускает таймер выхода
            // The first dishonest deposit schedules the vanish for 900 to 1599 seconds later;
            // later deposits do not move it.
            s.exitAt = sec(p) + 900 + p.getRandom().nextInt(700);
        }
        result(s, 3, txt);
    }

    private static void withdraw(ServerPlayer p, MailServer.Msg m, St s, int a) {
        if (!s.reg || s.card == null) {
            fail(s, "Link a card first.");
            return;
        }
        if (s.wd != 0) {
            fail(s, "Withdrawal is being processed...");
            return;
        }
        // Zero or a negative amount means withdraw everything, and larger requests are capped at
        // the balance.
        long amt = a <= 0 ? s.bal : Math.min(a, s.bal);
        // Dishonest sites double the minimum; view sends the same figure so the client shows the
        // matching limit.
        long min = m.honest ? b(m) : b(m) * 2;
        if (amt < min) {
            fail(s, "Minimum withdrawal: %s", min);
            return;
        }
        if (s.bonusLeft > 0) {
            fail(s, "Wager the bonus first: %s left", s.bonusLeft);
            return;
        }
        if (s.maint) {
            fail(s, "Withdrawals are paused during maintenance.");
            return;
        }
        // The amount leaves the balance at once and is held in wamt. Only CANCEL during stages 1
        // to 3, or the payout in tick, releases it.
        s.bal -= amt;
        s.wamt = amt;
        // The next step comes 12 to 25 seconds later, whether that is the payout (stage 5) or the
        // first hold (stage 4).
        s.wdAt = sec(p) + 12 + p.getRandom().nextInt(14);
        // A dishonest site's first withdrawal goes through when it is small: with base 20 and
        // deposits of 300 the limit is max(40, 100) = 100.
        boolean trust = !m.honest && s.wcount == 0 && amt <= Math.max(b(m) * 2, s.dep / 3); // надёжный старт
        if (m.honest || trust) { // честный и доверительный вывод сразу идут на выплату
            // The honest fee is 3% in integer maths, so 250 gives 7 and the player later receives
            // 243.
            s.wfee = m.honest ? amt * 3 / 100 : 0;
            s.wd = 5;
            log(s, Tr.enc("Withdrawal requested: %s (fee %s)", amt, s.wfee));
        } else {
            // Stage 4 is picked up by tick, which turns it into a hold with an 8% fee.
            s.wd = 4;
            s.wfee = 0;
            log(s, Tr.enc("Withdrawal requested: %s", amt));
        }
        result(s, 4, Tr.enc("Withdrawal requested: %s", amt));
    }

 /** Комиссия на вывод, ограниченная сверху здравым смыслом. */
    private static long fee(MailServer.Msg m, long amt, double k) {
        // The fee is at least the base value and at most one billion: a withdrawal of 500 at 13%
        // gives 65, unless base is 100, which gives 100.
        return Math.max(b(m), Math.min(1_000_000_000L, Math.round(amt * k)));
    }

    private static void payFee(ServerPlayer p, MailServer.Msg m, St s) {
        if (s.paying) {
            fail(s, "Payment processing... Please wait.");
            return;
        }
        // Fees can only be paid in stages 1 to 3; otherwise the request is ignored silently.
        if (s.wd < 1 || s.wd > 3) {
            return;
        }
        // Stage, fee and card are captured so the callback can give up if a cancel, a new stage or
        // a new card came in meanwhile.
        int stage = s.wd;
        long amount = s.wfee;
        UUID card = s.card;
        s.paying = true;
        result(s, 0, Tr.enc("Payment processing... Please wait."));
        MailServer.later(p, MailServer.delayTicks(p, "MailServer.paymentDelayTicks"), pl -> {
            s.paying = false;
            if (!MailServer.box(pl).list.contains(m) || s.wd != stage
                    || s.wfee != amount || !Objects.equals(s.card, card)) {
                return;
            }
            commitFee(pl, m, s);
            view(pl, m);
        });
    }

    private static void commitFee(ServerPlayer p, MailServer.Msg m, St s) {
        // Checked again because the stage may have left the fee range while the payment was
        // pending.
        if (s.wd < 1 || s.wd > 3) {
            return;
        }
        ServerPlayer payer = payer(p, s);
        if (payer == null) {
            fail(s, "Card declined. Check the number and code and try again.");
            return;
        }
        String old = BankServer.note;
        BankServer.note = host(m);
        boolean ok;
        try {
            ok = Coins.spend(payer, s.wfee);
        } finally {
            BankServer.note = old;
        }
        if (!ok) {
            fail(s, "Not enough coins on the card.");
            return;
        }
        MailServer.bankNote(payer, Tr.enc("Card payment: -%s coins at %s. Balance: %s.", s.wfee, host(m), Coins.get(payer)), 0);
        long charged = s.wfee;
        log(s, Tr.enc("Fee paid: -%s", charged));
        // Each fee paid moves one stage up: stage 2 asks 13%, stage 3 asks 25%, and paying the
        // third fee ends the chain. For a held 1000 the fees are 80, 130 and 250, 460 in total.
        s.wd++;
        if (s.wd == 2) {
            s.wfee = fee(m, s.wamt, 0.13);
        } else if (s.wd == 3) {
            s.wfee = fee(m, s.wamt, 0.25);
        } else {
            // Setting 6 instead of the 4 reached here also keeps tick from treating this as a new
            // hold; the held amount is never paid out.
            s.wd = 6; // все комиссии собраны, сайт вскоре исчезнет
            s.wfee = 0;
            // The vanish comes 25 to 44 seconds after the last fee.
            s.wdAt = sec(p) + 25 + p.getRandom().nextInt(20);
        }
        result(s, 5, Tr.enc("Fee paid: -%s", charged));
    }

 // ===== сами игры (по одной ветке на вариант) =====
    private static void play(ServerPlayer p, MailServer.Msg m, St s, int a, String str, RandomSource r) {
        long base = b(m);
        // Read before the bet is taken, so the deduction for this bet does not end the bait phase
        // on this play.
        boolean hook = hook(m, s);
        // Only these variants look at the GodServer result; for all others win stays false.
        boolean win = switch (m.variant) {
            case 2, 4, 5, 7, 12, 13 ->
                GodServer.win(p); // Alpha+: гарантированный выигрыш
            default ->
                false;
        };
        switch (m.variant) {
            case 0 -> { // Кейсы
                int c = Math.floorMod(a, SiteDefs.CASE_NAME.length);
                long price = SiteDefs.casePrice(c);
                // The full-inventory check comes before the charge, so nothing is taken when there
                // is no room.
                if (s.inv.size() >= 12) {
                    fail(s, "Inventory is full. Sell something first.");
                    return;
                }
                if (!takeBet(m, s, price)) {
                    return;
                }
                int[] pool = SiteDefs.CASE_POOL[c];
                double[] v = new double[pool.length];
                for (int i = 0; i < pool.length; i++) {
                    v[i] = SiteDefs.dropCoins(pool[i]);
                }
                // honest: почти честный кейс (EV 0.9), hook 2.2, scam 1.1. Дороже предмет → реже.
                int k = calibrated(r, v, price * (m.honest ? 0.9 : (hook ? 2.2 : 1.1)));
                int drop = pool[k];
                s.inv.add(drop);
                s.rv[0] = c;
                s.rv[1] = drop;
                // The drop is added to the inventory, not the balance, so win() is not called; a
                // drop worth at least the case price still counts as a win.
                s.rv[2] = (int) dropValue(m, drop);
                s.best = Math.max(s.best, s.rv[2]);
                if (s.rv[2] >= price) {
                    s.wins++;
                }
                log(s, Tr.enc("Case %s: %s (%s)", SiteDefs.CASE_NAME[c], item(drop).getDescriptionId(), s.rv[2]));
                result(s, 10, Tr.enc("You dropped %s worth %s!", item(drop).getDescriptionId(), s.rv[2]));
            }
            case 1 -> { // Тарифы
                int plan = Math.floorMod(a, SiteDefs.PLAN_NAME.length);
                // Blank text uses the plan minimum. For example, a minimum factor of 2.5 with base
                // 20 gives round(50.0) = 50.
                long amt = parse(str, Math.round(SiteDefs.PLAN_MIN[plan] * base));
                if (amt < Math.round(SiteDefs.PLAN_MIN[plan] * base)) {
                    fail(s, "Minimum for this plan: %s", Math.round(SiteDefs.PLAN_MIN[plan] * base));
                    return;
                }
                if (s.plans.size() >= 5) {
                    fail(s, "Maximum 5 active plans.");
                    return;
                }
                if (!takeBet(m, s, amt)) {
                    return;
                }
                // The start time is stored so planProfit and act can measure elapsed time against
                // the plan's lock time.
                s.plans.add(new long[]{plan, amt, sec(p)});
                log(s, Tr.enc("Plan %s opened: -%s", SiteDefs.PLAN_NAME[plan], amt));
                result(s, 11, Tr.enc("Plan %s opened: -%s", SiteDefs.PLAN_NAME[plan], amt));
            }
            case 2 -> { // Слоты
                // The bet is a fixed table multiple of base, chosen by a wrapped into the table.
                long bet = SiteDefs.SLOT_BET[Math.floorMod(a, SiteDefs.SLOT_BET.length)] * base;
                if (!takeBet(m, s, bet)) {
                    return;
                }
                int[] w = GameplayConfig.slotWeights();
                int[] reel = new int[3];
                // A forced spin happens with Alpha+ or, while hooked, with the configured chance,
                // default 0.55.
                boolean force = win || (hook && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold02", 0.55));
                if (force) {
                    // при форсе все три барабана одинаковы; Alpha+ получает символы 2..4
                    int sym = win ? 2 + r.nextInt(3) : r.nextInt(4);
                    reel[2] = sym;
                    reel[1] = sym;
                    reel[0] = sym;
                } else {
                    for (int i = 0; i < 3; i++) {
                        reel[i] = weighted(r, w);
                    }
                }
                double mult = slotMult(reel);
                long gain = Math.round(bet * mult);
                win(s, gain);
                System.arraycopy(reel, 0, s.rv, 0, 3);
                // The gain is clipped to int range for the client.
                s.rv[3] = (int) Math.min(Integer.MAX_VALUE, gain);
                log(s, gain > 0 ? Tr.enc("Spin: WIN +%s", gain) : Tr.enc("Spin: lose -%s", bet));
                result(s, 12, gain > 0 ? Tr.enc("WIN +%s", gain) : Tr.enc("No luck this time"));
            }
            case 3 -> { // Магазин (предоплата; исполнение в тик)
                int i = Math.floorMod(a, SiteDefs.PRODUCT.length);
                long price = productPrice(m, i);
                // When five orders exist, finished ones (stage 3 delivered or 4 cancelled) are
                // removed first to make room.
                if (s.orders.size() >= 5) {
                    s.orders.removeIf(o -> o[2] >= 3);
                }
                if (s.orders.size() >= 5) {
                    fail(s, "Too many active orders.");
                    return;
                }
                if (!takeBet(m, s, price)) {
                    return;
                }
                // The counter always goes up; the random thousands make numbers look scattered, so
                // 1000 with a roll of 3 gives order 4001.
                long no = (++s.orderNo) + r.nextInt(9) * 1000L;
                // The first stage change is due 8 to 15 seconds later; tick then moves each stage
                // forward.
                s.orders.add(new long[]{i, price, 0, sec(p) + 8 + r.nextInt(8), no});
                log(s, Tr.enc("Order #%s paid: -%s", no, price));
                result(s, 13, Tr.enc("Order #%s paid: -%s", no, price));
            }
            case 4 -> { // Краш (крах ≥ цель = выигрыш)
                int ti = Math.floorMod(a, SiteDefs.CRASH_TARGET.length);
                double target = SiteDefs.CRASH_TARGET[ti];
                // Blank text bets the base value.
                long bet = parse(str, base);
                if (!takeBet(m, s, bet)) {
                    return;
                }
                double crash;
                if (win || (hook && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold03", 0.7))) {
                    // A forced round crashes 1.05 to 2.85 times the target, so it always pays.
                    crash = target * (1.05 + r.nextDouble() * 1.8); // крах выше цели
                } else { // ЧЕСТНЫЙ RNG: P(crash≥T)=RTP/T, E[ставка×x]≈RTP(97%). Это ШАНС, не обещание.
                    // rtp / (1 - u) with u in [0, 1) makes P(crash ≥ T) = rtp / T inside the 1 to
                    // 100 clamp; a target of 2 wins with probability 0.485.
                    crash = Math.max(1.0, Math.min(100.0, (GameplayConfig.probability("SiteServer.crashRtp", 0.97)) / Math.max(1e-6, 1.0 - r.nextDouble())));
                }
                // Truncation to hundredths happens before the comparison, so a crash of 1.999
                // against a target of 2.00 loses.
                crash = Math.floor(crash * 100) / 100.0;
                boolean won = crash >= target;
                long gain = won ? Math.round(bet * target) : 0;
                win(s, gain);
                s.rv[0] = (int) Math.round(crash * 100);
                s.rv[1] = (int) Math.round(target * 100);
                s.rv[2] = (int) Math.min(Integer.MAX_VALUE, gain);
                // Moves the history in rv[3..9] up to rv[4..10] and puts this crash in rv[3];
                // arraycopy handles the overlap as if a temporary copy were used.
                System.arraycopy(s.rv, 3, s.rv, 4, 7);
                s.rv[3] = s.rv[0];
                log(s, won ? Tr.enc("Crash x%s: cashed out +%s", fmt2(crash), gain) : Tr.enc("Crash x%s: lost -%s", fmt2(crash), bet));
                result(s, 14, won ? Tr.enc("Cashed out at x%s: +%s", fmt2(target), gain) : Tr.enc("Crashed at x%s", fmt2(crash)));
            }
            case 5 -> { // Кости
                int ch = SiteDefs.DICE_CHANCE[Math.floorMod(a, SiteDefs.DICE_CHANCE.length)];
                long bet = parse(str, base);
                if (!takeBet(m, s, bet)) {
                    return;
                }
                // While hooked, the real win chance is 35 points higher, capped at 95%, but the
                // shown chance is still ch.
                double pw = hook ? Math.min(0.95, ch / 100.0 + 0.35) : ch / 100.0;
                boolean won = win || r.nextDouble() < pw;
                // The roll is in hundredths and placed to match the outcome: a win is below ch ×
                // 100, a loss is from ch × 100 to 9999.
                int roll = won ? r.nextInt(ch * 100) : ch * 100 + r.nextInt(10000 - ch * 100);
                // A win pays bet × 97 / ch, so 100 at a 50% chance gives round(194.0) = 194.
                long gain = won ? Math.round(bet * (100.0 * GameplayConfig.probability("SiteServer.diceRtp", 0.97)) / ch) : 0; // честный ≈RTP(97%)
                win(s, gain);
                s.rv[0] = roll;
                s.rv[1] = ch;
                s.rv[2] = (int) Math.min(Integer.MAX_VALUE, gain);
                log(s, won ? Tr.enc("Dice %s: WIN +%s", roll / 100.0, gain) : Tr.enc("Dice %s: lose -%s", roll / 100.0, bet));
                result(s, 15, won ? Tr.enc("Rolled %s: WIN +%s", roll / 100.0, gain) : Tr.enc("Rolled %s: lose", roll / 100.0));
            }
            case 6 -> { // Мины
                // Only one round runs at a time; its stake stays taken until cashMines or a mine
                // ends it.
                if (s.minesLive) {
                    fail(s, "Finish the current round first.");
                    return;
                }
                int n = SiteDefs.MINES_N[Math.floorMod(a, SiteDefs.MINES_N.length)];
                long bet = parse(str, base);
                if (!takeBet(m, s, bet)) {
                    return;
                }
                s.minesN = n;
                s.minesBet = bet;
                s.minesOpen = 0;
                s.minesMask = 0;
                // Sets random bits until n different cells are mines; a repeated cell just adds
                // nothing and the loop goes on.
                while (Integer.bitCount(s.minesMask) < n) {
                    s.minesMask |= 1 << r.nextInt(25);
                }
                s.minesLive = true;
                result(s, 16, Tr.enc("Round started: %s mines", n));
            }
            case 7 -> { // Апгрейд
                int ti = Math.floorMod(a, SiteDefs.UPG_ITEM.length);
                long val = SiteDefs.upgValue(ti);
                long bet = parse(str, base);
                // The bet must be below the item value; this is checked before the inventory and
                // the balance, so a rejected bet costs nothing.
                if (bet >= val) {
                    fail(s, "The bet must be lower than the item value.");
                    return;
                }
                if (s.inv.size() >= 12) {
                    fail(s, "Inventory is full. Sell something first.");
                    return;
                }
                if (!takeBet(m, s, bet)) {
                    return;
                }
                // The shown chance is bet × 0.95 / value, capped at 0.75 by default: a bet of 40
                // for an item worth 100 gives 0.38.
                double chance = Math.min(GameplayConfig.probability("SiteServer.upgradeMaxChance", 0.75), bet * (GameplayConfig.probability("SiteServer.upgradeRtp", 0.95)) / val); // ЧЕСТНЫЙ RNG: P=RTP×ставка/цена(≈95%)
                // While hooked, the real chance is 0.3 higher (max 0.92), while the shown chance
                // in c1000 stays the same.
                double real = hook ? Math.min(0.92, chance + 0.3) : chance;
                boolean won = win || r.nextDouble() < real;
                int c1000 = (int) Math.round(chance * 1000);
                // The roll in thousandths is placed under or over the shown chance to match the
                // outcome; Math.max keeps nextInt's bound positive at the 0 and 1000 ends.
                int roll = won ? r.nextInt(Math.max(1, c1000)) : c1000 + r.nextInt(Math.max(1, 1000 - c1000));
                s.rv[0] = roll;
                s.rv[1] = c1000;
                s.rv[2] = won ? 1 : 0;
                s.rv[3] = ti;
                int drop = dropIndex(SiteDefs.UPG_ITEM[ti]);
                if (won) {
                    s.inv.add(drop);
                    s.wins++;
                    s.best = Math.max(s.best, val);
                }
                log(s, won ? Tr.enc("Upgrade to %s: success", item(drop).getDescriptionId())
                        : Tr.enc("Upgrade to %s: fail -%s", item(drop).getDescriptionId(), bet));
                result(s, 17, won ? Tr.enc("Upgrade successful: %s!", item(drop).getDescriptionId())
                        : Tr.enc("Upgrade failed"));
            }
            case 8 -> { // Лотерея
                // The pack size is 1, 5 or 10 tickets, chosen by a mod 3.
                int cnt = new int[]{1, 5, 10}[Math.floorMod(a, 3)];
                if (s.tickets.size() + cnt > 20) {
                    fail(s, "Maximum 20 tickets per draw.");
                    return;
                }
                if (!takeBet(m, s, s.ticketPrice * cnt)) {
                    return;
                }
                // takeBet counted one play, so cnt - 1 more makes one play per ticket.
                s.plays += cnt - 1;
                for (int i = 0; i < cnt; i++) {
                    s.tickets.add(pick3(r));
                }
                // The timer starts with the first purchase of a draw and is not extended by later
                // ones; draw resets it to 0.
                if (s.drawAt == 0) {
                    s.drawAt = sec(p) + 60;
                }
                log(s, Tr.enc("Bought %s tickets: -%s", cnt, s.ticketPrice * cnt));
                result(s, 18, Tr.enc("Bought %s tickets: -%s", cnt, s.ticketPrice * cnt));
            }
            case 9 -> { // Биржа
                long amt = parse(str, base);
                if (!takeBet(m, s, amt)) {
                    return;
                }
                // The purchase still counts toward wagered and the bonus, but not toward plays.
                s.plays--; // покупка — не ставка
                // Units are coins divided by the current price: 500 at price 125 buys 4.
                s.units += amt / s.price;
                log(s, Tr.enc("Bought CHG for %s at %s", amt, fmt2(s.price)));
                result(s, 19, Tr.enc("Bought CHG for %s at %s", amt, fmt2(s.price)));
            }
            case 10 -> { // Майнинг
                int rig = Math.floorMod(a, SiteDefs.RIG_NAME.length);
                if (s.rigs[rig] >= 20) {
                    fail(s, "Maximum 20 rigs of this type.");
                    return;
                }
                // The rig price is its table factor times base, rounded; the 20-per-type cap is
                // checked first.
                long price = Math.round(SiteDefs.RIG_PRICE[rig] * base);
                if (!takeBet(m, s, price)) {
                    return;
                }
                s.rigs[rig]++;
                log(s, Tr.enc("Rig %s bought: -%s", SiteDefs.RIG_NAME[rig], price));
                result(s, 20, Tr.enc("Rig %s bought: -%s", SiteDefs.RIG_NAME[rig], price));
            }
            case 11 -> { // Тотализатор
                // The first bet creates a round if tick has not already done so.
                if (s.matchEnd == 0) {
                    newMatches(p, s, r, m);
                }
                // a encodes match and outcome: a / 3 picks the match (mod 4) and a mod 3 picks
                // home, draw or away, so a = 7 means match 2, draw.
                int mi = Math.floorMod(a / 3, 4);
                int pick = Math.floorMod(a, 3);
                // Betting closes 3 seconds before the round ends.
                if (sec(p) > s.matchEnd - 3) {
                    fail(s, "Bets are closed for this round.");
                    return;
                }
                // At eight bets, settled ones are removed first to make room.
                if (s.bets.size() >= 8) {
                    s.bets.removeIf(x -> x[4] != 0);
                }
                if (s.bets.size() >= 8) {
                    fail(s, "Too many active bets.");
                    return;
                }
                long bet = parse(str, base);
                if (!takeBet(m, s, bet)) {
                    return;
                }
                // The odds are fixed at the time of the bet, so a new round does not change what
                // this bet pays.
                s.bets.add(new long[]{mi, pick, bet, s.match[mi * 5 + 2 + pick], 0});
                log(s, Tr.enc("Bet %s on %s vs %s", bet, SiteDefs.MOBS[s.match[mi * 5]], SiteDefs.MOBS[s.match[mi * 5 + 1]]));
                result(s, 21, Tr.enc("Bet accepted: %s", bet));
            }
            case 12 -> { // Колесо
                long bet = parse(str, base);
                if (!takeBet(m, s, bet)) {
                    return;
                }
                int seg;
                if (win || (hook && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold04", 0.6))) {
                    // Rejection sampling among segments at or above the wanted multiplier;
                    // existence is checked first so the loop always ends.
                    double want = win ? 2.5 : 1.5; // Alpha+ — от x2.5, приманка — от x1.5
                    boolean hasEligible = java.util.Arrays.stream(SiteDefs.WHEEL_X).anyMatch(x -> x >= want);
                    if (hasEligible) {
                        do {
                            seg = r.nextInt(SiteDefs.WHEEL_X.length);
                        } while (SiteDefs.WHEEL_X[seg] < want);
                    } else { // если подходящих нет, просто рандом
                        seg = r.nextInt(SiteDefs.WHEEL_X.length);
                    }
                } else {
                    seg = r.nextInt(SiteDefs.WHEEL_X.length);
                }
                long gain = Math.round(bet * SiteDefs.WHEEL_X[seg]);
                win(s, gain);
                s.rv[0] = seg;
                s.rv[1] = (int) Math.min(Integer.MAX_VALUE, gain);
                log(s, gain > 0 ? Tr.enc("Wheel x%s: +%s", SiteDefs.WHEEL_X[seg], gain) : Tr.enc("Wheel x0: -%s", bet));
                result(s, 22, gain > 0 ? Tr.enc("x%s! +%s", SiteDefs.WHEEL_X[seg], gain) : Tr.enc("x0, try again"));
            }
            case 13 -> { // Плинко
                int risk = Math.floorMod(a, 3);
                long bet = parse(str, base);
                if (!takeBet(m, s, bet)) {
                    return;
                }
                int rights;
                if (win) {
                    // Alpha+ lands on one of the two outermost slots (0 or 8 rights).
                    rights = r.nextBoolean() ? 0 : 8; // Alpha+ в экстрем-край
                } else if (hook && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold05", 0.5)) {
                    // Bait lands within one slot of either edge: 0, 1, 7 or 8 rights.
                    rights = r.nextBoolean() ? r.nextInt(2) : 8 - r.nextInt(2);
                } else {
                    // Without forcing, rights follows a binomial count over 8 fair coin flips.
                    rights = 0;
                    for (int i = 0; i < 8; i++) {
                        if (r.nextBoolean()) {
                            rights++; // честное биномиальное
                        }
                    }
                }
                int path = 0;
                List<Integer> idx = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    idx.add(i);
                }
                // Picks rights different rows out of 8 as the bits of the drawn path; for example
                // 3 rights set three random bits.
                for (int i = 0; i < rights; i++) {
                    path |= 1 << idx.remove(r.nextInt(idx.size())); // перестановка из rights «право»
                }
                // The payout depends only on how many rights there are and on the risk row, not on
                // the path.
                double mult = SiteDefs.PLINKO_X[risk][rights];
                long gain = Math.round(bet * mult);
                win(s, gain);
                s.rv[0] = path;
                s.rv[1] = rights;
                s.rv[2] = (int) Math.min(Integer.MAX_VALUE, gain);
                s.rv[3] = risk;
                log(s, Tr.enc("Plinko x%s: %s", mult, gain));
                result(s, 23, Tr.enc("x%s: +%s", mult, gain));
            }
            default -> {
            }
        }
    }

    static String fmt2(double v) {
        // ROOT locale keeps the decimal point as '.' on every server locale.
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    private static int weighted(RandomSource r, int[] w) {
        // Draws k from 0 to sum - 1 and subtracts weights until it goes negative. With weights {5,
        // 3, 2} and k = 6, 6 - 5 = 1 stays positive, then 1 - 3 = -2 picks index 1.
        int sum = 0;
        for (int x : w) {
            sum += x;
        }
        int k = r.nextInt(sum);
        for (int i = 0; i < w.length; i++) {
            if ((k -= w[i]) < 0) {
                return i;
            }
        }
        return 0;
    }

    static double slotMult(int[] reel) {
        // A 5 on any reel wins nothing, even when the other reels match.
        if (reel[0] == 5 || reel[1] == 5 || reel[2] == 5) {
            return 0; // символ 5 обнуляет выигрыш
        }
        if (reel[0] == reel[1] && reel[1] == reel[2]) {
            return SiteDefs.SLOT_PAY3[reel[0]];
        }
        // Any two equal reels pay a configured multiplier, default 1.5, so {1, 1, 3} returns 1.5
        // times the bet.
        if (reel[0] == reel[1] || reel[1] == reel[2] || reel[0] == reel[2]) {
            return GameplayConfig.number("SiteServer.slotPairMultiplier", 1.5);
        }
        return 0;
    }

    /**
     * Три разных номера 1..12 (занятость через битовую маску), по возрастанию.
     */
    private static int[] pick3(RandomSource r) {
        int[] t = new int[3];
        int mask = 0;
        for (int i = 0; i < 3; i++) {
            int n;
            do {
                n = 1 + r.nextInt(12);
            } while ((mask & (1 << n)) != 0);
            mask |= 1 << n;
            t[i] = n;
        }
        java.util.Arrays.sort(t);
        return t;
    }

    private static void newMatches(ServerPlayer p, St s, RandomSource r, MailServer.Msg m) {
        for (int i = 0; i < 4; i++) {
            int h = r.nextInt(SiteDefs.MOBS.length);
            int w;
            do {
                w = r.nextInt(SiteDefs.MOBS.length);
            } while (w == h);
            // Home win chance is 0.25 to 0.65, draw is 0.08 to 0.20, and away is the rest but
            // never below 0.05.
            double ph = 0.25 + r.nextDouble() * 0.4, pd = 0.08 + r.nextDouble() * 0.12;
            double pa = Math.max(0.05, 1 - ph - pd);
            double k = m.honest ? 1.07 : 0.88; // маржа конторы
            s.match[i * 5] = h;
            s.match[i * 5 + 1] = w;
            // Odds times 100 are 100 / (p × k) with a floor of 105: a home chance of 0.5 gives 187
            // on an honest site and 227 on a dishonest one.
            s.match[i * 5 + 2] = (int) Math.max(105, Math.round(100 / (ph * k)));
            s.match[i * 5 + 3] = (int) Math.max(105, Math.round(100 / (pd * k)));
            s.match[i * 5 + 4] = (int) Math.max(105, Math.round(100 / (pa * k)));
        }
        // Each round lasts 45 seconds; bets close 3 seconds before it ends.
        s.matchEnd = sec(p) + 45;
    }

 // ===== действия строк =====
    private static void act(ServerPlayer p, MailServer.Msg m, St s, int a, RandomSource r) {
        switch (m.variant) {
            // Cases and upgrades share the same inventory and the same sell action.
            case 0, 7 -> sell(m, s, a);
            case 1 -> { // Тарифы: закрыть (досрочно — честный со штрафом 10%, мошенник не даёт)
                // Out-of-range plan indices are ignored without a message.
                if (a < 0 || a >= s.plans.size()) {
                    return;
                }
                long[] pl = s.plans.get(a);
                long now = sec(p);
                int lock = SiteDefs.PLAN_LOCK[(int) pl[0]];
                long prof = planProfit(m, pl, now);
                // Closing before the lock time ends: a dishonest site refuses, and an honest one
                // returns 90% of the stake with no profit, so 1000 gives back 900.
                if (now - pl[2] < lock) {
                    if (!m.honest) {
                        fail(s, "Early closing is not available for this plan.");
                        return;
                    }
                    long back = pl[1] * 9 / 10;
                    s.bal += back;
                    s.plans.remove(a);
                    log(s, Tr.enc("Plan closed early: +%s (10%% fee)", back));
                    result(s, 30, Tr.enc("Plan closed early: +%s (10%% fee)", back));
                    return;
                }
                // After the lock time the stake and the capped profit are returned together.
                s.bal += pl[1] + prof;
                s.best = Math.max(s.best, prof);
                s.plans.remove(a);
                log(s, Tr.enc("Plan completed: +%s profit", prof));
                result(s, 30, Tr.enc("Plan completed: +%s profit", prof));
            }
            case 6 -> { // Мины: открыть (-1 = забрать)
                if (!s.minesLive) {
                    return;
                }
                // A negative index cashes out the round instead of opening a cell.
                if (a < 0) {
                    cashMines(m, s);
                    return;
                }
                // Indices outside the 25 cells, and cells already opened, are ignored.
                if (a >= 25 || (s.minesOpen & (1 << a)) != 0) {
                    return;
                }
                int bit = 1 << a;
                // On a mine, with Alpha+ or with the bait chance (default 0.85), the mine is moved
                // so the click is safe.
                if ((s.minesMask & bit) != 0 && (GodServer.on(p, GodServer.GOD) // Alpha+: увёртываюсь всегда
                || hook(m, s) && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold06", 0.85))) {
                    // Free cells are those that are not mines, not open and not the clicked cell,
                    // masked to the 25 board bits. If there are none, the mine stays and explodes.
                    int free = ~(s.minesMask | s.minesOpen | bit) & 0x1FFFFFF;
                    if (free != 0) { // сдвигаем мину в случайно свободную
                        int c;
                        do {
                            c = r.nextInt(25);
                        } while ((free & (1 << c)) == 0);
                        s.minesMask = (s.minesMask & ~bit) | (1 << c);
                    }
                }
                // The stake was taken at round start, so a mine credits nothing. The mine layout
                // stays in minesMask and view shows it once the round is over.
                if ((s.minesMask & bit) != 0) { // взрыв - потеряли всё
                    s.minesLive = false;
                    s.rv[0] = a;
                    log(s, Tr.enc("Mines: boom! -%s", s.minesBet));
                    result(s, 31, Tr.enc("BOOM! You hit a mine."));
                    return;
                }
                s.minesOpen |= bit;
                // Once every safe cell is open the round cashes out by itself.
                if (Integer.bitCount(s.minesOpen) >= 25 - s.minesN) {
                    cashMines(m, s);
                    return;
                }
                result(s, 32, Tr.enc("x%s", fmt2(SiteDefs.mineMult(s.minesN, Integer.bitCount(s.minesOpen)))));
            }
            case 9 -> { // Биржа: продать a% баланса CHG
                if (s.units <= 1e-9) {
                    fail(s, "You have no CHG to sell.");
                    return;
                }
                // 100 or more sells everything; smaller values sell that percent with a 1%
                // minimum. Holding 4 units, 25 sells 1 unit, which at price 125 brings
                // round(123.75) = 124.
                double part = a >= 100 ? s.units : s.units * Math.max(1, a) / 100.0;
                long got = Math.round(part * s.price * 0.99); // 1% комиссия
                s.units -= part;
                // Tiny leftovers from floating-point maths are set to zero so the units check
                // before a sale stays reliable.
                if (s.units < 1e-9) {
                    s.units = 0;
                }
                s.bal += got;
                s.best = Math.max(s.best, got);
                log(s, Tr.enc("Sold CHG for %s at %s", got, fmt2(s.price)));
                result(s, 33, Tr.enc("Sold CHG for %s at %s", got, fmt2(s.price)));
            }
            case 10 -> { // Майнинг: забрать намайненное
                // Only whole coins are collected; the fraction stays in mined for later.
                long got = (long) Math.floor(s.mined);
                if (got <= 0) {
                    fail(s, "Nothing to collect yet.");
                    return;
                }
                s.mined -= got;
                s.bal += got;
                log(s, Tr.enc("Mining income collected: +%s", got));
                result(s, 34, Tr.enc("Mining income collected: +%s", got));
            }
            default -> {
            }
        }
    }

 /** Доход тарифа «прямо сейчас»: ставка × коэф. × минуты, но не дольше срока. */
    static long planProfit(MailServer.Msg m, long[] pl, long now) {
        int lock = SiteDefs.PLAN_LOCK[(int) pl[0]];
        // Minutes are counted up to the plan's lock time only: a stake of 1000 at rate 0.002 after
        // 300 seconds gives 1000 × 0.002 × 5 = 10.
        double mins = Math.min(now - pl[2], lock) / 60.0;
        return Math.round(pl[1] * planRate(m, (int) pl[0]) * mins);
    }

    private static void cashMines(MailServer.Msg m, St s) {
        double mult = SiteDefs.mineMult(s.minesN, Integer.bitCount(s.minesOpen));
        long gain = Math.round(s.minesBet * mult);
        // Cashing out before opening any cell returns exactly the stake, whatever the table
        // multiplier is.
        if (Integer.bitCount(s.minesOpen) == 0) {
            gain = s.minesBet;
        }
        win(s, gain);
        s.minesLive = false;
        log(s, Tr.enc("Mines x%s: +%s", fmt2(mult), gain));
        result(s, 35, Tr.enc("Cashed out x%s: +%s", fmt2(mult), gain));
    }

    private static void sell(MailServer.Msg m, St s, int a) {
        // Invalid indices are ignored without a message.
        if (a < 0 || a >= s.inv.size()) {
            return;
        }
        int it = s.inv.remove(a);
        long v = dropValue(m, it);
        // Honest sites keep 10%, so an item worth 250 sells for 225; dishonest sites pay full
        // value.
        long got = m.honest ? v * 9 / 10 : v;
        s.bal += got;
        log(s, Tr.enc("Sold %s: +%s", item(it).getDescriptionId(), got));
        result(s, 36, Tr.enc("Sold %s: +%s", item(it).getDescriptionId(), got));
    }

    private static void takeItem(ServerPlayer p, MailServer.Msg m, St s, int a) {
        if (a < 0 || a >= s.inv.size()) {
            return;
        }
        // Dishonest sites always refuse and the item stays in the inventory; only the message
        // changes, at deposits of ten times base.
        if (!m.honest) { // мошенники: вывод предметов — шлюз по депозиту
            if (s.dep < b(m) * 10) {
                fail(s, "Item withdrawal is available from VIP 2. Deposit more to unlock.");
            } else {
                fail(s, "Trade ban: new items can be withdrawn after 7 days. Sell it to the balance instead.");
            }
            return;
        }
        // The item leaves the site inventory now, while the game item is handed over later by the
        // PendingRewards callback, which uses the item and host captured here.
        int it = s.inv.remove(a);
        Item item = item(it);
        String h = host(m);
        log(s, Tr.enc("Item withdrawal: %s", item.getDescriptionId()));
        result(s, 37, Tr.enc("%s will be delivered within a minute.", item.getDescriptionId()));
        PendingRewards.add(p, 400, pl -> {
            Give.give(pl, new ItemStack(item), 1);
            PlayerMessages.display(pl, Component.translatable("%s delivered your item: %s", h, new ItemStack(item).getHoverName()), false);
        });
    }

 // ===== тик: таймеры сайтовых писем игрока =====
    static void tick(ServerPlayer p, MailServer.Box bx) {
        long now = sec(p);
        RandomSource r = p.getRandom();
        // Loops over a copy so changes to bx.list during processing do not disturb the loop.
        for (MailServer.Msg m : new ArrayList<>(bx.list)) {
            if (m.kind != MailServer.SITE || m.site == null) {
                continue;
            }
            St s = m.site;
            if (s.dead) {
                continue;
            }
            boolean ch = false;
            // Redraws are sent only for the message the player is viewing; state still moves
            // forward for every other message.
            boolean v = bx.viewing == m.id;
 // вывод средств
            if (s.wd == 5 && now >= s.wdAt) {
                long pay = s.wamt - s.wfee;
                ServerPlayer tgt = payer(p, s);
                if (tgt == null) {
                    tgt = p;
                }
                if (pay > 0) {
                    MailServer.addAs(tgt, pay, host(m));
                    MailServer.bankNote(tgt, Tr.enc("Incoming: +%s coins from %s. Balance: %s.", pay, host(m), Coins.get(tgt)), MailServer.F_GOOD);
                }
                s.out += pay;
                s.wcount++;
                s.wd = 0;
                s.wfee = 0;
                s.wamt = 0;
                log(s, Tr.enc("Withdrawal completed: +%s to your card", pay));
                result(s, 6, Tr.enc("Withdrawal completed: +%s to your card", pay));
                ch = true;
            } else if (s.wd == 4 && now >= s.wdAt) {
                s.wd = 1;
                s.wfee = fee(m, s.wamt, 0.08);
                log(s, Tr.enc("Withdrawal on hold: account verification required"));
                result(s, 7, Tr.enc("Withdrawal on hold: account verification required"));
                ch = true;
            } else if (s.wd == 6 && now >= s.wdAt) {
                vanish(p, m, s);
                continue;
            }
 // мошеннический таймер выхода
            if (!m.honest && s.exitAt > 0 && s.wd == 0) {
                // Maintenance begins 60 seconds before the exit and blocks play, deposits and
                // withdrawals.
                if (!s.maint && now >= s.exitAt - 60) {
                    s.maint = true;
                    log(s, Tr.enc("Technical maintenance: withdrawals are paused"));
                    ch = true;
                }
                if (now >= s.exitAt) {
                    vanish(p, m, s);
                    continue;
                }
            }
            // Plan timers are redrawn every other second while viewed; their values are computed
            // in view.
            if (m.variant == 1 && v && now % 2 == 0) {
                ch = true; // плавный вид таймеров тарифов
            }
            // Rigs produce income on every tick call, even while the site is not viewed.
            if (m.variant == 10) {
                double rate = 0;
                for (int i = 0; i < 4; i++) {
                    rate += s.rigs[i] * rigRate(m, i);
                }
                if (rate > 0) {
                    s.mined += rate * b(m) / 60.0;
                    ch |= v;
                }
            }
            // The price moves every third second, but only while the site is viewed or currency is
            // held.
            if (m.variant == 9 && (v || s.units > 0) && now % 3 == 0) {
                double drift = (!m.honest && s.units > 0) ? 0.018 : 0; // мошенник подъёмом дразнит
                // The honest step is within ±3%. The dishonest step is within ±2.5%, plus a 1.8%
                // rise while the player holds units.
                double step = drift + (r.nextDouble() - 0.5) * (m.honest ? 0.06 : 0.05);
                s.price = Math.max(1, Math.min(100000, s.price * (1 + step)));
                // The chart shifts left by one and the newest price goes in the last slot, in
                // hundredths.
                System.arraycopy(s.chart, 1, s.chart, 0, s.chart.length - 1);
                s.chart[s.chart.length - 1] = (int) Math.round(s.price * 100);
                ch |= v;
            }
            if (m.variant == 8 && s.drawAt > 0) {
                if (now >= s.drawAt) {
                    draw(m, s, r);
                    ch = true;
                } else {
                    // While waiting for the draw, the countdown is refreshed every five seconds
                    // for a viewer.
                    ch |= v && now % 5 == 0;
                }
            }
            if (m.variant == 11) {
                // A new round is only started when the site is viewed; an ended round is settled
                // even when it is not.
                if (s.matchEnd == 0 && v) {
                    newMatches(p, s, r, m);
                    ch = true;
                } else if (s.matchEnd > 0 && now >= s.matchEnd) {
                    resolveMatches(p, m, s, r);
                    ch = true;
                }
            }
            if (m.variant == 3) {
                for (long[] o : s.orders) {
                    // Delivered or cancelled orders, and orders not yet due, are skipped.
                    if (o[2] >= 3 || now < o[3]) {
                        continue;
                    }
                    // At stage 2 a dishonest shop either cancels with a refund to the site balance
                    // (stage 4) or pushes the deadline 99999 seconds ahead.
                    if (o[2] == 2 && !m.honest) { // мошенник: либо отмена с возвратом, либо бесконечная задержка
                        if (r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold07", 0.5)) {
                            o[2] = 4;
                            s.bal += o[1];
                            log(s, Tr.enc("Order #%s cancelled: out of stock. %s returned to your site balance", o[4], o[1]));
                        } else {
                            o[3] = now + 99999;
                        }
                    } else {
                        // Otherwise the order moves up one stage with a new deadline 10 to 19
                        // seconds later; reaching stage 3 hands over the goods.
                        o[2]++;
                        o[3] = now + 10 + r.nextInt(10);
                        if (o[2] == 3) {
                            int i = (int) o[0];
                            Item it = BuiltInRegistries.ITEM
                                    .getOptional(Identifier.withDefaultNamespace(SiteDefs.PRODUCT[i])).orElse(Items.STICK);
                            Give.give(p, new ItemStack(it), SiteDefs.PRODUCT_CNT[i]);
                            PlayerMessages.display(p, Component.translatable("The shop site delivered your order: %s x%s",
                                    new ItemStack(it).getHoverName(), SiteDefs.PRODUCT_CNT[i]), false);
                            log(s, Tr.enc("Order #%s delivered", o[4]));
                        }
                    }
                    ch = true;
                }
            }
            // Only a changed site that is being viewed is sent again.
            if (ch && v) {
                view(p, m);
            }
        }
    }

    private static void draw(MailServer.Msg m, St s, RandomSource r) {
        int[] d = pick3(r);
        // While hooked, and with the configured chance (default 0.6), one of the player's tickets
        // is used as the draw.
        if (hook(m, s) && !s.tickets.isEmpty()
                && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold08", 0.6)) { // тираж подменяется билетом игрока
            int[] t = s.tickets.get(r.nextInt(s.tickets.size()));
            d = t.clone();
            // Usually one number is then swapped for a number not on that ticket, so the chosen
            // ticket matches two numbers instead of three.
            if (r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold09", 0.7)) { // один номер заменяется номером не из билета
                int mask = 0;
                for (int x : t) {
                    mask |= 1 << x;
                }
                int n;
                do {
                    n = 1 + r.nextInt(12);
                } while ((mask & (1 << n)) != 0);
                d[r.nextInt(3)] = n;
                java.util.Arrays.sort(d);
            }
        }
        System.arraycopy(d, 0, s.lastDraw, 0, 3);
        int dm = 0;
        for (int x : d) {
            dm |= 1 << x;
        }
        long total = 0;
        // Each ticket pays ticket price × LOT_PAY[matches], where matches is 0 to 3, and all
        // tickets are summed.
        for (int[] t : s.tickets) {
            int k = 0;
            for (int x : t) {
                if ((dm & (1 << x)) != 0) {
                    k++;
                }
            }
            total += s.ticketPrice * SiteDefs.LOT_PAY[k];
        }
        s.drawNo++;
        win(s, total);
        log(s, Tr.enc("Draw #%s: %s %s %s, won %s", s.drawNo, d[0], d[1], d[2], total));
        result(s, 40, total > 0 ? Tr.enc("Draw #%s: you won %s!", s.drawNo, total) : Tr.enc("Draw #%s: no wins", s.drawNo));
        // Tickets are cleared and drawAt is reset, so the next purchase starts a new 60-second
        // draw.
        s.tickets.clear();
        s.drawAt = 0;
    }

    private static void resolveMatches(ServerPlayer p, MailServer.Msg m, St s, RandomSource r) {
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            // Odds are turned back into chances and normalised by their sum: odds 187, 500 and 300
            // give 0.535, 0.2 and 0.333, which sum to 1.068.
            double ph = 100.0 / s.match[i * 5 + 2], pd = 100.0 / s.match[i * 5 + 3], pa = 100.0 / s.match[i * 5 + 4];
            double sum = ph + pd + pa, x = r.nextDouble() * sum;
            out[i] = x < ph ? 0 : x < ph + pd ? 1 : 2;
        }
        boolean hook = hook(m, s);
        long total = 0;
        for (long[] bt : s.bets) {
            if (bt[4] != 0) {
                continue;
            }
            int mi = (int) bt[0];
            // While hooked, each open bet may force its match result to the player's pick (default
            // chance 0.7). With several bets on one match, the last forced pick counts.
            if (hook && r.nextFloat() < GameplayConfig.probability("SiteServer.randomThreshold10", 0.7)) {
                out[mi] = (int) bt[1]; // исход подгоняется под ставку игрока
            }
        }
        for (long[] bt : s.bets) {
            if (bt[4] != 0) {
                continue;
            }
            boolean won = out[(int) bt[0]] == bt[1];
            bt[4] = won ? 1 : 2;
            if (won) {
                // The payout includes the stake: 100 at odds 187 returns 187.
                long g = bt[2] * bt[3] / 100;
                total += g;
                win(s, g);
            }
        }
        for (int i = 0; i < 4; i++) {
            String res = out[i] == 1 ? Tr.enc("draw") : SiteDefs.MOBS[s.match[i * 5 + (out[i] == 0 ? 0 : 1)]];
            log(s, Tr.enc("%s vs %s: %s", SiteDefs.MOBS[s.match[i * 5]], SiteDefs.MOBS[s.match[i * 5 + 1]], res));
        }
        s.rv[0] = out[0];
        s.rv[1] = out[1];
        s.rv[2] = out[2];
        s.rv[3] = out[3];
        if (total > 0) {
            result(s, 41, Tr.enc("Your bets won %s!", total));
        } else {
            result(s, 42, Tr.enc("Round finished"));
        }
        // Settled bets are removed only while the list holds more than four, so a small set of
        // results stays on screen.
        s.bets.removeIf(bt -> bt[4] != 0 && s.bets.size() > 4); // держим сводку видимой
        // A new round starts at once, so betting never pauses between rounds.
        newMatches(p, s, r, m);
    }

 /** Сайт утянул остаток и пропал: кошелёк обнулён, входы отвечают мёртвым. */
    private static void vanish(ServerPlayer p, MailServer.Msg m, St s) {
        // The balance is set to zero and the withdrawal stage reset; any held wamt is not
        // returned.
        s.dead = true;
        s.bal = 0;
        s.wd = 0;
        MailServer.siteDead(p, m, host(m));
        if (MailServer.box(p).viewing == m.id) {
            view(p, m);
        }
    }

 // ===== VIEW =====
 /** Полный снимок состояния сайта для клиентской вкладки; порядок полей важен. */
    static void view(ServerPlayer p, MailServer.Msg m) {
        St s = st(p, m);
        List<Integer> ints = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        long now = sec(p);
        boolean blocked = !m.honest && safe(p);
        // Flag bits, starting from bit 0: registered, card linked, dead, blocked, bonus offer
        // open, mines round live, maintenance, honest. A registered honest account with a card
        // gives 1 | 2 | 128 = 131.
        int fl = (s.reg ? 1 : 0) | (s.card != null ? 2 : 0) | (s.dead ? 4 : 0) | (blocked ? 8 : 0)
                | (s.bonusOffer ? 16 : 0) | (s.minesLive ? 32 : 0) | (s.maint ? 64 : 0) | (m.honest ? 128 : 0);
        ints.add(m.id);
        ints.add(m.variant);
        ints.add(fl);
        // Long amounts go through ci so values outside int range arrive clamped and do not wrap.
        ints.add(ci(s.bal));
        ints.add(ci(s.dep));
        ints.add(ci(s.out));
        ints.add(s.plays);
        ints.add(s.wins);
        ints.add(ci(s.best));
        ints.add(ci(s.wagered));
        ints.add(ci(s.bonusLeft));
        ints.add(s.wd);
        ints.add(ci(s.wamt));
        ints.add(ci(s.wfee));
        ints.add(s.wcount);
        ints.add(s.seq);
        ints.add(s.res);
        ints.add(ci(b(m)));
        ints.add((int) now);
        ints.add(s.avatar);
        // Same minimum withdrawal rule as withdraw, so the client shows the limit that will be
        // enforced.
        ints.add(ci(m.honest ? b(m) : b(m) * 2));
        ints.add(m.honest ? 30 : 0);
        ints.add(s.age);
        // Seconds left until the next withdrawal step, never negative.
        ints.add(ci(Math.max(0, s.wdAt - now)));
        // All twelve result slots are always sent, so the fields after them stay at fixed
        // positions.
        for (int x : s.rv) {
            ints.add(x);
        }
        // Each list is sent as a count followed by its entries, so the client can read lists of
        // any length in order.
        ints.add(s.inv.size());
        for (int x : s.inv) {
            ints.add(x);
            ints.add(ci(dropValue(m, x)));
        }
        ints.add(s.plans.size());
        for (long[] pl : s.plans) {
            ints.add((int) pl[0]);
            ints.add(ci(pl[1]));
            ints.add((int) Math.max(0, now - pl[2]));
            ints.add(ci(planProfit(m, pl, now)));
        }
        for (int i = 0; i < 4; i++) {
            // Rates are sent times 100000 as ints to keep their small fractions.
            ints.add((int) Math.round(planRate(m, i) * 100000));
        }
        for (int i = 0; i < 4; i++) {
            ints.add(s.rigs[i]);
            ints.add((int) Math.round(rigRate(m, i) * 100000));
        }
        ints.add(ci((long) Math.floor(s.mined)));
        ints.add((int) Math.round(s.price * 100));
        ints.add(ci(Math.round(s.units * s.price)));
        for (int x : s.chart) {
            ints.add(x);
        }
        ints.add(s.minesN);
        ints.add(s.minesOpen);
        // The mine layout is hidden while the round is live and shown only after it ends.
        ints.add(s.minesLive ? 0 : s.minesMask);
        ints.add(ci(s.minesBet));
        // -1 means no draw is scheduled; otherwise the seconds left, never negative.
        ints.add(s.drawAt == 0 ? -1 : (int) Math.max(0, s.drawAt - now));
        ints.add(ci(s.ticketPrice));
        ints.add(s.drawNo);
        for (int x : s.lastDraw) {
            ints.add(x);
        }
        // At most 20 tickets are sent, matching the limit play enforces per draw.
        ints.add(Math.min(20, s.tickets.size()));
        for (int i = 0; i < Math.min(20, s.tickets.size()); i++) {
            for (int x : s.tickets.get(i)) {
                ints.add(x);
            }
        }
        ints.add(s.matchEnd == 0 ? -1 : (int) Math.max(0, s.matchEnd - now));
        for (int x : s.match) {
            ints.add(x);
        }
        ints.add(s.bets.size());
        for (long[] bt : s.bets) {
            ints.add((int) bt[0]);
            ints.add((int) bt[1]);
            ints.add(ci(bt[2]));
            ints.add((int) bt[3]);
            ints.add((int) bt[4]);
        }
        ints.add(s.orders.size());
        for (long[] o : s.orders) {
            ints.add((int) o[0]);
            ints.add(ci(o[1]));
            ints.add((int) o[2]);
            // Time left is clamped to 0 to 999, because stalled dishonest orders have a deadline
            // 99999 seconds ahead.
            ints.add((int) Math.max(0, Math.min(999, o[3] - now)));
            ints.add((int) o[4]);
        }
        for (int i = 0; i < SiteDefs.PRODUCT.length; i++) {
            ints.add(ci(productPrice(m, i)));
        }
        for (int i = 0; i < SiteDefs.CASE_NAME.length; i++) {
            ints.add(ci(SiteDefs.casePrice(i)));
        }
        for (int i = 0; i < SiteDefs.UPG_ITEM.length; i++) {
            ints.add(ci(SiteDefs.upgValue(i)));
        }
        for (int i = 0; i < SiteDefs.DROPS.length; i++) {
            ints.add(ci(SiteDefs.dropCoins(i)));
        }
        // Texts come in a fixed order: nickname, card tail, status message, host, and then every
        // log line.
        texts.add(s.nick);
        texts.add(s.tail);
        texts.add(s.msg);
        texts.add(host(m));
        texts.addAll(s.log);
        // The packet id FEATURE tells the client which page this state belongs to.
        PacketDistributor.sendToPlayer(p,
                new ExtraStatePayload(FEATURE, ints, texts, List.of()));
    }

    private static int ci(long v) {
        // Clamps a long into int range: three billion becomes Integer.MAX_VALUE instead of
        // wrapping negative.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }
}
