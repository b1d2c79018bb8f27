package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.compat.GuiCompat;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A tab in the GUI shell: paints its surface and answers input; widgets are (re)created
 *  via {@code init}. */
abstract class GuiTab {
    /* ===== static helpers every tab shares ===== */

    /** Draw a string shrunk to fit {@code maxW} starting at x (same call shape as drawString).
     *  Scales down to 0.7 at most, then elides. */
    static void fit(GuiGraphicsExtractor g, Font f, String s, int x, int y, int maxW, int col, boolean shadow) {
        int w = f.width(s);
        // A maxW of 0 or less disables fitting and draws the text at full size.
        if (w <= maxW || maxW <= 0) { g.text(f, s, x, y, col, shadow); return; }
        // The scale is clamped at 0.7. Example: text 200 px wide with maxW 100 gives a wanted 0.5,
        // clamped to 0.7. At 0.7 it occupies 140 px, so the text is also cut to about 100/0.7 ≈
        // 142 px of unscaled width minus the ellipsis.
        float sc = Math.max(0.7f, (float) maxW / w);
        String str = w * sc <= maxW ? s : f.plainSubstrByWidth(s, (int) (maxW / sc) - f.width("…")) + "…";
        g.pose().pushMatrix();
        // Scaling about the top edge would raise the text. With a 9 px line, the shift down is
        // (1-sc)*4.5, half the height lost.
        GuiCompat.translate(g, x, y + (1f - sc) * 4.5f, 0);                    // drop so the baseline stays put
        g.pose().scale(sc, sc);
        g.text(f, str, 0, 0, col, shadow);
        g.pose().popMatrix();
    }

    /** Centered fit version. */
    static void fitC(GuiGraphicsExtractor g, Font f, String s, int cx, int y, int maxW, int col) {
        int w = f.width(s);
        if (w <= maxW) { g.centeredText(f, s, cx, y, col); return; }
        float sc = Math.max(0.7f, (float) maxW / w);
        // vis is the on-screen width after fit(), so cx - vis/2 centres what is actually drawn.
        // For elided text that is maxW.
        int vis = (int) Math.min(w * sc, maxW);
        fit(g, f, s, cx - vis / 2, y, maxW, col, true);
    }

    /** Truncate to fit maxW (for where a fitted scale would fight a layout). */
    static String ell(Font f, String s, int maxW) {
        if (f.width(s) <= maxW) return s;
        // The max(0, …) guard keeps a tiny maxW from passing a negative width. The result is at
        // least the ellipsis.
        return f.plainSubstrByWidth(s, Math.max(0, maxW - f.width("…"))).stripTrailing() + "…";
    }

    /** Width a string will really occupy after fit. */
    static int fitW(Font f, String s, int maxW) { return Math.min(f.width(s), maxW); }

    /** Wraps a string to {@code maxW}, at most {@code maxLines} lines; the last line takes the
     *  remainder, fitted. A fixed 9px line step — never shrinks, so rows under it don't drift.
     *  Returns the block height in px. */
    static int wrap(GuiGraphicsExtractor g, Font f, String s, int x, int y, int maxW, int maxLines, int col, boolean shadow) {
        List<FormattedCharSequence> lines = f.split(Component.literal(s), maxW);
        int n = Math.min(lines.size(), maxLines);
        for (int i = 0; i < n; i++) {
            // Only when more lines exist than allowed does the last visible line gather all
            // remaining lines, re-joined with spaces. fit() then shrinks or elides that text.
            if (i == n - 1 && lines.size() > n) {   // last visible line: join the remainder, then elide
                StringBuilder rest = new StringBuilder();
                for (int j = i; j < lines.size(); j++) {
                    StringBuilder sb = new StringBuilder();
                    lines.get(j).accept((idx, st, cp) -> { sb.appendCodePoint(cp); return true; });
                    rest.append(j > i ? " " : "").append(sb);
                }
                fit(g, f, rest.toString(), x, y + i * 9, maxW, col, shadow);
            } else {
                g.text(f, lines.get(i), x, y + i * 9, col, shadow);
            }
        }
        // Height counts drawn lines only, so an empty string returns 0.
        return n * 9;
    }

