// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class VillagerType {
    public static final ResourceKey<VillagerType> PLAINS =
            BuiltInRegistries.VILLAGER_TYPE.register(Identifier.withDefaultNamespace("plains"), new VillagerType()).key();
}
