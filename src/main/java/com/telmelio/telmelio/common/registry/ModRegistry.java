/*
 * Registers the mod's sound events under the "telmelio" namespace through one deferred register,
 * and keeps each resulting holder in a map keyed by its id so other code can fetch a sound by
 * name. The static block queues every entry when the class loads, and register(bus) must be called
 * during mod setup so those entries are actually created.
 */
package com.telmelio.telmelio.common.registry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRegistry {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "telmelio");
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SKIN_SOUNDS = new HashMap<>();

    private ModRegistry() {
    }

    static {
        String[] ids = {"skin_white", "skin_glitch", "skin_aether", "skin_glass", "skin_lighting", "skin_blackandwhite", "skin_rgb", "skin_mace_slam", "upgrade_win", "upgrade_lose", "upgrade_tick"};
        for (String id : ids) {
            // Each id serves as both the registry name and the sound identifier path; the supplier
            // runs only when the registry event fires.
            SKIN_SOUNDS.put(id, SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("telmelio", id))));
        }
    }

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }
}
