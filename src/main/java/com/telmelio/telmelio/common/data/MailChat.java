/*
 * Sorts a free-text player line with classify into a category name and a topic word, and get maps
 * a persona letter, that category and a resolved flag to an array of reply templates. rude takes
 * the same category name. PATTERNS and REPLIES are filled once in the static initializer and only
 * read afterwards, so lookups need no locking. Reply arrays are stored by reference and returned
 * as they are.
 */
package com.telmelio.telmelio.common.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Scripted NPC chat: sorts a player line into a category and picks reply templates.
/// A template is a Tr key formatted with (amount, player name, topic word).
final class MailChat {
    private MailChat() {}

    /** Checked in order; the first category whose pattern is found wins, its match is the topic word. */
    private static final String[][] RULES = {
        {"SORRY", "sorry|apolog\\w*|my bad|forgive|извини\\w*|прости\\w*|сорри"},
        {"REPORT", "report\\w*|admins?|moderator\\w*|police|ban|complain\\w*|жалоб\\w*|репорт\\w*|админ\\w*|модер\\w*|забан\\w*"},
        {"INSULT", "idiot\\w*|stupid|dumb|fool|moron|shut up|loser|clown|идиот\\w*|дурак\\w*|дебил\\w*|тупой|клоун\\w*|заткнись|лох\\w*"},
        {"ACCUSE", "scam\\w*|fraud\\w*|liar|lies|lying|fake|thief|мошен\\w*|развод\\w*|обман\\w*|врешь|врёшь|лжец|кидал\\w*"},
        {"SENT", "sent|transferred|paid|done|received|got it|отправил\\w*|перевел\\w*|перевёл\\w*|скинул\\w*|оплатил\\w*"},
        {"MONEY", "coins?|money|cash|pay\\w*|price|how much|cost\\w*|fee|tax|монет\\w*|деньг\\w*|денег|сколько|плат\\w*|налог\\w*"},
        {"WHEN", "when|how long|soon|tomorrow|today|wait\\w*|back|когда|скоро|завтра|сегодня|жд\\w*|верн\\w*"},
        {"GREET", "hi|hello|hey|yo|привет\\w*|здравствуй\\w*|здаров\\w*"},
    };
    /**
     * Index-aligned with RULES and compiled once in the static block below.
     */
    private static final Pattern[] PATTERNS = new Pattern[RULES.length];
    /**
     * Runs of four or more letters in any script, used only when no rule matches.
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}{4,}");

    /** Keys "persona category" (resolved offers add " 1"); lower-case personas are the honest (f) and scam (s) groups. */
    private static final Map<String, String[]> REPLIES = new HashMap<>();

