package com.telmelio.telmelio.client.event;

import com.telmelio.telmelio.client.gui.TelmelioTitleScreen;
import com.telmelio.telmelio.client.gui.MainMenuToggle;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.config.TelmelioConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Telmelio's look on the vanilla main menu: replaces the title screen with Telmelio's own unless
 * that is turned off in the config or a known menu/splash mod is installed, and adds the
 * YouTube mode switch.
 */
@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public final class MenuEvents {

    /** Menu/splash mods Telmelio would clash with. If any of these is loaded, Telmelio keeps its hands off. */
    private static final String[] MENU_MODS = {
            "fancymenu", "custommainmenu", "custom_main_menu", "customsplashscreen",
            "mainmenu", "menuworlds", "titlescreenmod", "custom_title_screen", "betterloadingscreen"
    };

    /**
     * Null until first asked; the mod list does not change while the game runs, so the result is
     * cached.
     */
    private static Boolean conflicting;

    private MenuEvents() {}

    public static boolean conflicting() {
        if (conflicting == null) {
            boolean found = false;
            for (String id : MENU_MODS)
                if (ModList.get() != null && ModList.get().isLoaded(id)) { found = true; break; }
            conflicting = found;
        }
        return conflicting;
    }

    private static boolean enabled() {
        return TelmelioConfig.customBackground() && !conflicting();
    }

    /** Swap in the Telmelio title screen whenever the stock title screen is about to open. */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening e) {
        if (!enabled()) return;
        Screen next = e.getNewScreen();
        // Only the exact vanilla class is swapped. TelmelioTitleScreen is not TitleScreen itself, so
        // opening it does not trigger this handler again; a subclass of TitleScreen would still be
        // caught by this check if the check matched subclasses.
        if (next == null || next.getClass() != TitleScreen.class) return;   // exact type so we never recurse
        e.setNewScreen(new TelmelioTitleScreen());
    }

    /** YouTube mode switch on the main menu, top-right corner. */
    @SubscribeEvent
    public static void ytMainInit(ScreenEvent.Init.Post post) {
        // Subclasses match here, so the switch also appears on Telmelio's own title screen when that
        // replaces the stock one.
        if (!(post.getScreen() instanceof TitleScreen s)) return;
        post.addListener(Button.builder(Component.literal(MainMenuToggle.label()), b -> {
                    YouTubeMode.toggle();
                    // The label is read again after toggling so the button shows the new state.
                    b.setMessage(Component.literal(MainMenuToggle.label()));
                })
                .bounds(Math.max(4, s.width - 166), 6, 160, 22).build());
    }

    @SubscribeEvent
    public static void ytMainRender(ScreenEvent.Render.Post post) {
        if (!(post.getScreen() instanceof TitleScreen s)) return;
        MainMenuToggle.draw(post.getGuiGraphics(), s.width, post.getMouseX(), post.getMouseY());
    }
}
