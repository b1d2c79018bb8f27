package com.telmelio.telmelio.common.value;

import com.telmelio.telmelio.common.data.RecordingMail;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * Fake streamer nicks: well-known nicknames mixed with misspellings, lookalike
 * letters, suffixes and case changes. Now and then a fake name from
 * RecordingMail is returned instead.
 */
public final class FakeStreamers {

    private FakeStreamers() {
    }

    // base nicknames; index 0 of each row is the original nick returned by real()
    private static final String[][] NICKS = {
            {"Bratishkinoff", "Bratishkin0ff", "Bratishkinof", "Bratiskin", "Bratishkinn", "Brat1shkin", "Bratishkinoff2", "Bratishkinofff", "BratishkinOFF_Real", "Bratshkin"},
            {"Deepins02", "Dipins", "Deepinss", "Deep1ns", "Diipins", "Deepins002", "Deepins_02", "Deeplns", "D33pins"},
            {"T2x2", "T23x2", "T2x22", "T2xx2", "Tx2x2", "T2x2_Real", "T2X2_official", "T22x2", "T2x3", "TT2x2"},
            {"Stintik", "Stinttikkk2", "Stintikk", "St1nt1k", "Stintek", "Stinnntik", "Stintikkk", "Stiintik", "Stlntik"},
            {"DrakeOffc", "Drakofc", "DrakeOfc", "Drake0ffc", "DrakeOffcc", "Drak_Offc", "DrakeOffcial", "Drakeoffc2", "DraakeOffc"},
            {"OnePixel", "1pixil", "OnePixell", "0nePixel", "1Pixel", "One_Pixel_Real", "OnePixxel", "OnePlxel", "Wan_Pixel"},
            {"Evelone192", "Evel0ne", "Evelone2004", "Evelonee", "Evel0ne192", "Evelone1922", "Evelon"},
            {"Buster", "Busterr", "Byster", "Bustr", "Buster_Real", "Buuster", "8uster"},
            {"Exile", "Exilee", "Ex1le", "Exiile", "Exxile", "Exile_Real"},
            {"Mellstroy", "Melstroy", "Mellstr0y", "Mellstroyy", "MellstroyGame", "Me11stroy", "Mellstoy"},
            {"Kuplinov", "KuplinovPlay", "Kup1inov", "Kuplenov", "Kuplinovv", "Kuplinov_Play"},
            {"5opka", "Pyatyorka", "Pyat0rka", "Pyaterka", "5opkaa", "S0pka"},
            {"Lixxx", "Lixx", "Lixxxx", "L1xxx", "Lixxx_Real"},
            {"JesusAVGN", "Jesus_AVGN", "JesusAVGNN", "Jesu5AVGN", "JezusAVGN", "Hesus_Real"},
            {"Shadowkek", "Shadowkekk", "Shad0wkek", "Shadowkeck", "ShadowKEK2"},
            {"Mazellovvv", "Mazelov", "Mazellovvvv", "Maze11ovvv", "Mazzellovvv"},
            {"Zakvielchannel", "Zakviel", "Zakvie1", "Zakviell", "Zakvlel"},
            {"Lololoshka", "Lolol0shka", "Lololoshkaa", "MrLololoshka", "Lolo1oshka", "Lololoska"},
            {"Kompot", "K0mpot", "Kompott", "Kommpot", "Kompot_Real"},
            {"FixPlay", "F1xPlay", "FixPlayy", "Fixplei", "FixxPlay"},
            {"EdisonPts", "Edison_Pts", "Ed1sonPts", "EdisonPerets", "EdlsonPts"},
            {"Pozzi", "Pozi", "Pozzii", "P0zzi", "Pozzzi"},
            {"Dilleron", "Dileron", "Dilleronn", "Di11eron", "Dilerron"},
            {"Nepeta", "Nepetaa", "N3peta", "Neppeta"},
            {"Dream", "Dreamm", "Dr3am", "DreamWasTaken2", "Driim"},
            {"PrestonPlayz", "Prest0nPlayz", "PrestonPlays", "PrestonPlayzz"},
            {"Frame_Tamer", "FrameTamer", "Frame_Tammer", "Fr4meTamer"},
            {"Glebasta", "Glebastaa", "G1ebasta"}
    };

    // suffixes that make the nick feel like a slightly different person
    private static final String[] SUF = {"_TV", "_Real", "_Official", "2", "_live", "_Giveaway", "_Drop", "_YT", "_Twitch", "_Kick", "_2025", "_Promo", "777"};

    // rows picked more often than the rest
    private static final int[] FAVORITES = {2, 11, 4, 3}; // T2x2, 5opka, DrakeOffc, Stintik

    /** the original, un-mangled nick of a random row */
    public static String real(RandomSource rng) {
        // Every row holds at least the original nick, so index 0 always exists.
        return NICKS[rng.nextInt(NICKS.length)][0];
    }

    /**
     * Picks a display nick. One call in 10 returns a RecordingMail name. Otherwise 15% of picks
     * come from a favorite row and the rest from any row. A suffix is added 35% of the time. The
     * case is then lowered 20% of the time and raised 7% of the time.
     */
    public static String name(RandomSource rng) {
        // occasionally a fake name instead of a streamer nick (see RecordingMail.fakeName)
        if (rng.nextInt(10) == 0) {
            return RecordingMail.fakeName(rng);
        }
        String n;
        if (rng.nextFloat() < 0.15F) {
            // boost the favorite rows so they come up more often
            String[] row = NICKS[FAVORITES[rng.nextInt(FAVORITES.length)]];
            // Favorite picks never return the original nick. The bound row.length - 1 must stay
            // positive, so a favorite row needs at least one variant.
            n = row[1 + rng.nextInt(row.length - 1)]; // skip the real nick
        } else {
            String[] row = NICKS[rng.nextInt(NICKS.length)];
            // In the uniform branch the original nick comes up 35% of the time. Every row has two
            // or more entries, so the variant bound is at least 1.
            n = rng.nextFloat() < 0.35F ? row[0] : row[1 + rng.nextInt(row.length - 1)];
        }
        if (rng.nextFloat() < 0.35F) {
            // The suffix is added before the case change, so "_TV" can come out as "_tv" or stay
            // upper-case.
            n += SUF[rng.nextInt(SUF.length)];
        }
        // occasionally change the case so it's not just the canonical spelling
        float cx = rng.nextFloat();
        if (cx < 0.2F) {
            n = n.toLowerCase(Locale.ROOT);
        } else if (cx < 0.27F) {
            // This branch covers cx in [0.2, 0.27), which is 7%. The remaining 73% keep their
            // spelling.
            n = n.toUpperCase(Locale.ROOT);
        }
        return n;
    }
}
