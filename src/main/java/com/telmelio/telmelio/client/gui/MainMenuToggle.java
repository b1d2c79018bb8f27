/*
 * Draws a 160x22 switch in the top right of the title screen showing whether YouTube mode is on,
 * with a hover tint, a coloured underline and a sliding knob. `draw` only paints and handles no
 * clicks. `label` builds the matching text.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.value.Tr;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Title-screen switch for YouTube mode. */
public final class MainMenuToggle {
    public static String label() {
        return "YouTube Mode: " + Tr.t(YouTubeMode.enabled() ? "ON" : "OFF");
    }

    public static void draw(GuiGraphicsExtractor g, int width, int mouseX, int mouseY) {
        // Keeps 6 px from the right edge but at least 4 px from the left. For example, width 400
        // puts it at x 234.
        int x = Math.max(4, width - 166);
        int y = 6;
        boolean on = YouTubeMode.enabled();
        boolean hover = mouseX >= x && mouseX < x + 160 && mouseY >= y && mouseY < y + 22;
        g.fill(x, y, x + 160, y + 22, hover ? 0xff303049 : 0xff202034);
        g.fill(x, y + 21, x + 160, y + 22, on ? 0xff44aaff : 0xff777788);
        g.text(Minecraft.getInstance().font, "YouTube Mode:", x + 6, y + 7, 0xffffffff, false);
        int sw = x + 123;
        g.fill(sw, y + 5, sw + 31, y + 17, on ? 0xff168cf4 : 0xff555566);
        // The knob sits at the right end of the track when on and at the left when off.
        int knob = on ? sw + 19 : sw + 2;
        g.fill(knob, y + 7, knob + 10, y + 15, 0xffffffff);
        // Any error text is drawn below the switch at the left edge.
        if (!YouTubeMode.error().isEmpty()) {
            g.text(Minecraft.getInstance().font, Tr.t(YouTubeMode.error()), 4, y + 26, 0xffff7777, false);
        }
    }
}
