// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a link is opened. No browser here: "Open" only prints the link; "Copy" puts it on the clipboard. */
public class ConfirmLinkScreen extends Screen {
    private final Screen last;
    private final URI uri;

    private ConfirmLinkScreen(Screen last, URI uri) {
        super(Component.literal("Open link?"));
        this.last = last;
        this.uri = uri;
    }

    public static void confirmLinkNow(Screen last, URI uri) { last.minecraft.gui.setScreen(new ConfirmLinkScreen(last, uri)); }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Open"), b -> { System.out.println("[link] " + uri); onClose(); })
                .bounds(width / 2 - 154, height / 2 + 10, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Copy"), b -> { minecraft.keyboardHandler.setClipboard(uri.toString()); onClose(); })
                .bounds(width / 2 - 50, height / 2 + 10, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 + 54, height / 2 + 10, 100, 20).build());
    }

    @Override public void onClose() { minecraft.gui.setScreen(last); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        g.centeredText(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
        g.centeredText(font, uri.toString(), width / 2, height / 2 - 15, 0xFFA0A0FF);
    }
}
