/*
 * Registers two op-only commands that act on the player running them. One grants every cosmetic
 * and reports how many grants succeeded, the other creates a mail of a numbered kind and sends it
 * at once.
 */
package com.telmelio.telmelio.common.event;

import com.telmelio.telmelio.common.data.MailServer;
import com.telmelio.telmelio.common.data.SkinServer;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

// Admin commands: /cosmetics all grants every cosmetic, /chegomail sends a test mail of the given kind.
@EventBusSubscriber(modid = "telmelio")
public class SkinEvents {

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("cosmetics")
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("all").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    int n = 0;
                    // Only grants for which SkinServer.grant returns true are counted: with 10
                    // cosmetics where 3 return false, the message says 7.
                    for (Cosmetics.Cos c : Cosmetics.all()) if (SkinServer.grant(p, c)) n++;
                    // n changes inside the loop, so its final value is copied into an effectively
                    // final local that the message lambda can capture.
                    int got = n;
                    ctx.getSource().sendSuccess(() -> Component.translatable("Unlocked %s cosmetics", got), false);
                    // The count is the command's result, so it is 0 when no grant succeeded.
                    return got;
                })));
        // Spawn a test mail of the given kind (0..5) and send it.
        e.getDispatcher().register(Commands.literal("chegomail")
                .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.argument("kind", IntegerArgumentType.integer(0, 5)).executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // The 0..5 bound is checked by the argument parser, so spawn only receives a
                    // kind in that range, and send is called right after the spawn.
                    MailServer.spawn(p, IntegerArgumentType.getInteger(ctx, "kind"));
                    MailServer.send(p, true);
                    return 1;
                })));
    }
}
