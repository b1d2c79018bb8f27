// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: here always the player, answered in chat. */
public final class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayerOrException() { return player; }
    public PermissionSet permissions() { return player.permissions(); }
    /**
     * Ignores broadcastToOps, which the game uses to tell operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { player.sendSystemMessage(message.get()); }
    public void sendFailure(Component message) { player.sendSystemMessage(message); }
}
