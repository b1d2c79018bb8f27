/*
 * Feeds the client's received recipe map to ItemValues and appends a sell-price line to item
 * tooltips. The per-item price is floored to a precision that depends on its size and loses its
 * trailing zeros. Stackable items also show the price of a full stack, while unstackable ones show
 * only the per-item price.
 */
package com.telmelio.telmelio.client.event;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Passes received recipes to the item values and adds sell prices to item tooltips. */
@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public class ClientPriceEvents {

    @SubscribeEvent
    public static void onRecipes(RecipesReceivedEvent e) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // Without a client connection there is no registry access to pass along, so the recipes
        // are not forwarded.
        if (conn == null) return;
        ItemValues.setRecipes(e.getRecipeMap().values(), conn.registryAccess());
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent e) {
        if (e.getEntity() == null || e.getItemStack().isEmpty()) return;
        ItemStack st = e.getItemStack();
        double each = ItemValues.sellEach(st);
        int max = st.getMaxStackSize();
        // The stack price uses the item's max stack size, clamped to at least 1.
        int stack = ItemValues.sellPrice(st, Math.max(1, max));
        // Skips the line when both prices would round to zero, for example each = 0.0004 with
        // stack = 0.
        if (each < 0.001 && stack <= 0) return;

        // each price truncated: whole when >=100; else down to 0.001 when tiny, 0.01 otherwise
        String one;
        // Example: each = 2.5 goes to the last branch, floor(250 + FLOOR_MARGIN) / 100 gives 2.5,
        // "%.2f" prints "2.50" and the regex strips it to "2.5". Likewise 3.0 becomes "3.00" and
        // then "3", and 0.0456 becomes "0.045".
        if (each >= 100) {
            one = ClientCoins.fmt((long) Math.floor(each + ItemValues.FLOOR_MARGIN));
        } else if (each < 0.1) {
            one = String.format(Locale.ROOT, "%.3f", Math.floor(each * 1000 + ItemValues.FLOOR_MARGIN) / 1000.0).replaceAll("\\.?0+$", "");
        } else {
            one = String.format(Locale.ROOT, "%.2f", Math.floor(each * 100 + ItemValues.FLOOR_MARGIN) / 100.0).replaceAll("\\.?0+$", "");
        }

        // Unstackable items (max stack size 1) show only the single price, since a stack total
        // would repeat it.
        String text = max > 1
                ? Tr.t("Sells for %s each, %s for the stack", one, ClientCoins.fmt(stack))
                : Tr.t("Sells for %s coins", one);
        e.getToolTip().add(Component.literal("⛁ " + text).withStyle(s -> s.withColor(0xC9A640)));
    }
}
