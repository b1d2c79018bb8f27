// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
