package com.telmelio.telmelio.common.event;

import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.compat.PlayerMessages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

/**
 * Pays each server-side villager trade a small cut of the value of its cost items, capped per trade,
 * with the fractional part rounded up at random.
 */
@EventBusSubscriber(modid = "telmelio")
public final class TradeBonusEvents {

    private static final double TRADE_BONUS = 0.02; // each trade pays this fraction of its cost value

    private TradeBonusEvents() {}

    @SubscribeEvent
    public static void onTrade(TradeWithVillagerEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        MerchantOffer o = e.getMerchantOffer();
        // Cost value is the per-item value times stack count; the second cost is counted only when
        // it is not empty.
        double v = ItemValues.stackValue(o.getCostA()) * o.getCostA().getCount();
        if (!o.getCostB().isEmpty()) v += ItemValues.stackValue(o.getCostB()) * o.getCostB().getCount();
        // The bonus is capped at 50 * SCALE per trade. With a cost value of 1000, 2% gives 20
        // before the cap.
        double bonus = Math.min(50 * ItemValues.SCALE, v * TRADE_BONUS);
        long coins = (long) Math.floor(bonus);
        // Example: a bonus of 2.3 pays 2 coins, and 3 coins with probability 0.3, so the average
        // pay is 2.3.
        if (p.getRandom().nextDouble() < bonus - coins) coins++; // stochastic rounding keeps expectations fair at sub-coin values
        // No message or credit when rounding gives zero coins.
        if (coins > 0) {
            Coins.add(p, coins);
            PlayerMessages.display(p, Component.translatable("+%s coins (trade bonus)", coins)
                    .withStyle(s -> s.withColor(0xFFD84A)), true);
        }
    }
}
