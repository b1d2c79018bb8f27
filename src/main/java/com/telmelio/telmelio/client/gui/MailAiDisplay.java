/*
 * Keeps a client-side choice of how AI labels show on mail, stored in
 * config/telmelio-ai-display.txt under the game directory, and formats status text and names by
 * it. `style` loads the file once and falls back to FULL when the file is missing, unreadable or
 * unknown. `set` updates the cached value and writes it, ignoring write failures.
 */
package com.telmelio.telmelio.client.gui;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

final class MailAiDisplay {
    enum Style { FULL, MODEL, NAME, HIDDEN }
    private static Style style;

    private static Path path() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/telmelio-ai-display.txt");
    }

    static Style style() {
        if (style == null) {
            style = Style.FULL;
            try {
                // valueOf needs an exact constant name after trimming; any other text leaves FULL.
                style = Style.valueOf(Files.readString(path()).trim());
            } catch (Exception ignored) {
            }
        }
        return style;
    }

    static void set(Style value) {
        // The cache is set before writing, so the choice lasts the session even if saving fails.
        style = value;
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), value.name());
        } catch (Exception ignored) {
        }
    }

    static String key(Style value) {
        return switch (value) {
            case FULL -> "AI label: full status";
            case MODEL -> "AI label: model only";
            case NAME -> "AI label: beside nickname";
            case HIDDEN -> "AI label: hidden";
        };
    }

    static String status(String status, String model) {
        return switch (style()) {
            case FULL -> status;
            case MODEL -> model != null ? model : "";
            default -> "";
        };
    }

    static String name(String name, String model) {
        // Example: name "Kit" with model "mini" in NAME style gives "Kit [mini]". A blank or null
        // model leaves the name alone.
        return style() == Style.NAME && model != null && !model.isBlank() ? name + " [" + model + "]" : name;
    }
}
