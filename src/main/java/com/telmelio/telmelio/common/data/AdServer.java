package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.Perks;

import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/** Banner-ad campaigns: signed brands pay the player once per ad period. */
public final class AdServer {

    private AdServer() {}

    /** Campaign entries: {brand, level, anchor, last, start}. */
    private static final String KEY = "telmelio_ads";
    /** Default refusals — bitmask, bit = brand index. Survives logout. */
    private static final String BAN = "telmelio_ad_ban";

    /** Feature id of the ban-mask state packet. */
    public static final int BAN_FEATURE = 24;

    /** Brand index → one bit of the mask. 0 means no one has refused this player yet. */
    private static int banMask(ServerPlayer p) {
        return p.getPersistentData().getIntOr(BAN, 0);
    }

    /** Whether this brand refuses to work with this player. */
    public static boolean refuses(ServerPlayer p, int brand) {
        return (banMask(p) >> brand & 1) != 0;
    }

    /** The player did not pay the default loan → several advertisers (pick a count 1-3) refuse to work with them. */
    private static final int MAX_REFUSE = 3;

    public static void onDefault(ServerPlayer p) {
        int mask = banMask(p);
        if (Integer.bitCount(mask) >= MAX_REFUSE) return; // the list is full

        // at least one brand always stays available
        List<Integer> left = new java.util.ArrayList<>();
        for (int b = 0; b < Econ.AD_NAME.length; b++) if ((mask >> b & 1) == 0) left.add(b);
        // With one brand or none left free, no new refusal is added.
        if (left.size() <= 1) return;

        java.util.Collections.shuffle(left, new java.util.Random(p.getRandom().nextLong()));
        // Picks 1–3 new refusals, but never more than the room left under MAX_REFUSE. With two
        // bans already, n is at most 1.
        int n = Math.min(1 + p.getRandom().nextInt(MAX_REFUSE), MAX_REFUSE - Integer.bitCount(mask));
        // Leaves at least one unbanned brand, so some advertiser always remains.
        n = Math.min(n, left.size() - 1);

        ListTag l = raw(p);
        for (int i = 0; i < n; i++) {
            int b = left.get(i);
            mask |= 1 << b;
            int at = indexOf(l, b);
            if (at >= 0) l.remove(at); // the running campaign with this brand is dropped too
            p.sendSystemMessage(Component.translatable(
                    "[%s] We do not work with people who skip loan payments. We refuse to cooperate with you.",
                    Econ.AD_NAME[b]).withStyle(s -> s.withColor(0xFF5555)));
        }
        p.getPersistentData().putInt(BAN, mask);
        sendState(p);
    }

    /** Keeps at most {@link #MAX_REFUSE} refusals; the lowest brand bits are kept. */
    private static void trimBans(ServerPlayer p) {
        int mask = banMask(p);
        if (Integer.bitCount(mask) <= MAX_REFUSE) return;
        int kept = 0;
        // Bits are scanned from 0 upward, so the lowest brand indexes win; b < 31 keeps clear of
        // the sign bit.
        for (int b = 0; b < 31 && Integer.bitCount(kept) < MAX_REFUSE; b++) {
            if ((mask >> b & 1) != 0) kept |= 1 << b;
        }
        p.getPersistentData().putInt(BAN, kept);
    }

    private static ListTag raw(ServerPlayer p) {
        var pd = p.getPersistentData();
        if (!pd.contains(KEY)) pd.put(KEY, new ListTag());
        return pd.getListOrEmpty(KEY);
    }

    private static int indexOf(ListTag l, int brand) {
        for (int i = 0; i < l.size(); i++) if (l.getCompoundOrEmpty(i).getIntOr("brand", 0) == brand) return i;
        return -1;
    }

    /** One of the signed advertisers, or -1 when there is none. */
    public static int randomBrand(ServerPlayer p, RandomSource r) {
        ListTag l = raw(p);
        if (l.isEmpty()) return -1;
        // A stored brand outside the known names gives -1, so callers never index AD_NAME with it.
        int b = l.getCompoundOrEmpty(r.nextInt(l.size())).getIntOr("brand", 0);
        return b >= 0 && b < Econ.AD_NAME.length ? b : -1;
    }

