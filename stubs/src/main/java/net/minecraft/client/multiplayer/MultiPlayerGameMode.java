// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/** The player's game mode on the client (survival). Container clicks act on the inventory both sides share. */
public class MultiPlayerGameMode {
    public boolean canHurtPlayer() { return true; }

    /** SWAP exchanges the slot with the hotbar slot given as button. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        // Any input type swaps; Minecraft handles each type differently.
        Inventory inv = player.getInventory();
        ItemStack a = inv.getItem(slot);
        inv.setItem(slot, inv.getItem(button));
        inv.setItem(button, a);
    }
}
