// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

/** Frames are drawn between ticks at a fixed partial tick of 0. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
