// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.nbt;

/**
 * Only the instance exists; the game's NbtOps implements DynamicOps over tags.
 */
public final class NbtOps {
    public static final NbtOps INSTANCE = new NbtOps();
    private NbtOps() {}
}
