/*
 * Runs a per-player crash game in which start takes the bet and rolls a hidden crash multiplier
 * and crash time. The run then ends in one of four ways: cashOut, tick once the crash time passes,
 * leave on disconnect, or forget, which drops it. RUNS is shared by all of these and holds at most
 * one run per player UUID, and each ending removes the entry. The status code in the payload tells
 * the client the result: 0 started, 1 paid, 2 crashed, 3 rejected, 4 too early.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.RocketStatePayload;
import com.telmelio.telmelio.common.value.Econ;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RocketServer {
    public static long MAX_BET = (long) GameplayConfig.number("RocketServer.MAX_BET", 1_000_000_000_000_000_000.0);

    private RocketServer() {}

    /**
     * Hidden outcome of one run: crash is the multiplier at which the rocket falls, crashSec is
     * the elapsed seconds when that happens, and startTick anchors elapsed time to the server tick
     * counter.
     */
    private static final class Run {
        long bet;
        long startTick;
        double crash;
        double crashSec;
    }

    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private static void send(ServerPlayer p, int status, double mult, long payout) {
        PacketDistributor.sendToPlayer(p, new RocketStatePayload(status, mult, payout));
    }

    /**
     * Floors bet times multiplier and caps it at 1e18 so the cast to long stays in range; for
     * example, a bet of 100 at 2.345x pays 234.
     */
    private static long payout(long bet, double mult) {
        return (long) Math.min(1e18, Math.floor(bet * mult));
    }

    public static void start(ServerPlayer p, long bet) {
        if (RUNS.containsKey(p.getUUID()) || bet < 1 || bet > MAX_BET || !Coins.spend(p, bet)) {
            send(p, 3, 0, 0);
            return;
        }
        Run r = new Run();
        r.bet = bet;
        r.startTick = p.level().getServer().getTickCount();
        double u = p.getRandom().nextDouble();
        // u lies in [0,1), so rtp/(1-u) grows without bound as u nears 1. With rtp 0.97, u=0.5
        // gives 1.94x, and any u of 0.03 or less clamps to 1.0x, an instant crash.
        r.crash = Math.max(1.0, GameplayConfig.probability("RocketServer.rtp", 0.97) / (1.0 - u));
        if (GodServer.win(p)) r.crash = Econ.ROCKET_CAP;
        // A 1.0x crash gets zero seconds, so the next tick ends the run; any other crash time is
        // capped at the time of the cap multiplier.
        r.crashSec = r.crash <= 1.0 ? 0 : Econ.rocketTime(Math.min(r.crash, Econ.ROCKET_CAP));
        RUNS.put(p.getUUID(), r);
        send(p, 0, 1.0, 0);
    }

    private static double elapsed(ServerPlayer p, Run r) {
        // Server ticks run at 20 per second, so 100 elapsed ticks is 5.0 seconds.
        return (p.level().getServer().getTickCount() - r.startTick) / 20.0;
    }

    public static void cashOut(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        if (r == null) {
            send(p, 3, 0, 0);
            return;
        }
        double t = elapsed(p, r);
        boolean fell = t >= r.crashSec && r.crash < Econ.ROCKET_CAP;
        // Below the minimum cash-out multiplier the request is refused with status 4 and the run
        // stays active.
        if (!fell && Econ.rocketMult(t) < Econ.ROCKET_MIN_CASH) {
            send(p, 4, Econ.rocketMult(t), 0);
            return;
        }
        RUNS.remove(p.getUUID());
        if (t >= r.crashSec && r.crash < Econ.ROCKET_CAP) {
            send(p, 2, r.crash, 0);
            return;
        }
        double m = Math.min(Econ.rocketMult(t), Econ.ROCKET_CAP);
        long pay = payout(r.bet, m);
        Coins.add(p, pay);
        send(p, 1, m, pay);
    }

    public static void tick(MinecraftServer server) {
        if (RUNS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Run>> it = RUNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Run> e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Run r = e.getValue();
            // Runs of players who are no longer online are dropped without payout.
            if (p == null) {
                it.remove();
                continue;
            }
            if (elapsed(p, r) < r.crashSec) continue;
            it.remove();
            // A run whose crash reaches the cap never falls; it is paid at the cap once that time
            // passes.
            if (r.crash >= Econ.ROCKET_CAP) {
                long pay = payout(r.bet, Econ.ROCKET_CAP);
                Coins.add(p, pay);
                send(p, 1, Econ.ROCKET_CAP, pay);
            } else {
                send(p, 2, r.crash, 0);
            }
        }
    }

    public static void leave(ServerPlayer p) {
        Run r = RUNS.remove(p.getUUID());
        if (r == null) return;
        double t = elapsed(p, r);
        // A run already past its crash pays nothing. Otherwise it pays the current multiplier,
        // raised to the minimum cash-out when the crash lies at or above that minimum.
        if (t >= r.crashSec && r.crash < Econ.ROCKET_CAP) return;
        double m = Math.min(Econ.rocketMult(t), Econ.ROCKET_CAP);
        if (m < Econ.ROCKET_MIN_CASH) {
            if (r.crash < Econ.ROCKET_MIN_CASH) return;
            m = Econ.ROCKET_MIN_CASH;
        }
        Coins.add(p, payout(r.bet, m));
    }

    public static void forget(ServerPlayer p) {
        RUNS.remove(p.getUUID());
    }
}
