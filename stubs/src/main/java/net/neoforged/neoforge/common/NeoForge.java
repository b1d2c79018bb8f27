// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;
import standin.EventBus;

public final class NeoForge {
    /** The game bus. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {}
}
