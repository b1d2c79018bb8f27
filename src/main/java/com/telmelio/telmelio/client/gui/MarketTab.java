/*
 * Runs the market tab of the roulette screen: a scrolling list of lots and a haggling panel for
 * one of them, both drawn from the market state cached in ClientExtra under id 3. That state
 * starts with two header ints (rotation timer, lot count). Each lot then has eight ints, three
 * strings (seller, encoded description, seller reply) and one item stack, all read by index.
 * Clicks and buttons only send ExtraActionPayload messages with market id 3, and the tab redraws
 * whatever state comes back. The open haggle is remembered by a seller-and-description key, so it
 * can be found again when rows shift.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Вкладка рынка: лента лотов и окно торга с продавцом. */
final class MarketTab extends GuiTab {
    /**
     * X and Y place the list relative to the panel origin. ROW_H is one row's pitch including a
     * 3-pixel gap, ROWS is the number of visible rows and W is the row width. The haggle (+226),
     * buy (+266) and reserve (+312) columns are repeated as literals in both the hit tests and the
     * drawing, so they must change together.
     */
    private static final int X = 16, Y = 40, ROW_H = 36, ROWS = 5, W = 368;

    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * poll counts tick() calls for the periodic refresh; hoverRow is the lot index under the mouse
     * or -1.
     */
    private int poll, hoverRow = -1;
    /**
     * scrollT is the wheel-set target scroll in rows and scrollF eases toward it; rows are drawn
     * at scrollF. since is the time since data first appeared and drives the staggered fade-in.
     */
    private float scrollT, scrollF, since;
    /**
     * loaded is set on the first frame that has market data, so the fade-in starts then rather
     * than when the tab was shown.
     */
    private boolean loaded, shown;

    // Торг
    private int negIdx = -1;
    /**
     * The haggled lot's seller and encoded description joined by "|". findNeg uses it to locate
     * the lot again after a refresh, because the old row index may now hold another lot.
     */
    private String negKey = "";
    /**
     * Opening animation of the panel from 0 to 1, reset on each open.
     */
    private float negK;
    /**
     * Original Y of each panel widget, recorded in init so the slide offset in renderNeg is
     * applied from a fixed base and never accumulates.
     */
    private int[] negBaseY = new int[0];
    private FilteredEditBox offerBox;
    private RouletteScreen.FancyButton offerBtn, buyBtn, closeBtn, p5, p10, p20;
    /**
     * Panel widgets in the same order as negBaseY; syncNeg toggles their visibility as a group.
     */
    private final List<AbstractWidget> negW = new ArrayList<>();

    /**
     * Per-row easing levels for row hover, buy hover and reserve hover; rows past index 127 share
     * the last slot.
     */
    private final float[] hv = new float[128], buyK = new float[128], resK = new float[128];

    MarketTab(RouletteScreen screen) { this.screen = screen; }

    // ==================== Окно торга ====================

    @Override
    void init(Consumer<AbstractWidget> add) {
        // init rebuilds every panel widget from the current panel origin, so the previous list is
        // emptied first.
        negW.clear();
        int bx = screen.px + X + 14;
        int by = screen.py + Y + 118;
        offerBox = new FilteredEditBox(mc.font, bx, by + 2, 80, 14, Component.literal(Tr.t("Your price")));
        offerBox.setMaxLength(9);
        // Nine digits at most and digits only, so any non-empty value fits an int and parseInt in
        // sendOffer can only fail on an empty box.
        offerBox.setFilter(v -> v.matches("\\d{0,9}"));
        offerBox.setHint(Component.literal(Tr.t("Your price")));

        // Preset buttons replace the offer with the ask reduced by 5, 10 or 20 percent.
        p5 = new RouletteScreen.FancyButton(bx + 86, by + 1, 34, 16, Component.literal("-5%"), 0x5577DD, b -> preset(5));
        p10 = new RouletteScreen.FancyButton(bx + 124, by + 1, 34, 16, Component.literal("-10%"), 0x5577DD, b -> preset(10));
        p20 = new RouletteScreen.FancyButton(bx + 162, by + 1, 34, 16, Component.literal("-20%"), 0x5577DD, b -> preset(20));

        offerBtn = new RouletteScreen.FancyButton(bx, by + 24, 110, 18, Component.literal(Tr.t("OFFER")), 0xD09A20, b -> sendOffer());
        buyBtn = new RouletteScreen.FancyButton(bx + 116, by + 24, 110, 18, Component.literal(Tr.t("BUY")), 0x22AA66, b -> buyNeg());
        closeBtn = new RouletteScreen.FancyButton(bx + 232, by + 24, 108, 18, Component.literal(Tr.t("WALK AWAY")), 0x8899BB, b -> closeNeg());

        // This order defines the indices of negBaseY.
        Collections.addAll(negW, offerBox, p5, p10, p20, offerBtn, buyBtn, closeBtn);
        negBaseY = new int[negW.size()];
        for (int k = 0; k < negW.size(); k++) negBaseY[k] = negW.get(k).getY();
        // Widgets are registered hidden and only syncNeg shows them, while a haggle is open.
        for (AbstractWidget w : negW) {
            w.visible = false;
            add.accept(w);
        }
    }

