/*
 * Runs the mod's server rules against a server started fresh for each test: coin commands and
 * operator rights, giving items with overflow dropped, refused spends and frozen cards, the
 * upgrade sound series, duel arithmetic, and the card number and world auction surviving a
 * restart. A one-time setup points the run directory at a temp folder, loads the mod, and
 * registers a client handler for every payload class in the network package, so anything the
 * server sends is appended to the shared toClient list. Before each test, operator rights are
 * switched on, one player logs in with an empty inventory, and the list is cleared. Tests take the
 * newest reply from the end of the list, and capture System.out to check chat, action-bar and
 * sound lines.
 */
package com.telmelio.telmelio.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.network.BalancePayload;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.network.RocketStatePayload;
import com.telmelio.telmelio.common.value.Cards;
import com.telmelio.telmelio.common.value.DuelPvpRules;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Loader;
import standin.Network;
import standin.Server;

/** The server rules on the stand-in's integrated server: commands through the dispatcher, actions as the payload handlers call them. */
class ServerRulesTest {
    /**
     * Static because the handlers are registered once for the whole class; start clears it, so
     * each test sees only the payloads its own actions caused, in the order they were sent.
     */
    static final List<CustomPacketPayload> toClient = new ArrayList<>();
    Server server;
    ServerPlayer p;

