/*
 * Keeps each player's coin balance and per-player game state in step with the server's player
 * lifecycle. Login pushes config, coins and ad state and runs one credit tick straight away.
 * Respawn and dimension changes re-sync coins. Every server tick advances pending rewards and the
 * rocket, chess and PvP duel games, and every 20th tick also ticks credit and ads for each online
 * player. Logout removes the player from each game and payout holder, cloning copies prefixed
 * persistent data to the new player entity, and op-only /coins subcommands read or change the
 * calling player's balance.
 */
package com.telmelio.telmelio.common.event;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.data.AdServer;
import com.telmelio.telmelio.common.data.CaseHold;
import com.telmelio.telmelio.common.data.ChessServer;
import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.data.CreditServer;
import com.telmelio.telmelio.common.data.DuelPvpServer;
import com.telmelio.telmelio.common.data.DuelServer;
import com.telmelio.telmelio.common.data.PendingRewards;
import com.telmelio.telmelio.common.data.RequestGuard;
import com.telmelio.telmelio.common.data.RocketServer;
import com.telmelio.telmelio.common.data.RouletteServer;
import com.telmelio.slot.SlotServer;
import com.mojang.brigadier.arguments.LongArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Server-side player lifecycle hooks: coin sync, per-tick game servers, logout cleanup, and the /coins admin command.
@EventBusSubscriber(modid = "telmelio")
public class CoinEvents {

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The pattern both filters out non-server players and binds the typed player used by every
        // call below.
        if (e.getEntity() instanceof ServerPlayer p) {
            GameplayConfig.send(p); // push the live config to the client
            Coins.sync(p);
            AdServer.sendState(p);
            // Running one credit tick here means a new login doesn't wait for the next 20-tick
            // boundary in onServerTick.
            CreditServer.tick(p);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) Coins.sync(p);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) Coins.sync(p);
    }

    // Server tick: advance pending rewards and the running games; once a second, tick credit and ads for online players.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        PendingRewards.tick(e.getServer());
        RocketServer.tick(e.getServer());
        ChessServer.tick(e.getServer());
        DuelPvpServer.tick(e.getServer());
        // Only tick counts divisible by 20 pass (0, 20, 40, …), so at the standard 20 ticks per
        // second this block runs once a second, while the calls above run on every tick.
        if (e.getServer().getTickCount() % 20 == 0) {
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                CreditServer.tick(p);
                AdServer.tick(p);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            RequestGuard.forget(p);
            SlotServer.forget(p);
            RouletteServer.take(p);
            RocketServer.leave(p);
            // The calls run in this fixed order, so each cleanup step sees the state left by the
            // ones before it.
            CaseHold.payNow(p);  // a mid-hold pull is still paid out
            PendingRewards.flush(p);
            DuelServer.forget(p);
            ChessServer.leave(p);
            DuelPvpServer.leave(p, true);
        }
    }

    // Carry the mod's "telmelio_" persistent data over to the cloned player.
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        if (e.getEntity() instanceof ServerPlayer np) {
            net.minecraft.nbt.CompoundTag from = e.getOriginal().getPersistentData();
            net.minecraft.nbt.CompoundTag to = np.getPersistentData();
            // Only keys with the "telmelio_" prefix are copied, so other mods' data is left as the
            // clone already has it.
            for (String k : from.keySet()) {
                // The copy gives the new player its own tag instead of sharing the original's, and
                // any prefixed key the clone already has is overwritten by the original's value.
                if (k.startsWith("telmelio_") && from.get(k) != null) to.put(k, from.get(k).copy());
            }
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Brigadier rejects an n outside 0..Coins.MAX while parsing, so add and set never see a
        // negative value. getPlayerOrException throws when the source is not a player, so the
        // console can't use these subcommands.
        e.getDispatcher().register(Commands.literal("coins")
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("show").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    return msg(c.getSource(), "Coins: " + Coins.get(p));
                }))
                .then(Commands.literal("add").then(Commands.argument("n", LongArgumentType.longArg(0, Coins.MAX)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Coins.add(p, LongArgumentType.getLong(c, "n"));
                    // The balance is read back after the change, so the message shows the stored
                    // value rather than the requested one.
                    return msg(c.getSource(), "Coins: " + Coins.get(p));
                })))
                .then(Commands.literal("set").then(Commands.argument("n", LongArgumentType.longArg(0, Coins.MAX)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    Coins.set(p, LongArgumentType.getLong(c, "n"));
                    return msg(c.getSource(), "Coins: " + Coins.get(p));
                }))));
    }

    /**
     * The false flag keeps the feedback from being broadcast to other operators, and returning 1
     * reports one successful execution to the dispatcher.
     */
    private static int msg(net.minecraft.commands.CommandSourceStack s, String t) {
        s.sendSuccess(() -> Component.literal(t), false);
        return 1;
    }
}
