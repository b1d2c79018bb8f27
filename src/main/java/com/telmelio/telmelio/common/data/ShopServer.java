/*
 * Builds, stores and sells a rotating shop for each player, kept in persistent data. ensure
 * regenerates the rotation when it is expired or incomplete. generate fills each slot with either
 * a case voucher or an item bundle drawn from value buckets, and priceTag rolls a sale tag and
 * final price for each slot. sendState reports the slots and time left to the client, while
 * request and buy change the stored tag first and then resend the state.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ShopStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.ItemValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-generated rotating coin shop: 6 slots under {@value #KEY} in the player's persistent data. */
public final class ShopServer {
    private ShopServer() {}

    public static final String KEY = "telmelio_shop";
    public static final int SLOTS = 6;
    /**
     * A rotation lasts five minutes, stored in milliseconds.
     */
    public static final long PERIOD_MS = 5 * 60_000L;

    public static int REFRESH_COST = (int) GameplayConfig.number("ShopServer.REFRESH_COST", 6000);
    public static double DISCOUNT = GameplayConfig.number("ShopServer.DISCOUNT", 0.75);
    private static double CASE_CHANCE = GameplayConfig.number("ShopServer.CASE_CHANCE", 0.06);

    /**
     * Four item pools split by unit value; bucketsEpoch records which ItemValues epoch built them.
     */
    private static volatile List<List<Item>> buckets;
    private static volatile int bucketsEpoch = -1;

    /** Lazily built from the live value table (rebuilt when the value epoch changes). */
    private static List<List<Item>> buckets() {
        List<List<Item>> b = buckets;
        if (b == null || bucketsEpoch != ItemValues.epoch()) {
            bucketsEpoch = ItemValues.epoch();
            b = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (Item it : CaseDefs.everything()) {
                double u = ItemValues.unitValue(it);
                // Items worth under 0.5 SCALE are never offered; the rest are split at 10, 60 and
                // 300 SCALE into buckets 0 to 3.
                if (u < 0.5 * ItemValues.SCALE) continue;
                b.get(u < 10 * ItemValues.SCALE ? 0 : u < 60 * ItemValues.SCALE ? 1 : u < 300 * ItemValues.SCALE ? 2 : 3).add(it);
            }
            buckets = b;
        }
        return b;
    }

    private static CompoundTag data(ServerPlayer p) {
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
        // Writing the tag back attaches it when it was newly created, so later edits land in
        // persistent data.
        p.getPersistentData().put(KEY, t);
        return t;
    }

    /** Returns the shop data, generating a new rotation if it is missing, expired or lacks base prices. */
    private static CompoundTag ensure(ServerPlayer p) {
        CompoundTag t = data(p);
        // A missing next reads as 0, so a rotation without it is always regenerated, as is one
        // whose first slot has no base price.
        if (!t.contains("slots") || System.currentTimeMillis() >= t.getLongOr("next", 0L)
                || !t.getListOrEmpty("slots").getCompoundOrEmpty(0).contains("base")) {
            generate(p, t);
        }
        return t;
    }

    private static void generate(ServerPlayer p, CompoundTag t) {
        RandomSource r = p.getRandom();
        ListTag list = new ListTag();
        Set<Item> used = new HashSet<>();
        for (int i = 0; i < SLOTS; i++) {
            CompoundTag s = new CompoundTag();
            // Each slot independently becomes a case voucher with CASE_CHANCE probability;
            // otherwise it is an item offer.
            if (r.nextDouble() < CASE_CHANCE) {
                CaseDefs.Def c = CaseDefs.get(r.nextInt(CaseDefs.COUNT));
                s.putInt("kind", 2);
                s.putInt("case", c.id());
                priceTag(r, s, c.price());
            } else {
                double roll = r.nextDouble();
                // Bucket odds are 40%, 32% and 20% for the cheaper buckets and 8% for the
                // priciest.
                int b = roll < 0.4 ? 0 : roll < 0.72 ? 1 : roll < 0.92 ? 2 : 3;
                List<Item> pool = buckets().get(b);
                // An empty bucket falls back to bucket 1.
                if (pool.isEmpty()) pool = buckets().get(1);
                Item it = pool.get(r.nextInt(pool.size()));
                // Up to 20 rerolls avoid repeating an item within one rotation; after that a
                // duplicate is kept.
                for (int tries = 0; used.contains(it) && tries < 20; tries++)
                    it = pool.get(r.nextInt(pool.size()));
                used.add(it);
                double u = ItemValues.unitValue(it);
                int max = it.getDefaultInstance().getMaxStackSize();
                // Items worth 10 SCALE or more sell singly, and cheaper ones are bundled to about
                // 60 SCALE worth, limited by stack size. For example, a 2-SCALE item gives 30, and
                // a 0.5-SCALE item gives 120, capped to 64 for a 64-stack item.
                int count = u >= 10 * ItemValues.SCALE ? 1 : Math.max(1, Math.min(max, (int) Math.round(60 * ItemValues.SCALE / u)));
                s.putInt("kind", 1);
                s.putString("id", BuiltInRegistries.ITEM.getKey(it).toString());
                s.putInt("count", count);
                priceTag(r, s, u * count);
            }
            s.putBoolean("bought", false);
            list.add(s);
        }
        t.put("slots", list);
        // Every regeneration, paid or timed, restarts the five-minute countdown.
        t.putLong("next", System.currentTimeMillis() + PERIOD_MS);
    }