    @BeforeAll
    static void boot() throws Exception {
        // Set before Loader.load runs, so loading already sees a run directory that is new for
        // this JVM.
        System.setProperty("telmelio.run", Files.createTempDirectory("telmelio-server").toString());
        Loader.load();
        // The client side of these tests records every payload the server sends.
        Path dir = Path.of(BalancePayload.class.getResource("").toURI());
        // Path.of needs getResource("") to give a file URI, so this lookup works while the payload
        // classes sit in a directory; the try-with-resources closes the directory listing.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String n = f.getFileName().toString();
                // Only classes whose names end in Payload are registered, and each must have
                // public static STREAM_CODEC and TYPE fields, or getField throws and the whole
                // class fails in setup.
                if (!n.endsWith("Payload.class")) continue;
                Class<?> c = Class.forName(BalancePayload.class.getPackageName() + "." + n.replace(".class", ""));
                @SuppressWarnings("unchecked")
                StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = (StreamCodec<? super RegistryFriendlyByteBuf, ?>) c.getField("STREAM_CODEC").get(null);
                // Every handler just records the payload, so assertions compare what the server
                // sent with no client logic in between.
                Network.register(false, (CustomPacketPayload.Type<?>) c.getField("TYPE").get(null), codec, (pl, ctx) -> toClient.add((CustomPacketPayload) pl));
            }
        }
    }

    @BeforeEach
    void start() {
        // Reset on every start because one test turns operator rights off partway through.
        System.setProperty("telmelio.op", "true");
        server = Server.start();
        p = server.login(new Inventory());
        // Drops whatever was sent during login, so the last element is always a reply to the
        // test's own call.
        toClient.clear();
    }

    @AfterEach
    void stop() {
        // A test that restarts the server leaves this field on the newest one, and that is the
        // server stopped here.
        if (server.player() != null) server.stop();
    }

    /**
     * Swaps System.out for an in-memory stream while r runs and returns everything printed;
     * finally puts the old stream back even when r throws, for example when an assertion inside it
     * fails.
     */
    static String out(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try { r.run(); } finally { System.setOut(old); }
        return b.toString();
    }

    @Test
    void giveFillsFullStacksAndDropsWhatDoesNotFit() {
        // Leaves slots 34 and 35 as the only empty main slots.
        for (int i = 0; i < 34; i++) p.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        // Asks for 202 diamonds: 64 go into each free slot, and the remaining 74 are dropped as a
        // stack of 64 and one of 10, as the list below expects.
        Give.give(p, new ItemStack(Items.DIAMOND, 5), 64 * 3 + 10);
        assertEquals(64, p.getInventory().getItem(34).getCount());
        assertEquals(64, p.getInventory().getItem(35).getCount());
        // Casts every overworld entity to ItemEntity, so nothing else may be in the world at this
        // point.
        List<Integer> dropped = p.level().getServer().overworld().entities().stream()
                .map(e -> ((ItemEntity) e).getItem()).filter(s -> s.is(Items.DIAMOND)).map(ItemStack::getCount).toList();
        assertEquals(List.of(64, 10), dropped);
    }

    @Test
    void coinsCommandsNeedAnOperator() {
        // Set 100, then add 500, gives 600, which shows add works on top of the set balance.
        server.command("/coins set 100");
        server.command("/coins add 500");
        assertEquals(600, Coins.get(p));
        assertTrue(out(() -> server.command("/coins show")).contains("[chat] Coins: 600"));
        assertTrue(toClient.contains(new BalancePayload(600, Vouchers.all(p))));
        // Restarts with operator rights off; the balance is still 600, so the refused add changes
        // nothing.
        server.stop();
        System.setProperty("telmelio.op", "false");
        server = Server.start();
        p = server.login(new Inventory());
        assertTrue(out(() -> server.command("/coins add 5")).contains("[chat] Unknown or incomplete command"));
        assertEquals(600, Coins.get(p));
    }

    @Test
    void spendingMoreThanHeldOrWithAFrozenCardIsRefused() {
        Coins.set(p, 100);
        // A 500 stake against 100 held is refused: the last rocket state carries status 3 and no
        // coins are taken.
        RocketServer.start(p, 500);
        assertEquals(3, ((RocketStatePayload) toClient.get(toClient.size() - 1)).status());
        assertEquals(100, Coins.get(p));
        // The lock lasts 40 server ticks: after the loop below, a spend goes through.
        Coins.lock(p, 40);
        // The assertion runs inside the capture, so the message printed by the refused spend is
        // caught.
        assertTrue(out(() -> assertFalse(Coins.spend(p, 10))).contains("[actionbar] Your card is frozen"));
        for (int i = 0; i < 40; i++) server.tick();
        // With the lock gone, a 60 stake is accepted with status 0, and 100 - 60 leaves 40.
        RocketServer.start(p, 60);
        assertEquals(0, ((RocketStatePayload) toClient.get(toClient.size() - 1)).status());
        assertEquals(40, Coins.get(p));
    }

    @Test
    void upgradeSeriesTicksAudiblyThenPlaysItsResult() {
        UpgradeAudio.start(p, true, 2);
        // Sixteen ticks are enough for the whole series: the output must open with a tick sound
        // and end with the win sound on its own line.
        String heard = out(() -> { for (int i = 0; i < 16; i++) server.tick(); });
        assertTrue(heard.startsWith("[sound] telmelio:upgrade_tick"));
        assertTrue(heard.endsWith("[sound] telmelio:upgrade_win" + System.lineSeparator()));
    }

    @Test
    void duelWinnerIsTheSideTheLoadedShotMissesAndTheFeeRoundsDown() {
        for (int bullet = 0; bullet < 6; bullet++) {
            int fatal = DuelPvpRules.hitTick(bullet);
            // One tick before hitTick, the shot count equals the bullet index; long after it, the
            // count is exactly one more, so the loaded shot is the last one fired.
            assertEquals(bullet, DuelPvpRules.shots(fatal - 1, bullet));
            assertEquals(bullet + 1, DuelPvpRules.shots(fatal + 500, bullet));
            // shot n is aimed at side first ^ (n & 1): the loaded one hits the loser
            assertEquals(1 ^ (bullet & 1), DuelPvpRules.winner(bullet, 0));
            // Example: bullet 2 with side 1 first gives winner 2 & 1 = 0, and with side 0 first it
            // gives 1 ^ 0 = 1.
            assertEquals(bullet & 1, DuelPvpRules.winner(bullet, 1));
        }
        // 999 less 10% is 899.1, and the net is kept at the whole coin below, 899.
        assertEquals(899, DuelPvpRules.netCoins(999, 0.10));
        // 15 less 10% is 13.5, which gives 13 items, while a single item still nets 1 rather than
        // 0.9 rounded to nothing.
        assertEquals(13, DuelPvpRules.netItems(15, 0.10));
        assertEquals(1, DuelPvpRules.netItems(1, 0.10));
    }

    @Test
    void cardNumberAndWorldAuctionSurviveARestart() {
        String card = Cards.number(p);
        // The last payload after this action is kept as the state to compare once the server is
        // back.
        ExtraDispatch.handle(p, new ExtraActionPayload(1, 0, 0, 0, ""));
        ExtraStatePayload before = (ExtraStatePayload) toClient.get(toClient.size() - 1);
        server.stop();
        // Another seed setting gives another hash-derived number: only the saved ledger gives the old one back.
        System.setProperty("telmelio.seed", "7");
        try {
            server = Server.start();
            p = server.login(new Inventory());
            // The number that seed 7 gives differs from the old card, so getting the old card back
            // here can only come from stored data.
            assertNotEquals(card, Cards.number(p.getUUID(), 7));
            assertEquals(card, Cards.number(p));
            ExtraDispatch.handle(p, new ExtraActionPayload(1, 0, 0, 0, ""));
            ExtraStatePayload after = (ExtraStatePayload) toClient.get(toClient.size() - 1);
            // Only the first two ints and the string list must match across the restart.
            assertEquals(before.ints().subList(0, 2), after.ints().subList(0, 2));
            assertEquals(before.strs(), after.strs());
        } finally {
            System.clearProperty("telmelio.seed");
        }
    }
}
