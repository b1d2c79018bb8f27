/*
 * Fills a polygon, given as flat x,y pairs, one pixel row at a time: each row is sampled at its
 * center, edge crossings are found there, and the span from the leftmost to the rightmost crossing
 * is filled with one-row fills.
 */
package com.telmelio.telmelio.compat;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Scanline polygon fill built on single-row GUI fills. */
public final class GuiShapes {
    private GuiShapes() {}
    public static void polygon(GuiGraphicsExtractor g, float[] p, int color) {
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int i = 1; i < p.length; i += 2) {
            minY = Math.min(minY, p[i]);
            maxY = Math.max(maxY, p[i]);
        }
        // Rows run from floor of the lowest y up to, but not including, ceil of the highest.
        for (int y = (int) Math.floor(minY); y < (int) Math.ceil(maxY); y++) {
            float py = y + 0.5f;
            float left = Float.POSITIVE_INFINITY, right = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < p.length; i += 2) {
                // Wraps to the first vertex so the closing edge is tested too.
                int j = (i + 2) % p.length;
                float y1 = p[i + 1], y2 = p[j + 1];
                // The half-open test counts each crossing once and skips horizontal edges, which
                // also avoids dividing by zero.
                if ((y1 <= py && y2 > py) || (y2 <= py && y1 > py)) {
                    float x = p[i] + (py - y1) * (p[j] - p[i]) / (y2 - y1);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            if (right > left) {
                // A pixel is filled when its center lies inside the span, e.g. left 2.7 gives x0
                // 3.
                int x0 = (int) Math.ceil(left - 0.5f), x1 = (int) Math.ceil(right - 0.5f);
                if (x1 > x0) g.fill(x0, y, x1, y + 1, color);
            }
        }
    }
}
