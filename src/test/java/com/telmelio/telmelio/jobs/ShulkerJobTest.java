package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.client.data.ClientExtra;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Job 15: the world auction: an outbid player gets the coins back, a bid under one step is refused, the winner gets the box. */
class ShulkerJobTest {
    @Test
    void outbidIsRefundedTooSmallBidIsRefusedAndTheWinnerGetsTheBox() {
        boot("telmelio.seed=2");
        command("/coins add 100000");
        key("key.telmelio.open_roulette");
        click("Shulker");
        click("TAKE A PADDLE");
        tick(600);                            // the lobby's 30 s
        click("+200");
        // The bid the server took is read back from the synced state, not assumed from +200.
        long bid = ClientExtra.get(1).ints().get(1);
        // The coins are held as soon as the bid is taken.
        assertEquals(100000 - bid, coins());
        tick(100);                            // the mobs outbid: the coins come back
        assertFalse(screen().contains("Leading: You"), screen());
        // Being outbid returns the whole bid.
        assertEquals(100000, coins());

        click(320, 262);
        type("50");                           // under one step (200)
        assertTrue(screen().contains("(inactive) BID"), screen());
        click("BID");
        // The refused bid takes no coins.
        assertEquals(100000, coins());
        click(320, 262);
        key(42, 0);
        key(42, 0);
        type("40000");
        click("BID");
        bid = ClientExtra.get(1).ints().get(1);
        assertEquals(100000 - bid, coins());
        tick(400);                            // every mob folds, the hammer falls
        assertTrue(screen().contains("SOLD to you!"), screen());
        // Winning charges nothing beyond the bid already held.
        assertEquals(100000 - bid, coins());
        var box = player().getInventory().getItem(0);
        // The prize is a shulker box with contents.
        assertTrue(box.is(Items.SHULKER_BOX) && box.has(DataComponents.CONTAINER), box.toString());
    }
}
