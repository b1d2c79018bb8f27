package com.telmelio.telmelio.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Shows a message to a player: in chat, or above the hotbar when overlay. */
public final class PlayerMessages {
    private PlayerMessages() {
    }

    public static void display(ServerPlayer p, Component message, boolean overlay) {
        // The flag chooses the action bar over chat; nothing else is filtered here.
        p.sendSystemMessage(message, overlay);
    }
}
