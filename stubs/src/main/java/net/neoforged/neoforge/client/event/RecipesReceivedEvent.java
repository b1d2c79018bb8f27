// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.Event;

/** The client received the server's recipes (at login). */
public class RecipesReceivedEvent extends Event {
    private final Map<Identifier, RecipeHolder<?>> recipes;

    public RecipesReceivedEvent(Map<Identifier, RecipeHolder<?>> recipes) { this.recipes = recipes; }

    public Map<Identifier, RecipeHolder<?>> getRecipeMap() { return recipes; }
}
