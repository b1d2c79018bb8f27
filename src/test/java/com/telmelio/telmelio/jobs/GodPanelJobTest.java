/*
 * Runs the god panel flow through the Play helpers: a denied console answer, then a correct one
 * that prints an unlock code, a wrong code, and finally the printed one. Each step depends on the
 * one before, because the flap opens only after the printed code is entered.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.data.GodServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 22: the vault console takes the world seed + "23", /code opens the god panel, its toggles and balance reach the server. */
class GodPanelJobTest {
    @Test
    void consoleAnswerThenCodeOpensThePanel() {
        boot("telmelio.seed=2");
        command("/code");
        type("999");
        key(40, 0);
        tick(60);
        assertTrue(screen().contains("> access denied."), screen());
        tick(60);
        assertTrue(screen().startsWith("== HUD"), "a denial closes the console by itself");

        command("/code 123456");
        command("/code");
        // With seed 2 the right answer is "223"; the earlier "999" is the denied case.
        type("223");
        key(40, 0);
        tick(100);
        // The unlock code is read from the console text, so the test fixes no code of its own.
        Matcher code = Pattern.compile("your code: (\\d{6})").matcher(screen());
        assertTrue(code.find(), screen());
        key(41, 0);
        key("key.telmelio.open_roulette");
        click(10, 25);
        assertTrue(screen().contains("/code ..."), "the wrong code left the flap locked: it shows the code hint");

        command("/code " + code.group(1));
        click(10, 25);
        click("GOD: every bet wins");
        assertTrue(GodServer.on(player(), GodServer.GOD));
        click("balance...");
        // The expected 50007 shows that the x is dropped and only the digits count.
        type("5000x7");
        click("SET");
        assertEquals(50007, coins());
    }
}
