/*
 * Draws and handles input for a hidden cheat panel on the roulette screen. Nothing appears until
 * GodClient.solved is set. After that a small lock tab shows. While locked, clicking it shakes the
 * lock and toggles a code hint with a COPY button; once unlocked, clicking it toggles a centred
 * menu. The menu has thirteen toggle rows, each flipping one bit of GodClient.flags and sending
 * that bit to the server, plus a digits-only coin field whose text is sent on SET or Enter. render
 * and click each compute the same geometry, so a layout change must be made in both.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class GodPanel {
    /**
     * Tab position and square size, shared by the painter and the click hit-test.
     */
    private static final int BX = 4, BY = 18, BS = 18;     // flap button
    /**
     * Menu size; mx0 and my0 centre it on the screen.
     */
    private static final int W = 300, H = 206;
    /**
     * Row i pairs BITS[i] with NAMES[i], so both arrays must keep the same length and order. The
     * masks are single bits listed out of numeric order, so this array sets the row order.
     */
    private static final int[] BITS = {0x1, 0x80, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x100, 0x200, 0x400, 0x800, 0x1000};
    private static final String[] NAMES = {"GOD: every bet wins", "WIN: next bet wins", "Mobs ignore the shulker",
            "No scammers", "Card never freezes", "Any credit approved", "No duplicate skins",
            "FREEZE: spending is free", "Sell price x2", "No debt collectors", "Rarest case drops",
            "Passive income", "No duel fee"};

    private final RouletteScreen s;
    private boolean codeOpen, menu, coinFocus;
    private long shakeAt;
    /**
     * Holds only ASCII digits, at most 16 of them, because typed and the paste path both enforce
     * this.
     */
    private String coin = "";
    private long copiedAt;

    GodPanel(RouletteScreen s) { this.s = s; }

    /**
     * Both client flags must be true; losing either one hides the menu on the next render.
     */
    private boolean unlocked() { return GodClient.cheats && GodClient.open; }
    private int mx0() { return (s.width - W) / 2; }
    private int my0() { return (s.height - H) / 2; }

    boolean menuOpen() { return menu && unlocked(); }

    void render(GuiGraphicsExtractor gfx, Font font, int mx, int my) {
        // Resetting both flags means the hint and menu start closed whenever solved becomes true
        // again.
        if (!GodClient.solved) { codeOpen = false; menu = false; return; }       // not armed -> no trace
        if (!unlocked()) menu = false;
        boolean un = unlocked();
        int rgb = un ? 0xFFD24A : 0x8899BB;
        // the tab (only visible once armed)
        gfx.fill(BX, BY, BX + BS, BY + BS, 0xDD15151F);
        RouletteScreen.border(gfx, BX, BY, BS, BS, 1, 0xFF000000 | rgb);
        long se = System.currentTimeMillis() - shakeAt;
        // Damped shake lasting 450 ms with 3.5 sine cycles, amplitude 2 px falling linearly to 0.
        // For example, at se=32 the sine is about 1 and the decay is 0.93, giving an offset of 2
        // px.
        int shake = se < 450 ? Math.round((float) Math.sin(se / 450f * Math.PI * 7) * 2f * (1 - se / 450f)) : 0;
        int c = 0xFF000000 | rgb;
        int ox = BX + 5 + shake, oy = BY + 3;
        // When unlocked, the shackle is raised 2 px and moved 3 px right, and its right leg is
        // shortened (see the next lines) so the lock reads as open.
        int lift = un ? 2 : 0, shift = un ? 3 : 0;                              // unlocked: the flip propped up
        gfx.fill(ox + 1 + shift, oy - lift, ox + 7 + shift, oy + 1 - lift, c);
        gfx.fill(ox + 1 + shift, oy - lift, ox + 2 + shift, oy + 5, c);
        gfx.fill(ox + 6 + shift, oy - lift, ox + 7 + shift, oy + 5 - (un ? 3 : 0), c);
        gfx.fill(ox, oy + 5, ox + 8, oy + 12, c);
        gfx.fill(ox + 3, oy + 7, ox + 5, oy + 10, 0xFF15151F);
        // the code hint, once armed
        if (codeOpen && !menu) {
            int x = BX, y = BY + BS + 3, w = 150, h = 34;
            gfx.fill(x, y, x + w, y + h, 0xF0101018);
            RouletteScreen.border(gfx, x, y, w, h, 1, 0xFF000000 | rgb);
            gfx.text(font, Tr.t("CODE:") + " §e" + GodClient.code, x + 6, y + 6, 0xFFFFFFFF, false);
            // These hover bounds must match the COPY hit-test in click.
            boolean ch = mx >= x + 6 && mx < x + 66 && my >= y + 18 && my < y + 30;
            gfx.fill(x + 6, y + 18, x + 66, y + 30, ch ? 0xFF3A5FCC : 0xFF2A3F88);
            boolean copied = System.currentTimeMillis() - copiedAt < 1200;
            gfx.centeredText(font, copied ? Tr.t("Copied!") : Tr.t("COPY"), x + 36, y + 20, 0xFFFFFFFF);
            // The command prompt shows only while the lock is still closed.
            gfx.text(font, un ? "" : "/code ...", x + 72, y + 20, 0xFF777799, false);
        }
        // the naughty menu
        if (!menuOpen()) return;
        int x = mx0(), y = my0();
        // Time wraps every 100 s so the float keeps enough precision for the pulse and the sweep.
        float t = (System.currentTimeMillis() % 100000) / 1000f;
        float pulse = 0.55f + 0.25f * (float) Math.sin(t * 2.2f);
        gfx.fill(0, 0, s.width, s.height, 0xA0000000);
        gfx.fillGradient(x, y, x + W, y + H, 0xFA1B1526, 0xFA0C0A12);
        RouletteScreen.drawGlow(gfx, x, y, W, H, 0xFFD24A, pulse);
        gfx.fillGradient(x + 1, y + 1, x + W - 1, y + 18, 0xFF4A3510, 0xFF22180A);
        // The highlight loops about every 2.9 s. At fraction 0 it starts 60 px left of the header,
        // and at fraction 1 it starts at x+301; the scissor clips whatever falls outside.
        int sx = x + 1 + (int) ((t * 0.35f % 1f) * 360) - 60;
        gfx.enableScissor(x + 1, y + 1, x + W - 1, y + 18);
        RouletteScreen.hGradient(gfx, sx, y + 1, sx + 30, y + 18, 0xFFE08A, 0x40FFE08A);
        RouletteScreen.hGradient(gfx, sx + 30, y + 1, sx + 60, y + 18, 0x40FFE08A, 0xFFE08A);
        gfx.disableScissor();
        gfx.fill(x + 1, y + 18, x + W - 1, y + 19, 0xFFFFD24A);
        RouletteScreen.border(gfx, x, y, W, H, 1, 0xFFFFD24A);
        int active = 0;
        for (int b : BITS) if ((GodClient.flags & b) != 0) active++;
        gfx.text(font, "§7" + GodClient.code, x + 7, y + 6, 0xFF888899, false);
        gfx.centeredText(font, "§6§lGOD MODE", x + W / 2, y + 6, 0xFFFFFFFF);
        String cnt = active + "/" + BITS.length;
        gfx.text(font, cnt, x + W - 22 - font.width(cnt), y + 6, active > 0 ? 0xFF55FF88 : 0xFF777790, false);
        boolean xh = mx >= x + W - 18 && mx < x + W - 1 && my >= y + 1 && my < y + 18;
        gfx.fill(x + W - 17, y + 2, x + W - 2, y + 17, xh ? 0xFFD03A48 : 0x40FFFFFF);
        gfx.centeredText(font, "×", x + W - 9, y + 6, 0xFFFFFFFF);
        for (int i = 0; i < BITS.length; i++) {
            // The grid has two columns 146 px apart and rows 19 px apart. For example, i=5 gives
            // column 1, row 2, so cx=x+154 and cy=y+60. The last row, i=12, ends at y+152, above
            // the coin row.
            int cx = x + 8 + (i % 2) * 146, cy = y + 22 + (i / 2) * 19;
            boolean on = (GodClient.flags & BITS[i]) != 0;
            boolean h = mx >= cx && mx < cx + 142 && my >= cy && my < cy + 16;
            int bg = on ? (h ? 0x5033DD77 : 0x3033DD77) : (h ? 0x38FFFFFF : 0x18FFFFFF);
            gfx.fill(cx, cy, cx + 142, cy + 16, bg);
            if (on) gfx.fill(cx, cy, cx + 2, cy + 16, 0xFF55FF88);
            if (h) RouletteScreen.border(gfx, cx, cy, 142, 16, 1, on ? 0x9955FF88 : 0x66FFFFFF);
            int tx = cx + 5, ty = cy + 4;
            gfx.fill(tx, ty, tx + 18, ty + 8, on ? 0xFF1F8F4A : 0xFF2A2A38);
            RouletteScreen.border(gfx, tx, ty, 18, 8, 1, on ? 0xFF55FF88 : 0xFF555570);
            // The knob sits at the left of the track when off and at the right when on.
            int kx = on ? tx + 11 : tx + 1;
            gfx.fill(kx, ty + 1, kx + 6, ty + 7, on ? 0xFFFFFFFF : 0xFF9999AA);
            GuiTab.fit(gfx, font, Tr.t(NAMES[i]), cx + 27, cy + 4, 112, on ? 0xFFFFFFFF : 0xFFAAAABB, false);
        }
        // COIN row: type an amount (digits only), SET sends it
        int ry = y + H - 26;
        gfx.fill(x + 8, ry - 6, x + W - 8, ry - 5, 0x40FFD24A);
        gfx.fill(x + 8, ry, x + 40, ry + 16, 0xFF3A2A10);
        RouletteScreen.border(gfx, x + 8, ry, 32, 16, 1, 0xFFFFD24A);
        gfx.centeredText(font, "§e§lCOIN", x + 24, ry + 4, 0xFFFFFFFF);
        gfx.fill(x + 44, ry, x + 194, ry + 16, 0xFF07070C);
        RouletteScreen.border(gfx, x + 44, ry, 150, 16, 1, coinFocus ? 0xFFFFD24A : 0xFF555570);
        boolean blink = coinFocus && System.currentTimeMillis() / 400 % 2 == 0;
        // Parses the digit string only to format it for display. The raw digits are what setCoins
        // sends, and at 16 digits they fit a long.
        String shown = coin.isEmpty() ? "" : ClientCoins.fmt(Long.parseLong(coin.length() > 18 ? coin.substring(0, 18) : coin));
        // The placeholder shows only when the field is empty and unfocused. The cursor blinks on a
        // 400 ms phase.
        gfx.text(font, (coin.isEmpty() && !coinFocus ? "§8" + Tr.t("balance...") : font.plainSubstrByWidth(shown, 138)) + (blink ? "_" : ""), x + 48, ry + 4, 0xFFFFFFFF, false);
        boolean sh = mx >= x + 200 && mx < x + 290 && my >= ry && my < ry + 16;
        gfx.fillGradient(x + 200, ry, x + 290, ry + 16, sh ? 0xFF3FDF7A : 0xFF2FAF5A, sh ? 0xFF1F9F4A : 0xFF167A3A);
        RouletteScreen.border(gfx, x + 200, ry, 90, 16, 1, 0xFF55FF88);
        gfx.centeredText(font, Tr.t("SET"), x + 245, ry + 4, 0xFFFFFFFF);
    }

    /** Tab / menu / code hint / close. */
    boolean click(double mx, double my) {
        // Returns false so the screen still receives the click while the tab is hidden.
        if (!GodClient.solved) return false;                       // not armed: the tab doesn't exist
        if (mx >= BX && mx < BX + BS && my >= BY && my < BY + BS) {
            // locked -> the flap shakes instead of opening
            if (unlocked()) { menu = !menu; codeOpen = false; s.sfx("ui_pop", 0.7f, 1.2f); }
            else { codeOpen = !codeOpen; shakeAt = System.currentTimeMillis(); GodClient.rattle(); }
            return true;
        }
        if (codeOpen && !menu) {
            int x = BX, y = BY + BS + 3;
            if (mx >= x + 6 && mx < x + 66 && my >= y + 18 && my < y + 30) {  // COPY
                Minecraft.getInstance().keyboardHandler.setClipboard(GodClient.code);
                copiedAt = System.currentTimeMillis();
                s.sfx("ui_pop", 0.7f, 1.5f);
                return true;
            }
            // A click anywhere inside the hint box is consumed so it does not fall through to the
            // screen.
            if (mx >= x && mx < x + 150 && my >= y && my < y + 34) return true;
        }
        if (!menuOpen()) return false;
        int x = mx0(), y = my0();
        // Every click inside the menu clears focus; only a click on the field (below) sets it
        // again.
        coinFocus = false;
        // A click outside closes the menu but still returns true, so it doesn't act on the screen
        // underneath.
        if (mx < x || mx >= x + W || my < y || my >= y + H) { menu = false; return true; }
        // The left edge alone is enough here because the line above already bounds the click to
        // the panel; this hits the close box.
        if (mx >= x + W - 18 && my < y + 18) { menu = false; return true; }
        for (int i = 0; i < BITS.length; i++) {
            int cx = x + 8 + (i % 2) * 146, cy = y + 22 + (i / 2) * 19;
            if (mx >= cx && mx < cx + 142 && my >= cy && my < cy + 16) {
                // The bit is flipped locally first so the sound pitch reflects the new state. The
                // server receives only the bit, not the on or off value.
                GodClient.flags ^= BITS[i];
                ClientPacketDistributor.sendToServer(new ExtraActionPayload(10, 3, BITS[i], 0, ""));
                s.sfx("ui_pop", 0.6f, (GodClient.flags & BITS[i]) != 0 ? 1.4f : 0.9f);
                return true;
            }
        }
        int ry = y + H - 26;
        if (mx >= x + 44 && mx < x + 194 && my >= ry && my < ry + 16) { coinFocus = true; return true; }
        if (mx >= x + 200 && mx < x + 290 && my >= ry && my < ry + 16) { setCoins(); return true; }
        // Clicks on the gaps between rows are also consumed.
        return true;                      // panel swallows everything
    }

    private void setCoins() {
        // An empty field sends nothing and plays no sound.
        if (coin.isEmpty()) return;
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(10, 4, 0, 0, coin));
        s.sfx("coin_up", 0.7f, 1.0f);
        coin = "";
    }

    boolean key(int key) {
        if (!menuOpen()) {
            // With the menu closed, only Esc on an open hint is handled; every other key passes
            // through.
            if (key == 41 && codeOpen) { codeOpen = false; return true; }  // Esc closes the code hint
            return false;
        }
        if (key == 41) { menu = false; return true; }
        if (coinFocus) {
            if (key == 25 && GuiCompat.control()) {   // Ctrl+V: digits only
                String d = Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[^0-9]", "");
                // Pasting strips non-digits, appends, and truncates to 16 characters. For example,
                // "123" plus a clipboard of "1,000,000" gives "1231000000".
                coin = (coin + d).length() > 16 ? (coin + d).substring(0, 16) : coin + d;
            }
            if (key == 42 && !coin.isEmpty()) coin = coin.substring(0, coin.length() - 1);
            // Either key code submits the field, and setCoins clears it afterwards.
            if (key == 40 || key == 88) setCoins(); // ENTER
        }
        // Every key is consumed while the menu is open, even when it is ignored.
        return true;
    }

    boolean wantsTextInput() { return menuOpen() && coinFocus; }

    boolean typed(char c) {                           // 0‑9 only
        if (!menuOpen()) return false;
        // Non-digits and characters beyond 16 are dropped, but the method still returns true so
        // the screen doesn't act on them.
        if (coinFocus && c >= '0' && c <= '9' && coin.length() < 16) coin += c;
        return true;
    }
}
