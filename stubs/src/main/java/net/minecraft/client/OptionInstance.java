// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private T value;

    /**
     * No set() here, unlike Minecraft: the value stays as constructed.
     */
    OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
}
