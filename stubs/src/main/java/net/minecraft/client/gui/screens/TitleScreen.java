// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The main menu; the panorama is not drawn. */
public class TitleScreen extends Screen {
    public TitleScreen(boolean fading) { super(Component.literal("Title")); }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) { extractPanorama(g, pt); }

    protected void extractPanorama(GuiGraphicsExtractor g, float pt) {}
}
