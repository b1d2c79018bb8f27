/*
 * Draws a small corner button and, once it is clicked, a modal panel listing recent donations and
 * top donors, with currency, alert and donate controls; nothing is drawn or handled while
 * YouTubeMode is enabled. render is the per-frame entry point: it stores the owning RouletteScreen
 * for sounds and link dialogs, then draws either the open panel or the resting button with its
 * proximity-triggered pixel face, easing its animation values through the screen's smooth helper.
 * click opens the panel only when the button is nearly fully shown and hit. After that, panelClick
 * and panelScroll handle input, and close clears the shared DonateClient.panelOpen flag that click
 * sets. All rectangles are recomputed from screen width and height on every call, so drawing and
 * hit tests stay in agreement.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.DonateClient;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.net.URI;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.util.Mth;

/**
 * "DONATE" button drawn in the screen's bottom-right corner (hidden in
 * YouTube mode). When the cursor comes near, a small pixel face wobbles up
 * above it. Clicking it opens a centered panel with recent donations, top
 * donors, currency and alert toggles, and a link to the donation page.
 */
final class DonateButton {

    /**
     * Opened through ConfirmLinkScreen in panelClick, so the player confirms before leaving the
     * game.
     */
    static final String URL = "https://www.donationalerts.com/r/sample_streamer";

    /**
     * The panel is centered by px/py, e.g. a 480-wide screen gives px = (480 - 330) / 2 = 75.
     */
    private static final int PW = 330, PH = 214;     // panel size
    /**
     * ROW is the list line height; W and H size the resting button, which sits MARGIN from the
     * right and bottom edges, e.g. sw = 480 gives x = 480 - 64 - 6 = 410.
     */
    private static final int ROW = 12, W = 64, H = 18, MARGIN = 6;

    // pixel face: '#'=outline, 'y'=fill, 'o'=eye, 'm'=mouth, 'c'=cheek
    private static final String[] FACE = {
            "...#####...",
            "..#yyyyy#..",
            ".#yyyyyyy#.",
            "#yyoyyyoyy#",
            "#yyoyyyoyy#",
            "#yyyyyyyyy#",
            "#cymyyymyc#",
            "#yyymmmyyy#",
            ".#yyyyyyy#.",
            "..#yyyyy#..",
            "...#####..."};

    /**
     * near is the smoothed 0..1 cursor proximity that drives the face's alpha; wobble is an
     * ever-growing sine phase for the face's bob.
     */
    private float near, wobble;
    private boolean open;
    /**
     * show is the button's smoothed visibility (0..1); openT is the panel's opening progress,
     * reset to 0 by click so the slide-in replays.
     */
    private float show, openT;
    /**
     * Index of the first recent donation shown; clamped both on scroll and on every panel frame,
     * because the list can shrink.
     */
    private int scroll;
    /**
     * Captured on each render; null before the first render, hence the null checks before sfx.
     */
    private RouletteScreen scr;

    boolean isOpen() {
        // no donate panel during YouTube mode
        if (YouTubeMode.enabled()) return false;
        return open;
    }

    /** Close the panel (no-op if already closed). */
    void close() {
        if (!open) return;
        open = false;
        // Clearing the shared flag mirrors click, which sets it when opening.
        DonateClient.panelOpen = false;
        if (scr != null) scr.sfx("ui_tab", 0.6f, 0.8f);
    }

    private int px(int sw) { return (sw - PW) / 2; }

    private int py(int sh) { return (sh - PH) / 2; }

    private int x(int sw) { return sw - W - MARGIN; }

    private int y(int sh) { return sh - H - MARGIN; }

    /**
     * Half-open bounds: a point at exactly x(sw) + W or y(sh) + H counts as outside.
     */
    boolean over(double mx, double my, int sw, int sh) {
        return mx >= x(sw) && mx < x(sw) + W && my >= y(sh) && my < y(sh) + H;
    }

