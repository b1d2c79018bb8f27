package com.telmelio.telmelio.common.value;

import java.util.Arrays;
import java.util.Random;

/**
 * A chess position with the full rules. Square i is file i % 8 (a..h), rank i / 8 (1..8), so a1 = 0
 * and h8 = 63. Pieces are 1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king: positive for white
 * (side 0, moves first), negative for black. A move is from | to << 6 | promo << 12.
 */
public final class Chess {
    /**
     * Indexed by square as in the class comment; 0 is an empty square.
     */
    public final int[] b = new int[64];
    /**
     * 0 when white is to move, 1 when black is.
     */
    public int side;
    /** castling rights: 1 white O-O, 2 white O-O-O, 4 black O-O, 8 black O-O-O */
    public int castle;
    /** square a pawn may capture en passant on, -1 none; only set when an enemy pawn stands beside */
    public int ep = -1;
    /** plies since the last capture or pawn move */
    public int half;

    /**
     * File and rank offsets.
     */
    private static final int[][] KN = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    // The first four are rook lines, the last four bishop lines; all eight are king steps.
    private static final int[][] DIR = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Layout: 13 piece codes (-6..6, shifted by 6) for each square, then 32 slots for castling
     * times side, then 65 for en passant -1..63.
     */
    private static final long[] Z = new long[13 * 64 + 32 + 65];

    static {
        // The fixed seed gives the same keys on every run.
        Random r = new Random(0x5EED);
        for (int i = 0; i < Z.length; i++) Z[i] = r.nextLong();
    }

    public static Chess start() {
        Chess c = new Chess();
        int[] back = {4, 2, 3, 5, 6, 3, 2, 4};
        for (int f = 0; f < 8; f++) {
            c.b[f] = back[f];
            c.b[8 + f] = 1;
            c.b[48 + f] = -1;
            c.b[56 + f] = -back[f];
        }
        // All four castling rights.
        c.castle = 15;
        return c;
    }

    public static int from(int move) { return move & 63; }
    public static int to(int move) { return move >> 6 & 63; }

    public Chess copy() {
        Chess c = new Chess();
        System.arraycopy(b, 0, c.b, 0, 64);
        c.side = side;
        c.castle = castle;
        c.ep = ep;
        c.half = half;
        return c;
    }

    /** Repetition key: pieces, side to move, castling rights and en passant square. */
    public long key() {
        // castle 0..15 plus 16 per side picks one of the 32 slots; ep + 1 maps "none" to slot 0.
        long k = Z[13 * 64 + castle + 16 * side] ^ Z[13 * 64 + 32 + ep + 1];
        for (int i = 0; i < 64; i++) if (b[i] != 0) k ^= Z[(b[i] + 6) * 64 + i];
        return k;
    }

    /** The legal move from → to (promo 2..5; a promotion given 0 becomes a queen), or -1. */
    public int find(int from, int to, int promo) {
        for (int m : legal()) {
            int p = m >> 12;
            // A non-promoting move matches whatever promo is passed.
            if (from(m) == from && to(m) == to && (p == 0 || p == (promo == 0 ? 5 : promo))) return m;
        }
        return -1;
    }

    /** Plays a legal move and returns the captured piece code, 0 for none. */
    public int make(int m) {
        int f = from(m), t = to(m), pr = m >> 12, p = b[f], s = p > 0 ? 1 : -1, cap = b[t];
        // En passant: the taken pawn stands one rank behind the target from the mover's view, e.g.
        // white to e6 (44) takes e5 (36).
        if (p == s && t == ep) {
            cap = b[t - 8 * s];
            b[t - 8 * s] = 0;
        }
        if (p == 6 * s && Math.abs(t - f) == 2) {       // castling moves the rook too
            // King side: the rook goes from f + 3 to f + 1. Queen side: from f - 4 to f - 1. For
            // e1 to g1 the rook goes h1 to f1.
            int r = t > f ? f + 3 : f - 4;
            b[(f + t) / 2] = b[r];
            b[r] = 0;
        }
        // A promoted piece takes the mover's sign.
        b[t] = pr != 0 ? pr * s : p;
        b[f] = 0;
        // Moving from or onto a king or rook home square drops the rights tied to it, which also
        // covers a rook being captured.
        castle &= ~(rights(f) | rights(t));
        ep = -1;
        // Setting ep only when a pawn could take keeps key() equal for positions that play the
        // same.
        if (p == s && Math.abs(t - f) == 16) {
            int l = at(t, -1, 0), r = at(t, 1, 0);
            if (l >= 0 && b[l] == -s || r >= 0 && b[r] == -s) ep = (f + t) / 2;
        }
        // Reset by pawn moves and captures, as for the fifty-move rule.
        half = p == s || cap != 0 ? 0 : half + 1;
        side ^= 1;
        return cap;
    }

