// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
    private Capabilities() {}

    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>> BLOCK = new BlockCapability<>("item_handler");

        private Item() {}
    }
}
