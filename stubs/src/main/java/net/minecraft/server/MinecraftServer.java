// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import standin.Network;

/** The integrated server: one overworld, a world folder, a tick counter, the player list. */
public final class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipes = new RecipeManager();
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, seed);
    }

    /** Counts one tick and advances the world's clock (the host calls it between the tick events). */
    public void tickTime() { tickCount++; overworld.tickTime(); }
    public void setStopped() { stopped = true; }

    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return dimension.equals(Level.OVERWORLD) ? overworld : null; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess registryAccess() { return RegistryAccess.HOST; }
    public RecipeManager getRecipeManager() { return recipes; }
    public int getTickCount() { return tickCount; }
    public boolean isStopped() { return stopped; }

    /** Runs the task on the server thread at the next tick. */
    public void execute(Runnable task) {
        Queue<Runnable> q = Network.SERVER_WORK;
        synchronized (q) { q.add(task); }
    }
}
