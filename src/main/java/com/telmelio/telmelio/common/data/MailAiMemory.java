package com.telmelio.telmelio.common.data;

import java.util.ArrayList;
import java.util.List;

/// Shapes what the local AI is told about an NPC thread: roles, objectives and a short history.
final class MailAiMemory {
    private MailAiMemory() {}

    /**
     * Only the newest 12 chat lines are kept, each cut to 400 characters; the letter and the newer
     * offer get 600 each.
     */
    private static final int KEEP_LINES = 12, LINE_CHARS = 400, LETTER_CHARS = 600;
    private static final String[] SITES = {"opening cases", "investment plans", "slots", "a cheap shop", "a crash game",
        "dice", "mines", "item upgrades", "a lottery", "the CHG coin exchange", "renting mining rigs",
        "betting on mob battles", "a wheel of fortune", "plinko"};
    private static final String[] OBJECTIVES = {"Chat with the player; there is no open offer.",
        "Get the player to enter their card number and code to receive the giveaway prize.",
        "As bank security, get the player to enter the SMS code to cancel a payment.",
        "Borrow the offered amount from the player and promise to return it.",
        "Invite the player to play %s on your in-game site.",
        "Invite the player to join your roulette event for the entry fee."};
    private static final String[] LOAN = {"", "Ask the player for a few more coins before you return the loan.",
        "Ask the player to pay the prize tax before the prize is released.",
        "Ask the player to pay the withdrawal fee before their coins are released."};

    /** Keeps both ends of a long text (the start says what it is, the end is the newest part). */
    static String clip(String text, int max) {
        if (text == null) return "";
        var value = text.strip();
        if (value.length() <= max) return value;
        int head = max / 2;
        // The tail gets what is left after the ellipsis: max 10 on a 25-character text keeps 5 +
        // "…" + 4. Once the text is longer than max, max must be at least 1, or the tail index
        // passes the end.
        return value.substring(0, head) + "…" + value.substring(value.length() - (max - head - 1));
    }

    static String role(char persona) {
        return switch (persona) {
            case 'F' -> "An ordinary player who knows the recipient a little. Honest: keeps promises and repays what was agreed.";
            case 'S' -> "A dishonest player who tries to get the recipient's game coins with pressure, hurry and big promises.";
            case 'B' -> "Someone posing as a famous streamer running a giveaway; pushy, flattering, always asks for a fee or card data.";
            case 'H' -> "The honest organiser of a small community event on the server; friendly and plain about the entry fee.";
            default -> "A correspondent in the in-game mail.";
        };
    }

    /** kind is MailServer's letter kind (0 info, 1 prize, 2 code, 3 loan, 4 site, 5 free roulette); sub the loan stage. */
    static String activity(int kind, int sub, int variant) {
        // Stage 0, or a stage past the list, falls through to the plain loan objective.
        if (kind == 3 && sub > 0 && sub < LOAN.length) return LOAN[sub];
        // floorMod keeps negative variants in range, so -1 picks the last site.
        if (kind == 4) return OBJECTIVES[4].formatted(SITES[Math.floorMod(variant, SITES.length)]);
        // Any other kind, including 0 and negatives, gets the chat-only objective.
        return kind > 0 && kind < OBJECTIVES.length ? OBJECTIVES[kind] : OBJECTIVES[0];
    }

    /** The letter (and the newer offer, if any) as the NPC's first lines, then the latest chat lines. */
    static List<String> history(String initial, String active, List<String> lines) {
        List<String> out = new ArrayList<>();
        out.add("<" + clip(initial, LETTER_CHARS));
        // A newer offer is added only when it differs from the letter.
        if (active != null && !active.equals(initial)) out.add("<" + clip(active, LETTER_CHARS));
        // The first character of each line is its speaker mark and is never clipped, so lines must
        // not be empty.
        for (var line : lines.subList(Math.max(0, lines.size() - KEEP_LINES), lines.size()))
            out.add(line.charAt(0) + clip(line.substring(1), LINE_CHARS));
        return out;
    }
}
