// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    public BlockPos above(int n) { return new BlockPos(getX, getY + n, getZ); }
    public long asLong() { return ((long) (getX & 0x3FFFFFF) << 38) | ((long) (getZ & 0x3FFFFFF) << 12) | (getY & 0xFFF); }
}
