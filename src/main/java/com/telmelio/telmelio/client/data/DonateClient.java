package com.telmelio.telmelio.client.data;

import com.google.gson.Gson;
import com.telmelio.telmelio.common.config.TelmelioConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client of the donation feed: a JSON array of {name, msg, time (epoch seconds), rub}, fetched off the render
 * thread from the address in the system property telmelio.donationFeed (unset = not set up). Totals, top donors
 * and currency display are computed here.
 */
public final class DonateClient {

    public enum State { OK, ERROR, LOADING, OFF }

    /** Display currencies with fixed rates (roubles per unit). */
    public enum Currency {
        /**
         * The rate divides the rouble amount: 900 roubles shows as 10.00$ and 9.00€.
         */
        RUB("₽", 1), USD("$", 90), EUR("€", 100);

        final String sym;
        final double rate;

        Currency(String sym, double rate) {
            this.sym = sym;
            this.rate = rate;
        }
    }

    public record Don(String name, String msg, long time, double rub) {
    }

    public record Top(String name, double rub) {
    }

    /** Set while the donation panel is open: the feed is then polled more often. */
    public static volatile boolean panelOpen;

    /**
     * At 20 ticks per second, 200 ticks is 10 s and 1200 ticks is 60 s.
     */
    private static final int PANEL_TICKS = 200, IDLE_TICKS = 1200; // 10 s while the panel is open, else 60 s
    private static final Gson GSON = new Gson();
    /**
     * A single daemon thread runs fetches one after another and never keeps the game process
     * alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "telmelio-donations");
        t.setDaemon(true);
        return t;
    });
    /**
     * At most one fetch is queued or running. A refresh that comes during a slow fetch is skipped,
     * not queued.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private static final Queue<Don> ALERTS = new ConcurrentLinkedQueue<>();
    private static HttpClient http;
    private static volatile State state = State.LOADING;
    private static volatile List<Don> recent = List.of();
    private static volatile List<Top> top = List.of();
    private static volatile boolean alerts = true;
    /**
     * seen is read and written only inside fetch(), which runs on the IO thread alone.
     */
    private static Set<Don> seen; // feed thread only; null until the first good fetch
    private static Currency cur = Currency.RUB;
    /**
     * Starting at IDLE_TICKS makes the first tick() reach the threshold for both panel states.
     */
    private static int wait = IDLE_TICKS; // the first tick fetches

    private DonateClient() {
    }

    private static String feed() {
        return System.getProperty("telmelio.donationFeed", "");
    }

    private static boolean off() {
        return !TelmelioConfig.donationFeed() || feed().isBlank();
    }

    /** Client tick: refetches at the pace the panel needs. */
    public static void tick() {
        if (++wait >= (panelOpen ? PANEL_TICKS : IDLE_TICKS)) refreshNow();
    }

    /** Starts a fetch unless the feed is off or one is already running. */
    public static void refreshNow() {
        // The wait resets even when no fetch starts, so a refresh while off or busy still waits a
        // full period.
        wait = 0;
        if (off() || !BUSY.compareAndSet(false, true)) return;
        // The address is read here, so the task uses the value current at call time.
        String url = feed();
        IO.execute(() -> {
            try {
                fetch(url);
            } catch (Exception e) {
                state = State.ERROR; // last good data stays
            } finally {
                BUSY.set(false);
            }
        });
    }

    private static void fetch(String url) throws IOException, InterruptedException {
        // The HttpClient is created lazily and only on the IO thread, so this check needs no lock.
        if (http == null) http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString());
        // A non-200 status ends as ERROR through the catch in refreshNow, and the previous lists
        // stay.
        if (r.statusCode() != 200) throw new IOException("donation feed: HTTP " + r.statusCode());
        // A null parse result or a null entry makes List.of throw, which also ends as ERROR.
        List<Don> list = new ArrayList<>(List.of(GSON.fromJson(r.body(), Don[].class)));
        list.sort(Comparator.comparingLong(Don::time).reversed());
        Map<String, Double> sum = new HashMap<>();
        // Totals are grouped by exact name string, so names that differ in case or spacing count
        // as separate donors.
        for (Don d : list) sum.merge(d.name(), d.rub(), Double::sum);
        List<Top> t = new ArrayList<>();
        sum.forEach((n, v) -> t.add(new Top(n, v)));
        t.sort(Comparator.comparingDouble(Top::rub).reversed());
        // Donations not in the previous good fetch become alerts, oldest first; the first fetch only sets the baseline.
        if (seen != null && alerts)
            for (int i = list.size() - 1; i >= 0; i--) if (!seen.contains(list.get(i))) ALERTS.add(list.get(i));
        // Don is a record, so identity covers all four fields. Two donations with the same name,
        // message, time and amount count as one.
        seen = new HashSet<>(list);
        recent = List.copyOf(list);
        top = List.copyOf(t);
        state = State.OK;
    }

    public static State state() {
        // OFF is decided on every read, so a config or property change shows at once without a
        // fetch.
        return off() ? State.OFF : state;
    }

    /** Newest first. */
    public static List<Don> recent() {
        return recent;
    }

    /** Donors by total amount, largest first. */
    public static List<Top> top() {
        return top;
    }

    public static Currency currency() {
        return cur;
    }

    public static void nextCurrency() {
        cur = Currency.values()[(cur.ordinal() + 1) % Currency.values().length];
    }

    public static String symbol(Currency c) {
        return c.sym;
    }

    public static String show(Don d) {
        return showRub(d.rub());
    }

    /** An amount in roubles in the chosen currency, e.g. "500₽" or "5.56$". */
    public static String showRub(double rub) {
        // Roubles show whole; other currencies show two decimals. 1000 roubles shows as 11.11$.
        return String.format(Locale.ROOT, cur == Currency.RUB ? "%.0f%s" : "%.2f%s", rub / cur.rate, cur.sym);
    }

    public static boolean alerts() {
        return alerts;
    }

    public static void toggleAlerts() {
        alerts = !alerts;
        // Queued alerts are dropped when alerts are turned off. While off, fetches still update
        // seen, so turning alerts back on does not replay missed donations.
        if (!alerts) ALERTS.clear();
    }

    /** The next new donation to show as a toast, or null. */
    public static Don pollAlert() {
        return alerts ? ALERTS.poll() : null;
    }
}
