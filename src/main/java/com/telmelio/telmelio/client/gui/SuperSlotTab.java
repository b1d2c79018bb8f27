/*
 * Adapts SuperSlotView to the roulette screen's tab interface: each GuiTab callback is forwarded
 * to the view, and the view calls back through the Host methods for layout, coins and effects. The
 * coin balance comes from ClientCoins, which the view can hold and release through this adapter.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.slot.client.SuperSlotView;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** Адаптер SuperSlotView к вкладке экрана рулетки. */
final class SuperSlotTab extends GuiTab implements SuperSlotView.Host {
    private final RouletteScreen s;
    private final SuperSlotView view = new SuperSlotView(this);

    SuperSlotTab(RouletteScreen screen) { s = screen; }

    @Override void init(Consumer<AbstractWidget> add) {
        view.initWidgets(add);
    }

    @Override void setVisible(boolean visible) { view.setVisible(visible); }
    @Override void tick() { view.tick(); }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        view.render(gfx, mx, my, t, pt);
    }

    @Override void enter() { view.enter(); }
    @Override boolean busy() { return view.busy(); }
    @Override String miniLabel() { return view.miniLabel(); }

    @Override
    void renderTop(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        view.renderTop(gfx, mx, my);
    }

    /**
     * A plain click reaches the view with button code 1, while clickButton passes the real button.
     */
    @Override boolean click(double mx, double my) { return view.click(mx, my, 1); }

    @Override
    boolean clickButton(double mx, double my, int button) {
        return view.click(mx, my, button);
    }

    @Override boolean escape() { return view.escape(); }

    @Override
    List<Component> tooltip(int mx, int my) { return view.tooltip(mx, my); }

    /**
     * Not an override; onEnter goes through the same view.key path with key code 40.
     */
    boolean key(int keyCode) { return view.key(keyCode); }
    @Override boolean scroll(double mx, double my, double dy) { return view.scroll(mx, my, dy); }
    @Override boolean onEnter() { return view.key(40); }

    /**
     * The Host getters read the screen's fields on every call, so the view always follows the
     * screen's current layout.
     */
    @Override public int px() { return s.px; }
    @Override public int py() { return s.py; }
    @Override public int cx() { return s.cx; }
    @Override public int btnY() { return s.btnY(); }
    @Override public long coins() { return ClientCoins.get(); }
    @Override public void hold() { ClientCoins.hold(); }
    @Override public void release() { ClientCoins.release(); }
    @Override public void fx(int color, int ticks) { s.slotFx(color, ticks); }
}
