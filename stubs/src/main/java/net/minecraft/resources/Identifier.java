// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.resources;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {
    public static final StreamCodec<io.netty.buffer.ByteBuf, Identifier> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> new FriendlyByteBuf(buf).writeUtf(id.toString()), buf -> parse(new FriendlyByteBuf(buf).readUtf()));
    private final String namespace, path;

    private Identifier(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? withDefaultNamespace(text) : new Identifier(i == 0 ? "minecraft" : text.substring(0, i), text.substring(i + 1));
    }

    public static Identifier tryParse(String text) {
        try { return parse(text); } catch (IllegalArgumentException e) { return null; }
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    /**
     * Orders by the full namespace:path text; the game's class orders by path first, then
     * namespace, so a:z sorts before b:a here but after it there.
     */
    @Override public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }
}
