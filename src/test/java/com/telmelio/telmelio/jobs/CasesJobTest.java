/*
 * Opens the money case for 6700 coins with the double chance set to 1, doubles the prize with X2,
 * and checks that the remaining balance cannot pay for another case. A voucher then opens the same
 * case for free, and the test checks the prize is paid and the voucher used up.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.data.Vouchers;
import com.telmelio.telmelio.common.value.CaseDefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 4: open a case for coins, double the prize, then open one with a voucher and let it pay out. */
class CasesJobTest {
    /**
     * Reads the prize from the screen text, so the test never needs to know which prize the seed
     * gives.
     */
    private static final Pattern GOT = Pattern.compile("YOU GOT: (\\d+) COINS");

    private static long prize() {
        Matcher m = GOT.matcher(screen());
        assertTrue(m.find(), screen());
        return Long.parseLong(m.group(1));
    }

    @Test
    void coinsAndVoucherOpenTheMoneyCaseAndX2DoublesThePrize() {
        // The double chance is set to 1, so X2 succeeds and the doubled amount can be asserted
        // exactly.
        bootWithConfig("{\"numbers\":{\"CaseHold.doubleChance\":1}}", "telmelio.seed=2");
        command("/coins add 10000");
        key("key.telmelio.open_roulette");
        click("Cases!");
        click("Money");
        click("OPEN  6700");
        // 10000 - 6700 = 3300, taken as soon as the case opens.
        assertEquals(3300, coins());
        tick(115);
        long first = prize();
        click("X2 ?");
        tick(105);
        assertTrue(screen().contains(2 * first + " COINS  (doubled!)"), screen());
        assertEquals(3300 + 2 * first, coins());
        // This holds while 3300 plus twice the first prize stays under 6700, that is, for a first
        // prize below 1700.
        assertTrue(screen().contains("(inactive) OPEN  6700"), "too few coins for another:\n" + screen());

        // Looks the case up by its key, since Vouchers are counted by case id.
        int money = CaseDefs.all().stream().filter(d -> d.key().equals("money")).findFirst().orElseThrow().id();
        Vouchers.add(player(), money, 1);
        tick(2);
        click("OPEN FREE x1");
        tick(85);
        long second = prize();
        tick(300);
        // The voucher open adds only the second prize: nothing was charged for it.
        assertEquals(3300 + 2 * first + second, coins());
        // The single voucher was used up.
        assertEquals(0, Vouchers.get(player(), money));
    }
}
