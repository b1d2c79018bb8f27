// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

/** The host's registries: the built-in ones plus the enchantments. */
public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess HOST = new RegistryAccess();

    private RegistryAccess() {}

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if (key.equals(Registries.ENCHANTMENT)) return (Registry<T>) Enchantment.REGISTRY;
        if (key.equals(Registries.ITEM)) return (Registry<T>) BuiltInRegistries.ITEM;
        if (key.equals(Registries.SOUND_EVENT)) return (Registry<T>) BuiltInRegistries.SOUND_EVENT;
        // Every other registry that the game provides throws here.
        throw new IllegalStateException("Missing registry: " + key.location());
    }
}
