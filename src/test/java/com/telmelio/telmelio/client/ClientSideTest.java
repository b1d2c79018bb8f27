/*
 * Checks state the client keeps by itself: ClientCoins can freeze the shown balance between hold
 * and release while new balances arrive, and ClientExtra stores each ExtraStatePayload by feature
 * number, bumps that feature's version and hands some features on to GodClient and GameplayConfig.
 * All of it is static, so reset runs after every test to clear coins, extra state and the loaded
 * gameplay numbers.
 */
package com.telmelio.telmelio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the casino's client side decides on its own. */
class ClientSideTest {
    @AfterEach
    void reset() {
        ClientCoins.reset();
        ClientExtra.clear();
        // An empty JSON object is accepted so the RTP value loaded through feature 25 in the
        // second test does not carry over into later tests.
        GameplayConfig.accept("{}");
    }

    @Test
    void heldBalanceStaysShownUntilReleaseEvenAfterExtraReleases() {
        ClientCoins.set(1000, List.of());
        // While held, set records the new balance but get keeps returning the one shown before the
        // hold.
        ClientCoins.hold();
        ClientCoins.set(400, List.of());
        assertEquals(1000, ClientCoins.get());
        ClientCoins.release();
        assertEquals(400, ClientCoins.get());
        ClientCoins.release(); // a late result releases once more
        // After the surplus release, a fresh hold still freezes the display: 400 stays shown while
        // 900 arrives, until the matching release.
        ClientCoins.hold();
        ClientCoins.set(900, List.of());
        assertEquals(400, ClientCoins.get());
        ClientCoins.release();
        assertEquals(900, ClientCoins.get());
        // The session figure is the final balance against the first one set: 900 - 1000 = -100.
        assertEquals(-100, ClientCoins.session());
    }

    @Test
    void extraStateBumpsVersionAndRoutesVaultCardLockAndServerConfig() {
        // The version is read before the payload so the check below can demand a bump of exactly
        // one.
        int v = ClientExtra.version(7);
        // The first string of a feature 7 payload becomes GodClient.cardNum and marks the card
        // locked.
        ExtraStatePayload lock = new ExtraStatePayload(7, List.of(100), List.of("111 222 333", "42"), List.of());
        ClientExtra.set(lock);
        assertSame(lock, ClientExtra.get(7));
        assertEquals(v + 1, ClientExtra.version(7));
        assertTrue(GodClient.cardLocked());
        assertEquals("111 222 333", GodClient.cardNum);

        // A feature 6 payload switches on GodClient flag 8 from its ints and takes its first
        // string as GodClient.code.
        ClientExtra.set(new ExtraStatePayload(6, List.of(1, 1, 1, 8, 0), List.of("123456"), List.of()));
        assertTrue(GodClient.on(8));
        assertEquals("123456", GodClient.code);

        String json = "{\"numbers\":{\"ItemValues.RTP\":0.8}}";
        // The config JSON is cut at index 20 into two strings; it only parses to RTP 0.8 if the
        // strings are joined in order before parsing.
        ClientExtra.set(new ExtraStatePayload(25, List.of(), List.of(json.substring(0, 20), json.substring(20)), List.of()));
        assertEquals(0.8, GameplayConfig.number("ItemValues.RTP", 0), 1e-9);
    }
}