    /** Rolls the price tag and real price for a slot of the given retail value. */
    private static void priceTag(RandomSource r, CompoundTag s, double retail) {
        int base = Math.max(1, (int) Math.round(retail));
        double roll = r.nextDouble();
        // Tag odds are 0.4% free (tag 5), 2.6% tag 4, 7% tag 3, 6% tag 2, 17% tag 1 at base price,
        // and 67% tag 0 at DISCOUNT.
        int tag = roll < 0.004 ? 5 : roll < 0.03 ? 4 : roll < 0.10 ? 3 : roll < 0.16 ? 2 : roll < 0.33 ? 1 : 0;
        // Deeper deals are limited by base value: free above 30 SCALE drops to tag 4, tag 4 above
        // 120 drops to tag 3, and tag 3 above 800 drops to tag 0. The checks cascade, so a free
        // roll on a 1000-SCALE item ends at tag 0.
        if (tag == 5 && base > 30 * ItemValues.SCALE) tag = 4;
        if (tag == 4 && base > 120 * ItemValues.SCALE) tag = 3;
        if (tag == 3 && base > 800 * ItemValues.SCALE) tag = 0;
        int price = switch (tag) {
            case 0 -> (int) Math.round(base * DISCOUNT);
            case 1 -> base;
            // Tag 2 marks the price up by a random 1.25 to 1.6 times; tags 3 and 4 are half and a
            // fifth of base.
            case 2 -> (int) Math.round(base * (1.25 + 0.35 * r.nextDouble()));
            case 3 -> (int) Math.round(base * 0.5);
            case 4 -> (int) Math.round(base * 0.2);
            default -> 0; // free
        };
        s.putInt("tag", tag);
        s.putInt("base", base);
        // Only tag 5 stores a price of 0, which buy treats as free; every other price is at least
        // 1.
        s.putInt("price", tag == 5 ? 0 : Math.max(1, price));
    }

    public static void sendState(ServerPlayer p) {
        CompoundTag t = ensure(p);
        List<ShopStatePayload.ShopSlot> out = new ArrayList<>(SLOTS);
        ListTag list = t.getListOrEmpty("slots");
        for (int i = 0; i < SLOTS; i++) {
            CompoundTag s = list.getCompoundOrEmpty(i);
            int kind = s.getIntOr("kind", 0);
            ItemStack st = ItemStack.EMPTY;
            if (kind == 1) {
                Item it = BuiltInRegistries.ITEM
                        .getOptional(Identifier.parse(s.getStringOr("id", ""))).orElse(null);
                // An unknown item id leaves the slot as an empty stack.
                if (it != null) st = new ItemStack(it, s.getIntOr("count", 0));
            }
            out.add(new ShopStatePayload.ShopSlot(kind, st, s.getIntOr("case", 0), s.getIntOr("price", 0),
                    s.getBooleanOr("bought", false),
                    s.getIntOr("base", 0), s.getIntOr("tag", 0)));
        }
        // Time left is in milliseconds, clamped at 0.
        long remaining = Math.max(0, t.getLongOr("next", 0L) - System.currentTimeMillis());
        PacketDistributor.sendToPlayer(p, new ShopStatePayload(remaining, out));
    }

    public static void request(ServerPlayer p, boolean paid) {
        // A paid refresh regenerates only if REFRESH_COST is spent; the current state is sent
        // either way.
        if (paid && Coins.spend(p, REFRESH_COST)) generate(p, data(p));
        sendState(p);
    }

    public static void buy(ServerPlayer p, int slot) {
        CompoundTag t = ensure(p);
        ListTag list = t.getListOrEmpty("slots");
        // Out-of-range slots are ignored without resending state.
        if (slot < 0 || slot >= list.size()) {
            return;
        }
        CompoundTag s = list.getCompoundOrEmpty(slot);
        if (!s.getBooleanOr("bought", false) && s.getIntOr("kind", 0) != 0
                && (s.getIntOr("price", 0) == 0 || Coins.spend(p, s.getIntOr("price", 0)))) {
            // The slot is marked bought before delivery; the change persists because t came from
            // the player's persistent data.
            s.putBoolean("bought", true);
            if (s.getIntOr("kind", 0) == 2) {
                Vouchers.add(p, s.getIntOr("case", 0), 1);
            } else {
                Item it = BuiltInRegistries.ITEM
                        .getOptional(Identifier.parse(s.getStringOr("id", ""))).orElse(null);
                if (it != null) Give.give(p, new ItemStack(it), s.getIntOr("count", 0));
            }
        }
        sendState(p);
    }
}
