// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public final class Block {
    private final BlockState state;

    Block(String id, boolean solid) { this.state = new BlockState(id, solid); }

    public BlockState defaultBlockState() { return state; }
}