    /**
     * Castling bits tied to each home square: a1 and h1 hold one each, e1 both; the same for
     * black.
     */
    private static int rights(int sq) {
        return switch (sq) {
            case 0 -> 2;
            case 4 -> 3;
            case 7 -> 1;
            case 56 -> 8;
            case 60 -> 12;
            case 63 -> 4;
            default -> 0;
        };
    }

    private static int at(int sq, int df, int dr) {
        int f = (sq & 7) + df, r = (sq >> 3) + dr;
        // Off-board gives -1. File and rank are checked separately, so a step never wraps onto the
        // next rank.
        return f < 0 || f > 7 || r < 0 || r > 7 ? -1 : r * 8 + f;
    }

    private boolean attacked(int sq, int by) {
        int s = by == 0 ? 1 : -1;
        for (int df = -1; df <= 1; df += 2) {
            // A pawn of colour by attacks sq from one rank behind it, as seen from that side.
            int t = at(sq, df, -s);
            if (t >= 0 && b[t] == s) return true;
        }
        for (int[] d : KN) {
            int t = at(sq, d[0], d[1]);
            if (t >= 0 && b[t] == 2 * s) return true;
        }
        for (int i = 0; i < 8; i++) {
            int t = at(sq, DIR[i][0], DIR[i][1]);
            // The first step also checks for an adjacent king.
            if (t >= 0 && b[t] == 6 * s) return true;
            while (t >= 0 && b[t] == 0) t = at(t, DIR[i][0], DIR[i][1]);
            if (t >= 0 && (b[t] == 5 * s || b[t] == (i < 4 ? 4 : 3) * s)) return true;
        }
        return false;
    }

    private int king(int color) {
        int k = color == 0 ? 6 : -6;
        for (int i = 0; i < 64; i++) if (b[i] == k) return i;
        // With no king this gives -1, and inCheck is then false.
        return -1;
    }

    public boolean inCheck() {
        int k = king(side);
        return k >= 0 && attacked(k, side ^ 1);
    }

    public int[] legal() {
        // 256 is above the most legal moves any position has.
        int[] out = new int[256];
        int n = 0, s = side == 0 ? 1 : -1;
        for (int f = 0; f < 64; f++) {
            int p = b[f] * s;
            if (p <= 0) continue;
            if (p == 1) {
                // Pawns never stand on the last rank, so the square ahead is always on the board.
                int t = at(f, 0, s);
                if (b[t] == 0) {
                    n = pawn(out, n, f, t);
                    // Two steps from the start rank, both squares empty. This can never promote,
                    // so it bypasses pawn().
                    if ((f >> 3) == (s > 0 ? 1 : 6) && b[t + 8 * s] == 0) n = add(out, n, f | (t + 8 * s) << 6);
                }
                for (int df = -1; df <= 1; df += 2) {
                    t = at(f, df, s);
                    // The ep square is always empty, so it needs its own test.
                    if (t >= 0 && (b[t] * s < 0 || t == ep)) n = pawn(out, n, f, t);
                }
            } else if (p == 2 || p == 6) {
                // DIR gives the king its eight single steps.
                for (int[] d : p == 2 ? KN : DIR) {
                    int t = at(f, d[0], d[1]);
                    if (t >= 0 && b[t] * s <= 0) n = add(out, n, f | t << 6);
                }
            } else {
                for (int i = p == 3 ? 4 : 0; i < (p == 4 ? 4 : 8); i++) {
                    for (int t = at(f, DIR[i][0], DIR[i][1]); t >= 0; t = at(t, DIR[i][0], DIR[i][1])) {
                        if (b[t] * s <= 0) n = add(out, n, f | t << 6);
                        if (b[t] != 0) break;
                    }
                }
            }
        }
        // Castling: rights kept mean king and rook are home; the king may not start in, pass or land in check.
        int k = side == 0 ? 4 : 60, o = side ^ 1, c = castle >> 2 * side;
        // c holds this side's two rights in bits 1 and 2. The king may not start in check or cross
        // an attacked square; add() checks the landing square.
        if ((c & 3) != 0 && !attacked(k, o)) {
            if ((c & 1) != 0 && b[k + 1] == 0 && b[k + 2] == 0 && !attacked(k + 1, o))
                n = add(out, n, k | (k + 2) << 6);
            // The b-file square must be empty but may be attacked.
            if ((c & 2) != 0 && b[k - 1] == 0 && b[k - 2] == 0 && b[k - 3] == 0 && !attacked(k - 1, o))
                n = add(out, n, k | (k - 2) << 6);
        }
        return Arrays.copyOf(out, n);
    }

