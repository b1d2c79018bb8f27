// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockState(String id, boolean solid) {
    /**
     * Any state built as not solid counts as air here, unlike Minecraft, where only air blocks do.
     */
    public boolean isAir() { return !solid; }
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return new VoxelShape(!solid); }
}
