// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public abstract class Level {
    public abstract MinecraftServer getServer();
    public RegistryAccess registryAccess() { return RegistryAccess.HOST; }
}
