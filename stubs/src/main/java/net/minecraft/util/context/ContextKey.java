// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key, equal only to itself. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) { this.name = name; }

    @Override public String toString() { return "<" + name + ">"; }
}
