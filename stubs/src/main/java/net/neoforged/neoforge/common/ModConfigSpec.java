// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Config values with defaults; once a container registered the spec it is bound to a file in the config folder
 * ("key = value" lines), read at load and written by save().
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public boolean isLoaded() { return file != null; }

    /** Binds the spec to its file and loads it (the loader's part). */
    public void bind(String fileName) {
        // NeoForge's loader reads TOML; this stub reads and writes flat key = value lines itself,
        // without sections.
        file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try {
            if (Files.exists(file)) {
                Map<String, String> read = new LinkedHashMap<>();
                for (String line : Files.readAllLines(file)) {
                    int eq = line.indexOf('=');
                    if (!line.startsWith("#") && eq > 0) read.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                for (ConfigValue<?> v : values) if (read.containsKey(v.key)) v.parse(unquote(read.get(v.key)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        save();
    }

    /**
     * Strips one pair of quotes; TOML escapes are neither read here nor written by save().
     */
    private static String unquote(String s) { return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; }

    public void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        for (ConfigValue<?> v : values) {
            for (String c : v.comment) sb.append("# ").append(c).append('\n');
            Object x = v.get();
            sb.append(v.key).append(" = ").append(x instanceof String || x instanceof Enum ? "\"" + x + "\"" : x).append("\n\n");
        }
        try { Files.writeString(file, sb); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = {};

        public Builder comment(String... lines) { comment = lines; return this; }

        private <V extends ConfigValue<?>> V add(V v) {
            v.comment = comment;
            comment = new String[0];
            values.add(v);
            return v;
        }

        public BooleanValue define(String key, boolean def) { return add(new BooleanValue(key, def)); }
        public <T> ConfigValue<T> define(String key, T def) { return add(new ConfigValue<>(key, def, null)); }
        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E def) { return add(new EnumValue<>(key, def)); }
        public IntValue defineInRange(String key, int def, int min, int max) { return add(new IntValue(key, def, min, max)); }
        public DoubleValue defineInRange(String key, double def, double min, double max) { return add(new DoubleValue(key, def, min, max)); }
        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> {
        final String key;
        private final T def;
        private final Function<String, T> parser;
        String[] comment = {};
        private T value;

        ConfigValue(String key, T def, Function<String, T> parser) {
            this.key = key;
            this.def = def;
            this.parser = parser;
            this.value = def;
        }

        public T get() { return value; }
        public void set(T v) { value = v; }
        public T getDefault() { return def; }

        @SuppressWarnings("unchecked")
        void parse(String text) {
            try {
                T v = parser != null ? parser.apply(text) : (T) text;
                set(v != null && valid(v) ? v : def);
            } catch (RuntimeException e) {
                set(def);
            }
        }

        boolean valid(T v) { return true; }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, boolean def) { super(key, def, Boolean::parseBoolean); }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        /**
         * Names must match exactly, so text in another case gives the default; NeoForge's
         * defineEnum ignores case by default.
         */
        EnumValue(String key, E def) { super(key, def, s -> Enum.valueOf(def.getDeclaringClass(), s)); }
    }

    /** A value that must lie in [min, max]. */
    public static class RangedValue<T extends Comparable<T>> extends ConfigValue<T> {
        private final T min, max;

        RangedValue(String key, T def, T min, T max, Function<String, T> parser) {
            super(key, def, parser);
            this.min = min;
            this.max = max;
        }

        /**
         * An out-of-range value from the file becomes the default rather than being clamped to a
         * bound as in NeoForge: 15 in [0, 10] with default 5 gives 5.
         */
        @Override boolean valid(T v) { return v.compareTo(min) >= 0 && v.compareTo(max) <= 0; }
    }

    public static final class IntValue extends RangedValue<Integer> {
        IntValue(String key, int def, int min, int max) { super(key, def, min, max, Integer::parseInt); }
    }

    public static final class DoubleValue extends RangedValue<Double> {
        DoubleValue(String key, double def, double min, double max) { super(key, def, min, max, Double::parseDouble); }
    }
}
