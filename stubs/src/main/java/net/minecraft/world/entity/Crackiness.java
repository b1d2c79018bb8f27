// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

public final class Crackiness {
    private Crackiness() {}

    public enum Level { NONE }
}
