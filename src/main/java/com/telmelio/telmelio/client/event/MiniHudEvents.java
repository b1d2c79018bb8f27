/*
 * Drives the Telmelio HUD overlays. Each client tick advances the roulette mini display, god and
 * donate timers, counts down the toast and then syncs the roulette with YouTube mode. Each GUI
 * frame draws the ad art, roulette mini display, roulette toast and donate toast in that order.
 */
package com.telmelio.telmelio.client.event;

import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.DonateClient;
import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.client.gui.AdArt;
import com.telmelio.telmelio.client.gui.DonateToast;
import com.telmelio.telmelio.client.gui.RouletteScreen;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Draws the Telmelio HUD overlays each frame and drives their timers off client ticks.
 */
@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public class MiniHudEvents {

    /** Advance the client-side timers and count down the toast. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        RouletteScreen.miniTick();
        GodClient.tick();
        DonateClient.tick();
        // Counts down to zero and stops there, so it never goes negative.
        if (ClientExtra.toastTicks > 0) ClientExtra.toastTicks--;
        // Runs after the timers above have advanced on this tick.
        RouletteScreen.ytSync();
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post e) {
        // Calls run in this order, so later overlays are drawn over earlier ones.
        AdArt.renderHud(e.getGuiGraphics());
        RouletteScreen.renderMini(e.getGuiGraphics());
        RouletteScreen.renderToast(e.getGuiGraphics());
        // The donate toast is hidden while the roulette screen is open.
        if (!(Minecraft.getInstance().gui.screen() instanceof RouletteScreen))
            DonateToast.render(e.getGuiGraphics());
    }
}
