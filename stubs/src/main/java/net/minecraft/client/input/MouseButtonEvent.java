// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.input;

/** A mouse button at a GUI position: button 1 = primary, 3 = secondary. */
public record MouseButtonEvent(double x, double y, int button) implements InputWithModifiers {}
