package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * god mode — a hidden per-player cheat layer. The open/solved flags and the feature bitmask live in
 * the player's persistent data (server-stored), and every check re-tests {@link #cheats}, so the flags
 * have no effect once the player loses the required permission.
 */
public final class GodServer {
    /** feature flags, one bit each */
    public static final int GOD = 1, SHULKER = 2, NOSCAM = 4, NOLOCK = 8, CREDIT = 16,
            NODUPE = 32, FREEZE = 64, WIN = 128, SELL2 = 256, NODEBT = 512,
            LEGEND = 1024, INCOME = 2048, NOFEE = 4096;
    /**
     * Sum of all thirteen feature bits, 2^13-1; action 3 masks toggled flags with it.
     */
    public static final int ALL = 8191;         // every feature bit

    /** ev codes server→client (one-time feedback toasts) */
    public static final int EV_NONE = 0, EV_WRONG_CODE = 1, EV_UNLOCK = 2, EV_SOLVED = 3, EV_WRONG_SEED = 4;

    private static final String KEY = "telmelio_god";
    /** last known "cheats on" per player — tick() resends the state when it flips */
    private static final Map<UUID, Boolean> LAST_CHEATS = new HashMap<>();

    private GodServer() {
    }

    private static CompoundTag tag(ServerPlayer sp) {
        CompoundTag pd = sp.getPersistentData();
        if (!pd.contains(KEY)) {
            pd.put(KEY, new CompoundTag());
        }
        // When the secret is unlocked by config, any player with cheats is marked open and solved
        // on every access.
        if (GameplayConfig.secretUnlocked() && cheats(sp)) {
            pd.getCompoundOrEmpty(KEY).putBoolean("open", true);
            pd.getCompoundOrEmpty(KEY).putBoolean("solved", true);
        }
        return pd.getCompoundOrEmpty(KEY);
    }

    /** true when the secret needs no operator, or the player has gamemaster permission */
    public static boolean cheats(ServerPlayer sp) {
        return !GameplayConfig.secretRequiresOperator() || sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean unlocked(ServerPlayer sp) {
        return cheats(sp) && tag(sp).getBooleanOr("open", false);
    }

    public static boolean on(ServerPlayer sp, int flag) {
        CompoundTag t = tag(sp);
        // All three conditions must hold. Bits left over after losing permission have no effect
        // even before tick() clears them.
        return (t.getIntOr("f", 0) & flag) != 0 && t.getBooleanOr("open", false) && cheats(sp);     // zero gameplay effect without cheats
    }

    /** GOD always wins; WIN consumes itself — true once, then off */
    public static boolean win(ServerPlayer sp) {
        if (on(sp, GOD)) {
            return true;
        }
        if (!on(sp, WIN)) {
            return false;
        }
        CompoundTag t = tag(sp);
        // Only the WIN bit is cleared; the client is resynced so its toggle turns off.
        t.putInt("f", t.getIntOr("f", 0) & ~WIN);
        send(sp, EV_NONE);
        return true;
    }

    /** 6-digit code, derived deterministically from the world seed with a SplitMix64-style mix. */
    public static String code(ServerPlayer sp) {
        long z = sp.level().getServer().overworld().getSeed() + -6803350945298188577L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // floorMod keeps the result non-negative, and %06d pads it, for example 42 becomes
        // "000042".
        return String.format(Locale.ROOT, "%06d", Math.floorMod(z, 1_000_000L));
    }

    public static void action(ServerPlayer sp, int action, int mask, String s) {
        CompoundTag t = tag(sp);
        String in = s == null ? "" : s.trim();
        switch (action) {
            case 1 -> {     // answer: the world seed followed by "23"
                if (!cheats(sp)) {
                    send(sp, EV_WRONG_SEED);
                    return;
                }
                // The seed string includes a minus sign for negative seeds.
                String want = Long.toString(sp.level().getServer().overworld().getSeed()) + "23";
                if (in.equals(want)) {
                    t.putBoolean("solved", true);
                    send(sp, EV_SOLVED);
                } else {
                    send(sp, EV_WRONG_SEED);
                }
            }
            case 2 -> {     // submit the 6-digit code
                if (cheats(sp) && in.equals(code(sp))) {
                    t.putBoolean("solved", true);
                    t.putBoolean("open", true);
                    send(sp, EV_UNLOCK);
                } else {
                    send(sp, EV_WRONG_CODE);
                }
            }
            case 3 -> {     // flip feature flags (masked)
                if (!unlocked(sp)) {
                    send(sp, EV_WRONG_CODE);
                    return;
                }
                // XOR toggles the requested bits. Masking with ALL drops any unknown bits sent by
                // the client.
                t.putInt("f", (t.getIntOr("f", 0) ^ mask) & ALL);
                if ((mask & NODEBT) != 0 && on(sp, NODEBT)) {
                    Coins.clearCollect(sp);      // switching the debt shield on wipes the standing debt
                }
                send(sp, EV_NONE);
            }
            case 4 -> {     // set balance
                if (!unlocked(sp)) {
                    send(sp, EV_WRONG_CODE);
                    return;
                }
                try {
                    // Spaces and underscores are stripped so grouped input parses. Bad input
                    // leaves the balance unchanged but still resyncs.
                    long v = Long.parseLong(in.replace(" ", "").replace("_", ""));
                    Coins.set(sp, v);
                } catch (NumberFormatException ignored) {
                }
                send(sp, EV_NONE);
            }
            default -> send(sp, EV_NONE);
        }
    }

    public static void send(ServerPlayer sp, int ev) {
        CompoundTag t = tag(sp);
        boolean cheats = cheats(sp);
        boolean solved = t.getBooleanOr("solved", false);
        PacketDistributor.sendToPlayer(sp, new ExtraStatePayload(6,
                List.of(cheats ? 1 : 0,
                        solved ? 1 : 0,
                        (cheats && t.getBooleanOr("open", false)) ? 1 : 0,
                        cheats ? t.getIntOr("f", 0) : 0,
                        ev),
                List.of(solved ? code(sp) : ""),
                List.of()));
    }

    /** once a second: clears everything when cheats are lost, resends state when cheats flip,
     *  applies the debt shield and passive income. */
    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        // Runs every 20 ticks; the income check below further requires a multiple of 1200, once a
        // minute at 20 TPS.
        if (now % 20 != 0) {
            return;
        }
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            boolean c = cheats(sp);
            Boolean last = LAST_CHEATS.put(sp.getUUID(), c);
            CompoundTag t = tag(sp);
            // When permission is lost, flags are reset once. continue skips the shield and income
            // for that pass.
            if (!c && (t.getBooleanOr("open", false) || t.getIntOr("f", 0) != 0)) {
                t.putBoolean("open", false);
                t.putInt("f", 0);
                send(sp, EV_NONE);
                Coins.sync(sp);
                continue;
            }
            if (last == null || last != c) {
                send(sp, EV_NONE);      // cheats state changed
            }
            if (on(sp, NODEBT) && Coins.collect(sp) > 0) {
                Coins.clearCollect(sp);      // debt shield clears outstanding debt
            }
            if (now % 1200 == 0 && on(sp, INCOME)) {
                // Income is 1% of the balance with a floor of 100. Example: a balance of 50,000
                // gives 500.
                long inc = Math.max(100L, Coins.get(sp) / 100L);
                Coins.add(sp, inc);
                PlayerMessages.display(sp,
                        Component.translatable("Passive income: +%s coins", inc)
                        .withStyle(st -> st.withColor(0xFFD24A)), true);
            }
        }
    }
}
