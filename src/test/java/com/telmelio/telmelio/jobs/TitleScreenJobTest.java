package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 24: Esc → Disconnect leads to Telmelio's title screen; its slot machine spins and breaks; YouTube mode hides the extras. */
class TitleScreenJobTest {
    /**
     * How often the regex s appears in the printed log; the -1 limit keeps trailing empty parts,
     * so a match at the very end still counts.
     */
    static int count(String s) { return printed().split(s, -1).length - 1; }

    @Test
    void titleScreenSlotMachineAndYouTubeMode() throws Exception {
        boot("telmelio.sounds=true");
        Path config = Path.of(System.getProperty("telmelio.run"), "config");
        Files.writeString(config.resolve("telmelio-disclaimer.txt"), "accepted=3\n");   // the notice was read before
        // 41 is Esc, which opens the pause menu with Disconnect.
        key(41, 0);
        click("Disconnect");
        assertTrue(screen().startsWith("== TelmelioTitleScreen"), screen());

        int cabX = 538, cabY = 332;                                // the cabinet, left of the credits at the bottom right
        click(cabX, cabY);
        assertEquals(1, count("telmelio:spin_start"));
        click("YouTube Mode: OFF");
        assertTrue(screen().contains("YouTube Mode: ON"));
        screen();
        click(cabX, cabY);                                          // hidden in YouTube mode
        assertEquals(1, count("telmelio:spin_start"));
        click("Singleplayer");
        key("key.telmelio.open_roulette");
        tick(20);
        assertFalse(screen().contains("DONATE"), screen());

        key(41, 0);
        key(41, 0);
        click("Disconnect");
        // YouTube mode off again, so the cabinet shows and can be hit.
        click("YouTube Mode: ON");
        screen();
        for (int i = 0; i < 6; i++) click(cabX, cabY, 3);          // hits: it breaks after 3 to 6
        // Six clicks reach the highest break count, so exactly one explosion is heard.
        assertEquals(1, count("entity.generic.explode"));
        click(cabX, cabY);
        // A broken cabinet no longer spins, so the count stays at 1.
        assertEquals(1, count("telmelio:spin_start"));
    }
}
