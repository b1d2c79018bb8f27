// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** A widget with bounds, a label, visibility, activity, hover and focus. */
public abstract class AbstractWidget implements GuiEventListener {
    public boolean active = true, visible = true;
    protected int width, height;
    protected boolean isHovered;
    private int x, y;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    /** Widgets are drawn opaque here. */
    public void setAlpha(float alpha) {}
    public boolean isHoveredOrFocused() { return isHovered || focused; }

    @Override public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (!visible) return;
        // Hover ignores the scissor in this stub, whereas the game also requires the mouse to be
        // inside the current scissor area, so a widget scrolled out of view is not hovered there.
        isHovered = mx >= x && my >= y && mx < x + width && my < y + height;
        extractWidgetRenderState(g, mx, my, pt);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt);

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public void playDownSound(SoundManager sm) { sm.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f, 1f)); }

    /** What the frame printout shows for this widget. */
    public String describe() { return message.getString(); }
}
