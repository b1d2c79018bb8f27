// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.nbt;

/**
 * Equality compares the array by reference, unlike the game's tag, which compares contents.
 */
public record ByteArrayTag(byte[] value) implements Tag {
    @Override public Tag copy() { return new ByteArrayTag(value.clone()); }
}
