package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import standin.DonationFeedStandin;

/** Job 23: the donation panel on the casino screen reads the feed; a new donation comes up as a toast unless alerts are off. */
class DonationJobTest {
    /** Draws frames a little apart until the screen shows the text (the feed is fetched off-thread). */
    static String until(String text) throws InterruptedException {
        // At most 250 tries 20 ms apart, about 5 s.
        for (int i = 0; i < 250 && !screen().contains(text); i++) { Thread.sleep(20); tick(1); }
        assertTrue(screen().contains(text), screen());
        return screen();
    }

    static void frames() throws InterruptedException {
        for (int i = 0; i < 30; i++) { Thread.sleep(20); screen(); tick(1); }
    }

    @Test
    void panelShowsTheFeedAndNewDonationsToast() throws Exception {
        Path file = Files.createTempFile("donations", ".tsv");
        // Lines hold time, name, amount and an optional message. Anna's 500 + 250 = 750 ranks her
        // first.
        Files.writeString(file, "1700000000\tAnna\t500\thi\n1700000100\tBob\t100\n1700000200\tAnna\t250\n");
        HttpServer feed = DonationFeedStandin.start(file, 0);
        try {
            boot("telmelio.donationFeed=http://127.0.0.1:" + feed.getAddress().getPort() + "/");
            key("key.telmelio.open_roulette");
            frames();                                                   // the DONATE button slides in
            click("DONATE");
            String panel = until("LIVE");
            frames();                                                   // the panel has slid into place
            assertTrue(panel.contains("1. Anna") && panel.contains("750₽") && panel.contains("2. Bob"), panel);
            click("Currency: ₽");
            // 750 / 90 = 8.33.
            assertTrue(screen().contains("8.33$"), screen());            // 750 roubles at 90 a dollar
            key(41, 0);                                                 // Esc closes the panel, then the screen
            key(41, 0);

            // Carl's time is now, so he counts as new against the older lines.
            long now = System.currentTimeMillis() / 1000;
            Files.writeString(file, now + "\tCarl\t900\tbig one\n", StandardOpenOption.APPEND);
            // 1200 ticks = 60 s at 20 ticks a second, one feed read.
            tick(1200);                                                 // the feed is read once a minute
            // 900 / 90 = 10.00 dollars; the message is shown with the toast.
            assertTrue(until("Carl donated 10.00$!").contains("big one"));

            key("key.telmelio.open_roulette");                         // alerts off: the next donation is listed, not toasted
            frames();
            click("DONATE");
            frames();
            // Alerts off: new donations only go into the list.
            click("Alerts: ON");
            Files.writeString(file, now + "\tDana\t50\n", StandardOpenOption.APPEND);
            until("Dana");
            key(41, 0);
            key(41, 0);
            tick(10);
            // Dana is listed, but no toast is left once the screen is closed.
            assertFalse(screen().contains("Dana"), screen());
        } finally {
            // In finally, so the feed's port is freed even when an assertion fails.
            feed.stop(0);
        }
    }
}
