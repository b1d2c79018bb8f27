package com.telmelio.telmelio.compat;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

/**
 * The receiver context a payload handler gets, wrapping Forge's network event context.
 */
public final class IPayloadContext {
    private final NetworkEvent.Context ctx;

    /**
     * Wraps Forge's network event context for the payload handler.
     */
    public IPayloadContext(NetworkEvent.Context ctx) {
        this.ctx = ctx;
    }

    public Player player() {
        // Null for packets arriving on the client, since there is no sending player.
        return ctx.getSender();
    }

    /**
     * Handlers run on the network thread; game state should be changed inside this queued task.
     */
    public CompletableFuture<Void> enqueueWork(Runnable action) {
        return ctx.enqueueWork(action);
    }
}