    @Override
    void setVisible(boolean v) {
        // Re-entering the tab restarts the fade-in; loaded is cleared so the timer restarts once
        // data is present.
        if (v && !shown) {
            since = 0;
            loaded = false;
        }
        // Hiding the tab drops the open haggle locally; nothing is sent to the server.
        if (!v) closeNeg();
        shown = v;
        syncNeg();
    }

    private void syncNeg() {
        boolean on = shown && negIdx >= 0;
        for (AbstractWidget w : negW) w.visible = on;
        // When the panel hides, focus is taken off the offer box so typed keys do not go to an
        // invisible field.
        if (!on && offerBox != null && screen.getFocused() == offerBox) screen.focusWidget(null);
    }

    private void openNeg(int i, ExtraStatePayload st) {
        negIdx = i;
        // Strings come in threes per lot: seller at i*3, description at i*3+1.
        negKey = st.strs().get(i * 3) + "|" + st.strs().get(i * 3 + 1);
        negK = 0;
        // Ask price is slot 1 of the lot's eight ints. The default offer is 90% of it with a floor
        // of 10: ask 500 gives 450, ask 5 gives round(4.5)=5, raised to 10.
        int ask = st.ints().get(2 + i * 8 + 1);
        // Первое предложение по умолчанию чуть ниже запроса
        offerBox.setValue(Integer.toString(Math.max(10, Math.round(ask * 0.9f))));
        syncNeg();
        // Widgets are made visible first, then the offer box takes focus so typing goes straight
        // into it.
        screen.focusWidget(offerBox);
    }

    private void closeNeg() {
        if (negIdx < 0) return;
        negIdx = -1;
        syncNeg();
    }

    private void preset(int pct) {
        ExtraStatePayload st = ClientExtra.get(3);
        // The index is checked against the current count because the state may have been replaced
        // since the panel opened.
        if (st == null || negIdx < 0 || negIdx >= count(st)) return;
        int ask = st.ints().get(2 + negIdx * 8 + 1);
        // Example: ask 1000 with the 20% preset gives 800; ask 40 gives 32; anything below 10
        // becomes 10.
        offerBox.setValue(Integer.toString(Math.max(10, Math.round(ask * (100 - pct) / 100f))));
        screen.click(1.1f);
    }

