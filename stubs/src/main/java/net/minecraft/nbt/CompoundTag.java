// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = Codec.of(t -> (CompoundTag) t, t -> t);
    /**
     * Keeps keys in insertion order; the game's class uses a hash map, so its key order is not
     * fixed.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void remove(String key) { tags.remove(key); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf((byte) (v ? 1 : 0))); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }

    private Optional<Number> number(String key) {
        Tag t = tags.get(key);
        if (t instanceof IntTag i) return Optional.of(i.value());
        if (t instanceof LongTag l) return Optional.of(l.value());
        if (t instanceof DoubleTag d) return Optional.of(d.value());
        if (t instanceof FloatTag f) return Optional.of(f.value());
        if (t instanceof ByteTag b) return Optional.of(b.value());
        return Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.intValue() != 0); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public Optional<int[]> getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.value()) : Optional.empty(); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints the map with record text such as {a=IntTag[value=1]}, where the game's class prints
     * SNBT such as {a:1}.
     */
    @Override public String toString() { return tags.toString(); }
    public void putByteArray(String key, byte[] v) { put(key, new ByteArrayTag(v)); }
    public Optional<byte[]> getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag a ? Optional.of(a.value()) : Optional.empty(); }
}