    public static void sendState(ServerPlayer p) {
        trimBans(p);
        long today = Econ.today(p.level().getServer());
        ListTag l = raw(p);
        List<Integer> br = new java.util.ArrayList<>(), lv = new java.util.ArrayList<>();
        List<Integer> an = new java.util.ArrayList<>(), dl = new java.util.ArrayList<>();
        // Only the first 10 campaigns go to the client; the rest are still paid by tick.
        for (int i = 0; i < l.size() && i < 10; i++) {
            var c = l.getCompoundOrEmpty(i);
            br.add(c.getIntOr("brand", 0));
            lv.add(c.getIntOr("level", 0));
            an.add(c.getIntOr("anchor", 0));
            // dl packs the campaign day number (bits 8+) and days to payday (low byte) into one int.
            int day = (int) Math.max(1, today - c.getLongOr("start", 0) + 1);
            // Example: last = 10, period 3, today = 11 and start = 5 gives 2 days to payday and
            // day 7, packed as 2 | 7<<8 = 1794. The day is capped at 9999 so it fits above the low
            // byte.
            dl.add((int) Math.max(0, c.getLongOr("last", 0) + Econ.AD_PERIOD_DAYS - today) | Math.min(day, 9999) << 8);
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.telmelio.telmelio.common.network.AdStatePayload(br, lv, an, dl));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.telmelio.telmelio.common.network.ExtraStatePayload(BAN_FEATURE,
                        java.util.List.of(banMask(p)), java.util.List.of(), java.util.List.of()));
    }

    /** @param action 0=apply (brand,level,anchor), 1=cancel (brand), 2=settings only (brand,level,anchor). */
    public static void action(ServerPlayer p, int action, int brand, int level, int anchor) {
        ListTag l = raw(p);
        // Level must be 1–3 and anchor 0–5. Cancel skips this check and needs only an existing
        // campaign.
        boolean valid = brand >= 0 && brand < Econ.AD_NAME.length && level >= 1 && level <= 3 && anchor >= 0 && anchor <= 5;
        int idx = indexOf(l, brand);
        long today = Econ.today(p.level().getServer());
        // A banned brand can still be cancelled or edited if it is already running; only a new
        // sign-up is refused.
        if (action == 0 && valid && idx < 0 && refuses(p, brand)) {
            com.telmelio.telmelio.compat.PlayerMessages.display(p, Component.translatable(
                    "%s refuses to work with you: you did not repay a loan.",
                    Econ.AD_NAME[brand]).withStyle(s -> s.withColor(0xFF5555)), true);
        } else if (action == 0 && valid && idx < 0) {
            var c = new net.minecraft.nbt.CompoundTag();
            c.putInt("brand", brand); c.putInt("level", level); c.putInt("anchor", anchor);
            c.putLong("last", today); c.putLong("start", today);
            l.add(c);
        } else if (action == 1 && idx >= 0) {
            l.remove(idx);
        } else if (action == 2 && valid && idx >= 0) {
            var c = l.getCompoundOrEmpty(idx);
            // A level change restarts the payday clock; an anchor-only change does not.
            if (c.getIntOr("level", 0) != level) { c.putInt("level", level); c.putLong("last", today); }
            c.putInt("anchor", anchor);
        }
        sendState(p);
    }

    /** Pays each campaign for the full ad periods elapsed since its last payday. */
    public static void tick(ServerPlayer p) {
        ListTag l = raw(p);
        if (l.isEmpty()) return;
        long today = Econ.today(p.level().getServer());
        boolean paid = false;
        for (int i = 0; i < l.size(); i++) {
            var c = l.getCompoundOrEmpty(i);
            // Integer division pays only whole periods. The rest is dropped, because last jumps
            // straight to today.
            long periods = (today - c.getLongOr("last", 0)) / Econ.AD_PERIOD_DAYS;
            if (periods < 1) continue;
            periods = Math.min(periods, 6); // catch-up is capped at six periods
            int brand = c.getIntOr("brand", 0);
            if (!c.contains("start")) c.putLong("start", c.getLongOr("last", 0)); // campaigns saved without a start day count from their last payday
            long sum = 0;
            // Each day is paid at its own campaign-day rate.
            for (long d = today - periods + 1; d <= today; d++) {
                // Stored levels outside 1–3 are clamped before the rate lookup.
                sum += Math.round(Econ.adPayDay(brand, Math.max(1, Math.min(3, c.getIntOr("level", 0))),
                        (int) (d - c.getLongOr("start", 0))) * Perks.mult(1, QuestServer.perk(p, 1)));
            }
            c.putLong("last", today);
            Coins.add(p, sum);
            com.telmelio.telmelio.compat.PlayerMessages.display(p, Component.translatable("+%s coins (%s ad revenue)",
                    sum, Econ.AD_NAME[brand]).withStyle(s -> s.withColor(0xFFD84A)), false);
            paid = true;
        }
        if (paid) sendState(p);
    }
}
