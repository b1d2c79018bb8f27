package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 2: stake coins on the X roulette, spin, and the server's step comes back onto the screen. */
class XRouletteJobTest {
    @Test
    void spinWithCoinsReachesTheServerAndComesBack() {
        boot("telmelio.seed=2");
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        tick(20);
        click("ITEM");
        click("½");
        click("½");
        click("SPIN!");
        assertEquals(500, coins());
        tick(300);
        assertTrue(screen().contains("TAKE REWARD"), screen());
    }
}
