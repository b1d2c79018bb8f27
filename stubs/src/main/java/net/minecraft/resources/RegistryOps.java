// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.resources;

import net.minecraft.core.HolderLookup;

public record RegistryOps<T>(T ops, HolderLookup.Provider registries) {
    public static <T> RegistryOps<T> create(T ops, HolderLookup.Provider registries) { return new RegistryOps<>(ops, registries); }
}
