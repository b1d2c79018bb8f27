/*
 * Draws a draggable bank window with Home, History, Transfer and Card pages, and turns mouse,
 * wheel and key input into edits of its own state or payloads to the server. While the window
 * renders, it asks the server for a refresh at most every 2000 ms with a payload on id 13. sync()
 * then rebuilds the balance, debts, history and recipient list from the state ClientExtra keeps
 * for that same id, but only when its version changes. Page, scroll, draft transfer, window
 * position and the open flag are static, so they outlive any one BankApp instance. Only the synced
 * model is per instance. The hit boxes in click() repeat the rectangles that body() and the page
 * methods draw, so the two must change together.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Expects anim() to run before render() each frame, because render() reads the visAnim value that
 * anim() stores.
 */
final class BankApp {
    static boolean open;
    /**
     * Must stay in 0..3: body() picks the page with a switch, and click() compares it against the
     * same values.
     */
    private static int page;             // 0 Home, 1 History, 2 Transfer, 3 Card
    private static int scroll;           // history scroll offset
    private static int pScroll;          // recipients list scroll
    private static String target = "";   // chosen recipient
    private static String amount = "";   // typed amount (digits only)
    private static boolean amtFocus;
    private static boolean reveal;       // show card number/code
    private static long lastReq;
    private static long statusUntil;
    private static String status = "";

    static boolean drag;
    /**
     * Integer.MIN_VALUE marks a window that has not been placed yet; the first render() then
     * centres it.
     */
    private static int wx = Integer.MIN_VALUE, wy;
    private static double dox, doy;
    /**
     * NaN marks a displayed position that has not been set yet; the first render() jumps straight
     * to wx/wy instead of easing.
     */
    private static float fx = Float.NaN, fy;

    private static final String[] PAGES = {"Home", "History", "Transfer", "Card"};
    private static final int W = 260, H = 250, ROW = 22;
    private static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("dd.MM HH:mm");
    /**
     * One history entry: time in epoch millis, signed change, balance after the change, and a
     * reason string.
     */
    private record Op(long t, long d, long b, String r) {}

    private final RouletteScreen screen;
    private int x0, y0;

    BankApp(RouletteScreen screen) { this.screen = screen; }

    private float openAnim, visAnim;
    float anim(float o) {
        // Eases toward 1 when open and 0 when closed, with rate 11 to open and 18 to close. The
        // snaps below stop endless tiny steps near the ends.
        openAnim = screen.smooth(openAnim, open ? 1f : 0f, open ? 11f : 18f);
        if (!open && openAnim < 0.01f) openAnim = 0f;
        if (open && openAnim > 0.999f) openAnim = 1f;
        // Multiplies the open progress by the caller's opacity o; render() then reads the stored
        // product.
        return visAnim = openAnim * o;
    }

    void show() { open = true; request(); }

    /**
     * Also stamps lastReq, so render() waits another 2000 ms before asking again.
     */
    private static void request() {
        lastReq = System.currentTimeMillis();
        ClientPacketDistributor.sendToServer(
                new ExtraActionPayload(13, 0, 0, 0, ""));
    }

    // ── synced model ──
    private int ver = -1, lockSec;
    private long bal, collect, credit, income, expense;
    private boolean loaded;
    private final List<Op> ops = new ArrayList<>();
    private final List<String> players = new ArrayList<>();
    private static final int P_ROWS = 6, P_ROW = 12;

