package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.telmelio.telmelio.common.config.MailAiConfig;
import com.telmelio.telmelio.common.data.Coins;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import org.junit.jupiter.api.Test;
import standin.OllamaStandin;

/** Job 21: the bank app sends coins to another player, and in AI mode to a mail NPC; the history shows it. */
class BankAppJobTest {
    // The app's window is 260x250, centred on the 640x360 screen: its corner is at 190,55.
    private static void send(int recipientRow, String amount) {
        // Coordinates are fixed screen points inside the window cornered at 190,55.
        click(350, 90);                             // Transfer page
        // Recipient rows are 12 apart: row 0 at y 123, row 1 at y 135.
        click(230, 123 + recipientRow * 12);
        click(300, 204);                            // amount field
        for (int i = 0; i < 10; i++) key(42, 0);
        type(amount);
        click(320, 245);                            // SEND
    }

    /** Closes the app and opens it again: it asks the server for the new state. */
    private static void reopen() {
        click(436, 68);
        click(481, 69);
    }

    @Test
    void transfersToAPlayerAndInAiModeToAMailNpc() throws IOException {
        boot("telmelio.seed=2");
        // Added straight to the server's player list, so Bob is listed as recipient row 0.
        ServerPlayer bob = new ServerPlayer(player().level(), new GameProfile(UUID.randomUUID(), "Bob"), new Inventory(), false);
        player().level().getServer().getPlayerList().getPlayers().add(bob);
        command("/coins add 5000");
        key("key.telmelio.open_roulette");
        click("5 000");                             // the balance box opens the bank app
        send(0, "9000");
        tick(80);
        // The refused 9000 leaves the balance at 5000 even after 80 ticks.
        assertEquals(5000, coins(), "more than the balance is not sent");
        send(0, "1200");
        // 61 ticks let the transfer complete: 5000 - 1200 = 3800.
        tick(61);
        assertEquals(3800, coins());
        assertEquals(1200, Coins.get(bob));
        reopen();
        click(290, 90);                             // History
        assertTrue(screen().contains("Transfer to Bob"), screen());

        // The model server and AI mode must be set before /chegomail 3, so that letter's NPC
        // becomes a recipient.
        OllamaStandin ollama = new OllamaStandin(0, List.of("standin-chat:latest"));
        MailAiConfig.ADDRESS.set("http://127.0.0.1:" + ollama.port());
        MailAiConfig.MODE.set(MailAiConfig.Mode.OLLAMA);
        command("/chegomail 3");
        reopen();
        send(1, "300");
        tick(61);
        ollama.stop();
        // 3800 - 300 = 3500. Bob's unchanged 1200 shows row 1 went to the NPC.
        assertEquals(3500, coins(), "the letter's NPC, listed after Bob, is paid");
        assertEquals(1200, Coins.get(bob));
    }
}
