package com.telmelio.telmelio.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/// Scripted chat checked on MailChat itself; the anger and silence it drives live in MailServer, tested once that builds.
class MailChatTest {
    @Test
    void rudeLinesCountButAnApologyDoesNot() {
        assertTrue(MailChat.rude(MailChat.classify("you are a scammer")[0]));
        assertTrue(MailChat.rude(MailChat.classify("ты идиот")[0]));
        assertEquals("SORRY", MailChat.classify("sorry, you are no liar")[0]);
    }

    @Test
    void moneyQuestionGetsMoneyRepliesNamingTheAmount() {
        var c = MailChat.classify("How many coins do you need?");
        assertEquals("MONEY", c[0]);
        for (var template : MailChat.get('S', c[0], false))
            assertTrue(String.format(template, 150, "Steve", c[1]).contains("150"), template);
    }
}
