/*
 * Cycles the casino screen's tabs with key shortcuts and modifier flags, then starts an upgrade
 * round and checks that tabs cannot be switched while it runs. While the round is busy, the open
 * key minimises the screen to the HUD and brings it back. After the reward is taken, the same key
 * closes the screen.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 1: open the casino screen, switch tabs, minimize a busy round and restore it, close. */
class CasinoScreenJobTest {
    /**
     * Key codes and modifier bits for key(); CTRL | SHIFT sends both modifiers at once.
     */
    private static final int CTRL = 0xC0, SHIFT = 3, RIGHT = 79, LEFT = 80, TAB = 43;

    /** The minimize flight runs on frame time (0.38 s): frames drawn as wall time passes. */
    private static void flight() throws InterruptedException {
        // Six sleeps of 100 ms give 0.6 s of wall time, more than the 0.38 s flight, and screen()
        // draws a frame after each one.
        for (int i = 0; i < 6; i++) { Thread.sleep(100); screen(); }
    }

    @Test
    void tabsSwitchAndABusyRoundMinimizesInsteadOfClosing() throws InterruptedException {
        // Every entry of the default roulette chance table is set to 1.
        bootWithConfig("{\"tables\":{\"RouletteChances.DEFAULT\":[1,1,1,1,1,1,1,1]}}");
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        click("Upgrade!");
        assertTrue(screen().contains("YOUR ITEM"), screen());
        key(RIGHT, CTRL);
        assertTrue(screen().contains("Farm Swords"), screen());
        key(TAB, CTRL);
        assertTrue(screen().contains("REFRESH"), screen());
        key(TAB, CTRL | SHIFT);
        key(LEFT, CTRL);
        key(LEFT, CTRL);
        assertTrue(screen().contains("STAKE"), screen());

        click("ITEM");
        click("MAX");
        click("SPIN!");
        key(RIGHT, CTRL);
        click("Upgrade!");
        // The click on Upgrade! is ignored, and the STAKE tab stays open.
        assertTrue(screen().contains("STAKE"), "no tab switch while the round is busy:\n" + screen());

        key("key.telmelio.open_roulette");
        flight();
        // The HUD still shows TELMELIO, so the busy screen was minimised, not closed.
        assertTrue(screen().startsWith("== HUD") && screen().contains("TELMELIO"), screen());
        tick(60);
        key("key.telmelio.open_roulette");
        flight();
        click("TAKE REWARD");
        // 1000 coins before the round plus the reward gives 1500.
        assertEquals(1500, coins());
        tick(30);
        key("key.telmelio.open_roulette");
        // With no round running, the open key now closes the screen completely.
        assertTrue(screen().startsWith("== HUD"), screen());
        assertFalse(screen().contains("TELMELIO"), screen());
    }
}
