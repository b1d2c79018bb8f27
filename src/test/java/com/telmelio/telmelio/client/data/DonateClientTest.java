/*
 * Runs DonateClient against a local HTTP feed that DonationFeedStandin serves from a tab-separated
 * file of rows holding a leading number, a name, an amount and an optional message. The feed
 * address reaches the client through the telmelio.donationFeed system property, so each test picks
 * its target with useFeed. Because fetching runs in the background, await keeps calling refreshNow
 * until a condition holds. The tests check the sorted panel data, currency formatting, alerts for
 * appended rows, that a disabled feed opens no connection, and that a failing feed keeps the last
 * good list.
 */
package com.telmelio.telmelio.client.data;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.telmelio.common.config.TelmelioConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DonationFeedStandin;

class DonateClientTest {
    @TempDir static Path dir;
    static Path file;
    static HttpServer feed;

    @BeforeAll
    static void start() throws Exception {
        // The run directory property points at the JUnit temp directory before the client config
        // is bound.
        System.setProperty("telmelio.run", dir.toString());
        TelmelioConfig.SPEC.bind("telmelio-client.toml");
        // Anna appears twice (500 and 250) so the top list has to add up amounts per name.
        file = Files.writeString(dir.resolve("donations.tsv"),
                "100\tAnna\t500\thi\n200\tBob\t100\n300\tAnna\t250\tagain\n400\tCarl\t900\tbig one\n");
        // Port 0 lets the system choose a free port; the tests read the chosen one back from
        // feed.getAddress().
        feed = DonationFeedStandin.start(file, 0);
    }

    @AfterAll
    static void stop() {
        feed.stop(0);
    }

    static void useFeed(int port) {
        System.setProperty("telmelio.donationFeed", "http://127.0.0.1:" + port + "/");
    }

    /**
     * Up to 500 rounds of refresh and a 20 ms sleep, about ten seconds, before the final assertion
     * fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            DonateClient.refreshNow();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void panelShowsTheFeedAndAlertsNewDonations() throws Exception {
        useFeed(feed.getAddress().getPort());
        await(() -> DonateClient.state() == DonateClient.State.OK && DonateClient.recent().size() >= 4);
        // Recent donations come newest first, so Carl, the last row in the file, is at index 0.
        assertEquals("Carl", DonateClient.recent().get(0).name());
        // Top sums amounts per name and sorts by the total: Carl 900, Anna 500 + 250 = 750, Bob
        // 100.
        assertEquals(List.of(new DonateClient.Top("Carl", 900), new DonateClient.Top("Anna", 750),
                new DonateClient.Top("Bob", 100)), DonateClient.top().subList(0, 3));
        while (DonateClient.currency() != DonateClient.Currency.RUB) DonateClient.nextCurrency();
        assertEquals("900₽", DonateClient.show(DonateClient.recent().get(0)));
        DonateClient.nextCurrency();
        // The currency after RUB formats with a dollar sign: 900 rubles show as 10.00$, a rate of
        // 90 to one.
        assertEquals("10.00$", DonateClient.showRub(900));

        int n = DonateClient.recent().size();
        // Appending a row while the feed is running must add exactly one entry at the next
        // refresh.
        Files.writeString(file, "500\tDana\t50\tnew one\n", StandardOpenOption.APPEND);
        await(() -> DonateClient.recent().size() == n + 1);
        // The first poll returns the appended donation's message, and the second finds the alert
        // queue empty.
        assertEquals("new one", DonateClient.pollAlert().msg());
        assertNull(DonateClient.pollAlert());
    }

    @Test
    void disabledFeedRequestsNothing() throws Exception {
        // A listening socket with a backlog of 5: any connection attempt from the client would
        // wait in the backlog and make the later accept return instead of timing out.
        try (ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            useFeed(s.getLocalPort());
            TelmelioConfig.ENABLE_DONATION_FEED.set(false);
            DonateClient.refreshNow();
            // 1300 ticks give any tick-driven refresh time to fire while the feed is disabled.
            for (int i = 0; i < 1300; i++) DonateClient.tick();
            assertEquals(DonateClient.State.OFF, DonateClient.state());
            s.setSoTimeout(300);
            // The timeout on accept shows that no request reached the port.
            assertThrows(SocketTimeoutException.class, s::accept);
        } finally {
            // The flag is static config shared with the other tests, so it is switched back on
            // even if an assertion fails.
            TelmelioConfig.ENABLE_DONATION_FEED.set(true);
        }
    }

    @Test
    void unreachableFeedKeepsLastData() throws Exception {
        useFeed(feed.getAddress().getPort());
        await(() -> DonateClient.state() == DonateClient.State.OK && !DonateClient.recent().isEmpty());
        List<DonateClient.Don> good = DonateClient.recent();
        int dead;
        // The socket is opened only to get a free port and is closed at once, so connections to
        // that port are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { dead = s.getLocalPort(); }
        useFeed(dead);
        await(() -> DonateClient.state() == DonateClient.State.ERROR);
        // After the switch to ERROR the list is still the one fetched from the working feed.
        assertEquals(good, DonateClient.recent());
    }
}
