/*
 * Drives MailServer's scripted NPC chat the way the mail tab does: each line goes in through
 * ExtraDispatch as an action for feature 2, and the chat is read back from the last feature 2
 * ExtraStatePayload captured in ServerRulesTest.toClient. A fresh server and player are set up for
 * every test, after ServerRulesTest.boot has run once. One test checks that three rude lines raise
 * a scam NPC's anger to 3, after which it stops replying; the other checks that a money question
 * gets one of the persona's MONEY replies with the amount filled in.
 */
package com.telmelio.telmelio.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Tr;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Server;

/** Scripted NPC chat (the default mode) as the mail tab drives it: chat lines in, the client's mail state out. */
class MailServerChatTest {
    Server server;
    ServerPlayer p;

    @BeforeAll
    static void boot() throws Exception { ServerRulesTest.boot(); }

    @BeforeEach
    void start() {
        // The op property is set before the server starts and the player logs in.
        System.setProperty("telmelio.op", "true");
        server = Server.start();
        p = server.login(new Inventory());
    }

    @AfterEach
    void stop() { server.stop(); }

    /** The player sends a chat line in the letter; a scripted reply comes 60..200 ticks later. Returns the chat the client shows. */
    List<String> say(MailServer.Msg m, String text) {
        ExtraDispatch.handle(p, new ExtraActionPayload(2, 8, 0, m.id, text));
        // The 201 ticks cover the latest reply time of 200 ticks.
        for (int t = 0; t <= 200; t++) server.tick();
        var state = (ExtraStatePayload) ServerRulesTest.toClient.stream().filter(s -> s instanceof ExtraStatePayload e && e.feature() == 2).reduce((a, b) -> b).orElseThrow();
        int i = 0;
        while (state.ints().get(3 + 14 * i) != m.id) i++;
        return List.of(state.strs().get(5 * i + 3).split(String.valueOf(MailServer.CHAT_SEP)));
    }

    @Test
    void threeRudeLinesInARowAngerAScamNpcUntilItGoesSilent() {
        MailServer.Msg m;
        // The loan letter is spawned again until the first letter's persona is 'S'.
        do { server.command("/chegomail " + MailServer.LOAN); m = MailServer.box(p).list.get(0); } while (m.persona != 'S');
        // The player's line plus one reply make two chat lines, and anger rises to 1.
        assertEquals(2, say(m, "you are a scammer").size());
        assertEquals(1, m.anger);
        say(m, "you idiot");
        // The third rude line brings the chat to six lines and anger to 3.
        assertEquals(6, say(m, "liar").size());
        assertEquals(3, m.anger);
        List<String> chat = say(m, "hello?");
        // Only the player's line is added, and no reply comes after the third rude line.
        assertEquals(7, chat.size());
        assertTrue(chat.get(6).startsWith(">hello?"));
    }

    @Test
    void moneyQuestionGetsAMoneyReplyNamingTheAmount() {
        MailServer.spawn(p, MailServer.LOAN);
        MailServer.Msg m = MailServer.box(p).list.get(0);
        List<String> chat = say(m, "How many coins do you need?");
        // The reply is the second chat line; its first character is dropped before Tr.dec decodes
        // it.
        String reply = Tr.dec(MailServer.body(chat.get(1)).substring(1));
        // The reply has to equal one of the persona's MONEY templates filled with m.extra, the
        // player's name and "coins".
        assertTrue(Stream.of(MailChat.get(m.persona, "MONEY", false))
                .anyMatch(t -> String.format(t, m.extra, p.getGameProfile().name(), "coins").equals(reply)), reply);
    }
}
