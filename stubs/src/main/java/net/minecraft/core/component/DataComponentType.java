// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** A kind of data an item stack can carry, with its NBT form (null: not saved). */
public final class DataComponentType<T> {
    private final String name;
    private final Codec<T> codec;

    public DataComponentType(String name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    public String name() { return name; }
    public Codec<T> codec() { return codec; }
    @Override public String toString() { return "minecraft:" + name; }
}