    /** Centered wrap: SHRINKS the glyphs first — never below about 0.66x — before clipping
     *  lines, so the box is used instead of dropping words. x = centre, y = top, maxH = the
     *  height it may occupy. */
    static void wrapC(GuiGraphicsExtractor g, Font f, String s, int cx, int y, int maxW, int maxH, int col) {
        if (s == null || s.isEmpty()) return;
        float sc = 1f;
        List<FormattedCharSequence> lines = f.split(Component.literal(s), maxW);
        // Each 0.05 step re-splits at a wider width (maxW/sc), so the text takes fewer lines at
        // the smaller size. The loop stops once the block fits within maxH+1 or the scale reaches
        // about 0.65.
        while (lines.size() * 10 * sc > maxH + 1 && sc > 0.66f) {
            sc -= 0.05f;
            lines = f.split(Component.literal(s), (int) (maxW / sc));
        }
        // At least one line is always drawn, even when maxH is smaller than one scaled line.
        int maxLines = Math.max(1, (int) ((maxH + 1) / (10f * sc)));
        g.pose().pushMatrix();
        GuiCompat.translate(g, cx, y, 0);
        g.pose().scale(sc, sc);
        int n = Math.min(lines.size(), maxLines);
        for (int i = 0; i < n; i++) {
            FormattedCharSequence ln = lines.get(i);
            if (i == n - 1 && lines.size() > n) {
                // last visible line: elided in the font's own terms
                StringBuilder sb = new StringBuilder();
                ln.accept((idx, st, cp) -> { sb.appendCodePoint(cp); return true; });
                // The width is in unscaled font units (maxW/sc) because the pose is already
                // scaled.
                String cut = f.plainSubstrByWidth(sb.toString(), (int) (maxW / sc) - f.width("…")).stripTrailing() + "…";
                g.centeredText(f, cut, 0, i * 10, col);
            } else {
                g.centeredText(f, ln, 0, i * 10, col);
            }
        }
        g.pose().popMatrix();
    }

    /* ===== lifecycle ===== */

    /** (Re)place the tab's widgets. */
    abstract void init(Consumer<AbstractWidget> adder);

    /** Show or hide the tab's widgets. */
    abstract void setVisible(boolean v);

    /** Per-tick update. */
    void tick() {}

    /** Paint the surface. */
    abstract void render(GuiGraphicsExtractor gfx, int mx, int my, float sc, float partialTick);

    /** Paint AFTER widgets — overlays that must cover them. */
    void renderTop(GuiGraphicsExtractor g, int mx, int my, float sc, float pt) {}

    /** Tab re-selected. */
    void enter() {}

    /** True while an interaction owns the GUI. */
    boolean busy() { return false; }

    /** Whether an explicit "skip this" action is offered. */
    boolean skippable() { return false; }

    /** Suppress the shell's Quit button for this tab. */
    boolean hideQuit() { return false; }

    /** Perform {@link #skippable()}'s action. */
    void skip() {}

    /** Short label (null = full label). */
    String miniLabel() { return null; }

    /* ===== input ===== */

    boolean click(double mx, double my) { return false; }

    /** Raw mouse-button click; by default button 1 goes to {@link #click}. */
    boolean clickButton(double mx, double my, int btn) { return btn == 1 && click(mx, my); }

    /** Drag at a point. Return true for the started gesture to own the stream. */
    boolean dragAt(double mx, double my, int btn) { return false; }
    boolean scroll(double mx, double my, double dy) { return false; }

    /** Drag stream; true if this tab consumed it. */
    boolean drag(double dy) { return false; }

    /** Drag ended. */
    void release() {}

    /** Esc: close an open inner layer. false = not handled here. */
    boolean escape() { return false; }

    /** Enter. false = the key is NOT consumed here and falls through. */
    boolean onEnter() { return false; }

    /** A tooltip for hovering (null = none). */
    List<Component> tooltip(int mx, int my) { return null; }
}
