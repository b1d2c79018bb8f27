// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.util;

public final class Util {
    private Util() {}

    /** A monotonic clock in milliseconds. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
