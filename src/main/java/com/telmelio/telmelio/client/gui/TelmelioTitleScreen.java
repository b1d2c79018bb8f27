/*
 * Title screen that records the mouse position each frame, then after drawing the panorama
 * collects the bounds of visible widgets as obstacles and has MenuSlots draw around them and the
 * credits text. Clicks go to the normal title widgets first; only unhandled ones reach the slots.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.compat.InputCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Title screen that draws the menu slots over the panorama, avoiding visible widgets. */
public class TelmelioTitleScreen extends TitleScreen {

    private final MenuSlots slots = new MenuSlots();
    /**
     * Cached in extractRenderState because extractPanorama receives no mouse coordinates.
     */
    private int mouseX, mouseY;

    public TelmelioTitleScreen() { super(false); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        mouseX = mx;
        mouseY = my;
        super.extractRenderState(g, mx, my, partial);
    }

    @Override
    protected void extractPanorama(GuiGraphicsExtractor g, float partial) {
        super.extractPanorama(g, partial);

        // X where the right-aligned credits text begins, 2 px from the edge.
        int creditsLeft = width - font.width(Component.translatable("title.credits")) - 2;
        List<int[]> obstacles = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && widget.visible
                && widget.getY() < height - 12) {
                obstacles.add(new int[]{widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()});
            }
        }

        slots.render(g, width, height, creditsLeft, obstacles, mouseX, mouseY);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (super.mouseClicked(InputCompat.mouse(mx, my, button), false)) return true;
        // Button 1 goes to slots.click, button 3 only to slots.hit, and any other button returns
        // false.
        return button == 1 ? slots.click(mx, my) : button == 3 && slots.hit(mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Funnels the event form into the coordinate overload so both share the same widget-first
        // order.
        return mouseClicked(event.x(), event.y(), event.button());
    }
}
