package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.compat.PlayerMessages;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Once-per-day coin bonus, with a streak that grows each consecutive day and resets
 * after a missed day.
 */
public final class DailyBonus {
    private DailyBonus() {
    }

    private static final String KEY = "telmelio_daily";   // player NBT: {day, streak}

    public static final int MAX_STREAK = 7;

    /** Award: 25 * K coins per streak day, with the streak capped. */
    public static long amount(int streak) {
        // Streaks above MAX_STREAK pay the same as MAX_STREAK; with streak 3 the raw value is 75 *
        // K before ItemValues.nice rounds it.
        return ItemValues.nice(25.0 * ItemValues.K * Math.min(streak, MAX_STREAK));
    }

    /** Award today's bonus if the player hasn't claimed it yet. Idempotent within a day. */
    public static void check(ServerPlayer p) {
        long today = Econ.today(p.level().getServer());
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
        // A missing "day" becomes Long.MIN_VALUE so it can never equal today or today - 1, and a
        // first claim starts at streak 1.
        long last = t.contains("day") ? t.getLongOr("day", 0L) : Long.MIN_VALUE;
        if (last == today) return;                         // already got today's bonus
        // Any gap of more than one day resets the streak to 1; consecutive days add one, capped at
        // MAX_STREAK.
        int streak = (last == today - 1) ? Math.min(MAX_STREAK, t.getIntOr("streak", 0) + 1) : 1;
        t.putLong("day", today);
        t.putInt("streak", streak);
        // The record is saved before coins are paid, so a repeat call on the same day returns at
        // the same-day check.
        p.getPersistentData().put(KEY, t);

        long sum = amount(streak);
        Coins.add(p, sum);
        PlayerMessages.display(p,
                Component.translatable("Daily bonus: +%s coins (day %s of %s in a row)", sum, streak, MAX_STREAK).withStyle(s -> s.withColor(0xFFD82A)), false);
        if (streak < MAX_STREAK) {
            PlayerMessages.display(p,
                    Component.translatable("Come back tomorrow: +%s coins", amount(streak + 1)).withStyle(s -> s.withColor(0x9999CC)), false);
        }
    }
}
