/*
 * Plays two rocket rounds with seed 3: a 250 bet cashed out after 30 ticks, then a second 250 bet
 * left to fly until it crashes.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 9: the rocket crash game, bet typed into the tab, launched and cashed out through RocketServer. */
class RocketJobTest {
    @Test
    void cashOutPaysTheShownWinAndACrashKeepsTheBet() {
        boot("telmelio.seed=3");
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        tick(20);
        click("Rocket");
        click("[100]");
        // Clearing the three-digit default leaves an empty bet, which keeps LAUNCH inactive.
        for (int i = 0; i < 3; i++) key(42, 0);
        assertTrue(screen().contains("(inactive) LAUNCH"), screen());
        type("5000");
        assertTrue(screen().contains("(inactive) NOT ENOUGH COINS"), screen());
        for (int i = 0; i < 4; i++) key(42, 0);
        type("250");
        click("LAUNCH");
        assertEquals(750, coins());
        tick(30);
        click("CASH OUT");
        tick(2);
        // The launch left the balance at 750, so whatever comes back on top of that is the full
        // return, and it must beat the 250 stake.
        long won = coins() - 750;
        assertTrue(won > 250 && screen().contains("+" + won + " coins") && screen().contains("CASHED"), screen());
        click("LAUNCH");
        tick(400);
        // The 500 is the 1000 start less both 250 bets; the crash returns nothing, so only the
        // cash-out's return is added.
        assertEquals(500 + won, coins());
        assertTrue(screen().contains("Your bet is lost"), screen());
    }
}
