// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;

/** Converts values to and from their NBT form (the only ops the mod uses). */
public interface Codec<A> {
    A decode(Tag tag);
    Tag encode(A value);

    static <A> Codec<A> of(Function<Tag, A> decoder, Function<A, Tag> encoder) {
        return new Codec<>() {
            @Override public A decode(Tag tag) { return decoder.apply(tag); }
            @Override public Tag encode(A value) { return encoder.apply(value); }
        };
    }

    default <B> Codec<B> xmap(Function<A, B> to, Function<B, A> from) {
        return of(t -> to.apply(decode(t)), b -> encode(from.apply(b)));
    }

    /**
     * The ops are ignored; decoding works on NBT only.
     */
    default DataResult<A> parse(RegistryOps<?> ops, Tag tag) {
        try { return DataResult.success(decode(tag)); } catch (RuntimeException e) { return DataResult.error(e.toString()); }
    }

    default DataResult<Tag> encodeStart(RegistryOps<?> ops, A value) {
        try { return DataResult.success(encode(value)); } catch (RuntimeException e) { return DataResult.error(e.toString()); }
    }
}
