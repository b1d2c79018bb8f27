// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

/** The integrated server: one overworld and a world folder. */
public final class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, seed);
    }

    public ServerLevel overworld() { return overworld; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess registryAccess() { return RegistryAccess.HOST; }
}
