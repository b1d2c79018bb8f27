// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A named key binding on its default key; presses delivered while no screen is open are counted. */
public class KeyMapping {
    /** The registered mappings (RegisterKeyMappingsEvent), for the host's key delivery. */
    public static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private int clicks;

    /**
     * The category is ignored and nothing is added to ALL here; Minecraft's constructor records
     * the mapping itself.
     */
    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.key = defaultKey;
    }

    public String getName() { return name; }
    public int getDefaultKey() { return key; }
    public boolean matches(KeyEvent event) { return event.key() == key; }
    public void click() { clicks++; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public Component getTranslatedKeyMessage() { return Component.literal(keyName(key)); }

    /** A readable name of a scancode. */
    public static String keyName(int code) {
        if (code >= 4 && code <= 29) return String.valueOf((char) ('A' + code - 4));
        if (code >= 30 && code <= 39) return String.valueOf((code - 29) % 10);
        if (code >= 58 && code <= 69) return "F" + (code - 57);
        return switch (code) {
            case 40 -> "Enter"; case 41 -> "Esc"; case 42 -> "Backspace"; case 43 -> "Tab"; case 44 -> "Space";
            case 75 -> "Page Up"; case 78 -> "Page Down"; case 79 -> "Right"; case 80 -> "Left"; case 88 -> "Keypad Enter";
            default -> "Key " + code;
        };
    }

    public enum Category { MISC }
}
