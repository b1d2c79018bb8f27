package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ContractResultPayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.ItemValues;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Contract simulator, server side. 10 items are taken from the inventory and after a short
 * delay a single result is given: on a win worth more than the inputs, otherwise less.
 * High-value results may come as a shulker box full of loot.
 */
public final class ContractServer {
    public static final int UNITS = 10;

    /** Chance that the result is worth more than the inputs. */
    public static double WIN_CHANCE = GameplayConfig.number("ContractServer.WIN_CHANCE", 0.38);

    public static final double MAX_VALUE = 60_000.0 * ItemValues.SCALE, MIN_VALUE = 0.5 * ItemValues.SCALE; // mod scale
    public static final double SHULKER_FROM = 1500.0 * ItemValues.SCALE;
    private static final String[] LOOT = {"diamond", "diamond_block", "emerald_block", "gold_block",
            "netherite_scrap", "netherite_ingot", "golden_apple", "enchanted_golden_apple",
            "totem_of_undying", "elytra", "nether_star", "beacon", "heart_of_the_sea", "trident",
            "netherite_block", "netherite_chestplate", "netherite_sword", "netherite_pickaxe",
            "shulker_shell", "ancient_debris", "echo_shard"};
    public static final int DELAY_TICKS = 35; // ≈1.75 seconds

    private static volatile List<Item> sorted;

    private ContractServer() {
    }

    /** ItemValues epoch the sorted cache was built for; the cache is rebuilt when it changes. */
    private static volatile int sortedEpoch = -1;

    private static synchronized void init() {
        // Rebuilds only when empty or when ItemValues' epoch has moved; synchronized so concurrent
        // callers build it once.
        if (sorted != null && sortedEpoch == ItemValues.epoch()) return;
        sortedEpoch = ItemValues.epoch();
        List<Item> l = new ArrayList<>(CaseDefs.everything());
        // Near-worthless items are dropped so pick never picks them, and the list is sorted
        // ascending by unit value, which the neighbour window in pick relies on.
        l.removeIf(it -> ItemValues.unitValue(it) < 0.05 * ItemValues.SCALE);
        l.sort(Comparator.comparingDouble(ItemValues::unitValue));
        sorted = l;
    }

    /** Stack value * durability wear. */
    public static double unit(ItemStack st) {
        return ItemValues.stackValue(st) * ItemValues.wear(st);
    }

    public static void run(ServerPlayer p, List<Integer> slots) {
        Inventory inv = p.getInventory();
        Map<Integer, Integer> need = new HashMap<>();
        boolean ok = slots.size() == UNITS;
        double total = 0;
        if (ok) {
            // Slots may repeat; need counts how many units each slot must give, and only 0..35 is
            // accepted.
            for (int s : slots) {
                if (s < 0 || s >= 36) {
                    ok = false;
                    break;
                }
                need.merge(s, 1, Integer::sum);
            }
        }
        if (ok) {
            for (Map.Entry<Integer, Integer> e : need.entrySet()) {
                ItemStack st = inv.getItem(e.getKey());
                // Every slot is checked before anything is taken, so a refused contract consumes
                // nothing.
                if (st.isEmpty() || st.getCount() < e.getValue() || !ItemValues.canUpgrade(st.getItem())) {
                    ok = false;
                    break;
                }
                // Value is per unit times units taken from that slot, including wear.
                total += unit(st) * e.getValue();
            }
        }
        // the total value of the inputs must lie within [MIN_VALUE, MAX_VALUE]
        if (!ok || total < MIN_VALUE || total > MAX_VALUE) {
            PacketDistributor.sendToPlayer(p, new ContractResultPayload(1, ItemStack.EMPTY, false, 0));
            return;
        }
        init();
        // Inputs are consumed only after every check has passed and the cache is ready.
        for (Map.Entry<Integer, Integer> e : need.entrySet()) inv.getItem(e.getKey()).shrink(e.getValue());

        RandomSource r = p.getRandom();
        boolean win = GodServer.win(p) || r.nextDouble() < WIN_CHANCE;
        // on win the sum grows by +5..+130%, skewed toward the lower end
        double target = win ? total * (1.05 + 1.25 * Math.pow(r.nextDouble(), 1.4))
                : total * (0.25 + 0.65 * r.nextDouble());
        target = Math.min(target, 120_000.0 * ItemValues.SCALE);
        // lo and hi bound the real result: on a win at least 102% of the inputs, on a loss at most
        // 95%, leaving margin around the target.
        double lo = win ? total * 1.02 : 0, hi = win ? Double.MAX_VALUE : total * 0.95;

        ItemStack out;
        // Targets of at least SHULKER_FROM may come as a box; above 5000 x SCALE it always does,
        // otherwise it depends on the configured chance.
        if (target >= SHULKER_FROM && (target > 5000.0 * ItemValues.SCALE || r.nextDouble() < GameplayConfig.probability("ContractServer.randomThreshold01", 0.5))) {
            out = lootShulker(r, target, lo, hi);
        } else {
            out = new ItemStack(pick(r, target, lo, hi));
        }
        // The multiplier shown to the client is the output value over the input value.
        float mult = (float) (ItemValues.stackValue(out) / total);
        PacketDistributor.sendToPlayer(p, new ContractResultPayload(0, out, win, mult));
        // The item is handed out after the result animation.
        PendingRewards.addAnim(p, DELAY_TICKS, pl -> Give.give(pl, out, 1));
    }

