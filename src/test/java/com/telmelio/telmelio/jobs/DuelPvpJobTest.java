package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.data.DuelPvpServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import standin.Game;

/**
 * Job 8 (players): a second player (no client here: his actions go straight to the server as his ExtraAction 14
 * would) searches; we invite him from the list, both stake 1000 and get ready; the winner takes the loser's stake
 * less the 10% fee. A stake above the balance is refused first.
 */
class DuelPvpJobTest {
    @Test
    void invitedPlayerDuel() {
        boot("telmelio.seed=2");
        // Bob has no connection, but adding him to the player list makes him one of the server's
        // players.
        ServerPlayer bob = new ServerPlayer(Game.server().server().overworld(), new GameProfile(UUID.randomUUID(), "Bob"), new Inventory(), false);
        Game.server().server().getPlayerList().getPlayers().add(bob);
        Coins.set(bob, 5000);
        command("/coins add 5000");
        key("key.telmelio.open_roulette");
        tick(5);
        click("Duel");
        click("PLAYER DUELS");
        click("FIND OPPONENT");
        // Bob starts searching; the 20 ticks let the opponent list reach our client before we
        // click his name.
        DuelPvpServer.action(bob, 1, 1, 0, "");
        tick(20);
        click("Bob");
        // Bob answers our invitation, naming us by our player name.
        DuelPvpServer.action(bob, 11, 0, 0, player().getName().getString());
        tick(2);
        click(200, 108);
        // 9000 is above our 5000 balance, so it is refused before any offer goes out.
        type("9000");
        tick(8);
        assertTrue(screen().contains("Not enough coins"), screen());
        for (int i = 0; i < 4; i++) key(42, 0);
        type("1000");
        tick(8);
        // Bob's offer must name the session the server pushed to our client.
        JsonObject s = JsonParser.parseString(ClientExtra.get(14).strs().get(0)).getAsJsonObject();
        String offer = "{\"session\":\"" + s.get("session").getAsString() + "\",\"coins\":\"1000\",\"items\":[]}";
        DuelPvpServer.action(bob, 3, 0, 0, offer);
        tick(2);
        // State is read again because Bob's offer changed it, and his readiness must carry the
        // latest revision.
        s = JsonParser.parseString(ClientExtra.get(14).strs().get(0)).getAsJsonObject();
        DuelPvpServer.action(bob, 3, 1, s.get("revision").getAsInt(), offer);
        tick(2);
        click("READY");
        tick(2);
        // Both stakes are held as the duel starts: 5000 - 1000.
        assertEquals(4000, coins());
        tick(400);
        // The winner ends at 5000 + 1000 less 10% = 5900 and the loser at 4000; the set leaves the
        // winner to chance.
        assertEquals(Set.of(4000L, 5900L), Set.of(coins(), Coins.get(bob)));
        assertTrue(screen().contains(coins() > 5000 ? "YOU WIN" : "YOU LOSE"), screen());
    }
}
