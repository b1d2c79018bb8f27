/*
 * Sells from the Sell tab's inventory row by clicking slot positions 24 pixels apart, starting at
 * x 147. The items are added in order: diamonds in slot 0, iron in 1, gold in 2 and bedrock in 3.
 * Prices are computed beforehand with ItemValues.sellPrice, so the balance can be matched exactly.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telmelio.telmelio.common.value.ItemValues;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Job 6: sell part of one slot, then two picked slots at once; a worthless stack is not sold. */
class SellJobTest {
    @Test
    void sellOneSlotThenPickedSlots() {
        boot("telmelio.seed=2");
        Inventory inv = player().getInventory();
        inv.add(new ItemStack(Items.DIAMOND, 10));
        inv.add(new ItemStack(Items.IRON_INGOT, 32));
        inv.add(new ItemStack(Items.GOLD_INGOT, 5));
        inv.add(new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse("bedrock")).orElseThrow(), 4));
        // The prices are taken while the stacks are still full; 32 and 5 are the whole iron and
        // gold stacks.
        long picked = ItemValues.sellPrice(inv.getItem(1), 32) + ItemValues.sellPrice(inv.getItem(2), 5);
        long eight = ItemValues.sellPrice(inv.getItem(0), 8);
        key("key.telmelio.open_roulette");
        tick(5);
        click("Sell");
        click(147, 179);
        // Two presses lower the amount from 10 to 8, which matches the price computed for 8
        // diamonds and leaves 2 in the slot.
        click("-");
        click("-");
        click("SELL");
        tick(2);
        assertEquals(eight, coins());
        assertEquals(2, inv.getItem(0).getCount());

        key(224, 0x40);
        click(171, 179);
        click(195, 179);
        click("SELL 2");
        tick(2);
        // The single SELL 2 must pay for both picked slots and empty both of them.
        assertEquals(eight + picked, coins());
        assertTrue(inv.getItem(1).isEmpty() && inv.getItem(2).isEmpty());

        // Bedrock has no sell price, so this click must leave both the balance and its 4 items
        // unchanged.
        key(225, 1);
        click(219, 179);
        tick(2);
        assertEquals(eight + picked, coins());
        assertEquals(4, inv.getItem(3).getCount());
    }
}