    /** A colored shulker box filled with loot worth about the target value. */
    private static ItemStack lootShulker(RandomSource r, double target, double lo, double hi) {
        String[] colors = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
        Item boxItem = BuiltInRegistries.ITEM.getOptional(
                Identifier.withDefaultNamespace(colors[r.nextInt(colors.length)] + "_shulker_box"))
                .orElse(Items.SHULKER_BOX);
        ItemStack box = new ItemStack(boxItem);
        double left = target - ItemValues.unitValue(boxItem); // the box's own value counts toward the target
        List<Item> pool = new ArrayList<>();
        for (String id : LOOT) {
            BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(id)).ifPresent(pool::add);
        }
        List<ItemStack> loot = new ArrayList<>();
        // At most 60 draws and 27 slots; picks worth more than 105% of what is left are skipped,
        // and each stack covers about 15..55% of the remaining value.
        for (int n = 0; n < 60 && loot.size() < 27 && left > 0; n++) {
            Item it = pool.get(r.nextInt(pool.size()));
            double u = ItemValues.unitValue(it);
            if (u <= 0 || u > left * 1.05) continue;
            int max = it.getDefaultMaxStackSize();
            int cnt = (int) Math.max(1, Math.min(max, Math.round(left * (0.15 + r.nextDouble() * 0.40) / u)));
            // Once 24 stacks exist, each new stack takes as much of the rest as fits, to close the
            // gap before slots run out.
            if (loot.size() >= 24) cnt = (int) Math.max(1, Math.min(max, Math.floor(left / u)));
            loot.add(new ItemStack(it, cnt));
            left -= u * cnt;
        }
        // leftover value is filled up with diamonds
        Item dia = Items.DIAMOND;
        double du = ItemValues.unitValue(dia);
        while (left >= du && loot.size() < 27) {
            int cnt = (int) Math.min(64, Math.floor(left / du));
            loot.add(new ItemStack(dia, cnt));
            left -= du * cnt;
        }
        // The box always has at least one diamond in it.
        if (loot.isEmpty()) loot.add(new ItemStack(dia, 1));
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(loot));
        box.set(DataComponents.CUSTOM_NAME, Component.translatable("Contract Shulker")
                .withStyle(st -> st.withItalic(false).withColor(0xFFD84A)));
        double v = ItemValues.stackValue(box);
        // if the box falls outside [lo, hi], fall back to a single item
        if (!(v < lo || v > hi)) return box;
        return new ItemStack(pick(r, target, lo, hi));
    }

    /** The item closest to the target within [min, max]; random among up to 9 neighbours in range. */
    private static Item pick(RandomSource r, double target, double min, double max) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            double v = ItemValues.unitValue(sorted.get(i));
            if (v < min || v > max) continue;
            // Distance by log ratio treats 2x and 0.5x as equally far from the target.
            double d = Math.abs(Math.log(v / target)); // nearest by ratio, not by difference
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        // If nothing is in range, a loss falls back to the cheapest item and a win to the most
        // valuable one, which can lie outside the range.
        if (best < 0) best = max < Double.MAX_VALUE ? 0 : sorted.size() - 1;
        List<Integer> ok = new ArrayList<>();
        // Candidates are up to 4 places either side of the best index in the value-sorted list, so
        // 9 at most.
        for (int i = Math.max(0, best - 4); i <= Math.min(sorted.size() - 1, best + 4); i++) {
            double v = ItemValues.unitValue(sorted.get(i));
            if (v >= min && v <= max) ok.add(i); // neighbours must stay within range too
        }
        if (ok.isEmpty()) ok.add(best);
        return sorted.get(ok.get(r.nextInt(ok.size())));
    }
}
