/*
 * Client-only hooks: the roulette keybind opens or restores the roulette screen, a client command
 * is registered, and on disconnect every client-side cache for the world is reset.
 */
package com.telmelio.telmelio.common.event;

import com.telmelio.telmelio.client.command.GodCommand;
import com.telmelio.telmelio.client.data.ClientAds;
import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.ClientSkins;
import com.telmelio.telmelio.client.gui.RouletteScreen;
import com.telmelio.telmelio.client.keybind.ModKeybinds;
import com.telmelio.telmelio.common.config.RouletteChances;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public class ModEvents {

    // While playing with no screen open, the roulette key restores a minimized roulette screen or opens a new one for the held item.
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // consumeClick is called before the player and screen checks, so a press made while a
        // screen is open is used up and dropped rather than kept for later.
        if (!ModKeybinds.OPEN_ROULETTE.consumeClick()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return;
        // A minimized screen takes priority, so the currently held item is ignored whenever one
        // exists.
        if (RouletteScreen.minimized() != null) {
            RouletteScreen.restoreMinimized();
            return;
        }
        ItemStack held = mc.player.getMainHandItem();
        // The screen gets a copy, so it keeps a snapshot of the hand stack and does not hold the
        // live stack the player may change.
        mc.gui.setScreen(new RouletteScreen(held.copy()));
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        GodCommand.register(event.getDispatcher());
    }

    // Clear the client-side state of this world so it doesn't carry into the next one.
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RouletteScreen.clearMinimized();
        ClientAds.clear();
        ClientSkins.clear();
        ClientExtra.clear();
        RouletteChances.reset();
        ClientCoins.reset();
    }
}
