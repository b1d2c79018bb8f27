package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.value.Chess;

import java.util.Random;

/**
 * The board mobs' chess player: iterative-deepening alpha-beta with a capture search, depth by level
 * (1..5), a time budget, and seeded noise on the root moves so games vary and low levels blunder.
 */
public final class ChessAI {
    private static final int INF = 1_000_000, MATE = 100_000;
    /**
     * Indexed by piece code 0..6. Index 0 is an empty square, and the king is worth 0 as a victim,
     * attacker or material.
     */
    private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};
    /** root noise in centipawns by level; weak play uses 300 */
    private static final int[] NOISE = {0, 110, 60, 35, 18, 6};

    private final long deadline;
    private long nodes;

    private ChessAI(long ms) {
        deadline = System.currentTimeMillis() + ms;
    }

    /** A legal move for the side to move, or -1 when there is none. */
    public static int pick(Chess pos, int level, boolean weak, long seed) {
        // Weak play always searches at level 1, whatever level is asked for.
        int lv = weak ? 1 : Math.max(1, Math.min(5, level));
        int[] moves = pos.legal();
        if (moves.length == 0) return -1;
        Random r = new Random(seed);
        int amp = weak ? 300 : NOISE[lv];
        int[] noise = new int[moves.length];
        // Each root move gets a fixed offset in [-amp, amp], e.g. -35..35 at level 3. The same
        // seed and position always give the same choice.
        for (int i = 0; i < moves.length; i++) noise[i] = r.nextInt(2 * amp + 1) - amp;
        // The time budget is 150 + 250 per level: 400 ms at level 1, 1400 ms at level 5.
        ChessAI ai = new ChessAI(150L + 250L * lv);
        int best = moves[0];
        for (int d = 1; d <= lv; d++) {
            int bv = -INF, bm = -1;
            try {
                for (int i = 0; i < moves.length; i++) {
                    Chess c = pos.copy();
                    c.make(moves[i]);
                    // Depth 1 is untimed, so it always finishes and sets bm. The child window is
                    // shifted by this move's noise, since the move must beat bv only after its own
                    // offset is added.
                    int v = -ai.search(c, d - 1, 1, -INF, -(bv - noise[i]), d > 1) + noise[i];
                    if (v > bv) {
                        bv = v;
                        bm = i;
                    }
                }
            } catch (IllegalStateException timeUp) {
                break;
            }
            best = moves[bm];
            // The best move goes first, so the next depth starts with a tight bound.
            int t = moves[0], tn = noise[0];
            moves[0] = moves[bm]; noise[0] = noise[bm];
            moves[bm] = t; noise[bm] = tn;
        }
        return best;
    }

    /** Score of the position for color, in centipawns, after settling pending captures. */
    public static int evalFor(Chess pos, int color) {
        // Runs untimed, so the zero budget never triggers.
        int v = new ChessAI(0).quiesce(pos, -INF, INF, false);
        return pos.side == color ? v : -v;
    }

    private int search(Chess p, int depth, int ply, int alpha, int beta, boolean timed) {
        // The clock and the interrupt flag are checked every 256 nodes. The exception unwinds
        // straight to pick.
        if (timed && (++nodes & 255) == 0
                && (System.currentTimeMillis() > deadline || Thread.currentThread().isInterrupted()))
            throw new IllegalStateException();
        int[] moves = p.legal();
        // Mate is tested before depth, so leaves still see it. -MATE + ply makes a nearer mate
        // score worse for the loser, and stalemate scores 0.
        if (moves.length == 0) return p.inCheck() ? -MATE + ply : 0;
        if (depth <= 0) return quiesce(p, alpha, beta, timed);
        order(p, moves);
        for (int m : moves) {
            Chess c = p.copy();
            c.make(m);
            int v = -search(c, depth - 1, ply + 1, -beta, -alpha, timed);
            // Fail-hard: scores never go outside [alpha, beta].
            if (v >= beta) return beta;
            if (v > alpha) alpha = v;
        }
        return alpha;
    }

    private int quiesce(Chess p, int alpha, int beta, boolean timed) {
        // Stand-pat: the side to move may decline every capture, so the static score is a floor.
        int stand = eval(p);
        if (stand >= beta) return beta;
        if (stand > alpha) alpha = stand;
        int[] moves = p.legal();
        order(p, moves);
        for (int m : moves) {
            if (p.b[Chess.to(m)] == 0 && m >> 12 == 0) break;   // captures and promotions come first
            if (timed && (++nodes & 255) == 0 && System.currentTimeMillis() > deadline)
                throw new IllegalStateException();
            Chess c = p.copy();
            c.make(m);
            int v = -quiesce(c, -beta, -alpha, timed);
            if (v >= beta) return beta;
            if (v > alpha) alpha = v;
        }
        return alpha;
    }

    /** Captures and promotions first, most valuable victim by least valuable attacker; the rest keep their order. */
    private static void order(Chess p, int[] moves) {
        int[] key = new int[moves.length];
        for (int i = 0; i < moves.length; i++) {
            int m = moves[i], victim = Math.abs(p.b[Chess.to(m)]);
            // A capture or promotion always gets a key of at least 1, so it sorts ahead of quiet
            // moves (key 0). Example: pawn takes queen = 9000 - 10 + 1 = 8991; queen takes pawn =
            // 1000 - 90 + 1 = 911.
            key[i] = victim != 0 || m >> 12 != 0
                    ? 10 * (VALUE[victim] + VALUE[m >> 12]) - VALUE[Math.abs(p.b[Chess.from(m)])] / 10 + 1 : 0;
        }
        // Insertion sort that shifts only strictly smaller keys, so equal keys keep their
        // generated order, as quiesce's early break relies on.
        for (int i = 1; i < moves.length; i++) {
            int m = moves[i], k = key[i], j = i - 1;
            for (; j >= 0 && key[j] < k; j--) {
                moves[j + 1] = moves[j];
                key[j + 1] = key[j];
            }
            moves[j + 1] = m;
            key[j + 1] = k;
        }
    }

    /** Static score from the side to move: material, centre, pawn advance, king shelter or activity. */
    private static int eval(Chess p) {
        int score = 0, pieces = 0;
        int[] king = new int[2];
        for (int i = 0; i < 64; i++) {
            int v = p.b[i], a = Math.abs(v);
            if (v == 0) continue;
            if (a == 6) king[v > 0 ? 0 : 1] = i;
            // r counts ranks from the piece's own back rank. centre is the distance to the nearest
            // edge on file plus on rank, 0..6.
            int f = i & 7, r = v > 0 ? i >> 3 : 7 - (i >> 3), centre = Math.min(f, 7 - f) + Math.min(r, 7 - r);
            // Non-pawn material of both sides together: 6400 at the start. Below 2600 counts as
            // endgame.
            pieces += a > 1 ? VALUE[a] : 0;
            score += Integer.signum(v) * (VALUE[a] + switch (a) {
                // The pawn bonus grows with advance: 100 on its seventh rank (r = 6), plus r * 4
                // on the d and e files.
                case 1 -> (r - 1) * (r - 1) * 4 + (f == 3 || f == 4 ? r * 4 : 0);
                // A knight scores -16 in a corner and +32 on the four centre squares.
                case 2 -> centre * 8 - 16;
                case 3 -> centre * 4;
                case 4 -> r == 6 ? 20 : 0;
                case 5 -> centre * 2;
                default -> 0;
            });
        }
        // In the endgame the king heads for the centre; before it, it stays home, off the centre files.
        for (int c = 0; c < 2; c++) {
            int i = king[c], f = i & 7, r = c == 0 ? i >> 3 : 7 - (i >> 3);
            // In the endgame the bonus is king centrality * 10. Before that it is +25 on the home
            // rank off files d and e, minus 20 per rank advanced.
            int x = pieces < 2600 ? (Math.min(f, 7 - f) + Math.min(r, 7 - r)) * 10
                    : (r == 0 && (f < 3 || f > 4) ? 25 : 0) - r * 20;
            score += c == 0 ? x : -x;
        }
        // Scored with positive board codes as side 0, then flipped to the side to move.
        return p.side == 0 ? score : -score;
    }
}
