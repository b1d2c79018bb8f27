// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));

    /** The server, or null on the client's side. */
    public abstract MinecraftServer getServer();
    public RegistryAccess registryAccess() { return RegistryAccess.HOST; }
    protected long gameTime;

    public boolean isClientSide() { return getServer() == null; }
    public long getGameTime() { return gameTime; }
}
