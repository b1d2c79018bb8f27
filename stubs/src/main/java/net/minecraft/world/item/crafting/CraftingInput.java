// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.crafting;

public final class CraftingInput {
    public static final CraftingInput EMPTY = new CraftingInput();

    private CraftingInput() {}
}
