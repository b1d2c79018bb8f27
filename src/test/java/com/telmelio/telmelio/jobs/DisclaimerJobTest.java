package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 25: the notice stands before the first title screen until it is accepted, and only once a session. */
class DisclaimerJobTest {
    @Test
    void noticeWaitsThenOpensTheTitleScreen() throws Exception {
        boot();
        Path flag = Path.of(System.getProperty("telmelio.run"), "config", "telmelio-disclaimer.txt");
        // The stored version 2 is older than the current 3, so the notice shows again.
        Files.writeString(flag, "accepted=2\n");                   // accepted an older notice
        key(41, 0);
        click("Disconnect");
        // The button stays off during the countdown. The 100 ticks below are 5 s at 20 ticks a
        // second.
        assertTrue(screen().contains("widget 220,334 200x20 (inactive) I understand (5)"), screen());
        click("I understand");
        key(41, 0);                                                 // neither the early click nor Esc leaves
        assertTrue(screen().startsWith("== DisclaimerScreen"), screen());
        tick(100);
        click("I understand");
        assertTrue(screen().startsWith("== TelmelioTitleScreen"), screen());
        // Acceptance stores the current notice version.
        assertEquals("accepted=3", Files.readString(flag).trim());

        click("Singleplayer");
        key(41, 0);
        click("Disconnect");
        // Within one session the notice shows only once.
        assertTrue(screen().startsWith("== TelmelioTitleScreen"), screen());
    }
}
