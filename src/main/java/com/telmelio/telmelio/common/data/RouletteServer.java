/*
 * Runs a double-or-nothing ladder for each player. The first spin stakes coins or the held item
 * stack, each later spin risks the running amount at the next step's chance and multiplier, and a
 * loss forfeits everything. SESSIONS keeps the open ladder between spins; take cashes it out, and
 * reaching the last step queues the payout automatically. Item winnings come back as items up to a
 * cap, and the excess is converted to coins.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.config.RouletteChances;
import com.telmelio.telmelio.common.network.RouletteStepPayload;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RouletteServer {
    /**
     * amount is a coin total when template is empty and an item count otherwise; step counts wins
     * so far and indexes both chances and MULTIPLIERS.
     */
    private static final class Session {
        ItemStack template = ItemStack.EMPTY;
        double amount;
        int step;
        double[] chances;
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private RouletteServer() {}

    public static void spin(ServerPlayer p, long coinStake, boolean fresh) {
        // A fresh spin while a session is open first cashes out that session, then starts a new
        // one.
        if (fresh && SESSIONS.containsKey(p.getUUID())) take(p);
        Session s = SESSIONS.get(p.getUUID());
        if (s == null) {
            if (!fresh) {
                reject(p);
                return;
            }
            s = new Session();
            if (coinStake > 0) {
                if (!Coins.spend(p, coinStake)) {
                    reject(p);
                    return;
                }
                s.amount = coinStake;
            } else {
                // With no coin stake the whole main-hand stack is staked and removed from the
                // hand, and template keeps a single copy to rebuild the reward.
                ItemStack hand = p.getMainHandItem();
                if (hand.isEmpty() || !ItemValues.canUpgrade(hand.getItem())) {
                    reject(p);
                    return;
                }
                s.template = hand.copyWithCount(1);
                s.amount = hand.getCount();
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            }
            // Chances are read once per session, so config changes apply only to new ladders.
            s.chances = GameplayConfig.rouletteChances();
        }
        boolean won = GodServer.win(p) || p.getRandom().nextDouble() < s.chances[s.step];
        if (won) {
            s.amount *= RouletteChances.MULTIPLIERS[s.step];
            s.step++;
            // A session is stored only after a win, so every entry in the map has at least one
            // win.
            SESSIONS.put(p.getUUID(), s);
            if (s.step >= RouletteChances.STEPS) {
                SESSIONS.remove(p.getUUID());
                Session fin = s;
                // Finishing the last step closes the session and queues the payout through
                // PendingRewards.addAnim; fin captures the session for the callback.
                PendingRewards.addAnim(p, 30, player -> pay(player, fin));
            }
        } else {
            SESSIONS.remove(p.getUUID());
        }
        // On a loss the client receives the step reached and an amount of 0.
        PacketDistributor.sendToPlayer(p, new RouletteStepPayload(0, won, s.step, won ? s.amount : 0));
    }

    public static int itemCap(ItemStack template) {
        // The cap is 36 stacks, so a 64-stack item allows 2304 and an item with a stack size of 1
        // allows 36.
        return Math.max(1, template.getMaxStackSize()) * 36;
    }

    public static long[] split(ItemStack template, double amount) {
        long total = Math.round(amount);
        long items = Math.min(total, itemCap(template));
        long overflow = total - items;
        // Items beyond the cap are sold at SELL_RATE of their value. For example, winning 3000 of
        // a 64-stack item gives 2304 items and sells 696, with coins capped at 1e18.
        long coins = overflow <= 0 ? 0
                : (long) Math.min(1e18, Math.floor(ItemValues.stackValue(template) * ItemValues.SELL_RATE * overflow));
        return new long[] { items, coins };
    }

    public static void take(ServerPlayer p) {
        Session s = SESSIONS.remove(p.getUUID());
        // Without at least one win there is nothing to pay.
        if (s == null || s.step < 1) return;
        pay(p, s);
    }

    public static void takeAll(MinecraftServer server) {
        // Cashes out the open session of every online player, iterating over a snapshot of the
        // player list.
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) take(p);
    }

    private static void reject(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, new RouletteStepPayload(1, false, 0, 0));
    }

    private static void pay(ServerPlayer p, Session s) {
        if (s.template.isEmpty()) {
            Coins.add(p, Math.round(Math.min(s.amount, 1e18)));
            return;
        }
        long[] sp = split(s.template, s.amount);
        Give.give(p, s.template, (int) sp[0]);
        if (sp[1] > 0) {
            Coins.add(p, sp[1]);
            PlayerMessages.display(p, Component.translatable("Inventory full: %s extra items paid as %s coins", Math.round(s.amount) - sp[0], sp[1]), false);
        }
    }
}
