package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Job 19: a stake deal with a board mob (coins and items), a draw offer it turns down, and a resignation that costs the stake. */
class ChessJobTest {
    /**
     * Fails with the whole screen dump when the pattern is not on it.
     */
    static Matcher find(String regex) {
        Matcher m = Pattern.compile(regex).matcher(screen());
        assertTrue(m.find(), screen());
        return m;
    }

    /** Clicks the stake box at its right end, so typing goes after what is there. */
    static void stakeBox() {
        // The first widget in the dump is taken as the stake box.
        Matcher w = find("widget (\\d+),(\\d+) (\\d+)x\\d+ \\[");
        // x + width - 2 clicks just inside the right edge; +5 lands inside its height.
        click(Integer.parseInt(w.group(1)) + Integer.parseInt(w.group(3)) - 2, Integer.parseInt(w.group(2)) + 5);
    }

    @Test
    void dealDrawOfferAndResignation() {
        boot("telmelio.seed=2");
        command("/coins add 100000");
        player().getInventory().add(new ItemStack(Items.DIAMOND, 3));
        key("key.telmelio.open_roulette");
        tick(20);
        click("Chess");
        tick(3);
        // Card lines give y first, then x. The worth has digit-group spaces, stripped below.
        Matcher card = Pattern.compile("(?m)^ *(\\d+) +(\\d+) worth ([\\d\\s]+)  #").matcher(screen());
        int x = 0, y = 0;
        for (long best = -1; card.find(); ) {                     // the richest mob on the board
            long v = Long.parseLong(card.group(3).replaceAll("\\D", ""));
            if (v > best) { best = v; x = Integer.parseInt(card.group(2)); y = Integer.parseInt(card.group(1)); }
        }
        // +3 puts the click inside the card, not on its corner.
        click(x + 3, y + 3);
        tick(3);
        // The mob's lowest accepted stake, read from its text.
        long lo = Long.parseLong(find("stake of (\\d+) - ").group(1));

        stakeBox();
        type("1");                                                 // far too low: the mob won't get ready
        tick(8);
        click("READY");
        assertTrue(screen().contains("That stake is too low for me."), screen());
        Matcher d = find("(?m)^ *(\\d+) +(\\d+) \\[minecraft:diamond x3\\]$");
        click(Integer.parseInt(d.group(2)) + 4, Integer.parseInt(d.group(1)) + 4);
        tick(8);
        // Worked: for item worth W the coins typed are lo - W + 1, so the whole offer is lo + 1.
        long items = Long.parseLong(find("Total worth ([\\d\\s]+) coins").group(1).replaceAll("\\D", "")) - 1;
        stakeBox();
        key(42, 0);
        type(Long.toString(lo - items));                           // coins and diamonds make the mob's lowest stake
        tick(8);
        click("READY");
        tick(2);
        // At READY the coins are taken and the diamonds leave slot 0.
        assertEquals(100_000 - (lo - items), coins());
        assertTrue(player().getInventory().getItem(0).isEmpty());

        click("OFFER DRAW");
        tick(2);
        assertTrue(screen().contains("No draw. Play on!"), screen());
        click("RESIGN");
        tick(2);
        assertTrue(screen().contains("YOU LOST") && screen().contains("Resignation"), screen());
        // Resigning keeps the stake: the balance stays as it was after READY.
        assertEquals(100_000 - (lo - items), coins());
        click("LOBBY");
        tick(3);
        assertTrue(screen().contains("Pick a mob to play"), screen());
    }
}
