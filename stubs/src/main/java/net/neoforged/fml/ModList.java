// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.fml;

import standin.Loader;

/** The loaded mods: only the one the loader found. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /**
     * Only the found mod counts; NeoForge also reports minecraft and neoforge as loaded.
     */
    public boolean isLoaded(String modId) { return Loader.container() != null && Loader.container().getModId().equals(modId); }
}
