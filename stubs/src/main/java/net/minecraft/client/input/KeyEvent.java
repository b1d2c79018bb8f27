// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.input;

/** A key press: key = SDL/USB-HID scancode (Esc 41, Enter 40, ...), modifiers = SDL bits (Shift 3, Ctrl 0xC0). */
public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {}
