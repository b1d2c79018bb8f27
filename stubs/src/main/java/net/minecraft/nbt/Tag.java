// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
