// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The in-game GUI: holds the open screen and the HUD. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft mc;
    private Screen screen;

    public Gui(Minecraft mc) { this.mc = mc; }

    public Screen screen() { return screen; }

    /** Closes the open screen (Closing event, removed()) and opens the next one (Opening event may swap it). */
    public void setScreen(Screen next) {
        // Null stays null; Minecraft opens the title screen when no world is loaded.
        if (next != null) {
            ScreenEvent.Opening e = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (e.isCanceled()) return;
            next = e.getNewScreen();
        }
        Screen old = screen;
        if (old != null) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = next;
        if (next != null) next.init(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    public static final class Hud {
        public boolean isHidden() { return false; }
    }
}
