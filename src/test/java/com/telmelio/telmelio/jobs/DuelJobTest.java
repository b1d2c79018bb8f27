package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 8 (mobs): a coin stake that matches the Pillager's is fought and won; a too large stake can't be fought,
 * and 125% fills the largest allowed stake.
 */
class DuelJobTest {
    @Test
    void coinDuelAgainstAMob() {
        boot("telmelio.seed=2");
        command("/coins add 100000");
        key("key.telmelio.open_roulette");
        tick(5);
        click("Duel");
        tick(2);
        click("Wither Skeleton"); // worth 1414: 125% is 1767.5, and the button must fill the allowed 1767
        click("125%");
        assertTrue(screen().contains("Your stake 1767  OK") && !screen().contains("(inactive) FIGHT!"), screen());
        click("BACK");
        click("Pillager");
        click(300, 100);
        // This pushes the stake past what the Pillager allows, so FIGHT stays inactive until
        // MATCH.
        type("9");
        assertTrue(screen().contains("Too high") && screen().contains("(inactive) FIGHT!"), screen());
        click("MATCH");
        click("FIGHT!");
        tick(2);
        // The matched Pillager stake of 7260 leaves the balance as soon as the fight starts.
        assertEquals(100000 - 7260, coins());
        // Long enough for the fight to end.
        tick(400);
        // A win returns the stake plus three quarters of it: 7260 * 3 / 4 = 5445, the amount the
        // banner shows.
        assertEquals(100000 + 7260 * 3 / 4, coins());
        assertTrue(screen().contains("YOU WON!  +5445 coins"), screen());
    }
}
