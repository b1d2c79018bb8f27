// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import standin.Game;

/** The game menu (Esc in game): back to the game, or disconnect to the title screen. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.literal("Game Menu")); }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose()).bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Disconnect"), b -> {
            Game.leave();
            minecraft.gui.setScreen(new TitleScreen(false));
        }).bounds(width / 2 - 102, height / 4 + 48, 204, 20).build());
    }
}
