/*
 * Copies a saved-data file from the world data folder into a telmelio subfolder under a new name,
 * at most once per target path for the process. prepare records the normalized target in a shared
 * concurrent set before copying and removes it again when copying fails, so a later call retries;
 * the legacy file is only copied, never moved or deleted.
 */
package com.telmelio.telmelio.compat;

import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Copies legacy saved data into Telmelio's dedicated namespace. */
public final class SavedDataMigration {
    private static final java.util.Set<java.nio.file.Path> CHECKED = ConcurrentHashMap.newKeySet();

    private SavedDataMigration() {}

    public static void prepare(MinecraftServer server, String legacyName, String name) {
        java.nio.file.Path data = server.getWorldPath(LevelResource.DATA);
        java.nio.file.Path target = data.resolve("telmelio")
                .resolve(name + ".dat").toAbsolutePath().normalize();
        // add returns false for a path already recorded, so repeated or concurrent calls for the
        // same target skip the disk.
        if (!CHECKED.add(target)) return;
        try {
            copyLegacy(data, legacyName, name);
        } catch (java.io.IOException failure) {
            CHECKED.remove(target);
            throw new IllegalStateException("Cannot migrate Telmelio saved data; original preserved: "
                    + legacyName, failure);
        }
    }

    public static void copyLegacy(java.nio.file.Path data, String legacyName, String name)
            throws java.io.IOException {
        java.nio.file.Path old = data.resolve(legacyName + ".dat");
        java.nio.file.Path target = data.resolve("telmelio").resolve(name + ".dat");
        // With no legacy file, or with a target already present, there is nothing to copy, so a
        // migrated file is not overwritten.
        if (!Files.isRegularFile(old) || Files.exists(target)) return;
        Files.createDirectories(target.getParent());
        try {
            // Files.copy without options refuses to replace an existing file, which the catch
            // below absorbs.
            Files.copy(old, target);
        } catch (java.nio.file.FileAlreadyExistsException ignored) {
            // The target appeared after the existence check.
        }
    }
}
