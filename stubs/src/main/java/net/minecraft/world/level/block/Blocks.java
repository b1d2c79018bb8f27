// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block BARREL = new Block("minecraft:barrel", true);
    public static final Block GLASS = new Block("minecraft:glass", true);

    private Blocks() {}
}
