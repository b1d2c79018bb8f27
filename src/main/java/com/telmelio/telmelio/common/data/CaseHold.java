/*
 * Holds one pending case reward per player in an in-memory map keyed by UUID, and pays it through
 * PendingRewards once the server tick count reaches payAfter. create first settles any existing
 * hold, then records the new reward and schedules settle. settle reschedules itself until the
 * deadline unless pending rewards are being flushed. doubleUp works once per hold: a win doubles
 * the reward and moves the deadline, a loss discards it. The paid flag makes pay run at most once
 * per hold, whichever path reaches it first.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.DoubleResultPayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Cosmetics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The reward held after opening a case: it is paid out after the offer time, unless the player
 * uses Double Up first. Cosmetics cannot be doubled.
 */
public final class CaseHold {
    public static final int OFFER_TICKS = 180; // 9 seconds
    public static final int AFTER_X2_TICKS = 10;
    public static final int X2_ANIM_TICKS = 100; // double-roll animation

    /**
     * For item rewards, stack holds a single item and count holds how many to give, so doubling
     * only changes count.
     */
    private static final class Hold {
        long coins;
        ItemStack stack;
        int count;
        boolean used, paid;
        long payAfter;

        Hold() {
            stack = ItemStack.EMPTY;
            count = 1;
        }
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private CaseHold() {
    }

    public static void create(ServerPlayer p, CaseDefs.Result res, int animTicks) {
        payNow(p); // settle previous holds first
        Hold h = new Hold();
        if (res.isCoins()) h.coins = res.coins();
        else {
            h.stack = res.stack().copyWithCount(1);
            h.count = Math.max(1, res.stack().getCount());
        }
        // With animTicks 60 at server tick 1000, payAfter is 1000 + 60 + 180 = 1240.
        h.payAfter = p.level().getServer().getTickCount() + animTicks + OFFER_TICKS;
        HOLDS.put(p.getUUID(), h);
        schedule(p, h);
    }

    private static void schedule(ServerPlayer p, Hold h) {
        long now = p.level().getServer().getTickCount();
        // The delay is at least one tick because payAfter may already have passed; the callback
        // captures this exact Hold, so it never pays a newer hold.
        PendingRewards.add(p, (int) Math.max(1, h.payAfter - now), pl -> settle(pl, h));
    }

    // reschedules until payAfter is reached, unless pending rewards are being flushed
    private static void settle(ServerPlayer p, Hold h) {
        if (h.paid) return;
        if (!PendingRewards.isFlushing() && p.level().getServer().getTickCount() < h.payAfter) {
            schedule(p, h);
            return;
        }
        pay(p, h);
    }

    private static void pay(ServerPlayer p, Hold h) {
        if (h.paid) return;
        h.paid = true;
        // The two-argument remove only drops the entry if it still maps to this hold, so settling
        // an old hold leaves a newer one in place.
        HOLDS.remove(p.getUUID(), h);
        if (h.coins > 0) {
            Coins.add(p, Math.min(h.coins, Coins.MAX));
        } else if (!h.stack.isEmpty()) {
            Cosmetics.Cos cos = Cosmetics.of(h.stack);
            if (cos != null) SkinServer.grant(p, cos); // cosmetics are granted as skins
            else Give.give(p, h.stack, h.count);
        }
    }

    /** Settle immediately so the next case never overwrites or forgets a held reward. */
    public static void payNow(ServerPlayer p) {
        Hold h = HOLDS.get(p.getUUID());
        if (h != null) pay(p, h);
    }

    public static void doubleUp(ServerPlayer p) {
        Hold h = HOLDS.get(p.getUUID());
        if (h == null || h.paid || h.used) {
            PacketDistributor.sendToPlayer(p, new DoubleResultPayload(1, false));
            return;
        }
        // cosmetics cannot be doubled
        if (Cosmetics.is(h.stack)) {
            PacketDistributor.sendToPlayer(p, new DoubleResultPayload(1, false));
            return;
        }
        h.used = true;
        boolean win = GodServer.win(p) || GameplayConfig.doubleWin(p.getRandom());
        if (win) {
            if (h.coins > 0) h.coins = Math.min(Coins.MAX, h.coins * 2);
            else h.count = (int) Math.min(1073741823L, (long) h.count * 2);
        } else {
            h.coins = 0;
            h.stack = ItemStack.EMPTY; // gone
            // Marking it paid makes the already scheduled settle return without paying anything.
            h.paid = true;
            HOLDS.remove(p.getUUID(), h);
        }
        h.payAfter = p.level().getServer().getTickCount() + X2_ANIM_TICKS + AFTER_X2_TICKS;
        // Only a win is rescheduled; any earlier callback still checks paid and payAfter, so the
        // reward is paid once.
        if (win) schedule(p, h);
        PacketDistributor.sendToPlayer(p, new DoubleResultPayload(0, win));
    }
}
