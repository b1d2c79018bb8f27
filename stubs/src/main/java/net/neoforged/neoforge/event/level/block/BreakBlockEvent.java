// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public final class BreakBlockEvent extends Event {
    private final Player player;
    private final BlockPos pos;
    private boolean canceled;

    public BreakBlockEvent(Player player, BlockPos pos) { this.player = player; this.pos = pos; }

    public Player getPlayer() { return player; }
    public BlockPos getPos() { return pos; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
