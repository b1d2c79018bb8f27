package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.config.MailAiConfig;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import standin.OllamaStandin;

/** Job 16: a loan letter in the mail tab: chat with the sender, a wrong card is declined, the bank app pays; in AI mode the NPC answers. */
class MailJobTest {
    /**
     * Each call posts one line of chat, which the screen then shows as "You: text"; the link check
     * further down relies on that prefix.
     */
    private static void say(String text) {
        click("Write a message");
        type(text);
        key(40, 0);
    }

    @Test
    void loanLetterChatPayAndAiReply() throws Exception {
        boot("telmelio.seed=2");
        command("/coins add 5000");
        command("/chegomail 3");
        key("key.telmelio.open_roulette");
        click("Mail");
        click(200, 90);                                     // the letter, on top of the list
        say("How many coins do you need?");
        // The 201 ticks give the sender time to answer before the screen is read.
        tick(201);
        // The regex skips the header row's fixed fields and captures the first word after them as
        // the sender's name.
        Matcher sender = Pattern.compile(" 84 +3\\d\\d (\\S+) ").matcher(screen());
        assertTrue(sender.find());                          // the letter's header names its sender
        assertTrue(screen().contains(sender.group(1) + ": "), "the sender answered:\n" + screen());

        click("OPEN LINK");
        play(800);
        click("[] 000");
        type("111 111 111");
        click("[] code");
        type("11");
        click("PAY BY CARD");
        assertTrue(screen().contains("Card declined"), screen());
        click("FAST PAYMENT");
        play(800);
        Matcher amount = Pattern.compile("-([\\d ]+) coins").matcher(screen());
        assertTrue(amount.find(), screen());
        click("CONFIRM PAYMENT");
        tick(100);
        // The shown amount groups digits with spaces, so the spaces are removed before parsing;
        // for example "-2 500 coins" charges 2500.
        assertEquals(5000 - Long.parseLong(amount.group(1).replace(" ", "")), coins());
        assertTrue(screen().contains("Transfer completed"), screen());
        play(600);
        click("CLOSE TAB");
        play(300);

        OllamaStandin ollama = new OllamaStandin(0, List.of("standin-chat:latest"));
        MailAiConfig.ADDRESS.set("http://127.0.0.1:" + ollama.port());
        MailAiConfig.MODE.set(MailAiConfig.Mode.OLLAMA);
        command("/chegomail 3");
        click(200, 90);
        say("send me the link again");
        List<String> rows = screen().lines().toList();
        // Rows ending in #6699FF are taken as link lines; the regex strips the two leading numbers
        // and the trailing colour, leaving only the URL.
        String url = rows.stream().filter(l -> l.endsWith("#6699FF")).findFirst().orElseThrow().replaceAll("^ *\\d+ +\\d+ (.*)  #.*$", "$1");
        int asked = rows.indexOf(rows.stream().filter(l -> l.contains("You: send me the link again")).findFirst().orElseThrow());
        assertTrue(rows.subList(asked, rows.size()).stream().anyMatch(l -> l.contains(url)), "the link comes under the request:\n" + screen());
        for (int i = 0; i < 100 && !screen().contains("AI reply: standin-chat:latest"); i++) {
            Thread.sleep(50);
            tick(1);
        }
        ollama.stop();
        assertTrue(screen().contains("AI reply: standin-chat:latest"), screen());
    }
}
