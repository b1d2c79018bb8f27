/*
 * Declares the key mapping that opens the casino screen and registers it on the client when the
 * game asks for key mappings, so it appears in the controls menu.
 */
package com.telmelio.telmelio.client.keybind;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public final class ModKeybinds {
    /** Opens the casino screen; R by default (scancode 21). */
    public static final KeyMapping OPEN_ROULETTE = new KeyMapping("key.telmelio.open_roulette", 21, KeyMapping.Category.MISC);

    private ModKeybinds() {}

    @SubscribeEvent
    public static void onRegister(RegisterKeyMappingsEvent event) {
        // Without this registration the mapping is never listed and its presses are never
        // reported.
        event.register(OPEN_ROULETTE);
    }
}
