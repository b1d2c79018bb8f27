// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once on each mod bus: deferred registers add their entries now. */
public final class RegisterEvent extends Event implements IModBusEvent {}
