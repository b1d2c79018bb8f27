/*
 * Keeps a player's coin balance, debt owed to collectors and card-lock expiry in the player's
 * persistent data, with coins clamped to [0, MAX]. Every balance change goes through set, which
 * logs the real delta to BankServer and sends balance and lock state to the client. add passes
 * income through debt collection first, refund skips it, and spend refuses while the card is
 * locked or funds are short. GodServer flags can skip debt collection, the lock or the actual
 * debit.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.network.BalancePayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Cards;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Coins {
    public static final String KEY = "telmelio_coins";
    public static final long MAX = 1_000_000_000_000_000_000L;
    private static final String COLLECT = "telmelio_collect";

    private Coins() {
    }

    // adds within [0, MAX] without overflowing
    private static long saturatedAdd(long balance, long amount) {
        // Comparing against MAX - balance avoids computing balance + amount, which could overflow;
        // saturatedAdd(MAX - 5, 10) gives MAX and saturatedAdd(3, -10) gives 0.
        balance = Math.max(0L, Math.min(MAX, balance));
        if (amount > 0) return amount >= MAX - balance ? MAX : balance + amount;
        return amount <= -balance ? 0L : balance + amount;
    }

    public static long get(ServerPlayer p) {
        return p.getPersistentData().getLongOr(KEY, 0L);
    }

    public static void set(ServerPlayer p, long v) {
        long nv = Math.max(0, Math.min(MAX, v));
        long old = get(p);
        p.getPersistentData().putLong(KEY, nv);
        // The delta is taken after clamping, so the log shows the real change and no-op writes are
        // not logged.
        if (nv != old) BankServer.log(p, nv - old, nv);
        sync(p);
    }

    /** Apply debt-collector repayment before adding income. */
    public static void add(ServerPlayer p, long n) {
        // debt collectors take half of each gain until the debt is closed
        long c = collect(p);
        // Requiring n > 1 skips gains where n / 2 would be 0; owing 30 and gaining 100 takes 30,
        // pays 70 and closes the debt.
        if (n > 1 && c > 0 && !GodServer.on(p, GodServer.NODEBT)) {
            long take = Math.min(c, n / 2);
            n -= take;
            c -= take;
            p.getPersistentData().putLong(COLLECT, c);
            PlayerMessages.display(p,
                    Component.translatable(c > 0
                                    ? "Debt collectors took %s coins (still owed: %s)"
                                    : "Debt collectors took %s coins. The debt is closed!",
                            take, c)
                            .withStyle(s -> s.withColor(0xFF8855)), true);
        }
        set(p, saturatedAdd(get(p), n));
    }

    /** Adds coins without the debt collectors taking a share. */
    public static void refund(ServerPlayer p, long n) {
        if (n > 0) set(p, saturatedAdd(get(p), n));
    }

    public static long collect(ServerPlayer p) {
        return p.getPersistentData().getLongOr(COLLECT, 0L);
    }

    public static void addCollect(ServerPlayer p, long n) {
        // Negative amounts count as zero, so this can only raise the debt; clearCollect is the way
        // to reset it.
        p.getPersistentData().putLong(COLLECT, saturatedAdd(collect(p), Math.max(0, n)));
    }

    /** Debits coins; fails while the card is frozen or the balance is too low. */
    public static boolean spend(ServerPlayer p, long n) {
        if (locked(p)) {
            // lockLeft is in ticks; dividing by 20 gives seconds, so 1250 ticks shows as 1:02.
            long s = lockLeft(p) / 20;
            PlayerMessages.display(p,
                    Component.translatable("Your card is frozen. Payments are blocked for %s:%s",
                                    s / 60, String.format(Locale.ROOT, "%02d", s % 60))
                            .withStyle(st -> st.withColor(0xFF5566)), true);
            return false;
        }
        // A negative amount is rejected so spend can never credit coins.
        if (n < 0 || get(p) < n) return false;
        if (GodServer.on(p, GodServer.FREEZE)) {
            // With FREEZE the purchase succeeds but the balance is left unchanged.
            sync(p); // refresh client state without charging
            return true;
        }
        set(p, get(p) - n);
        return true;
    }

    public static boolean locked(ServerPlayer p) {
        if (GodServer.on(p, GodServer.NOLOCK)) return false;
        // The lock is stored as an absolute game-time expiry; lock overwrites it with now + ticks,
        // even if a longer lock was set.
        return p.getPersistentData().getLongOr("telmelio_lock", 0L) > p.level().getGameTime();
    }

    public static long lockLeft(ServerPlayer p) {
        if (GodServer.on(p, GodServer.NOLOCK)) return 0L;
        return Math.max(0, p.getPersistentData().getLongOr("telmelio_lock", 0L) - p.level().getGameTime());
    }

    public static void lock(ServerPlayer p, long ticks) {
        if (GodServer.on(p, GodServer.NOLOCK)) return;
        p.getPersistentData().putLong("telmelio_lock", p.level().getGameTime() + ticks);
        sync(p);
    }

    public static void clearCollect(ServerPlayer p) {
        p.getPersistentData().putLong(COLLECT, 0L);
    }

    public static void sync(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new BalancePayload(get(p), Vouchers.all(p)));
        // Remaining lock ticks are capped to int range for the payload.
        PacketDistributor.sendToPlayer(p, new ExtraStatePayload(7,
                List.of((int) Math.min(Integer.MAX_VALUE, lockLeft(p))),
                List.of(Cards.number(p), Cards.code(p)), List.of()));
    }
}
