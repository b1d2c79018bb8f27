// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentMap {
    final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    @SuppressWarnings("unchecked") public <T> T get(DataComponentType<T> type) { return (T) values.get(type); }
    public <T> void set(DataComponentType<T> type, T value) { values.put(type, value); }
}
