package com.telmelio.telmelio;

import com.telmelio.telmelio.client.gui.MailSettingsScreen;
import com.telmelio.telmelio.common.config.MailAiConfig;
import com.telmelio.telmelio.common.config.TelmelioConfig;
import com.telmelio.telmelio.common.network.ModNetwork;
import com.telmelio.telmelio.common.registry.ModRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("telmelio")
public final class Telmelio {
    public Telmelio(IEventBus modBus, ModContainer container) {
        ModRegistry.register(modBus);
        // Payload types are registered only when the bus fires RegisterPayloadHandlersEvent, not
        // in this constructor.
        modBus.addListener(RegisterPayloadHandlersEvent.class, ModNetwork::register);
        // CLIENT config loads only on the client; the COMMON MailAiConfig below loads on both
        // sides.
        container.registerConfig(ModConfig.Type.CLIENT, TelmelioConfig.SPEC);
        container.registerConfig(ModConfig.Type.COMMON, MailAiConfig.SPEC);
        // The mod list's config button opens MailSettingsScreen and gives it the screen it was
        // opened from.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new MailSettingsScreen(parent));
    }
}
