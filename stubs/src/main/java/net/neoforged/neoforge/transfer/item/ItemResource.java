// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.Item;

public record ItemResource(Item item) {}
