package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.network.CasinoResultPayload;
import com.telmelio.telmelio.common.value.Econ;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Casino server: bets are validated and taken here and wins are paid here (up to the coin cap);
 * the client only sends bets, never a payout.
 */
public final class CasinoServer {
    public static final int MAX_BETS = 12;
    public static final int DELAY = 105; // ticks of spin animation before the payout
    public static final long MAX_TOTAL = 1_000_000_000_000L;

    private CasinoServer() {
    }

    /**
     * @param types 0 and 1 = colour bets, 2 = single number cell
     * @param cells cell index 0..41
     * @param amounts coins per bet
     */
    public static void spin(ServerPlayer p, List<Integer> types, List<Integer> cells,
                            List<Long> amounts) {
        int n = types.size();
        boolean ok = n >= 1 && n <= MAX_BETS && cells.size() == n && amounts.size() == n;
        long total = 0;
        for (int i = 0; ok && i < n; i++) {
            int t = types.get(i), c = cells.get(i);
            long a = amounts.get(i);
            // Each bet must be 1..MAX_TOTAL, so the sum of at most 12 bets stays far below Long
            // overflow before the total check.
            ok = t >= 0 && t <= 2 && c >= 0 && c < 42 && a >= 1 && a <= MAX_TOTAL;
            total += a;
        }
        if (ok && total <= MAX_TOTAL && Coins.spend(p, total)) {
            double luckSum = 0;
            for (int c = 0; c < 42; c++) {
                luckSum += Econ.cellWeight(c);
            }
            // Weighted draw over the 42 cells; result starts at 41 so floating-point rounding that
            // leaves pick non-negative still lands on the last cell.
            double pick = p.getRandom().nextDouble() * luckSum;
            int result = 41;
            for (int c = 0; c < 42; c++) {
                pick -= Econ.cellWeight(c);
                if (pick < 0) {
                    result = c;
                    break;
                }
            }
            // The forced result follows only the first bet; for a colour bet it is the first cell
            // of that colour.
            if (GodServer.win(p) && n > 0) { // forced win for the first bet
                int t0 = types.get(0);
                if (t0 != 2) {
                    for (int c = 0; c < 42; c++) {
                        if (Econ.cellColor(c) == t0) {
                            result = c;
                            break;
                        }
                    }
                } else {
                    result = cells.get(0);
                }
            }
            int color = Econ.cellColor(result);
            long payout = 0;
            for (int i = 0; i < n; i++) {
                int t = types.get(i);
                long a = amounts.get(i);
                // A number bet pays only on its own cell; a colour bet pays x2 on its colour.
                if (t == 2 && cells.get(i) == result) payout += a * Econ.numberMult(result);
                else if (t < 2 && t == color) payout += a * 2;
            }
            final long pay = Math.min(payout, Coins.MAX);
            // Coins are debited at once but the win is credited only after the spin animation.
            if (pay > 0) PendingRewards.addAnim(p, DELAY, pl -> Coins.add(pl, pay));
            PacketDistributor.sendToPlayer(p, new CasinoResultPayload(0, result, total, pay));
        } else {
            PacketDistributor.sendToPlayer(p, new CasinoResultPayload(1, 0, 0, 0)); // bets invalid/unaffordable
        }
    }
}
