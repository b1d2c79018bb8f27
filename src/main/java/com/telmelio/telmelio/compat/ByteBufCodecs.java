/*
 * Builds StreamCodec instances over FriendlyByteBuf: fixed codecs for numbers, booleans and
 * strings, a length-bounded string factory, and a list factory that wraps any element codec. Each
 * codec pairs a buffer write call with its matching read call through StreamCodec.of, so both ends
 * of the wire must apply the same codecs in the same order. The list codec writes its element
 * count with the same int writer VAR_INT uses and rejects counts above its bound on both sides.
 */
package com.telmelio.telmelio.compat;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

/** Minimal shims for the Mojang StreamCodec byte-buffer codecs. */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /**
     * The same maxLength goes to both the writer and the reader, so sender and receiver use one
     * bound.
     */
    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> b.m_130072_(v, maxLength), b -> b.m_130136_(maxLength));
    }

    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT =
            StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE =
            StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** ByteBufCodecs.list() shim: count-prefixed list codec. */
    public static <B, V> Function<StreamCodec<B, V>, StreamCodec<B, List<V>>> list() {
        return list(1024);
    }

    /**
     * Returns a function rather than a codec so it can be applied to an element codec, as
     * NetCodecs does through OPTIONAL_ITEM.apply; the casts to FriendlyByteBuf mean the buffer
     * must be one at run time or a ClassCastException is thrown.
     */
    public static <B, V> Function<StreamCodec<B, V>, StreamCodec<B, List<V>>> list(int maxSize) {
        return elementCodec -> StreamCodec.of(
                (buf, values) -> {
                    FriendlyByteBuf fb = (FriendlyByteBuf) buf;
                    // Checked before anything is written, so an oversized list leaves the buffer
                    // unchanged instead of half-written.
                    if (values.size() > maxSize) {
                        throw new IllegalArgumentException("Telmelio list size");
                    }
                    fb.m_130130_(values.size());
                    for (V value : values) {
                        elementCodec.encode(buf, value);
                    }
                },
                buf -> {
                    FriendlyByteBuf fb = (FriendlyByteBuf) buf;
                    int size = fb.m_130242_();
                    // A negative or oversized count from the wire is rejected before the ArrayList
                    // is sized; with the default bound of 1024, a count of 1025 fails here.
                    if (size < 0 || size > maxSize) {
                        throw new DecoderException("Telmelio list size");
                    }
                    List<V> values = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        values.add(elementCodec.decode(buf));
                    }
                    // List.copyOf returns an unmodifiable list and throws on null elements, so an
                    // element codec that decodes null fails here.
                    return List.copyOf(values);
                });
    }
}
