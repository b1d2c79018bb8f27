// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.inventory;

/** An open container screen's slots; both sides share the inventory here, so there is nothing to send. */
public abstract class AbstractContainerMenu {
    public void broadcastChanges() {}

    public int containerId;
}
