package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 20: Super Slot — coin spin, item spin, bought bonus, and a round left minimized. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SuperSlotJobTest {
    /**
     * Key codes for key(): 44, 40 and 41 are what KeyMapping.keyName calls Space, Enter and Esc.
     */
    static final int SPACE = 44, ENTER = 40, ESC = 41;

    /** Plays at the game's pace until the round is over and SPIN is back. */
    static void settle() {
        // Gives up after 300 x 200 of play; the round is over once " SPIN  #" is on screen again.
        for (int i = 0; i < 300 && !screen().contains(" SPIN  #"); i++) play(200);
        play(600);                                          // the WIN figure finishes counting up
    }

    /**
     * Free spins still to play, from the player's saved data; 0 when no bonus is running.
     */
    static int freeSpinsLeft() { return player().getPersistentData().getCompoundOrEmpty("telmelio_slot").getIntOr("left", 0); }

    static long number(String regex) {
        Matcher m = Pattern.compile(regex).matcher(screen());
        assertTrue(m.find(), screen());
        // Keeps digits only, so a grouped figure like "12 500" parses as 12500; no match fails the
        // test.
        return Long.parseLong(m.group(1).replaceAll("\\D", ""));
    }

    @BeforeAll
    static void start() {
        boot("telmelio.seed=2");
        command("/coins add 300000");
    }

    static void openSlot() {
        // Pressing the key again is skipped when the roulette is already showing.
        if (!screen().startsWith("== RouletteScreen")) {
            key("key.telmelio.open_roulette");
            tick(20);
        }
        click("Super Slot");
        play(300);                                          // past the server's 180 ms between slot requests
    }

    @Test
    void coinItemAndBoughtSpinsPay() {
        player().getInventory().add(new ItemStack(Items.DIAMOND, 10));
        openSlot();
        click("TURBO");                                     // half-length animations

        // The bet is taken as the spin starts, before any win is paid.
        long before = coins() - 10_000;
        key(SPACE, 0);                                      // bet 10 000
        assertEquals(before, coins());
        settle();
        // A win is paid in full once the round settles, so coins end at before plus the WIN
        // figure.
        assertEquals(before + (screen().contains("No win") ? 0 : number("WIN ([\\d\\s]+)  #")), coins());

        click("COINS");                                     // item bets; SPIN with no item is refused
        key(SPACE, 0);
        assertTrue(screen().contains("Choose an item to bet"));
        Matcher d = Pattern.compile("(?m)^ *(\\d+) +(\\d+) \\[minecraft:diamond x10\\]$").matcher(screen());
        assertTrue(d.find());
        // Group 2 is the x and group 1 the y of the diamond stack on screen; +4 clicks inside it.
        click(Integer.parseInt(d.group(2)) + 4, Integer.parseInt(d.group(1)) + 4, 3);   // the whole stack
        before = coins();
        key(SPACE, 0);
        assertTrue(player().getInventory().getItem(0).isEmpty());
        settle();
        assertEquals(before + (screen().contains("No win") ? 0 : number("WIN ([\\d\\s]+)  #")), coins());

        click("ITEM");
        click("BUY BONUS");
        // 20 bets of 10 000 = 200 000, taken at once.
        before = coins() - 200_000;
        key(ENTER, 0);                                      // 10 free spins for 20 bets
        assertEquals(before, coins());
        for (int i = 0; i < 300 && freeSpinsLeft() > 8; i++) play(200);
        assertEquals(8, freeSpinsLeft());                   // two went by themselves, free
        // Free spins cost nothing, so coins can only stay or rise.
        assertTrue(coins() >= before);
    }

    @Test
    void aRoundGoesOnMinimizedAndMuteOutlivesTheScreen() throws Exception {
        openSlot();
        click("\u266a");
        key(SPACE, 0);
        key(ESC, 0);                                        // a running round minimizes the screen
        for (int i = 0; i < 40; i++) { Thread.sleep(15); screen(); tick(1); }
        assertTrue(screen().startsWith("== HUD") && screen().contains("Super Slot spinning..."), screen());
        for (int i = 0; i < 150 && screen().contains("Super Slot"); i++) play(200);   // no frame of the slot while minimized
        assertFalse(screen().contains("Super Slot"), screen());
        openSlot();
        assertTrue(screen().contains("\u00a7c\u266a"), screen());
    }
}
