// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;

/** Resource packs are not loaded here: every resource is missing. */
public class ResourceManager {
    public InputStream open(Identifier id) throws IOException { throw new FileNotFoundException(id.toString()); }
}
