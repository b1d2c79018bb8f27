// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import standin.Game;
import standin.Loader;

/** The main menu: Singleplayer joins the world, Mods opens the mod's config screen; the panorama is not drawn. */
public class TitleScreen extends Screen {
    /**
     * fading is ignored here; Minecraft fades the menu in when it is true.
     */
    public TitleScreen(boolean fading) { super(Component.literal("Title")); }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> {
            minecraft.gui.setScreen(null);
            Game.join();
        }).bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
        Loader.container().getCustomExtension(IConfigScreenFactory.class).ifPresent(f -> addRenderableWidget(
                Button.builder(Component.literal("Mods"), b -> minecraft.gui.setScreen(f.createScreen(Loader.container(), this)))
                        .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build()));
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) { extractPanorama(g, pt); }

    protected void extractPanorama(GuiGraphicsExtractor g, float pt) {}

    /** The main menu stays on Esc: there is nothing behind it. */
    @Override public boolean shouldCloseOnEsc() { return false; }
}
