package com.telmelio.telmelio;

import com.telmelio.telmelio.common.config.MailAiConfig;
import com.telmelio.telmelio.common.config.TelmelioConfig;
import com.telmelio.telmelio.common.registry.ModRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod("telmelio")
public final class Telmelio {
    public Telmelio(IEventBus modBus, ModContainer container) {
        ModRegistry.register(modBus);
        container.registerConfig(ModConfig.Type.CLIENT, TelmelioConfig.SPEC);
        container.registerConfig(ModConfig.Type.COMMON, MailAiConfig.SPEC);
    }
}
