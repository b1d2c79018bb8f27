// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.nbt;

public record IntArrayTag(int[] value) implements Tag {
    @Override public Tag copy() { return new IntArrayTag(value.clone()); }
}
