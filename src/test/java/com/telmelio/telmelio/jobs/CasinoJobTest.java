package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 11: chips on the casino roulette table, spun by CasinoServer and paid after the reel stops. */
class CasinoJobTest {
    @Test
    void chipsOnColoursAndNumbersArePaidByTheLandedCell() {
        boot("telmelio.seed=26"); // this seed's first spin lands on the green 0
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        tick(20);
        click("Roulette");
        click("100");
        click("RED  x2");
        click("RED  x2");
        click(335, 141); // number 7
        click("amount");
        type("5000");
        click("BLACK  x2"); // more than the balance: no chip
        // The two RED chips merge into one 200 bet. With 100 on 7, that makes 2 bets totalling
        // 300.
        assertTrue(screen().contains("Bets 2/12   Total 300"), screen());
        click("SPIN");
        // Stakes are taken at SPIN: 1000 - 300.
        assertEquals(700, coins());
        tick(110);
        // green pays neither the colours nor a number bet on another cell
        assertTrue(screen().contains("Result 0 GREEN:  lost 300"), screen());
        assertEquals(700, coins());
        click("100");
        click("RED  x2");
        click("BLACK  x2");
        click("SPIN");
        tick(110);
        // 100 on each colour: one colour pays 200 back, so the balance is unchanged.
        assertEquals(700, coins());
        assertTrue(screen().contains("+200 coins"), screen());
    }
}
