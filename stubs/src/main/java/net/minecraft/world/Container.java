// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    boolean isEmpty();
    void clearContent();
    void setItem(int slot, ItemStack stack);
}
