// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;

/** A block's stored contents; the stand-in world places none. */
public abstract class BlockEntity {
    public abstract BlockState getBlockState();
    public void setChanged() {}
}