    /**
     * Treats unparsable text as 0, so a malformed synced field shows as zero rather than throwing.
     */
    private static long num(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    private void sync() {
        // Returns early when the version is unchanged, so the string parsing runs only after new
        // state arrives.
        int v = ClientExtra.version(13);
        if (v == ver) return;
        ver = v;
        ExtraStatePayload p = ClientExtra.get(13);
        if (p == null || p.ints().size() < 3) return;
        // ints hold the history count, the player count and the lock seconds. Negative counts are
        // raised to 0.
        int nh = Math.max(0, p.ints().get(0)), np = Math.max(0, p.ints().get(1));
        lockSec = p.ints().get(2);
        List<String> st = p.strs();
        // Needs three money strings, then nh history lines, then np names. For ints [2,1,30] that
        // means at least 6 strings. With fewer, the old model stays in place.
        if (st.size() < 3 + nh + np) return;
        bal = num(st.get(0));
        collect = num(st.get(1));
        credit = num(st.get(2));
        ops.clear();
        expense = 0;
        income = 0;
        for (int i = 0; i < nh; i++) {
            // A limit of 4 keeps any '|' inside the reason in the last field; lines with fewer
            // than four parts are skipped.
            String[] f = st.get(3 + i).split("\\|", 4);
            if (f.length < 4) continue;
            Op o = new Op(num(f[0]), num(f[1]), num(f[2]), f[3]);
            ops.add(o);
            // Positive changes add to income and negative ones to expense as a positive total:
            // +500 and -200 give income 500 and expense 200.
            if (o.d > 0) income += o.d; else expense -= o.d;
        }
        players.clear();
        for (int i = 0; i < np; i++) players.add(st.get(3 + nh + i));
        // Drops a chosen recipient who is no longer in the list, so a transfer cannot target a
        // stale name.
        if (!target.isEmpty() && !players.contains(target)) target = "";
        // Set only after a full parse; until then body() shows the loading text and click()
        // ignores page content.
        loaded = true;
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open box: the right and bottom edges fall outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String clip(Font font, String s, int max) {
        if (font.width(s) <= max) return s;
        // Leaves room for the two dots. With max 100 and ".." 4 px wide, the text is cut to 96 px
        // and then "..." is appended.
        return font.plainSubstrByWidth(s, Math.max(0, max - font.width("..")))
                + "..";
    }

    /** Reasons starting with '>' or '<' are outgoing/incoming transfers; others are translated as-is. */
    private static String label(String r) {
        if (r.startsWith(">")) return Tr.t("Transfer to %s", r.substring(1));
        if (r.startsWith("<")) return Tr.t("Transfer from %s", r.substring(1));
        return Tr.t(r);
    }

    private static String signed(long d) {
        // Zero has no '+' sign, so it takes the minus branch.
        return (d > 0 ? "+" : "-") + ClientCoins.fmt(Math.abs(d));
    }

    private static String mmss(int sec) {
        // Minutes are not wrapped into hours: 125 s gives "2:05" and 3725 s gives "62:05".
        return (sec / 60) + ":" + String.format(Locale.ROOT, "%02d", sec % 60);
    }

    private long amt() {
        // Caps the typed value at Integer.MAX_VALUE because send() casts it to int.
        return amount.isEmpty() ? 0 : Math.min(Integer.MAX_VALUE, num(amount));
    }

    void render(GuiGraphicsExtractor graphics, Font font, int mx, int my, int sw, int sh, float t) {
        // Polls the server while the window is being drawn, at most once per 2000 ms.
        if (System.currentTimeMillis() - lastReq > 2000) request();
        sync();
        if (wx == Integer.MIN_VALUE) {
            wx = sw / 2 - W / 2;
            wy = Math.max(4, sh / 2 - H / 2);
        }
        // Clamps the window to the screen on every frame, so a resize cannot leave it off-screen.
        wx = Math.max(0, Math.min(sw - W, wx));
        wy = Math.max(0, Math.min(sh - H, wy));
        // While dragging, the window follows the mouse exactly; otherwise it moves 35% of the
        // remaining gap per frame.
        if (Float.isNaN(fx) || drag) { fx = wx; fy = wy; }
        else { fx += (wx - fx) * 0.35f; fy += (wy - fy) * 0.35f; }
        int x = x0 = Math.round(fx), y = y0 = Math.round(fy);

        // Smoothstep of visAnim: 0.5 gives 0.5 and 0.25 gives about 0.16. This eases the scale
        // from 0.82 to 1 and the 14 px drop.
        float e = visAnim * visAnim * (3f - 2f * visAnim);
        graphics.pose().pushMatrix();
        // Translates to the window centre, scales, and translates back, so the window grows around
        // its centre.
        GuiCompat.translate(graphics, x + W / 2f, y + H / 2f + (1f - e) * 14f, 0);
        float sc = 0.82f + 0.18f * e;
        graphics.pose().scale(sc, sc);
        GuiCompat.translate(graphics, -(x + W / 2f), -(y + H / 2f), 0);
        // Keeps a minimum alpha of 0.02 even when e is 0.
        GuiCompat.color(graphics, 1f, 1f, 1f, Math.max(0.02f, e));
        body(graphics, font, mx, my, x, y);
        graphics.nextStratum();
        GuiCompat.color(graphics, 1f, 1f, 1f, 1f);
        graphics.pose().popMatrix();
    }

    private void body(GuiGraphicsExtractor graphics, Font font, int mx, int my, int x, int y) {
        graphics.fill(x + 3, y + 4, x + W + 3, y + H + 4, 0x66000000);
        graphics.fillGradient(x, y, x + W, y + H, 0xFF101834, 0xFF1A0F33);
        RouletteScreen.border(graphics, x, y, W, H, 2, 0xFF3D5AFE);
        graphics.fillGradient(x + 2, y + 2, x + W - 2, y + 24, 0xFF2B3FA8, 0xFF6A2BA8);
        graphics.text(font, Tr.t("TELMELIO BANK"), x + 8, y + 8, 0xFFFFD84A, true);

        // The title bar minus the 24 px close area is the drag handle, matching the first hit test
        // in click().
        boolean hd = drag || in(mx, my, x, y, W - 24, 24);
        for (int i = 0; i < 3; i++)
            graphics.fill(x + W - 40, y + 9 + i * 3, x + W - 30, y + 10 + i * 3,
                    hd ? 0xFFFFFFFF : 0x88FFFFFF);
        boolean hx = in(mx, my, x + W - 22, y + 5, 16, 16);
        graphics.fill(x + W - 22, y + 5, x + W - 6, y + 21, hx ? 0xFFDD33C4 : 0xFF7A1E2A);
        graphics.centeredText(font, "✖", x + W - 14, y + 9, -1);

        // tabs
        int tw = (W - 8) / 4;
        for (int i = 0; i < 4; i++) {
            int bx = x + 4 + i * tw, by = y + 28;
            boolean sel = i == page, h = in(mx, my, bx, by, tw - 2, 16);
            graphics.fill(bx, by, bx + tw - 2, by + 16,
                    sel ? 0xFF3D5AFE : h ? 0xFF2A2A55 : 0xFF1C1C3A);
            graphics.centeredText(font, clip(font, Tr.t(PAGES[i]), tw - 6), bx + (tw - 2) / 2, by + 4,
                    sel ? -1 : 0xFFB8B8D8);
        }

        if (!loaded) {
            graphics.centeredText(font, Tr.t("Loading..."), x + W / 2, y + H / 2, 0xFF8888AA);
            return;
        }
        int cy = y + 50;
        switch (page) {
            case 0 -> home(graphics, font, x, cy);
            case 1 -> history(graphics, font, x, cy);
            case 2 -> transfer(graphics, font, mx, my, x, cy);
            case 3 -> card(graphics, font, mx, my, x, cy);
        }
        // Shows the status set by send() until its 3500 ms expire.
        if (System.currentTimeMillis() < statusUntil)
            graphics.centeredText(font, clip(font, status, W - 12), x + W / 2, y + H - 12, 0xFF88FF99);
    }

    private void home(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        long b = Math.max(bal, 0);
        graphics.text(font, Tr.t("Balance"), x + 10, y, 0xFF9999CC, false);
        // The large figure comes from ClientCoins.get(), not the synced bal.
        String bs = ClientCoins.fmt(ClientCoins.get());
        RouletteScreen.coinIcon(graphics, x + 10, y + 13, 14);
        graphics.pose().pushMatrix();
        GuiCompat.translate(graphics, x + 28, y + 13, 0);
        // Scales to fit 220 px, up to 2x. A text 150 px wide is drawn at about 1.47x.
        float sc = Math.min(2f, 220f / Math.max(1, font.width(bs)));
        graphics.pose().scale(sc, sc);
        graphics.text(font, bs, 0, 0, 0xFFFFD84A, true);
        graphics.pose().popMatrix();

        int ly = y + 36;
        String cardS = lockSec > 0 ? Tr.t("Card frozen: %s", mmss(lockSec)) : Tr.t("Card: active");
        graphics.text(font, clip(font, cardS, W - 20), x + 10, ly,
                lockSec > 0 ? 0xFFFF5566 : 0xFF66FF99, false);
        ly += 11;
        graphics.text(font, clip(font, Tr.t("Credit debt: %s", ClientCoins.fmt(credit)), W - 20), x + 10, ly,
                credit > 0 ? 0xFFFFAA55 : 0xFF8888AA, false);
        ly += 11;
        graphics.text(font, clip(font, Tr.t("Owed to collectors: %s", ClientCoins.fmt(collect)), W - 20), x + 10, ly,
                collect > 0 ? 0xFFFF5566 : 0xFF8888AA, false);
        ly += 11;
        graphics.text(font, clip(font, Tr.t("Income: %s", "+" + ClientCoins.fmt(income)), (W - 20) / 2 - 2), x + 10, ly, 0xFF66FF99, false);
        graphics.text(font, clip(font, Tr.t("Expenses: %s", "-" + ClientCoins.fmt(expense)), (W - 20) / 2 - 2), x + W / 2, ly, 0xFFFF7777, false);

        ly += 16;
        graphics.text(font, Tr.t("Recent operations"), x + 10, ly, 0xFF9999CC, false);
        ly += 12;
        if (ops.isEmpty())
            graphics.text(font, Tr.t("No operations yet"), x + 10, ly, 0xFF666688, false);
        // Shows at most the first five entries, in the order the server sent them.
        for (int i = 0; i < ops.size() && i < 5; i++, ly += 13) {
            Op o = ops.get(i);
            String d = signed(o.d);
            int dw = font.width(d);
            graphics.text(font, clip(font, label(o.r), W - 30 - dw), x + 10, ly, 0xFFDDDDF0, false);
            graphics.text(font, d, x + W - 10 - dw, ly, o.d > 0 ? 0xFF66FF99 : 0xFFFF7777, false);
        }
        if (b < 0) graphics.text(font, "", x, y, 0, false);
    }

    private int histRows() {
        return 8;
    }

    private void history(GuiGraphicsExtractor graphics, Font font, int x, int y) {
        int rows = histRows();
        // Clamps scroll to the range ops.size() - rows. With 20 entries and 8 rows it ends at 12;
        // scroll() only clamps the low end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, ops.size() - rows)));
        if (ops.isEmpty())
            graphics.centeredText(font, Tr.t("No operations yet"), x + W / 2, y + 30, 0xFF666688);
        for (int i = 0; i < rows; i++) {
            int idx = scroll + i;
            if (idx >= ops.size()) break;
            Op o = ops.get(idx);
            int ry = y + i * ROW;
            graphics.fill(x + 6, ry, x + W - 6, ry + ROW - 2,
                    (i & 1) == 0 ? 0x60202044 : 0x60161634);
            String d = signed(o.d);
            int dw = font.width(d);
            graphics.text(font, clip(font, label(o.r), W - 24 - dw), x + 9, ry + 2, 0xFFDDDDF0, false);
            graphics.text(font, d, x + W - 9 - dw, ry + 2, o.d > 0 ? 0xFF66FF99 : 0xFFFF7777, false);
            String when = TF.format(Instant.ofEpochMilli(o.t).atZone(ZoneId.systemDefault()));
            graphics.text(font, when, x + 9, ry + 11, 0xFF777799, false);
            String bl = Tr.t("balance %s", ClientCoins.fmt(o.b));
            graphics.text(font, clip(font, bl, 130), x + W - 9 - Math.min(130, font.width(bl)), ry + 11, 0xFF777799, false);
        }
        if (ops.size() > rows) {
            // For 20 entries the track is 176 px and the thumb is max(10, 176*8/20) = 70 px. At
            // scroll 6 it sits at y + 106*6/12 = y + 53.
            int track = rows * ROW, bh = Math.max(10, track * rows / ops.size());
            int by = y + (track - bh) * scroll / Math.max(1, ops.size() - rows);
            graphics.fill(x + W - 5, by, x + W - 3, by + bh, 0xFF3D5AFE);
        }
    }

    private static final long[] QUICK = {1000, 10000, 100000, 1000000};

    private void transfer(GuiGraphicsExtractor graphics, Font font, int mx, int my, int x, int y) {
        graphics.text(font, Tr.t("Recipients: players / game NPCs"), x + 10, y, 0xFF9999CC, false);
        int lx = x + 10, ly = y + 11, lw = W - 20, lh = 76;
        graphics.fill(lx, ly, lx + lw, ly + lh, 0xFF14142C);
        RouletteScreen.border(graphics, lx, ly, lw, lh, 1, 0xFF2E2E55);
        // Clamps the recipient scroll so a shrinking list never leaves blank rows at the top.
        pScroll = Math.max(0, Math.min(pScroll, Math.max(0, players.size() - P_ROWS)));
        if (players.isEmpty())
            graphics.centeredText(font, Tr.t("No other players online"), lx + lw / 2, ly + lh / 2 - 4, 0xFF666688);
        for (int i = 0; i < P_ROWS; i++) {
            int idx = pScroll + i;
            if (idx >= players.size()) break;
            String n = players.get(idx);
            int ry = ly + 2 + i * P_ROW;
            boolean sel = n.equals(target), h = in(mx, my, lx + 2, ry, lw - 4, P_ROW);
            if (sel || h) graphics.fill(lx + 2, ry, lx + lw - 2, ry + P_ROW, sel ? 0xFF3D5AFE : 0xFF2A2A55);
            graphics.text(font, clip(font, n, lw - 10), lx + 5, ry + 2, sel ? -1 : 0xFFCCCCEE, false);
        }

        int ay = ly + lh + 6;
        graphics.text(font, Tr.t("Amount"), x + 10, ay + 3, 0xFF9999CC, false);
        int fx = x + 60, fw = W - 70;
        graphics.fill(fx, ay, fx + fw, ay + 14, amtFocus ? 0xFF22224A : 0xFF14142C);
        RouletteScreen.border(graphics, fx, ay, fw, 14, 1, amtFocus ? 0xFFFFD84A : 0xFF2E2E55);
        // Shows a placeholder when the field is empty and unfocused, and adds a cursor that blinks
        // every 500 ms while it is focused.
        String a = amount.isEmpty() && !amtFocus ? Tr.t("click and type")
                : ClientCoins.fmt(amt()) + (amtFocus && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "");
        graphics.text(font, clip(font, a, fw - 8), fx + 4, ay + 3, amount.isEmpty() ? 0xFF666688 : 0xFFFFD84A, false);

        // Six buttons in 240 px: four add QUICK amounts, the fifth fills in the whole balance, and
        // "C" clears.
        int qy = ay + 18, qw = (W - 20) / 6;
        for (int i = 0; i < 6; i++) {
            int qx = x + 10 + i * qw;
            boolean h = in(mx, my, qx, qy, qw - 2, 14);
            graphics.fill(qx, qy, qx + qw - 2, qy + 14, h ? 0xFF33336A : 0xFF22224A);
            String l = i < 4 ? "+" + RouletteScreen.compact(QUICK[i])
                    : i == 4 ? Tr.t("ALL") : "C";
            graphics.centeredText(font, clip(font, l, qw - 4), qx + (qw - 2) / 2, qy + 3, 0xFFDDDDF0);
        }

        int sy = qy + 20;
        boolean can = canSend(), h = in(mx, my, x + 10, sy, W - 20, 20);
        graphics.fill(x + 10, sy, x + W - 10, sy + 20,
                can ? (h ? 0xFF2FD07A : 0xFF22AA60) : 0xFF33334A);
        String sl = target.isEmpty() ? Tr.t("Choose a recipient")
                : Tr.t("SEND %s to %s", ClientCoins.fmt(amt()), target);
        graphics.centeredText(font, clip(font, sl, W - 28), x + W / 2, sy + 6, can ? -1 : 0xFF8888AA);
        if (lockSec > 0)
            graphics.centeredText(font, clip(font, Tr.t("Card frozen: %s", mmss(lockSec)), W - 12), x + W / 2, sy + 24, 0xFFFF5566);
    }

    private boolean canSend() {
        long v = amt();
        // Needs a recipient, an amount from 1 up to the current coin count, and no lock time left.
        return !target.isEmpty() && v >= 1 && v <= ClientCoins.get() && lockSec <= 0;
    }

    private void card(GuiGraphicsExtractor graphics, Font font, int mx, int my, int x, int y) {
        Minecraft mc = Minecraft.getInstance();
        int cw = W - 40, ch = 124, cx = x + (W - cw) / 2;
        graphics.fillGradient(cx, y, cx + cw, y + ch,
                lockSec > 0 ? 0xFF4A4A5A : 0xFF2B3FA8, lockSec > 0 ? 0xFF2A2A3A : 0xFF6A2BA8);
        RouletteScreen.border(graphics, cx, y, cw, ch, 2, lockSec > 0 ? 0xFF8899AA : 0xFFFFD84A);
        graphics.fill(cx + 14, y + 20, cx + 40, y + 40, 0xFFE0B84A);     // chip
        graphics.fill(cx + 14, y + 29, cx + 40, y + 31, 0xFF8A6A1A);
        graphics.fill(cx + 26, y + 20, cx + 28, y + 40, 0xFF8A6A1A);
        String bank = Tr.t("TELMELIO BANK");
        graphics.text(font, bank, cx + cw - 14 - font.width(bank), y + 10, 0xFFFFD84A, true);

        String num = reveal
                ? GodClient.cardNum
                : "••• ••• " + GodClient.cardNum.substring(Math.max(0, GodClient.cardNum.length() - 3));
        graphics.pose().pushMatrix();
        GuiCompat.translate(graphics, cx + 14, y + 52, 0);
        graphics.pose().scale(1.6f, 1.6f);
        graphics.text(font, num, 0, 0, -1, true);
        graphics.pose().popMatrix();

        graphics.text(font, Tr.t("CODE"), cx + 14, y + 78, 0xFFAAB4E8, false);
        graphics.text(font, reveal ? GodClient.cardCode : "••", cx + 14, y + 89, -1, true);
        if (mc.player != null)
            graphics.text(font, clip(font, mc.player.getName().getString().toUpperCase(), cw / 2),
                    cx + 14, y + ch - 14, -1, false);
        if (lockSec > 0)
            graphics.text(font, Tr.t("FROZEN"), cx + cw - 14 - font.width(Tr.t("FROZEN")),
                    y + ch - 14, 0xFFFF5566, true);

        int by = y + ch + 6;
        boolean h = in(mx, my, x + 10, by, W - 20, 18);
        graphics.fill(x + 10, by, x + W - 10, by + 18, h ? 0xFF33336A : 0xFF22224A);
        graphics.centeredText(font, reveal ? Tr.t("Hide details") : Tr.t("Show details"), x + W / 2, by + 5, 0xFFDDDDF0);
        graphics.centeredText(font, clip(font, Tr.t("Never tell anyone your card number or code!"), W - 12), x + W / 2, by + 24, 0xFFFF8888);
    }

    // ── input ──
    boolean inside(double mx, double my) { return open && in(mx, my, x0, y0, W, H); }

    /**
     * Keeps the grab offset stored by click(), so the window does not jump under the cursor.
     */
    void drag(double mx, double my) { wx = (int) Math.round(mx - dox); wy = (int) Math.round(my - doy); }

    void release(int sw, int sh) {
        drag = false;
        // Snaps to any screen edge within 14 px. With sw 640, a wx above 366 becomes 380.
        if (wx < 14) wx = 0;
        if (wy < 14) wy = 0;
        if (wx > sw - W - 14) wx = sw - W;
        if (wy > sh - H - 14) wy = sh - H;
    }

    void click(double mx, double my) {
        int x = x0, y = y0;
        // Checks the header first, so the drag handle wins over every other box.
        if (in(mx, my, x, y, W - 24, 24)) { drag = true; dox = mx - wx; doy = my - wy; amtFocus = false; return; }
        if (in(mx, my, x + W - 22, y + 5, 16, 16)) {
            open = false; amtFocus = false;
            screen.sfx("ui_tab", 0.6f, 0.8f);
            return;
        }
        int tw = (W - 8) / 4;
        for (int i = 0; i < 4; i++) {
            if (in(mx, my, x + 4 + i * tw, y + 28, tw - 2, 16)) {
                if (page != i) screen.sfx("ui_tab", 0.5f, 1.1f);
                page = i; amtFocus = false; return;
            }
        }
        // Only tabs, drag and close react until the first sync has finished.
        if (!loaded) return;
        int cy = y + 50;
        if (page == 2) {
            int lx = x + 10, ly = cy + 11, lw = W - 20, lh = 76;
            // Clears focus first; only a click in the amount field gives it back.
            amtFocus = false;
            for (int i = 0; i < P_ROWS && pScroll + i < players.size(); i++) {
                if (in(mx, my, lx + 2, ly + 2 + i * P_ROW, lw - 4, P_ROW)) {
                    target = players.get(pScroll + i);
                    screen.sfx("ui_pop", 0.5f, 1.2f);
                    return;
                }
            }
            int ay = ly + lh + 6;
            if (in(mx, my, x + 60, ay, W - 70, 14)) { amtFocus = true; return; }
            int qy = ay + 18, qw = (W - 20) / 6;
            for (int i = 0; i < 6; i++) {
                if (in(mx, my, x + 10 + i * qw, qy, qw - 2, 14)) {
                    // The first four buttons add their QUICK value to the current amount, the
                    // fifth uses all coins, and the sixth gives 0. A result of 0 empties the
                    // field.
                    long v = i < 4 ? amt() + QUICK[i] : i == 4 ? ClientCoins.get() : 0;
                    v = Math.min(v, Integer.MAX_VALUE);
                    amount = v > 0 ? Long.toString(v) : "";
                    screen.sfx("ui_pop", 0.4f, 1.3f);
                    return;
                }
            }
            if (in(mx, my, x + 10, qy + 20, W - 20, 20)) send();
        } else if (page == 3) {
            // Matches the button that card() draws 6 px below the 124 px card.
            if (in(mx, my, x + 10, cy + 124 + 6, W - 20, 18)) { reveal = !reveal; screen.sfx("ui_pop", 0.5f, 1f); }
        } else if (page == 0) {
            // "Recent operations" -> open the full statement.
            if (in(mx, my, x + 6, cy + 77, W - 12, 80)) page = 1;
        }
    }

    private void send() {
        // Checks canSend() again, since keys can call send() without the button's enabled look.
        if (!canSend()) { screen.sfx("ui_error", 0.6f, 1f); return; }
        // Safe to cast because amt() is capped at Integer.MAX_VALUE.
        int v = (int) amt();
        ClientPacketDistributor.sendToServer(
                new ExtraActionPayload(13, 1, v, 0, target));
        // Delays the next automatic refresh by a fresh 2000 ms.
        lastReq = System.currentTimeMillis();
        status = Tr.t("Transfer sent: %s to %s", ClientCoins.fmt(v), target);
        statusUntil = System.currentTimeMillis() + 3500;
        amount = "";
        amtFocus = false;
        screen.sfx("coin_down", 0.7f, 1f);
    }

    void scroll(double dy) {
        // A positive wheel delta scrolls up by one row. The upper bound is applied by the next
        // render.
        int d = dy > 0 ? -1 : dy < 0 ? 1 : 0;
        // On other pages the wheel does nothing.
        if (page == 1) scroll = Math.max(0, scroll + d);
        else if (page == 2) pScroll = Math.max(0, pScroll + d);
    }

    /** Edit and submit keys for the focused amount field; false lets the key pass through. */
    boolean key(int keyCode) {
        if (page != 2 || !amtFocus) return false;
        // One key code removes the last digit; two others submit through send(). All three are
        // consumed.
        if (keyCode == 42) {
            if (!amount.isEmpty()) amount = amount.substring(0, amount.length() - 1);
            return true;
        }
        if (keyCode == 40 || keyCode == 88) { send(); return true; }
        return false;
    }

    /** True while the transfer amount field is focused. */
    boolean wantsTextInput() { return open && page == 2 && amtFocus; }

    boolean typed(char c) {
        if (page != 2 || !amtFocus) return false;
        // Accepts digits only, up to 10 of them. Any other character is still consumed while the
        // field has focus.
        if (c >= '0' && c <= '9' && amount.length() < 10) {
            amount = amount + c;
            // Values over the int range collapse to 2147483647, matching the cap in amt().
            if (num(amount) > Integer.MAX_VALUE) amount = Integer.toString(Integer.MAX_VALUE);
            // A lone leading zero is dropped, so the field never starts with 0.
            if (amount.equals("0")) amount = "";
        }
        return true;
    }
}
