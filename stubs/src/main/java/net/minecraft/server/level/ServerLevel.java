// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** The overworld: its seed, its clock (advanced by server ticks) and its saved data. */
public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    long clock;

    public ServerLevel(MinecraftServer server, long seed) {
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(this, server.getWorldPath(LevelResource.DATA));
    }

    @Override public MinecraftServer getServer() { return server; }
    public long getSeed() { return seed; }
    public long getOverworldClockTime() { return clock; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
}
