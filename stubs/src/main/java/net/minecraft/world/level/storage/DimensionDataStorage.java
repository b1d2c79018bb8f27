// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import standin.NbtIo;

/** Saved data of a world, kept for the run and written to data/<namespace>/<path>.dat. */
public final class DimensionDataStorage {
    private record Entry(SavedDataType<?> type, SavedData data) {}

    private final ServerLevel level;
    private final Path dir;
    private final Map<Identifier, Entry> cache = new LinkedHashMap<>();

    public DimensionDataStorage(ServerLevel level, Path dir) {
        this.level = level;
        this.dir = dir;
    }

    private Path file(Identifier id) { return dir.resolve(id.getNamespace()).resolve(id.getPath() + ".dat"); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry e = cache.get(type.id());
        if (e == null) {
            T data;
            Path f = file(type.id());
            if (Files.exists(f)) {
                try (var in = new DataInputStream(Files.newInputStream(f))) {
                    data = type.codec().apply(level).decode(NbtIo.read(in));
                } catch (IOException ex) {
                    // A file that cannot be read ends the call with an UncheckedIOException here,
                    // while Minecraft logs the error and hands back a freshly constructed
                    // instance.
                    throw new UncheckedIOException(ex);
                }
            } else data = type.constructor().apply(level);
            e = new Entry(type, data);
            cache.put(type.id(), e);
        }
        return (T) e.data();
    }

    /** Writes every changed entry (the host does this when the server stops). */
    public synchronized void saveAll() {
        cache.forEach((id, e) -> {
            if (!e.data().isDirty()) return;
            write(e.type(), e.data());
            e.data().setDirty(false);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path f = file(type.id());
        try {
            Files.createDirectories(f.getParent());
            try (var out = new DataOutputStream(Files.newOutputStream(f))) {
                NbtIo.write(type.codec().apply(level).encode((T) data), out);
            }
        } catch (IOException ex) {
            // A failed write throws here, whereas Minecraft logs the failure and carries on.
            throw new UncheckedIOException(ex);
        }
    }
}
