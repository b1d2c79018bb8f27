/*
 * Maps a kind, a variant and an id to a fictional site address and a display title, with optional
 * mirror addresses that are rebuilt the same way each time. `pick` chooses a row of options and
 * `url` or `title` indexes into it with `floorMod`, so any int id, including a negative one, lands
 * on a valid entry. Rows in the URL and title tables have matching lengths and order, so the same
 * kind, v and id give an address and title from the same position. `host` reuses `url` and trims
 * it down to the upper-cased host part.
 */
package com.telmelio.telmelio.common.data;

import java.util.Locale;
import java.util.Random;

public final class SiteNames {
    public static final int CASES = 0;
    public static final int INVEST = 1;
    public static final int SLOTS = 2;
    public static final int SHOP = 3;

    /**
     * Six rows, so in `pick` any kind other than 4 is clamped to index 0..5: negatives fall to row
     * 0, which holds only an empty string, and values above 5 fall to row 5.
     */
    private static final String[][] URLS = {
            {""},
            {"mrbeast-giveaw4y.win/claim", "beast-prize.click/get", "giveaway-mrb.ru/win",
                    "beast-gifts.top/claim", "t2x2-giveaway.live/claim",
                    "bratishkin-drop.fun/get", "stream-prize.click/win",
                    "twltch-drops.top/claim", "deepins-gift.site/get",
                    "kick-giveaway.win/claim", "mellstroy-bonus.top/claim",
                    "evelone-drop.live/win"},
            {"secure-bank-verify.net/login", "telmelio-bank.secure-id.top",
                    "bank-protect.help/code", "craftibank-login.help/secure"},
            {"quick-pay.cc/send", "pay-safe-transfer.biz", "fast-pay.su/p2p", "p2p-craft.cc/send"},
            {"super-cases.site/legend", "drop-x3.fun/cases", "netherite-case.pro",
                    "ender-drop.gg/open", "case-king.win/free"},
            {"free-roulette.top/fee", "lucky-1000.win/spin", "stream-drop.live/join",
                    "wheel-of-luck.fun/spin", "stintik-roulette.fun/join",
                    "drakeoffc-wheel.live/spin", "onepixel-drop.top/join",
                    "buster-roulette.win/spin"}
    };
    private static final String[][] TITLES = {
            {""},
            {"MISTER BEAST GIVEAWAY", "BEAST PRIZE CENTER", "MEGA GIVEAWAY", "BEAST GIFTS",
                    "T2X2 GIVEAWAY", "BRATISHKIN DROP", "STREAM PRIZE", "TWITCH DROPS",
                    "DEEPINS GIFT", "KICK GIVEAWAY", "MELLSTROY BONUS", "EVELONE DROP"},
            {"SECURE BANK VERIFY", "TELMELIO BANK ID", "ACCOUNT PROTECTION", "CRAFTIBANK LOGIN"},
            {"QUICK PAY", "SAFE TRANSFER", "P2P EXPRESS", "P2P CRAFT"},
            {"SUPER-CASES.SITE", "DROP X3", "NETHERITE CASES", "ENDER DROP", "CASE KING"},
            {"FREE ROULETTE", "LUCKY 1000", "STREAM DROP", "WHEEL OF LUCK", "STINTIK ROULETTE",
                    "DRAKE WHEEL", "ONEPIXEL DROP", "BUSTER ROULETTE"}
    };
    /**
     * Fourteen rows chosen by variant when kind is 4; row 0 shares the `URLS[4]` array itself, and
     * `SITE_TITLES` below has its rows in the same order with the same lengths.
     */
    private static final String[][] SITE_URLS = {
            URLS[4],
            {"craft-invest.pro/cabinet", "x10-coins.biz/deposit", "diamond-fund.top/profit",
                    "emerald-capital.cc/lk", "nether-mining.farm/pool"},
            {"lucky-slots.bet/play", "x2-flip.win/game", "golden-777.casino/spin",
                    "hot-slots.fun/play"},
            {"cheap-items.shop/sale", "netherite-outlet.store", "elytra-market.top/buy",
                    "mega-sale.su/items", "villager-trade.biz/deal"},
            {"crash-rocket.fun/game", "x100-crash.bet/play", "moon-crash.win/live",
                    "rocket-x.gg/crash"},
            {"dice-craft.vip/roll", "lucky-dice.bet/play", "fair-dice.win/roll",
                    "dice-x2.top/game"},
            {"mines-gold.fun/play", "safe-mines.bet/game", "diamond-mines.win/open",
                    "mine-x.gg/field"},
            {"upgrade-drop.gg/up", "item-up.win/upgrade", "elytra-up.fun/try",
                    "x10-upgrade.pro/go"},
            {"mega-lotto.win/tickets", "lucky-numbers.top/draw", "jackpot-craft.fun/play",
                    "lotto-6.bet/buy"},
            {"chg-exchange.pro/trade", "coin-moon.biz/market", "craft-crypto.cc/spot",
                    "chegocoin.top/buy"},
            {"cloud-mining.farm/rigs", "asic-rent.pro/cabinet", "gpu-pool.biz/farm",
                    "nether-hash.top/miners"},
            {"mob-bets.win/live", "zombie-bet.fun/match", "arena-odds.bet/sport", "craft-bet.pro/live"},
            {"fortune-wheel.fun/spin", "lucky-wheel.bet/play", "wheel-x5.win/go",
                    "spin-craft.top/wheel"},
            {"plinko-drop.fun/play", "ball-x29.bet/plinko", "plinko-craft.win/drop",
                    "peg-drop.gg/game"}
    };
    private static final String[][] SITE_TITLES = {
            TITLES[4],
            {"CRAFT INVEST", "X10 COINS", "DIAMOND FUND", "EMERALD CAPITAL", "NETHER MINING POOL"},
            {"LUCKY SLOTS", "X2 FLIP", "GOLDEN 777", "HOT SLOTS"},
            {"CHEAP ITEMS", "NETHERITE OUTLET", "ELYTRA MARKET", "MEGA SALE", "VILLAGER TRADE"},
            {"CRASH ROCKET", "X100 CRASH", "MOON CRASH", "ROCKET X"},
            {"DICE CRAFT", "LUCKY DICE", "FAIR DICE", "DICE X2"},
            {"GOLD MINES", "SAFE MINES", "DIAMOND MINES", "MINE X"},
            {"UPGRADE DROP", "ITEM UP", "ELYTRA UP", "X10 UPGRADE"},
            {"MEGA LOTTO", "LUCKY NUMBERS", "JACKPOT CRAFT", "LOTTO 6"},
            {"CHG EXCHANGE", "COIN MOON", "CRAFT CRYPTO", "CHEGOCOIN"},
            {"CLOUD MINING", "ASIC RENT", "GPU POOL", "NETHER HASH"},
            {"MOB BETS", "ZOMBIE BET", "ARENA ODDS", "CRAFT BET"},
            {"FORTUNE WHEEL", "LUCKY WHEEL", "WHEEL X5", "SPIN CRAFT"},
            {"PLINKO DROP", "BALL X29", "PLINKO CRAFT", "PEG DROP"}
    };

