// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

/** The client's connection to the integrated server. */
public class ClientPacketListener {
    public RegistryAccess registryAccess() { return RegistryAccess.HOST; }
}
