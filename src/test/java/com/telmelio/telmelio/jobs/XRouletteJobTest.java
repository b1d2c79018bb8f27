package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Job 2: stake coins or the held stack on the X roulette, spin, TAKE or play all 8 steps to the payout. */
class XRouletteJobTest {
    @Test
    void spinWithCoinsThenItemsThroughAllEightSteps() {
        // Even weights for all eight steps of the default table.
        bootWithConfig("{\"tables\":{\"RouletteChances.DEFAULT\":[1,1,1,1,1,1,1,1]}}", "telmelio.seed=2");
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        tick(20);
        click("ITEM");
        click("½");
        click("½");
        click("SPIN!");
        assertEquals(500, coins());
        tick(300);
        click("TAKE REWARD");
        // A 500 stake taken at the first step, x1.5, pays 750.
        assertEquals(500 + 750, coins());

        Inventory inv = player().getInventory();
        inv.setItem(inv.getSelectedSlot(), new ItemStack(Items.DIAMOND, 10));
        tick(30);
        click("COINS");
        click("SPIN!");
        assertTrue(player().getMainHandItem().isEmpty(), "the held stack is the stake");
        // Seven more spins make eight steps in all.
        for (int step = 1; step < 8; step++) {
            tick(40);
            click("SPIN!");
        }
        tick(80);
        int diamonds = 0;
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(Items.DIAMOND)) diamonds += inv.getItem(i).getCount();
        // 10 x 1.5 x 2 x 2.5 x 3 x 4 x 4.5 x 6 x 9.9 = 240570: 36 stacks fit, the rest is sold for coins.
        assertEquals(36 * 64, diamonds);
        // The overflow is 240570 - 2304 = 238266 items, at 1050 coins each = 250179300.
        assertEquals(1250 + 250_179_300L, coins());
        assertTrue(printed().contains("[chat] Inventory full: 238266 extra items paid as 250179300 coins"), printed());
    }
}
