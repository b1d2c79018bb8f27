/*
 * Asks a bank for a loan in the Credit tab. PROPOSE stays inactive for two typed amounts, and
 * three counters close the bank for the rest of the day. After a full day, a 1000-coin proposal is
 * approved and accepted, and the minimum installment is paid without clearing the loan.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 10: bank loans in the Credit tab, negotiated and repaid through CreditServer (ExtraActionPayload feature 4). */
class CreditJobTest {
    @Test
    void aRefusingBankTalksAgainTomorrowThenLendsAndTakesAnInstallment() {
        boot("telmelio.seed=2");
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        tick(20);
        click("Credit");
        click("Gold Block Credit");
        click("[1000]");
        for (int i = 0; i < 4; i++) key(42, 0);
        type("50");
        // An amount of 50 leaves PROPOSE inactive, and so does 50000.
        assertTrue(screen().contains("(inactive) PROPOSE"), screen());
        type("000");
        assertTrue(screen().contains("(inactive) PROPOSE"), screen());
        for (int i = 0; i < 5; i++) key(42, 0);
        type("10000");
        click("PROPOSE");
        for (int i = 0; i < 3; i++) click("COUNTER");
        // Three counters in a row close the bank until the next day.
        assertTrue(screen().contains("Closed for today"), screen());
        // One full in-game day of ticks, which lets the bank talk again.
        tick(24000);
        click("[10000]");
        key(77, 0); // End
        for (int i = 0; i < 5; i++) key(42, 0);
        type("1000");
        click("PROPOSE");
        play(2000); // the bank's reply types out
        assertTrue(screen().contains("Gold Block Credit: Approved!"), screen());
        click("ACCEPT");
        // 1000 held plus the 1000 loan gives 2000.
        assertEquals(2000, coins());
        click("MIN");
        click("PAY INSTALLMENT");
        // The minimum installment is 250: 2000 - 250 = 1750, and 1000 - 250 leaves 750 owed.
        assertEquals(1750, coins());
        assertTrue(screen().contains("Owed 750"), screen());
        // With 750 still owed, no repaid message is printed.
        assertFalse(printed().contains("Loan fully repaid"));
    }
}