    private void sendOffer() {
        if (negIdx < 0) return;
        int v;
        try {
            // An empty box throws NumberFormatException, which plays an error sound and sends
            // nothing.
            v = Integer.parseInt(offerBox.getValue());
        } catch (NumberFormatException e) {
            screen.sfx("ui_error", 0.6f, 1f);
            return;
        }
        // Action 4 carries the offered price, the lot index and the client's language code; the
        // seller's answer arrives later as new state.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(3, 4,
            v, negIdx, mc.options.languageCode));
        screen.sfx("ui_pop", 0.7f, 0.9f);
    }

    private void buyNeg() {
        ExtraStatePayload st = ClientExtra.get(3);
        if (st == null || negIdx < 0 || negIdx >= count(st)) return;
        int price = st.ints().get(2 + negIdx * 8 + 1);
        // The balance check only decides whether to send; the price is the one in the latest
        // state, which may be an agreed price.
        if (ClientCoins.get() < price) {
            screen.sfx("ui_error", 0.7f, 1f);
            return;
        }
        // Same buy action (1) as the row button; the panel closes right after sending.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(3, 1, 0, negIdx, ""));
        screen.sfx("coin_down", 0.8f, 1f);
        closeNeg();
    }

    @Override
    boolean escape() {
        // Returns true only when a haggle was open, after closing it; otherwise false leaves
        // Escape to the caller.
        if (negIdx < 0) return false;
        closeNeg();
        return true;
    }

    @Override
    boolean onEnter() {
        // Enter submits the current offer while haggling and is left to the caller otherwise.
        if (negIdx < 0) return false;
        sendOffer();
        return true;
    }

    @Override
    void enter() {
        // Action 0 with empty arguments asks the server for market state, which is read back
        // through ClientExtra.get(3).
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(3, 0, 0, 0, ""));
    }

    /**
     * Every 60th tick() call re-requests the state, so prices, patience and replies stay current.
     */
    @Override
    void tick() {
        // Периодически перезапрашиваем состояние рынка
        if (++poll % 60 == 0) enter();
    }

    // ==================== Лента ====================

    private int count(ExtraStatePayload st) {
        // Lot count is header int 1, or 0 when there is no state or the header is incomplete.
        return st == null || st.ints().size() < 2 ? 0 : st.ints().get(1);
    }

    @Override
    boolean scroll(double mx, double my, double dy) {
        // Each wheel notch moves 1.5 rows, clamped to 0..n-ROWS. With 12 lots the limit is 7; with
        // fewer than 5 it is 0.
        scrollT = Mth.clamp(scrollT - (float) Math.signum(dy) * 1.5f,
            0, Math.max(0, count(ClientExtra.get(3)) - ROWS));
        return true;
    }

    private int rowAt(double my) {
        double top = screen.py + Y;
        // The lower bound leaves out the last row's 3-pixel gap. Example: 50 px below top with
        // scrollF 2.5 gives floor(1.39+2.5)=3.
        if (my < top || my >= top + ROWS * ROW_H - 3) return -1;
        return (int) Math.floor((my - top) / ROW_H + scrollF);
    }

    private double rowTop(int i) {
        // Inverse of rowAt: the screen Y of lot i at the current smooth scroll, which may be
        // fractional or above the viewport.
        return screen.py + Y + (i - scrollF) * ROW_H;
    }

    private boolean inBuy(double mx, double lx) {
        // Buy column, 42 px wide starting 266 px from the list's left edge; only mx is tested, and
        // the row comes from rowAt.
        return mx >= screen.px + X + 266 && mx < screen.px + X + 266 + 42;
    }

    private boolean inHag(double mx) {
        // Haggle column, 36 px wide at offset 226.
        return mx >= screen.px + X + 226 && mx < screen.px + X + 226 + 36;
    }

    private boolean inRes(double mx) {
        // Reserve column, 52 px wide at offset 312.
        return mx >= screen.px + X + 312 && mx < screen.px + X + 312 + 52;
    }

    @Override
    boolean click(double mx, double my) {
        ExtraStatePayload st = ClientExtra.get(3);
        // While the panel is open its widgets take clicks and rows are ignored.
        if (negIdx >= 0) return false; // в торге кликаются кнопки, не ряды
        int i = rowAt(my);
        if (st == null || i < 0 || i >= count(st) || mx < screen.px + X) return false;
        double ry = my - rowTop(i);
        // Only the vertical band 8..28 inside a row counts, matching the buttons drawn from y+8 to
        // y+26.
        if (ry < 8 || ry > ROW_H - 8) return false;

        if (inBuy(mx, 0)) {
            // The click is consumed even without enough coins, so the error sound plays instead of
            // falling through.
            int price = st.ints().get(2 + i * 8 + 1);
            if (ClientCoins.get() >= price) {
                ClientPacketDistributor.sendToServer(new ExtraActionPayload(3, 1, 0, i, ""));
                screen.sfx("coin_down", 0.8f, 1f);
            } else {
                screen.sfx("ui_error", 0.7f, 1f);
            }
            return true;
        }
        if (inHag(mx)) {
            openNeg(i, st);
            screen.sfx("ui_pop", 0.7f, 0.9f);
            return true;
        }
        if (inRes(mx)) {
            // Reserved lots (resDays > 0) send action 3 to release the reservation; others send
            // action 2 to reserve. The sound pitch tells the two apart.
            boolean reserved = st.ints().get(2 + i * 8 + 3) > 0;
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(3,
                reserved ? 3 : 2, 0, i, ""));
            screen.sfx("ui_pop", 0.7f, reserved ? 0.8f : 1.2f);
            return true;
        }
        return false;
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        ExtraStatePayload st = ClientExtra.get(3);
        if (negIdx >= 0) return null;
        int i = rowAt(my);
        if (st == null || i < 0 || i >= count(st) || mx < screen.px + X) return null;

        if (inHag(mx)) {
            // Haggle state sits in bits 8-15 of the flags int: 0 not started, 1 in progress, 2
            // agreed, 3 offended, as the texts below show.
            int ns = (st.ints().get(2 + i * 8 + 7) >> 8) & 0xFF;
            return List.of(Tr.c(ns == 0
                    ? "Haggle: name your price. The seller may agree, counter... or lose patience (+8%)"
                    : ns == 3 ? "The seller is offended and won't haggle anymore"
                    : ns == 2 ? "You agreed on a price" : "Continue haggling")
                .withStyle(x -> x.withColor(0xFFD84A)));
        }
        // Right of offset 224 lie the buttons; only the haggle button has a tooltip.
        if (mx > screen.px + X + 224) return null;

        List<Component> l = new ArrayList<>();
        l.add(Component.literal(st.strs().get(i * 3)).withStyle(x -> x.withColor(0xFFFFFF)));
        l.add(Component.literal(Tr.dec(st.strs().get(i * 3 + 1))).withStyle(x -> x.withColor(0xAAAAAA)));
        int rating = st.ints().get(2 + i * 8 + 2);
        // Rating is stored in tenths: 37 shows as 3.7. Below 25 the seller is marked new and shown
        // in red.
        l.add(Component.literal(Tr.t("Seller rating %s.%s%s", rating / 10, rating % 10,
                rating < 25 ? Tr.t(" (new seller)") : ""))
            .withStyle(x -> x.withColor(rating < 25 ? 0xFF8888 : 0x88FF88)));
        int price = st.ints().get(2 + i * 8 + 1);
        int value = st.ints().get(2 + i * 8 + 6);
        l.add(Component.literal(Tr.t("Real value: %s", RouletteScreen.compact(value)))
            .withStyle(x -> x.withColor(0xFFD84A)));
        // Warns when the price is under 55% of the real value: value 1000 with price 500 triggers
        // it.
        if (value > 0 && price < value * 0.55) {
            l.add(Tr.c("Too good to be true? Check the seller.").withStyle(x -> x.withColor(0xFF6655)));
        }
        // Flag bit 0 marks the deal of the day.
        if ((st.ints().get(2 + i * 8 + 7) & 1) != 0) {
            l.add(Tr.c("Deal of the day: -20% from an honest seller").withStyle(x -> x.withColor(0xFFAA33)));
        }
        return l;
    }

    // ==================== Отрисовка ====================

    private static int alpha(float k, int rgb) {
        // Opacity k is scaled to 0..255 and clamped to at least 8, so text never fully disappears:
        // k=0.5 gives alpha 127.
        return Math.max(8, Math.min(255, (int) (255 * k))) << 24 | (rgb & 0xFFFFFF);
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        ExtraStatePayload st = ClientExtra.get(3);
        if (st == null || st.ints().size() < 2) {
            // Until data arrives a loading line is drawn, repeated one to three times as t
            // advances.
            gfx.centeredText(font, Tr.t("Loading market.").repeat(1 + (int) (t * 0.2f) % 3), screen.cx, screen.py + 120, 0xFFAAAAAA);
            return;
        }
        if (!loaded) {
            loaded = true;
            since = 0;
        }
        // since accumulates frame time only once data is present.
        since += screen.dt();

        int n = count(st);
        int maxScroll = Math.max(0, n - ROWS);
        // Re-clamped every frame because a refresh can shrink the list below the current scroll.
        scrollT = Mth.clamp(scrollT, 0, maxScroll);
        scrollF = screen.smooth(scrollF, scrollT, 15f);
        // Snaps once within 0.002 so easing does not run forever.
        if (Math.abs(scrollF - scrollT) < 0.002f) scrollF = scrollT;

        // Шапка: таймер ротации и число открытых резервов
        int dayLeft = st.ints().get(0);
        // Timer is in ticks at 20 per second: 1250 ticks gives 62 s, shown as 1:02.
        int sec = dayLeft / 20;
        int res = 0;
        for (int i = 0; i < n; i++) if (st.ints().get(2 + i * 8 + 3) > 0) res++;
        fit(gfx, font, Tr.t("Lots refresh in %s:%s   |   Reserved %s/3   |   Delivery ~1 min",
            sec / 60, String.format("%02d", sec % 60), res), screen.px + X, screen.py + 30, W, 0xFF8888AA, false);

        long bal = ClientCoins.get();

        if (negIdx >= 0) {
            // The haggled lot is re-found by key each frame. If it is gone, the panel closes and
            // the list is drawn instead; otherwise negIdx follows its new row.
            int ni = findNeg(st, n);
            if (ni < 0) {
                closeNeg();
            } else {
                negIdx = ni;
                renderNeg(gfx, font, st, ni, bal, t);
                return;
            }
        }

        hoverRow = rowAt(my);
        int listH = ROWS * ROW_H - 3;
        gfx.enableScissor(screen.px + X - 2, screen.py + Y, screen.px + X + W + 2, screen.py + Y + listH);
        // Only visible rows plus two extra are drawn, covering partially scrolled rows; the
        // scissor clips the overflow.
        int first = Math.max(0, (int) Math.floor(scrollF));
        for (int i = first; i < Math.min(n, first + ROWS + 2); i++) {
            int o = 2 + i * 8;
            int kind = st.ints().get(o);
            int price = st.ints().get(o + 1);
            int rating = st.ints().get(o + 2);
            int resDays = st.ints().get(o + 3);
            int caseId = st.ints().get(o + 4);
            int value = st.ints().get(o + 6);
            int flags = st.ints().get(o + 7);
            int ns = (flags >> 8) & 0xFF;
            int base = st.ints().get(o + 5);
            boolean deal = (flags & 1) != 0;

            // Row i starts 0.06 s per index later, up to index 5, and fades over 0.3 s with a
            // smoothstep curve. Rows under 2% opacity are skipped.
            float ap = Math.max(0, Math.min(1, (since - Math.min(i, 5) * 0.06f) / 0.3f));
            ap = ap * ap * (3 - 2 * ap);
            if (ap < 0.02f) continue;
            // Rows slide in from 26 px to the right as they fade.
            int x = screen.px + X + (int) ((1 - ap) * 26), y = (int) Math.round(rowTop(i));
            boolean hot = i == hoverRow;
            hv[Math.min(i, hv.length - 1)] = screen.smooth(hv[Math.min(i, hv.length - 1)], hot ? 1f : 0f, 15f);
            float k = hv[Math.min(i, hv.length - 1)];
            boolean buyHot = hot && inBuy(mx, 0);
            boolean resHot = hot && inRes(mx);
            buyK[Math.min(i, buyK.length - 1)] = screen.smooth(buyK[Math.min(i, buyK.length - 1)], buyHot ? 1f : 0f, 18f);
            resK[Math.min(i, resK.length - 1)] = screen.smooth(resK[Math.min(i, resK.length - 1)], resHot ? 1f : 0f, 18f);

            gfx.fillGradient(x, y, x + W, y + ROW_H - 3,
                RouletteScreen.lerp(0xFF161638, 0xFF22224A, k),
                RouletteScreen.lerp(0xFF241F50, 0xFF302A62, k));
            if (deal) {
                float pu = 0.5f + 0.5f * Mth.sin(t * 0.12f);
                RouletteScreen.border(gfx, x, y, W, ROW_H - 3, 1, RouletteScreen.lerp(0xFFB07A10, 0xFFFFD84A, pu));
                // The deal shine sweeps across the row width plus 60 px, starting 30 px left of
                // the row, clipped to its interior.
                int sx = x + (int) ((t * 2.2f) % (W + 60)) - 30;
                gfx.enableScissor(x + 1, y + 1, x + W - 1, y + ROW_H - 4);
                gfx.fillGradient(sx, y + 1, sx + 18, y + ROW_H - 4, 0x00FFFFFF, 0x22FFF0B0);
                gfx.disableScissor();
            } else {
                RouletteScreen.border(gfx, x, y, W, ROW_H - 3, 1,
                    resDays > 0 ? 0xFF55AAFF : RouletteScreen.lerp(0xFF3A3A6A, 0xFF5A5AAA, k));
            }

            // Иконка
            ItemStack icon = i < st.stacks().size() ? st.stacks().get(i) : ItemStack.EMPTY;
            // Kind 1 is a case drawn from its texture by caseId; other kinds draw the lot's item
            // stack when present.
            if (kind == 1) {
                GuiCompat.blit(gfx, CaseDefs.get(caseId).texture(), x + 4, y + 3, 24, 24, 0, 0, 32, 32, 32, 32);
            } else if (!icon.isEmpty()) {
                gfx.item(icon, x + 8, y + 7);
                gfx.itemDecorations(font, icon, x + 8, y + 7);
            }

            String title = kind == 1 ? Tr.t("Case: %s", Tr.t(CaseDefs.get(caseId).name()))
                : kind == 2 ? Tr.t("Gift: %s", icon.getHoverName().getString())
                : kind == 3 ? icon.getHoverName().getString() + " x" + icon.getCount()
                : icon.getHoverName().getString();
            // Prices above 99999 are shortened with compact to keep the column narrow.
            String ps = price > 99999 ? RouletteScreen.compact(price) : Integer.toString(price);
            int pw = font.width(ps);
            // Text width works out to 172 minus the price width, capped at 170: a 30-px price
            // leaves 142 px.
            int textW = Math.min(170, X + 222 - pw - 12 - (X + 34) - 4);

            gfx.text(font, ell(font, title, textW), x + 34, y + 3, alpha(ap, 0xFFFFFF), false);
            gfx.text(font, ell(font, Tr.dec(st.strs().get(i * 3 + 1)), textW), x + 34, y + 13, alpha(ap, 0x9999BB), false);
            // Ник продавца и рейтинг
            String sl = st.strs().get(i * 3) + "  \u2605" + rating / 10 + "." + rating % 10;
            gfx.text(font, sl, x + 34, y + 23, alpha(ap, rating < 25 ? 0xFF8888 : 0x88CC88), false);

            // Цена и скидка от реальной стоимости
            RouletteScreen.coinIcon(gfx, x + 222 - pw - 12, y + 7, 10);
            gfx.text(font, ps, x + 222 - pw, y + 8,
                alpha(ap, bal >= price ? 0xFFD84A : 0xFF7777), true);
            // Discount against real value: price 600 of value 1000 gives 40, drawn green; 45 or
            // more is drawn red.
            int off = value > 0 ? Math.round(100 - price * 100f / value) : 0;
            if (off > 0) {
                String os = "-" + off + "%";
                int oc = off >= 45 ? 0xFF6655 : off >= 25 ? 0x66FF99 : 0x99BB99;
                gfx.text(font, os, x + 222 - font.width(os), y + 19, alpha(ap, oc), false);
            }
            if (deal) {
                String dl = Tr.t("HOT");
                // The HOT label is scaled down only if wider than 26 px, and shifted down to stay
                // centred in its badge.
                float bs = Math.min(1f, 26f / Math.max(1, font.width(dl)));
                int bw = Math.round(font.width(dl) * bs);
                gfx.fill(x + 1, y + 1, x + 5 + bw, y + 10, 0xDDB05A00);
                gfx.pose().pushMatrix();
                GuiCompat.translate(gfx, x + 3, y + 2 + (1 - bs) * 4, 0);
                gfx.pose().scale(bs, bs);
                gfx.text(font, dl, 0, 0, 0xFFFFF0B0, false);
                gfx.pose().popMatrix();
            }

            // Торговаться — цвет кнопки показывает состояние торга
            boolean hagHot = hot && inHag(mx);
            // Button colour shows the haggle state: agreed, offended, hovered or idle.
            int hc = ns == 2 ? 0xFF1F7A45 : ns == 3 ? 0xFF7A1E2A : hagHot ? 0xFF8A6A1E : 0xFF5A4512;
            gfx.fill(x + 226, y + 8, x + 262, y + 26, hc);
            // Discount from the original base price: base 1000 and agreed 850 shows -15%; no
            // discount shows a check mark.
            int dp = base > 0 ? Math.round(100 - price * 100f / base) : 0;
            fitC(gfx, font, ns == 2 ? (dp > 0 ? "-" + dp + "%" : "\u2714") : ns == 3 ? "+8%"
                : ns == 1 ? Tr.t("TALK") : Tr.t("HAGGLE"), x + 244, y + 14, 34, 0xFFFFFFFF);

            int buyC = RouletteScreen.lerp(0xFF1F9A55, 0xFF2FD078, buyK[Math.min(i, buyK.length - 1)]);
            gfx.fill(x + 266, y + 8, x + 308, y + 26, buyC);
            fitC(gfx, font, Tr.t("BUY"), x + 287, y + 14, 38, bal >= price ? 0xFFFFFFFF : 0xFF88AA99);

            int resC = RouletteScreen.lerp(resDays > 0 ? 0xFF35508F : 0xFF2A3A70, 0xFF4A6AD0, resK[Math.min(i, resK.length - 1)]);
            gfx.fill(x + 312, y + 8, x + 364, y + 26, resC);
            fitC(gfx, font, resDays > 0 ? Tr.t("HELD %sd", resDays) : Tr.t("RESERVE"), x + 338, y + 14, 48, 0xFFFFFFFF);
        }
        gfx.disableScissor();

        if (n > ROWS) {
            // Thumb height is proportional to visible rows with a 14 px minimum: 177 px and 10
            // lots give 88. maxScroll is positive here because n > ROWS.
            int bh = Math.max(14, listH * ROWS / n);
            int by = screen.py + Y + (int) ((listH - bh) * (scrollF / maxScroll));
            gfx.fill(screen.px + X + W + 4, screen.py + Y, screen.px + X + W + 6, screen.py + Y + listH, 0x33FFFFFF);
            gfx.fill(screen.px + X + W + 4, by, screen.px + X + W + 6, by + bh, 0xBBFFD84A);
        }
        if (n == 0) {
            gfx.centeredText(font, Tr.t("Everything is sold out. Come back tomorrow."), screen.cx, screen.py + 120, 0xFFAAAAAA);
        }
    }

    private int findNeg(ExtraStatePayload st, int n) {
        // Fast path: the lot is usually still at the same index; otherwise all lots are searched
        // by key.
        if (negIdx < n && (st.strs().get(negIdx * 3) + "|" + st.strs().get(negIdx * 3 + 1)).equals(negKey)) return negIdx;
        for (int i = 0; i < n; i++)
            if ((st.strs().get(i * 3) + "|" + st.strs().get(i * 3 + 1)).equals(negKey)) return i;
        return -1;
    }

    private void renderNeg(GuiGraphicsExtractor gfx, Font font, ExtraStatePayload st, int i, long bal, float t) {
        // Eases negK toward 1 each frame, driving the slide and fade below.
        negK = screen.smooth(negK, 1f, 14f);
        int o = 2 + i * 8;
        int kind = st.ints().get(o);
        int price = st.ints().get(o + 1);
        int rating = st.ints().get(o + 2);
        int caseId = st.ints().get(o + 4);
        int base = st.ints().get(o + 5);
        int flags = st.ints().get(o + 7);
        int ns = (flags >> 8) & 0xFF;
        // pat is the seller's remaining patience and pat0 the total, drawn as that many cells.
        int pat = (flags >> 16) & 0xF;
        int pat0 = (flags >> 20) & 0xF;

        // Panel and widgets start 10 px lower and rise as negK grows. Widget alpha never drops
        // below 0.05.
        int slide = (int) ((1 - negK) * 10);
        int x = screen.px + X, y = screen.py + Y + slide, w = W, h = ROWS * ROW_H - 3;
        for (int k = 0; k < negW.size() && k < negBaseY.length; k++) {
            negW.get(k).setY(negBaseY[k] + slide);
            negW.get(k).setAlpha(Math.max(0.05f, negK));
        }

        gfx.fillGradient(x, y, x + w, y + h, 0xFF1A1A40, 0xFF231E4E);
        RouletteScreen.border(gfx, x, y, w, h, 1, 0xFFD09A20);

        ItemStack icon = i < st.stacks().size() ? st.stacks().get(i) : ItemStack.EMPTY;
        if (kind == 1)
            GuiCompat.blit(gfx, CaseDefs.get(caseId).texture(), x + 8, y + 6, 24, 24, 0, 0, 32, 32, 32, 32);
        else if (!icon.isEmpty()) gfx.item(icon, x + 12, y + 10);
        String title = kind == 1 ? Tr.t("Case: %s", Tr.t(CaseDefs.get(caseId).name()))
            : kind == 2 ? Tr.t("Gift: %s", icon.getHoverName().getString())
            : kind == 3 ? icon.getHoverName().getString() + " x" + icon.getCount()
            : icon.getHoverName().getString();
        gfx.text(font, ell(font, title, w - 50), x + 40, y + 7, 0xFFFFFFFF, false);
        String seller = st.strs().get(i * 3);
        gfx.text(font, seller + "  \u2605" + rating / 10 + "." + rating % 10, x + 40, y + 18,
            rating < 25 ? 0xFFFF8888 : 0xFF88CC88, false);

        // Запрос
        String ask = Tr.t(ns == 2 ? "Agreed price: %s" : ns == 3 ? "Price now: %s" : "Seller asks: %s",
            RouletteScreen.compact(price));
        gfx.text(font, ask, x + 14, y + 40, ns == 3 ? 0xFFFF7766 : ns == 2 ? 0xFF66FF99 : 0xFFFFD84A, false);
        // When the asking price differs from the base, the base is drawn struck through after it.
        if (base != price && base > 0) {
            String bs = RouletteScreen.compact(base);
            int bx = x + 22 + font.width(ask);
            gfx.text(font, bs, bx, y + 40, 0xFF777799, false);
            gfx.fill(bx - 1, y + 44, bx + font.width(bs) + 1, y + 45, 0xFF777799);
        }

        // Терпение: ячейки показывают, сколько терпения осталось у продавца
        if (ns != 0 && pat0 > 0) {
            String pl = Tr.t("Patience:");
            // Cells are 9 px apart and right-aligned. The first pat are filled, turning red when
            // one or none remain.
            int px0 = x + w - 14 - pat0 * 9 - font.width(pl) - 4;
            gfx.text(font, pl, px0, y + 40, 0xFFAAAACC, false);
            for (int k = 0; k < pat0; k++) {
                int cx = px0 + font.width(pl) + 4 + k * 9;
                gfx.fill(cx, y + 41, cx + 7, y + 48, k < pat ? (pat <= 1 ? 0xFFFF5544 : 0xFFFFAA33) : 0xFF333355);
            }
        }

        // Реплика продавца
        String msg = st.strs().get(i * 3 + 2);
        // An empty reply string means the seller has not answered yet, so a default greeting is
        // shown.
        String line = msg.isEmpty() ? Tr.t("Hi! Make me an offer, but be reasonable.") : Tr.dec(msg);
        gfx.fill(x + 12, y + 56, x + w - 12, y + 100, 0xFF2C2C5C);
        RouletteScreen.border(gfx, x + 12, y + 56, w - 24, 44, 1, 0xFF4A4A8A);
        wrap(gfx, font, seller + ": " + line, x + 18, y + 61, w - 36, 3, 0xFFE6E7F0, false);

        // Offer controls show only in states 0 and 1. After agreement or offence just Buy and Walk
        // Away remain.
        boolean open = ns <= 1;
        offerBox.visible = offerBtn.visible = p5.visible = p10.visible = p20.visible = open;
        // Buy is disabled when the local balance is below the current price; the label shows that
        // price.
        offerBtn.active = open && !offerBox.getValue().isEmpty();
        buyBtn.active = bal >= price;
        buyBtn.setMessage(Component.literal(Tr.t("BUY") + " " + RouletteScreen.compact(price)));

        if (!open) {
            gfx.text(font, Tr.t(ns == 2 ? "Price is fixed. Buy it or walk away." : "The seller won't haggle anymore."),
                x + 14, y + 122, 0xFFAAAACC, false);
        } else {
            // Offer discount against base: base 1000 with an offer of 650 gives 35, drawn red
            // because it exceeds 30.
            int off = base > 0 && !offerBox.getValue().isEmpty() ? Math.round(100 - parse(offerBox.getValue()) * 100f / base) : 0;
            if (off > 0)
                gfx.text(font, Tr.t("Your offer: -%s%%", off), x + 230, y + 122, off > 30 ? 0xFFFF7766 : 0xFFAAAACC, false);
        }
    }

    /**
     * Display-only parsing; anything unparsable counts as 0.
     */
    private static long parse(String v) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
