// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.locale;

import java.util.Map;

/** The game's language table; the host ships no translations, so keys stand for themselves. */
public final class Language {
    private static final Language INSTANCE = new Language(Map.of());
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
}
