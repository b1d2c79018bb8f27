/*
 * Buys the shop's first card and then pays for a refresh, clicking the card at a fixed position.
 * The expected price, count and item id are read from the player's telmelio_shop data before
 * buying, so the test depends on no fixed prices. The refresh is expected to cost 6000.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;

/** Job 5: the shop's first card is bought once, a paid refresh rolls new offers; without coins nothing is bought. */
class ShopJobTest {
    @Test
    void buyOnceThenPaidRefresh() {
        boot("telmelio.seed=2");
        key("key.telmelio.open_roulette");
        tick(5);
        click("Shop");
        tick(2);
        // With no coins the click must buy nothing, and REFRESH must show as inactive.
        click(194, 126);
        assertTrue(player().getInventory().getItem(0).isEmpty(), "bought without coins");
        assertTrue(screen().contains("(inactive) REFRESH"), screen());

        command("/coins add 20000");
        // The card is read after the coins arrive but before the click, while slot 0 of the shop
        // data still holds the card being bought.
        CompoundTag card = player().getPersistentData().getCompoundOrEmpty("telmelio_shop").getListOrEmpty("slots").getCompoundOrEmpty(0);
        // Two clicks on the card must charge a single price, as the assertion below expects.
        click(194, 126);
        click(194, 126);
        tick(2);
        assertEquals(20000 - card.getIntOr("price", -1), coins());
        // The stack's text is compared as count, a space, then the item id, built from the same
        // card data.
        assertEquals(card.getIntOr("count", -1) + " " + card.getStringOr("id", ""), player().getInventory().getItem(0).toString());
        assertTrue(screen().contains("SOLD"), screen());

        click("REFRESH");
        tick(2);
        // The refresh takes 6000 on top of the card's price, and the new offers no longer show
        // SOLD.
        assertEquals(20000 - card.getIntOr("price", -1) - 6000, coins());
        assertFalse(screen().contains("SOLD"), screen());
    }
}
