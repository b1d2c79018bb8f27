package com.telmelio.telmelio.client.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the HUD banners go: the rectangles drawn this frame (so later banners move past earlier ones) and
 * the positions the player dragged them to with the chat open, kept as fractions 0..1 of the free space.
 */
public final class AdLayout {
    /**
     * Insertion order is draw order, so place() and press() test banners in the order they were
     * drawn this frame. press() takes the earliest-drawn banner under the cursor.
     */
    private static final Map<Integer, int[]> RECTS = new LinkedHashMap<>();
    private static final Map<Integer, float[]> SAVED = new HashMap<>();
    /**
     * drag is the brand being dragged, or -1 when none. screenW and screenH come from the last
     * place() call and are read by move().
     */
    private static int drag = -1, dx, dy, screenW, screenH;

    private AdLayout() {}

    public static void clearRects() { RECTS.clear(); }

    public static float[] get(int brand) { return SAVED.get(brand); }

    public static void rect(int brand, int x, int y, int w, int h) { RECTS.put(brand, new int[]{x, y, w, h}); }

    public static int dragging() { return drag; }

    /** Keeps the banner on screen and moves it down (or up, at the bottom) past banners already placed. */
    public static int[] place(int brand, int x, int y, int w, int h, int sw, int sh) {
        screenW = sw;
        screenH = sh;
        x = Math.max(0, Math.min(x, sw - w));
        y = Math.max(0, Math.min(y, sh - h));
        // There is at most one move per placed banner, so the loop ends even when the banners
        // cannot all fit without overlap.
        for (int tries = 0; tries < RECTS.size(); tries++) {
            int[] hit = null;
            for (Map.Entry<Integer, int[]> e : RECTS.entrySet()) {
                int[] r = e.getValue();
                // This is an overlap test on half-open rectangles. A banner's own entry is skipped
                // so it never pushes itself.
                if (e.getKey() != brand && x < r[0] + r[2] && r[0] < x + w && y < r[1] + r[3] && r[1] < y + h) { hit = r; break; }
            }
            if (hit == null) break;
            // The banner goes 3 px below the banner it hit, or above it when that would run off
            // the bottom. Example: hit at y=10 with h=20 puts a 15 px banner at y=33 on a 200 px
            // screen.
            y = hit[1] + hit[3] + 3 + h <= sh ? hit[1] + hit[3] + 3 : Math.max(0, hit[1] - h - 3);
        }
        return new int[]{x, y};
    }

    /** A primary press on a banner starts dragging it; a secondary press returns it to its anchor. */
    public static boolean press(double mx, double my, int button) {
        // Only buttons 1 and 3 are handled: 3 drops the saved position, 1 starts a drag. Other
        // buttons fall through.
        if (button != 1 && button != 3) return false;
        for (Map.Entry<Integer, int[]> e : RECTS.entrySet()) {
            int[] r = e.getValue();
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                if (button == 3) { SAVED.remove(e.getKey()); return true; }
                drag = e.getKey();
                dx = (int) mx - r[0];
                dy = (int) my - r[1];
                return true;
            }
        }
        return false;
    }

    public static boolean move(double mx, double my) {
        // With no drag, get(-1) is null and the move is not consumed.
        int[] r = RECTS.get(drag);
        if (r == null) return false;
        // The position is stored as a fraction of the free space. Example: screen 400, banner 100,
        // cursor 160 with grab offset 10 gives 150/300 = 0.5. Math.max(1, ...) avoids dividing by
        // zero when the banner fills the screen.
        float fx = ((float) mx - dx) / Math.max(1, screenW - r[2]), fy = ((float) my - dy) / Math.max(1, screenH - r[3]);
        SAVED.put(drag, new float[]{Math.max(0, Math.min(1, fx)), Math.max(0, Math.min(1, fy))});
        return true;
    }

    public static boolean release() {
        // Returns whether a drag actually ended.
        if (drag < 0) return false;
        drag = -1;
        return true;
    }
}