    private int pawn(int[] out, int n, int f, int t) {
        // Reaching rank 1 or 8 yields four moves, queen first.
        if (t >> 3 != 0 && t >> 3 != 7) return add(out, n, f | t << 6);
        for (int pr = 5; pr >= 2; pr--) n = add(out, n, f | t << 6 | pr << 12);
        return n;
    }

    /** Adds the move when it leaves the mover's king safe. */
    private int add(int[] out, int n, int m) {
        // The move is tried on a copy. Afterwards c.side is the opponent, so this tests the
        // mover's king. With no king on the board the move is kept.
        Chess c = copy();
        c.make(m);
        int k = c.king(side);
        if (k >= 0 && c.attacked(k, c.side)) return n;
        out[n] = m;
        return n + 1;
    }

    /** Standard algebraic notation of a legal move, with + for check and # for mate. */
    public String san(int m) {
        int f = from(m), t = to(m), pr = m >> 12, p = Math.abs(b[f]);
        StringBuilder sb = new StringBuilder();
        if (p == 6 && Math.abs(t - f) == 2) sb.append(t > f ? "O-O" : "O-O-O");
        else {
            // En passant lands on an empty square but still captures.
            boolean cap = b[t] != 0 || p == 1 && t == ep;
            if (p == 1) {
                if (cap) sb.append((char) ('a' + (f & 7)));
            } else {
                sb.append("PNBRQK".charAt(p - 1));
                boolean amb = false, sameFile = false, sameRank = false;
                for (int o : legal()) {
                    int of = from(o);
                    if (of == f || to(o) != t || b[of] != b[f]) continue;
                    amb = true;
                    sameFile |= (of & 7) == (f & 7);
                    sameRank |= of >> 3 == f >> 3;
                }
                // Add the file when a rival is not on the same file, or one shares the rank; add
                // the rank when one shares the file. Knights on b1 and f1 to d2 give Nbd2; rooks
                // on a1 and a5 to a3 give R1a3.
                if (amb && (!sameFile || sameRank)) sb.append((char) ('a' + (f & 7)));
                if (amb && sameFile) sb.append((char) ('1' + (f >> 3)));
            }
            if (cap) sb.append('x');
            sb.append((char) ('a' + (t & 7))).append((char) ('1' + (t >> 3)));
            if (pr != 0) sb.append('=').append("PNBRQK".charAt(pr - 1));
        }
        Chess c = copy();
        c.make(m);
        // Mate is check with no legal reply.
        if (c.inCheck()) sb.append(c.legal().length == 0 ? '#' : '+');
        return sb.toString();
    }

    /** Neither side can ever mate: bare kings, or a lone minor piece, or bishops all on one square colour. */
    public boolean insufficient() {
        int minors = 0, knights = 0, colours = 0;
        for (int i = 0; i < 64; i++) {
            int p = Math.abs(b[i]);
            if (p == 1 || p == 4 || p == 5) return false;
            if (p == 2) knights++;
            if (p == 2 || p == 3) minors++;
            // Bit 0 or 1 by square colour, (file + rank) & 1; 3 means bishops stand on both
            // colours.
            if (p == 3) colours |= 1 << ((i + (i >> 3)) & 1);
        }
        // At most one minor piece in all, or no knights and every bishop on one colour.
        return minors <= 1 || knights == 0 && colours != 3;
    }

    /** Whether color keeps material that could still mate (so the other side loses on time). */
    public boolean canMate(int color) {
        int s = color == 0 ? 1 : -1, minors = 0, theirs = 0;
        for (int i = 0; i < 64; i++) {
            int p = b[i] * s;
            // Pawns, rooks and queens can always still mate.
            if (p == 1 || p == 4 || p == 5) return true;
            if (p == 2 || p == 3) minors++;
            // Counts the opponent's pieces other than the king; these could block its own king.
            if (p < 0 && p != -6) theirs++;
        }
        // Two minor pieces mate; one mates only when the opponent has such a piece.
        return minors >= 2 || minors == 1 && theirs > 0;
    }
}