    private SiteNames() {
    }

    // Kind 4 chooses a site list by variant; other kinds are clamped into the base lists.
    private static String[] pick(String[][] base, String[][] site, int kind, int v) {
        if (kind == 4) {
            // `floorMod` wraps any variant into 0..13, for example v = -1 gives row 13 and v = 15
            // gives row 1.
            return site[Math.floorMod(v, site.length)];
        }
        // Row 4 of the base table is never reached here, because kind 4 has already returned
        // above.
        return base[Math.max(0, Math.min(base.length - 1, kind))];
    }

    public static String url(int kind, int v, int id) {
        String[] options = pick(URLS, SITE_URLS, kind, v);
        // Each row is non-empty, so the modulus is never zero; for example kind 3 with id 5 over
        // the four entries of row 3 gives index 1, "pay-safe-transfer.biz".
        return options[Math.floorMod(id, options.length)];
    }

    private static final String[] MIRROR_SUF = {
            "-new", "-2", "-online", "-official", "-24", "-go", "-pro", "-app", "-ru", "-vip",
            "s", "-x"};
    private static final String[] MIRROR_TLD = {
            "top", "site", "online", "fun", "xyz", "click", "win", "shop", "icu", "cc", "pro",
            "live", "biz", "store"};

    // Builds a deterministic mirror address by altering the name and/or TLD and adding a port.
    public static String url(int kind, int v, int id, int mirror) {
        String u = url(kind, v, id);
        // Mirror 0 or below returns the plain address, which `host(kind, v, id)` relies on.
        if (mirror <= 0) return u;
        // The seed depends only on the four arguments, so repeated calls with the same mirror
        // number produce the same address.
        Random r = new Random(id * 7919L + mirror * 104729L + v * 31L + kind);
        // The host ends at the first slash; the path keeps its leading slash so it can be appended
        // unchanged.
        int sl = u.indexOf('/');
        String host = sl < 0 ? u : u.substring(0, sl);
        String path = sl < 0 ? "" : u.substring(sl);
        int dot = host.lastIndexOf('.');
        String name = dot < 0 ? host : host.substring(0, dot);
        // Only the text after the last dot counts as the TLD; "com" is used only when the host has
        // no dot.
        String tld = dot < 0 ? "com" : host.substring(dot + 1);
        // The three cases give a new suffix only, a new TLD only, or both.
        switch (r.nextInt(3)) {
            case 0 -> name = name + MIRROR_SUF[r.nextInt(MIRROR_SUF.length)];
            case 1 -> {
                String t;
                // Redraws until the TLD differs from the current one; the list has fourteen
                // distinct entries, so one always differs.
                do {
                    t = MIRROR_TLD[r.nextInt(MIRROR_TLD.length)];
                } while (t.equals(tld));
                tld = t;
            }
            default -> {
                name = name + MIRROR_SUF[r.nextInt(MIRROR_SUF.length)];
                String t;
                do {
                    t = MIRROR_TLD[r.nextInt(MIRROR_TLD.length)];
                } while (t.equals(tld));
                tld = t;
            }
        }
        // The port falls in 1024..65023.
        int port = 1024 + r.nextInt(64000);
        // For example "quick-pay.cc/send" with a new TLD "top" and port 5000 becomes
        // "quick-pay.top:5000/send".
        return name + "." + tld + ":" + port + path;
    }

    public static String title(int kind, int v, int id) {
        // Uses the same row selection as `url`, so titles stay aligned with addresses.
        String[] options = pick(TITLES, SITE_TITLES, kind, v);
        return options[Math.floorMod(id, options.length)];
    }

    public static String host(int kind, int v, int id) {
        return host(kind, v, id, 0);
    }

    public static String host(int kind, int v, int id, int mirror) {
        String u = url(kind, v, id, mirror);
        int s = u.indexOf('/');
        // The port added by a mirror stays in the result, because the cut is made only at the
        // first slash; `Locale.ROOT` keeps upper-casing independent of the default locale.
        return (s < 0 ? u : u.substring(0, s)).toUpperCase(Locale.ROOT);
    }
}
