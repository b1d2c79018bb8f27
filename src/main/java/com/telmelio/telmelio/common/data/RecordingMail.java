/*
 * Keeps a per-player recording mode flag plus helpers for mail sender names and text: random picks
 * from fixed name lists, a keyword check on lowercased text, a localized replacement line for
 * flagged messages, and removal of a fixed suffix from display names. Mode state lives only in a
 * concurrent map.
 */
package com.telmelio.telmelio.common.data;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.RandomSource;

/** Recording mode toggle and mail sender text helpers. */
public final class RecordingMail {
    /**
     * Bit in a mail kind that makes safeLine consider rewriting it.
     */
    public static final int FLAG = 65536;
    /**
     * Only enabled players are stored; absence means off.
     */
    private static final Map<UUID, Boolean> MODES = new ConcurrentHashMap<>();
    private static final String[][] FEATURED = {
            {"Leefxupp", "L3afxup", "Leafxxup", "Leafxoop"},
            {"N0rthKenzza", "NorthK3nza", "NortKenzaa", "N0rthKenzo"}
    };
    private static final String[] OTHERS = {
            "Steve_Miner", "AlexBuilder", "RichCraft777", "LuckyGift_TV",
            "BlockTrader", "FreeDiam0nd", "EnderPal", "VillageFriend"
    };

    private RecordingMail() {
    }

    public static boolean enabled(UUID player) {
        return Boolean.TRUE.equals(MODES.get(player));
    }

    /** Returns true when the enabled flag actually changed. */
    public static boolean set(UUID player, boolean value) {
        // Compares old and new state, so setting the same value twice returns false.
        boolean old = enabled(player);
        if (value) {
            MODES.put(player, true);
        } else {
            MODES.remove(player);
        }
        return old != value;
    }

    public static void forget(UUID player) {
        MODES.remove(player);
    }

    public static boolean featured(RandomSource random) {
        // True one time in four.
        return random.nextInt(4) == 0;
    }

    public static String fakeName(RandomSource random) {
        // Picks a group first, then a name within it.
        String[] pool = FEATURED[random.nextInt(FEATURED.length)];
        return pool[random.nextInt(pool.length)];
    }

    public static String otherName(RandomSource random) {
        return OTHERS[random.nextInt(OTHERS.length)];
    }

    public static boolean visible(int age, int generation) {
        // Uses the same visibility rule as BankNotice.
        return BankNotice.visible(age, generation);
    }

    public static boolean unsafe(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        String[] words = {"http:", "https:", "www.", ".ru/", ".com/", ".site", ".top", "casino",
                "казино", "roulette", "рулет", "slots",
                "слот", "jackpot", "джекпот", "plinko",
                "плинко", "betting", "crash game", "кейс",
                "cases site", "case site", "crypto", "крипто", "card number",
                "номер карты", "sms code",
                "смс код"};
        for (String word : words) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static String safeLine(int kind, String body, String lang) {
        // Rewritten only when the kind carries FLAG, the body starts with "<" and contains a
        // listed word; otherwise the body is returned as is, null included.
        if ((kind & FLAG) == 0 || body == null || !body.startsWith("<") || !unsafe(body)) {
            return body;
        }
        // An unknown or null language falls back to English.
        String clean = switch (lang == null ? "" : lang.toLowerCase(Locale.ROOT)) {
            case "ru", "ru_ru" -> "Я про перевод игровых монет из моего сообщения. Никаких сайтов или реальных денег.";
            case "uk", "uk_ua" -> "Я про переказ ігрових монет із мого повідомлення. Без сайтів чи справжніх грошей.";
            case "de", "de_de" -> "Es geht nur um die Spielmünzen aus meiner Nachricht, ohne Webseiten oder echtes Geld.";
            case "es", "es_es", "es_ar", "es_mx" -> "Hablo de las monedas del juego de mi mensaje, sin páginas web ni dinero real.";
            case "pt", "pt_br", "pt_pt" -> "Falo das moedas do jogo da minha mensagem, sem sites nem dinheiro real.";
            case "zh", "zh_cn" -> "我说的是消息里的游戏金币，不涉及网站或真实货币。";
            default -> "I mean the game coins in my message. No websites or real money.";
        };
        // The leading "<" is kept in front of the replacement.
        return "<" + clean;
    }

    public static String cleanName(int kind, String displayed) {
        // Only kind 3 is changed.
        if (kind != 3 || displayed == null) {
            return displayed;
        }
        final String suffix = "_Parody";
        // Strips the suffix only from the eight FEATURED names; any other name, even with the
        // suffix, is returned unchanged.
        return switch (displayed) {
            case "Leefxupp" + suffix, "L3afxup" + suffix, "Leafxxup" + suffix, "Leafxoop" + suffix,
                    "N0rthKenzza" + suffix, "NorthK3nza" + suffix, "NortKenzaa" + suffix, "N0rthKenzo" + suffix ->
                    displayed.substring(0, displayed.length() - suffix.length());
            default -> displayed;
        };
    }
}
