/*
 * Tests the Chess engine and ChessAI: legal-move counts to depth three from two positions, check,
 * mate, stalemate, position keys after a repeat, SAN strings, normal and en passant captures, and
 * AI move choice. The fen helper builds a position from the piece, side, castling and en passant
 * fields, and play applies coordinate moves such as "e2e4" or "a7b8q" through find and make and
 * returns the SAN of the last one. perft copies the position before each move, so the caller's
 * position never changes.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.value.Chess;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class ChessTest {

    static Chess fen(String f) {
        String[] p = f.split(" ");
        Chess c = new Chess();
        // Placement starts at a8 (56); '/' steps back 16 because a full rank leaves sq eight past
        // the next rank's start, for example 64 to 48 (a7).
        int sq = 56;
        for (char ch : p[0].toCharArray()) {
            if (ch == '/') sq -= 16;
            else if (Character.isDigit(ch)) sq += ch - '0';
            else c.b[sq++] = ("pnbrqk".indexOf(Character.toLowerCase(ch)) + 1) * (Character.isUpperCase(ch) ? 1 : -1);
        }
        c.side = p[1].equals("w") ? 0 : 1;
        // Castling rights are bits K = 1, Q = 2, k = 4, q = 8.
        for (char ch : p[2].toCharArray()) if ("KQkq".indexOf(ch) >= 0) c.castle |= 1 << "KQkq".indexOf(ch);
        // The en passant square uses the same indexing as the board: "d6" gives 5 * 8 + 3 = 43.
        c.ep = p[3].equals("-") ? -1 : (p[3].charAt(1) - '1') * 8 + p[3].charAt(0) - 'a';
        return c;
    }

    static long perft(Chess c, int d) {
        int[] moves = c.legal();
        // At depth 1 the legal-move count is returned without making any moves.
        if (d == 1) return moves.length;
        long n = 0;
        for (int m : moves) {
            Chess k = c.copy();
            k.make(m);
            n += perft(k, d - 1);
        }
        return n;
    }

    /**
     * Rank times eight plus file: "e4" gives 3 * 8 + 4 = 28.
     */
    static int sq(String s) { return (s.charAt(1) - '1') * 8 + s.charAt(0) - 'a'; }

    static String play(Chess c, String... moves) {
        String san = "";
        for (String mv : moves) {
            // The promotion letter's index in "  nbrq" equals its piece code, 'q' giving 5; a
            // four-character move passes 0.
            int pr = mv.length() > 4 ? "  nbrq".indexOf(mv.charAt(4)) : 0;
            int m = c.find(sq(mv.substring(0, 2)), sq(mv.substring(2, 4)), pr);
            assertTrue(m >= 0, mv);
            // SAN is taken before make because it describes the move in the position before it is
            // played.
            san = c.san(m);
            c.make(m);
        }
        return san;
    }

    @Test
    void perftCounts() {
        Chess s = Chess.start();
        assertArrayEquals(new long[] {20, 400, 8902}, new long[] {perft(s, 1), perft(s, 2), perft(s, 3)});
        // castling, en passant and promotions on both sides
        Chess p = fen("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1");
        assertArrayEquals(new long[] {6, 264, 9467}, new long[] {perft(p, 1), perft(p, 2), perft(p, 3)});
    }

    @Test
    void checkMateStalemateAndRepetition() {
        Chess c = Chess.start();
        assertEquals("Qh5+", play(c, "e2e4", "f7f6", "d1h5"));
        assertTrue(c.inCheck());
        // After Qh5+ black has one legal reply.
        assertEquals(1, c.legal().length);
        c = Chess.start();
        assertEquals("Qh4#", play(c, "f2f3", "e7e5", "g2g4", "d8h4"));
        assertTrue(c.inCheck() && c.legal().length == 0);
        Chess st = fen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertTrue(!st.inCheck() && st.legal().length == 0);
        c = Chess.start();
        play(c, "g1f3", "g8f6", "f3g1", "f6g8");
        // Both knights going out and back over four plies give the same key as the start.
        assertEquals(Chess.start().key(), c.key());
    }

    @Test
    void sanAndCaptures() {
        assertEquals("O-O", play(fen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"), "e1g1"));
        assertEquals("axb8=Q+", play(fen("1r5k/P7/8/8/8/8/8/K7 w - - 0 1"), "a7b8q"));
        Chess c = fen("k7/8/8/8/8/8/3p4/1N3N1K w - - 0 1");
        int m = c.find(sq("b1"), sq("d2"), 0);
        assertEquals("Nbxd2", c.san(m));
        assertEquals(-1, c.make(m));
        c = fen("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1");
        m = c.find(sq("e5"), sq("d6"), 0);
        assertEquals("exd6", c.san(m));
        assertEquals(-1, c.make(m));
        // The en passant capture removes the black pawn on d5, not the destination square d6.
        assertEquals(0, c.b[sq("d5")]);
    }

    @Test
    void aiPlaysLegalAndTakesHangingQueen() {
        Chess s = Chess.start();
        for (long seed = 0; seed < 3; seed++) {
            // For three seeds, with the second argument running 1 to 3 and the boolean true only
            // for seed 0, every pick must be a legal move.
            int m = ChessAI.pick(s, 1 + (int) seed, seed == 0, seed);
            assertTrue(Arrays.stream(s.legal()).anyMatch(x -> x == m));
        }
        Chess q = fen("6k1/5ppp/8/8/3q4/8/5PPP/3R2K1 w - - 0 1");
        assertTrue(ChessAI.evalFor(q, 0) > 150);
        // With arguments 5, false and seed 42 the AI takes the undefended queen with the rook from
        // d1.
        assertEquals(q.find(sq("d1"), sq("d4"), 0), ChessAI.pick(q, 5, false, 42));
    }
}