    static {
        // (?U) makes \b and \w Unicode-aware, so Cyrillic stems with \w* suffixes match and word
        // boundaries hold. Without it, \w would cover only ASCII. The whole alternation is group
        // 1, so the topic is exactly the matched word or phrase.
        for (int i = 0; i < RULES.length; i++)
            PATTERNS[i] = Pattern.compile("(?U)\\b(" + RULES[i][1] + ")\\b");
        add("f DEFAULT", "Sorry, I did not quite get you. So can you help me or not?", "Hm, what do you mean by \"%3$s\"?", "Okay. So what do you say about my letter?");
        add("f DEFAULT 1", "Thanks again, %2$s, I have not forgotten.", "All good, I remember our deal.");
        add("f GREET", "Hi %2$s! Did you read my letter?", "Hello! So, what do you think?");
        add("f SORRY", "It's okay, no worries.", "No problem, forget it.");
        add("f REPORT", "Report me? For what? I just asked.", "Go ahead, I have nothing to hide.");
        add("f MONEY", "It is %1$s coins, not a big sum.", "Just %1$s coins, and you get them back.");
        add("f MONEY 1", "I got the %1$s coins, thank you!", "I remember the %1$s coins, you will get them back.");
        add("f WHEN", "Soon, really. A day or two.", "As soon as I can, I promise.");
        add("f SENT", "I do not see anything yet. Did you send it from the letter?", "Nothing came yet. Try once more from the letter.");
        add("f SENT 1", "Yes, I got it, thanks!", "Got it, you really helped me.");
        add("f INSULT", "Why so rude? I just asked.", "Wow, calm down.");
        add("f ACCUSE", "I am not a scammer, %2$s, we played together!", "Check my profile, I am a real player.");
        add("F ANGRY", "Okay, forget it. I will not write to you again.", "Fine. Bye.");
        add("F REPAID", "I already returned everything, check your bank.", "We are even now, thanks for the help!");
        add("H DEFAULT", "The event is open to everyone, join if you want.", "Any questions about the event, %2$s?");
        add("H MONEY", "The entry fee is %1$s coins, it all goes to the prize pool.", "Only %1$s coins to join, the prizes are much bigger.");
        add("H WHEN", "The draw is soon, winners get the prizes right after.", "Results come in a few minutes after the draw.");
        add("s DEFAULT", "Bro just do it, everything is legit.", "Do not think too long, the offer ends soon!", "\"%3$s\"? Whatever, just follow the instructions.");
        add("s DEFAULT 1", "Wait a bit, it is processing.", "Everything is fine, just wait.");
        add("s GREET", "Hi %2$s! Hurry up, the offer is still open.", "Hey! So are you in?");
        add("s SORRY", "Okay, no problem. So are you in?");
        add("s REPORT", "Reporting is useless, I did nothing wrong.", "Go report, the admins are my friends lol.");
        add("s MONEY", "Only %1$s coins, you get much more back!", "%1$s coins, a small price for such a deal.");
        add("s MONEY 1", "Your coins are coming, wait.", "Just a small fee more and you get everything.");
        add("s WHEN", "Very soon, like five minutes.", "Today for sure!");
        add("s SENT", "Nothing came. Send it again.", "Nothing here. Maybe you typed it wrong, try again.");
        add("s SENT 1", "Yes, got it, now wait.", "Got it, processing.");
        add("s INSULT", "Rude. Do you want the coins or not?", "Ok whatever.");
        add("s ACCUSE", "Me, a scammer? Lol, I am legit.", "Everyone says that before they win.");
        add("B DEFAULT", "This is the official giveaway, %2$s! Do not miss it.", "Thousands of players already got their prize. Your turn!");
        add("B MONEY", "Your prize is %1$s coins! Just confirm your card.", "%1$s coins are reserved for you, confirm quickly.");
        add("K DEFAULT", "This is the security service. Follow the instructions in the letter.", "Act fast, your account is at risk.");
        add("K DEFAULT 1", "Your account is protected now. Thank you.");
        add("K MONEY", "Your coins are at risk. Cancel the payment now.", "A suspicious payment is waiting. Confirm the code to stop it.");
        add("K SENT", "Code not received. Enter the code from the SMS.");
        add("K ACCUSE", "This is the official bank security service.", "We never scam our clients. Enter the code.");
    }

    /**
     * A repeated key would replace the earlier array, since this is a plain map put.
     */
    private static void add(String key, String... replies) { REPLIES.put(key, replies); }

    static String[] classify(String text) {
        // Patterns are written in lower case, so input is lowered first. Locale.ROOT keeps the
        // mapping independent of the system locale. Null becomes empty text, which matches no rule
        // and yields DEFAULT.
        var value = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < RULES.length; i++) {
            Matcher match = PATTERNS[i].matcher(value);
            if (match.find()) return new String[] {RULES[i][0], match.group(1)};
        }
        // Without a known topic, the longest word of four or more letters is echoed back.
        var word = "";
        // Strict > keeps the first of several equally long words.
        for (Matcher match = WORD.matcher(value); match.find(); ) if (match.group().length() > word.length()) word = match.group();
        return new String[] {"DEFAULT", word};
    }

    static boolean rude(String category) { return "INSULT".equals(category) || "ACCUSE".equals(category); }

    /** Persona-specific first, then its group; a resolved offer first looks for its own replies. */
    static String[] get(char persona, String category, boolean resolved) {
        // F and H share the "f" group. Every other letter, including K and B, falls back to "s".
        var group = persona == 'F' || persona == 'H' ? "f" : "s";
        for (var key : resolved ? new String[] {category + " 1", category} : new String[] {category}) {
            // The persona's own key wins over the group key with the same suffix. For get('H',
            // "MONEY", true), "H MONEY 1" is absent but "f MONEY 1" exists. So that array is
            // returned, and "H MONEY" is never reached.
            var found = REPLIES.getOrDefault(persona + " " + key, REPLIES.get(group + " " + key));
            if (found != null) return found;
        }
        // Reached when neither key exists for any tried suffix. For example, 'H' with "REPAID"
        // finds no "H REPAID" or "f REPAID" and returns "f DEFAULT". The upper-case "F REPAID" and
        // "F ANGRY" are reached only when a caller passes those categories, since classify never
        // returns them.
        return REPLIES.get(group + " DEFAULT");
    }
}
