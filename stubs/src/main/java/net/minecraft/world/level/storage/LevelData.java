// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** The world's settings: here its spawn point. */
public final class LevelData {
    /**
     * The spawn is fixed here, whereas Minecraft reads it from the world's save.
     */
    private final RespawnData respawn = new RespawnData(new BlockPos(0, 64, 0));

    public RespawnData getRespawnData() { return respawn; }

    public record RespawnData(BlockPos pos) {}
}
