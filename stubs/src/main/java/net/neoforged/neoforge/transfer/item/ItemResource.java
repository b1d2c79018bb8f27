// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.Item;

public record ItemResource(Item item) {}
