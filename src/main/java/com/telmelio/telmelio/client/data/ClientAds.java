package com.telmelio.telmelio.client.data;

import com.telmelio.telmelio.common.network.AdStatePayload;

import java.util.ArrayList;
import java.util.List;

/** The player's banner contracts, from AdStatePayload. */
public final class ClientAds {
    /** One contract; day = day of the contract (the payload packs it above the low byte). */
    public record Ad(int brand, int level, int anchor, int day) {}

    private static List<Ad> ads = List.of();

    private ClientAds() {}

    public static void set(AdStatePayload p) {
        List<Ad> l = new ArrayList<>();
        for (int i = 0; i < p.brands().size(); i++)
            l.add(new Ad(p.brands().get(i), p.levels().get(i), p.anchors().get(i), p.daysLeft().get(i) >> 8));
        // Readers get an unmodifiable snapshot that later set() calls replace rather than change.
        ads = List.copyOf(l);
    }

    public static List<Ad> get() { return ads; }

    public static void clear() { ads = List.of(); }
}
