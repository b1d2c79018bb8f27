// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;

/** The server's recipes; the stand-in world loads no data packs, so it starts empty. */
public final class RecipeManager {
    private final Collection<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
}
