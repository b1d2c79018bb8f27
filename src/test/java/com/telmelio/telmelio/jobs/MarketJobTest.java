/*
 * Haggles over a market lot, buys it, and then reserves one, clicking fixed positions on the lot
 * list. The lot is first read straight from MarketServer for this player and must not be shady.
 * Its stack is then used to find the delivered item in the world.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.data.MarketServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

/** Job 17: haggle over a lot, buy it at the agreed price, the parcel is delivered; a reservation outlives the day. */
class MarketJobTest {
    // Rows of the lot list start at y 84, 36 apart; HAGGLE sits at x 380, RESERVE at x 470.
    @Test
    void haggleBuyDeliverAndReserve() {
        boot("telmelio.seed=2");
        MarketServer.Lot lot = MarketServer.lot(player().getUUID(), 0, 1);
        assertFalse(lot.shady());
        command("/coins add 20000");
        key("key.telmelio.open_roulette");
        click("Market");
        // Rows are 36 apart from y 84, so y 134 lands 14 pixels into the second row.
        click(380, 134);
        // The nine presses empty the offer field, so the first OFFER sends nothing and must be
        // refused.
        for (int i = 0; i < 9; i++) key(42, 0);
        click("OFFER");
        assertTrue(screen().contains("Make me an offer"), "an empty offer is not sent");
        click("-5%");
        click("OFFER");
        assertFalse(screen().contains("Make me an offer"), screen());
        // The agreed price is read from the BUY button text, so the charge is checked against what
        // the screen offered.
        Matcher buy = Pattern.compile("widget .* BUY (\\d+)").matcher(screen());
        assertTrue(buy.find());
        click("BUY ");
        assertEquals(20000 - Integer.parseInt(buy.group(1)), coins());
        // The 1200 ticks let the parcel land; the check then looks for an item entity of the lot's
        // item anywhere in the overworld.
        tick(1200);
        assertTrue(printed().contains("[chat] Your order is falling from the sky!"));
        assertTrue(player().level().getServer().overworld().entities().stream()
                .anyMatch(e -> e instanceof ItemEntity i && i.getItem().is(lot.stack().getItem())));

        // y 98 is 14 pixels into the first row, the same offset used for the haggle click.
        click(470, 98);
        assertTrue(screen().contains("Reserved 1/3"), screen());
        // The 24000 ticks pass a full day; the tab is then closed and reopened so its state is
        // drawn fresh.
        tick(24000);
        key(41, 0);
        key("key.telmelio.open_roulette");
        click("Market");
        assertTrue(screen().contains("Reserved 1/3"), "the reservation is kept the next day");
    }
}
