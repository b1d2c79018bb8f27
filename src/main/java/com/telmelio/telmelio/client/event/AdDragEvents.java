/*
 * Routes mouse presses, drags and releases on the chat screen to AdLayout, and cancels each event
 * that AdLayout reports as handled so the chat screen does not also act on it. Press and drag are
 * only passed on while the chat screen is open. Release is passed on from any screen, and a
 * closing screen always forces a release. None of the mouse handlers does anything while YouTube
 * mode is on.
 */
package com.telmelio.telmelio.client.event;

import com.telmelio.telmelio.client.data.AdLayout;
import com.telmelio.telmelio.client.youtube.YouTubeMode;

import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public class AdDragEvents {

    @SubscribeEvent public static void onPress(ScreenEvent.MouseButtonPressed.Pre e) {
        if (YouTubeMode.enabled()) return;
        if (!(e.getScreen() instanceof ChatScreen)) return;
        if (AdLayout.press(e.getMouseX(), e.getMouseY(), e.getButton())) e.setCanceled(true);
    }

    @SubscribeEvent public static void onDrag(ScreenEvent.MouseDragged.Pre e) {
        if (YouTubeMode.enabled()) return;
        if (!(e.getScreen() instanceof ChatScreen)) return;
        if (AdLayout.move(e.getMouseX(), e.getMouseY())) e.setCanceled(true);
    }

    @SubscribeEvent public static void onRelease(ScreenEvent.MouseButtonReleased.Pre e) {
        if (YouTubeMode.enabled()) return;
        // Unlike press and drag, this has no chat-screen check, so a release ends a drag whichever
        // screen is showing.
        if (AdLayout.release()) e.setCanceled(true);
    }

    /**
     * Runs even in YouTube mode and ignores the result, so no press stays pending after any screen
     * closes.
     */
    @SubscribeEvent public static void onClose(ScreenEvent.Closing e) { AdLayout.release(); }
}
