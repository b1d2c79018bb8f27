/*
 * Types the mod's commands as a player would and checks what each one does: out-of-range arguments
 * to /coins and /chegomail are refused, /chegoprices writes a CSV under the run directory,
 * /cosmetics all unlocks every cosmetic, /chegomail shows a mail notice, and /code opens the
 * console screen.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 28: the mod's commands typed in chat as a player does (/coins itself: see ServerRulesTest). */
class CommandsJobTest {
    @Test
    void typedCommandsDoTheirJobsAndRefuseBadArguments() throws Exception {
        boot("telmelio.seed=2");
        // -5 falls below the lower bound of 0 and 6 above the upper bound of 5; both commands are
        // refused, so the balance stays 0.
        command("/coins add -5");
        command("/chegomail 6");
        assertTrue(printed().contains("[chat] Long must not be less than 0, found -5"));
        assertTrue(printed().contains("[chat] Integer must not be more than 5, found 6"));
        assertEquals(0, coins());

        command("/chegoprices");
        // The file is read from the run directory: a header row, then one row per item.
        List<String> csv = Files.readAllLines(Path.of(System.getProperty("telmelio.run"), "telmelio_prices.csv"));
        assertEquals("id,unit_value,tier,sell_price_each", csv.get(0));
        // 8.75 is 70% of the 12.5 unit value.
        assertTrue(csv.contains("minecraft:oak_boat,12.5,0,8.75"));

        command("/cosmetics all");
        // The count comes from the chat line the command prints.
        assertTrue(printed().contains("[chat] Unlocked 225 cosmetics"));
        command("/chegomail 3");
        assertTrue(screen().contains("✉ New message"), screen());

        command("/code");                                   // the vault console; the code itself: see GodPanelJobTest
        assertTrue(screen().startsWith("== SlowConsoleScreen"), screen());
    }
}
