// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.bus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
