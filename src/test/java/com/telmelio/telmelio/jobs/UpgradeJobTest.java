package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Job 3: upgrade the held stack into a chosen target, with extra coins and a faster speed. */
class UpgradeJobTest {
    @Test
    void heldGoldPlusCoinsBecomesADiamondBlock() {
        boot("telmelio.seed=2");
        command("/coins add 5000");
        // The stake is the stack in the selected hotbar slot.
        player().getInventory().setItem(player().getInventory().getSelectedSlot(), new ItemStack(Items.GOLD_INGOT, 10));
        key("key.telmelio.open_roulette");
        click("Upgrade!");
        click("Search item");
        type("diamond_block");
        click(146, 228);
        assertTrue(screen().contains("Diamond Block  [Epic]"), screen());
        click("+COINS");
        type("99999");
        // 40 is Enter, confirming the typed amount.
        key(40, 0);
        // The extra coins are cut to what the stake's own value allows.
        assertTrue(screen().contains("Value 4000  >  13500  (+2000 coins)"), screen());
        click(374, 88);
        click("UPGRADE!");
        // 5000 less the 2000 extra coins actually staked = 3000.
        assertEquals(3000, coins());
        assertTrue(player().getMainHandItem().isEmpty(), "the stake is taken");
        // Waits out the upgrade animation before the result is shown.
        tick(60);
        assertTrue(screen().contains("UPGRADE SUCCESS!"), screen());
        // With seed 2 the roll succeeds and the whole stake becomes one diamond block.
        assertEquals("1 minecraft:diamond_block", player().getMainHandItem().toString());
    }
}