    boolean click(double mx, double my, int sw, int sh) {
        if (YouTubeMode.enabled()) return false;
        // Requiring show >= 0.9 ignores clicks while the button is hidden or still fading in or
        // out.
        if (show < 0.9f || !over(mx, my, sw, sh)) return false;
        open = true;
        openT = 0f;
        scroll = 0;
        DonateClient.panelOpen = true;
        // Asks for fresh data at the moment the panel opens.
        DonateClient.refreshNow();
        if (scr != null) scr.sfx("ui_pop", 0.8f, 1.1f);
        return true;
    }

    /**
     * Scales only the alpha byte and keeps RGB, e.g. 0xAA1F1A44 with k = 0.5 gives alpha 170 → 85,
     * i.e. 0x551F1A44; callers pass k in 0..1.
     */
    private static int fade(int argb, float k) {
        return (Math.round((argb >>> 24) * k) << 24) | (argb & 0xFFFFFF);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ───────── panel ──────────

    // control button rectangles: x, y, width, height
    private int[] btnCur(int x, int y) { return new int[]{x + 10, y + PH - 28, 92, 18}; }

    private int[] btnAlert(int x, int y) { return new int[]{x + 108, y + PH - 28, 92, 18}; }

    /**
     * The donate button is taller than the two toggles and right-aligned 10px inside the panel;
     * the close box sits in the title bar's top-right corner.
     */
    private int[] btnDonate(int x, int y) { return new int[]{x + PW - 120, y + PH - 30, 110, 22}; }

    private int[] btnClose(int x, int y) { return new int[]{x + PW - 18, y + 5, 13, 13}; }

    private static boolean in(double mx, double my, int[] b) {
        return in(mx, my, b[0], b[1], b[2], b[3]);
    }

    /**
     * Only button index 1 is acted on; other buttons return without effect.
     */
    void panelClick(double mx, double my, int button, int sw, int sh) {
        if (YouTubeMode.enabled()) return;
        int x = px(sw), y = py(sh);
        if (button != 1) return;
        // Closing is tested first, so a click on × never also triggers another control, and any
        // click outside the panel dismisses it.
        if (!in(mx, my, x, y, PW, PH) || in(mx, my, btnClose(x, y))) {
            close();
            return;
        }
        if (in(mx, my, btnCur(x, y))) {
            DonateClient.nextCurrency();
            if (scr != null) scr.sfx("ui_hover", 0.6f, 1.2f);
        } else if (in(mx, my, btnAlert(x, y))) {
            DonateClient.toggleAlerts();
            if (scr != null) scr.sfx("ui_hover", 0.6f, 1.0f);
        } else if (in(mx, my, btnDonate(x, y))) {
            // scr is passed as the parent screen of the confirmation dialog.
            ConfirmLinkScreen.confirmLinkNow(scr, URI.create(URL));
            if (scr != null) scr.sfx("ui_pop", 0.8f, 1.3f);
        }
    }

    void panelScroll(double scrollY) {
        if (YouTubeMode.enabled()) return;
        // The largest first index that still fills the view, e.g. 20 entries with 11 visible rows
        // gives max 9.
        int max = Math.max(0, DonateClient.recent().size() - visibleRows());
        // Each wheel event moves exactly one row whatever its magnitude; positive scrollY (wheel
        // up) moves toward the top of the list.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, max);
    }

    /**
     * Integer division: (214 - 30 - 34 - 8) / 12 = 142 / 12 = 11 rows.
     */
    private static int visibleRows() {
        // recent column height, minus the control-button bar at the bottom
        return (PH - 30 - 34 - 8) / ROW;
    }

    /**
     * t is in epoch seconds, as it is compared with currentTimeMillis / 1000; t <= 0 yields an
     * empty label, and future times clamp to 0 and read as "now", e.g. 7300s ago → 7300 / 3600 =
     * 2h.
     */
    private static String ago(long t) {
        if (t <= 0) return "";
        long s = Math.max(0, System.currentTimeMillis() / 1000 - t);
        if (s < 60) return Tr.t("now");
        if (s < 3600) return Tr.t("%sm", s / 60);
        if (s < 86400) return Tr.t("%sh", s / 3600);
        return Tr.t("%sd", s / 86400);
    }

    /** a small button: vertical-gradient fill + 1px frame, brightens on hover */
    private void fancyBtn(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                          int[] b, String label, int rgb, int mx, int my) {
        boolean hot = in(mx, my, b);
        // rgb is a 24-bit colour; alpha is forced opaque here.
        int top = 0xFF000000 | (hot ? brighten(rgb) : rgb);
        int bot = 0xFF000000 | darken(rgb);
        g.fillGradient(b[0], b[1], b[0] + b[2], b[1] + b[3], top, bot);
        RouletteScreen.border(g, b[0], b[1], b[2], b[3], 1,
                hot ? 0xFFFFFFFF : 0xFF000000 | darken(darken(rgb)));
        g.centeredText(font, label, b[0] + b[2] / 2, b[1] + (b[3] - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Adds 40 to each channel, capped at 255, e.g. 0x4455AA → 0x6C7DD2.
     */
    private static int brighten(int c) {
        int r = Math.min(255, ((c >> 16) & 255) + 40), gg = Math.min(255, ((c >> 8) & 255) + 40),
                b = Math.min(255, (c & 255) + 40);
        return (r << 16) | (gg << 8) | b;
    }

    /**
     * Scales each channel to 60% with truncation and drops the alpha, e.g. 0xCC8800 → 0x7A5100.
     */
    private static int darken(int c) {
        return (((c >> 16) & 255) * 6 / 10) << 16 | (((c >> 8) & 255) * 6 / 10) << 8 | ((c & 255) * 6 / 10);
    }

    private void renderPanel(GuiGraphicsExtractor g, RouletteScreen s, net.minecraft.client.gui.Font font,
                             int mx, int my, int sw, int sh) {
        // openT eases toward 1, so the panel rises into place from 14px below its final position.
        openT = s.smooth(openT, 1f, 9f);
        int x = px(sw), y = py(sh) + Math.round((1f - openT) * 14f); // tiny slide, not a fade
        g.pose().pushMatrix();
        // Depth 950 keeps the panel over the rest of the screen; the toast uses 990.
        GuiCompat.translate(g, 0, 0, 950);
        // dim the whole screen behind the panel
        g.fill(0, 0, sw, sh, ((int) (0x99 * openT)) << 24);
        // panel background
        g.fillGradient(x, y, x + PW, y + PH, 0xF2201A44, 0xF20F0C26);
        RouletteScreen.border(g, x, y, PW, PH, 1, 0xFFB89A30);
        // title bar and blinking status dot
        g.fill(x + 1, y + 1, x + PW - 1, y + 22, 0x66000000);
        g.centeredText(font, Tr.t("DONATIONS"), x + PW / 2, y + 7, 0xFFFFD84A);
        DonateClient.State st = DonateClient.state();
        // The default arm covers OFF and any other state.
        int dot = switch (st) { case OK -> 0xFF33DD55; case ERROR -> 0xFFDD3333;
            case LOADING -> 0xFFAAAAAA; default -> 0xFF666666; };
        String stTxt = switch (st) { case OK -> Tr.t("LIVE"); case ERROR -> Tr.t("offline");
            case LOADING -> "..."; default -> Tr.t("not set up"); };
        // Only the OK state blinks, toggling every 600 ms; other states keep the dot steady.
        boolean blink = st != DonateClient.State.OK || (System.currentTimeMillis() / 600) % 2 == 0;
        if (blink) g.fill(x + 8, y + 9, x + 12, y + 13, dot);
        g.text(font, stTxt, x + 15, y + 7, dot, false);
        // × close
        int[] cb = btnClose(x, y);
        boolean ch = in(mx, my, cb);
        g.centeredText(font, "×", cb[0] + cb[2] / 2, cb[1] + 2, ch ? 0xFFFF6666 : 0xFFBBBBBB);

        // content columns: recent (wide, scrollable) | top donors
        final int lx = x + 8, lw = 196, ly = y + 30, rx = x + 212, rw = 110;
        g.text(font, Tr.t("Recent"), lx, ly, 0xFFCCCCFF, false);
        g.text(font, Tr.t("Top donors"), rx, ly, 0xFFCCCCFF, false);
        g.fill(lx, ly + 10, lx + lw, ly + 11, 0x55FFFFFF);
        g.fill(rx, ly + 10, rx + rw, ly + 11, 0x55FFFFFF);
        g.fill(x + 207, ly, x + 208, y + PH - 36, 0x33FFFFFF); // column divider

        // recent donations — name, time since, amount
        List<DonateClient.Don> rc = DonateClient.recent();
        int rows = visibleRows();
        // Re-clamped every frame because recent() may have shrunk since the last scroll.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rc.size() - rows));
        int rowY = ly + 14;
        // The empty message explains the cause from the feed state.
        if (rc.isEmpty()) {
            String msg = switch (st) { // explain why the list is empty
                case ERROR -> Tr.t("Can't reach the donation server");
                case LOADING -> Tr.t("Loading...");
                case OFF -> Tr.t("Donation feed is not set up yet");
                default -> Tr.t("No donations yet. Be the first!");
            };
            g.centeredText(font, msg, lx + lw / 2, rowY + 40, 0xFF9999AA);
        }
        // Stops at whichever comes first: the 11 visible rows or the end of the list.
        for (int row = 0; row < rows && scroll + row < rc.size(); row++) {
            DonateClient.Don d = rc.get(scroll + row);
            int yy = rowY + row * ROW;
            // The hover band starts one pixel above the text and is ROW - 1 tall, so neighbouring
            // rows never highlight together.
            boolean hot = in(mx, my, lx, yy - 1, lw, ROW - 1);
            if (hot) g.fill(lx - 2, yy - 2, lx + lw, yy + ROW - 2, 0x33FFFFFF);
            String amt = DonateClient.show(d);
            int aw = font.width(amt);
            String a = ago(d.time());
            int agw = font.width(a);
            // Laid out from the right: amount, an 8px gap, the age, then the name truncated to the
            // space that is left minus 4px.
            int ax = lx + lw - aw - 2;       // amount, right-aligned
            int agx = ax - agw - 8;          // time-ago, before it
            g.text(font, font.plainSubstrByWidth(d.name(), agx - lx - 4), lx, yy, 0xFFFFD84A, false);
            g.text(font, a, agx, yy, 0xFF777788, false);
            g.text(font, amt, ax, yy, 0xFF55FF77, false);
        }
        if (rc.size() > rows) { // scrollbar
            int trackH = rows * ROW - 2;
            // Thumb height is proportional to the visible fraction, with a minimum of 10, e.g. 11
            // rows of 22 entries: trackH = 130, th = 65, ty = rowY + 65 * scroll / 11.
            int th = Math.max(10, trackH * rows / rc.size());
            int ty = rowY + (trackH - th) * scroll / Math.max(1, rc.size() - rows);
            g.fill(lx + lw + 1, rowY, lx + lw + 3, rowY + trackH, 0x22FFFFFF);
            g.fill(lx + lw + 1, ty, lx + lw + 3, ty + th, 0x99FFD84A);
        }

        // top donors — compact fixed rows
        List<DonateClient.Top> tp = DonateClient.top();
        // Capped at 11, the same number as the recent rows that fit.
        int maxTop = Math.min(tp.size(), 11);
        for (int rank = 0; rank < maxTop; rank++) {
            DonateClient.Top t = tp.get(rank);
            int yy = rowY + rank * ROW;
            // The first three ranks get distinct colours; the rest share grey.
            int col = rank == 0 ? 0xFFFFD700 : rank == 1 ? 0xFFDDDDEE : rank == 2 ? 0xFFDD8844 : 0xFFCCCCCC;
            String amt = DonateClient.showRub(t.rub());
            int aw = font.width(amt);
            String n = (rank + 1) + ". " + t.name();
            g.text(font, font.plainSubstrByWidth(n, rw - aw - 4), rx, yy, col, false);
            g.text(font, amt, rx + rw - aw, yy, 0xFF55FF77, false);
        }

        // control bar — two toggle buttons left, Donate button right
        g.fill(x + 1, y + PH - 36, x + PW - 1, y + PH - 35, 0x33FFFFFF);
        fancyBtn(g, font, btnCur(x, y), Tr.t("Currency: %s", DonateClient.symbol(DonateClient.currency())),
                0x4455AA, mx, my);
        fancyBtn(g, font, btnAlert(x, y), DonateClient.alerts() ? Tr.t("Alerts: ON") : Tr.t("Alerts: OFF"),
                DonateClient.alerts() ? 0x228844 : 0x664444, mx, my);
        fancyBtn(g, font, btnDonate(x, y), Tr.t("DONATE") + " ❤", 0xCC8800, mx, my);
        // Pairs with the pushMatrix above, so the depth translate does not leak into later
        // drawing.
        g.pose().popMatrix();
    }

    // ───────────────────── resting button ────────────────────

    void render(GuiGraphicsExtractor gfx, RouletteScreen s, net.minecraft.client.gui.Font font,
                int mx, int my, int sw, int sh, float f, boolean visible) {
        if (YouTubeMode.enabled()) return;
        // Refreshed every frame so sfx and the link dialog use the current screen.
        scr = s;
        // The open panel replaces the button entirely, and show is not advanced meanwhile.
        if (open && visible) { renderPanel(gfx, s, font, mx, my, sw, sh); return; }
        // Fades in at rate 7 and out twice as fast at 14.
        show = s.smooth(show, visible ? 1f : 0f, visible ? 7f : 14f);
        // Nearly invisible buttons are skipped; when hidden, show snaps to 0 so the next fade-in
        // starts cleanly.
        if (show < 0.01f) { show = visible ? show : 0f; return; }
        // smoothstep easing of the show/hide animation
        float e = show * show * (3f - 2f * show);

        // The button slides up 10px as it appears.
        int bx = x(sw), by = y(sh) + Math.round((1f - e) * 10f);

        // the pixel face rises above the button as the cursor approaches
        double dx = Math.max(0, Math.max(bx - mx, mx - (bx + W)));
        double dy = Math.max(0, Math.max(by - my, my - (by + H)));
        double dist = Math.hypot(dx, dy);
        float target = (float) Mth.clamp(1.0 - dist / 90.0, 0.0, 1.0);
        // Any nonzero target is raised to at least 0.35, so the face is clearly visible even at
        // the edge of range, e.g. dist 80 gives target 0.11, which becomes 0.35.
        near = s.smooth(near, target > 0f ? Math.max(target, 0.35f) : 0f, 2.2f);
        // Tiny residues snap to 0 so the face stops drawing and wobble stops advancing.
        if (near < 0.004f) near = 0f;
        boolean hot = over(mx, my, sw, sh);

        gfx.fillGradient(bx, by, bx + W, by + H, fade(hot ? 0xCC3A2A6A : 0xAA1F1A44, e),
                fade(hot ? 0xCC261C50 : 0xAA130F30, e));
        RouletteScreen.border(gfx, bx, by, W, H, 1, fade(hot ? 0xFFFFD84A : 0xFFB89A30, e));
        if (e > 0.05f) gfx.centeredText(font, Tr.t("DONATE"), bx + W / 2, by + (H - 8) / 2,
                fade(hot ? 0xFFFFFFFF : 0xFFFFD84A, e));

        if (near > 0f) { // wobbling face above the button
            wobble += s.dt() * 4f;
            // Smoothstep of near, times the button's eased visibility, scaled to 0..255.
            int a = (int) (255f * near * near * (3f - 2f * near) * e); // eased reveal
            // Cells are 3px, so the 11×11 grid is 33px wide, centered via 11 * 3 / 2 = 16, and
            // sits 37px above the button, bobbing up to ±1.5px scaled by near.
            int p = 3, fx = bx + W / 2 - 11 * p / 2,
                    fy = by - 11 * p - 4 - Math.round((float) Math.sin(wobble) * 1.5f * near);
            for (int j = 0; j < 11; j++) for (int i = 0; i < 11; i++) {
                char c = FACE[j].charAt(i);
                // '.' cells are transparent.
                if (c == '.') continue;
                int col = switch (c) {
                    case '#' -> 0x7A5A00; case 'y' -> 0xFFD93B; case 'o' -> 0x3A2A00;
                    case 'm' -> 0x8A2A10; default -> 0xFF8A6A; }; // 'c' cheek
                gfx.fill(fx + i * p, fy + j * p, fx + (i + 1) * p, fy + (j + 1) * p,
                        (a << 24) | col);
            }
        }
    }
}
