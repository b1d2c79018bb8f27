package com.telmelio.telmelio.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.telmelio.telmelio.client.gui.SlowConsoleScreen;
import com.telmelio.telmelio.common.network.ExtraActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client command /code: alone it opens the vault console, with the 6-digit code it submits the code. */
public final class GodCommand {
    private GodCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no argument the command only opens the console. With an argument it only sends the
        // code and opens nothing.
        dispatcher.register(Commands.literal("code")
                .executes(c -> {
                    // Opened on the next tick, after the chat screen that ran the command has closed.
                    Minecraft mc = Minecraft.getInstance();
                    mc.execute(() -> mc.gui.setScreen(new SlowConsoleScreen()));
                    return 1;
                })
                .then(Commands.argument("code", StringArgumentType.word()).executes(c -> {
                    // This is sent as feature 10, action 2, with the typed word as the text.
                    // StringArgumentType.word() stops at the first space, so the code is a single
                    // token.
                    ClientPacketDistributor.sendToServer(
                            new ExtraActionPayload(10, 2, 0, 0, StringArgumentType.getString(c, "code")));
                    return 1;
                })));
    }
}
