/*
 * Shows a two-column grid of ad brands, where one brand is selected and its banner size and screen
 * position are edited in a panel below. Button labels and enabled states come from the client
 * caches ClientAds (contracts), ClientExtra (ban mask in state 24, agency rate level in state 0)
 * and ClientCoins, and are refreshed by applyActive whenever selection, settings, confirmation or
 * ban data change. Sign, apply, break and negotiate actions only send payloads to the server; the
 * caches are updated by replies, and tick polls contracts again every 100 calls. init must run
 * before setVisible or render, which use the buttons it creates.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientAds;
import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.AdActionPayload;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.Perks;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 *   The tab "Advertising": a grid of ad brands.
 * Click a card - the panel below is given to this brand: size of the banner and
 * the screen position, then the buttons SIGN / APPLY CHANGES and BREAK CONTRACT.
 * A button next to the panel negotiates a better rate with the ad agency.
 */
final class AdsTab extends GuiTab {

    /**
     * Cards are 180x29 with a 1px row gap; GX and GY place the grid's top-left corner relative to
     * the panel origin.
     */
    private static final int CARD_W = 180, CARD_H = 29, GAP = 1, GX = 16, GY = 38;

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();

    private int sel = 0;                                // the selected brand
    private int level = 1, anchor = 2;                  // contract settings (for sign / apply changes)
    /**
     * One smoothed hover value per brand, from 0 (idle) to 1 (hovered), advanced each frame in
     * render.
     */
    private final float[] hv = new float[Econ.AD_NAME.length]; // hover animation of cards
    /**
     * Last hovered card index, or -1 for none, so the hover sound plays only when the hovered card
     * changes.
     */
    private int lastHover = -1;
    private int breakConfirm, pollTick;                 // break with confirmation + auto-update

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button signBtn, breakBtn, anchorBtn;
    private final Button[] lvBtn = new Button[3];
    private RouletteScreen.FancyButton negBtn;
    /**
     * Rate level seen on the previous frame, or -1 before any is known, used to detect a rise and
     * flash the negotiate button.
     */
    private int lastRate = -1;
    private float rateFlash;

    private static int rateLevel() {
        ExtraStatePayload st = ClientExtra.get(0);
        // Reads the agency level from index 25 of extra state 0 and returns -1 while that state is
        // missing or has fewer than 26 ints; callers treat -1 as not yet known.
        return st != null && st.ints().size() >= 26 ? st.ints().get(25) : -1;
    }

    AdsTab(RouletteScreen screen) { this.s = screen; }

    @Override
    void init(Consumer<AbstractWidget> add) {
        // Cleared so a repeated init does not keep buttons from an earlier layout.
        widgets.clear();
        int by = s.py + s.btnY();
        for (int i = 0; i < 3; i++) {
            int lv = i + 1;
            lvBtn[i] = new RouletteScreen.FancyButton(s.px + 80 + i * 44, s.py + 204, 42, 16,
                    Component.literal(i == 0 ? Tr.t("SMALL") : i == 1 ? Tr.t("MEDIUM") : Tr.t("LARGE")), 0x5577DD, b -> {
                // The pitch rises with the size: 1.05, 1.2 and 1.35 for small, medium and large.
                level = lv; s.sfx("ui_pop", 0.5f, 0.9f + 0.15f * lv); applyActive(); });
            widgets.add(lvBtn[i]);
        }
        anchorBtn = new RouletteScreen.FancyButton(s.px + 236, s.py + 204, 148, 16, Component.literal(Tr.t("Position")), 0x5577DD,
                b -> { anchor = (anchor + 1) % 6; s.sfx("ui_pop", 0.5f, 1.2f); applyActive(); });
        signBtn = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28, Component.literal(Tr.t("SIGN CONTRACT")), 0x22CC66,
                b -> sign());
        breakBtn = new RouletteScreen.FancyButton(s.cx - 58, by, 116, 28, Component.literal(Tr.t("BREAK CONTRACT")), 0xDD3344,
                b -> breakIt());
        negBtn = new RouletteScreen.FancyButton(s.px + 284, s.py + 188, 100, 14,
                Component.literal("..."), 0xFFB300, b -> {
                    ClientPacketDistributor.sendToServer(new ExtraActionPayload(0, 4, 0, 1, ""));
                    s.sfx("coin_down", 0.8f, 1.1f);
                });
        widgets.add(negBtn);
        widgets.add(anchorBtn); widgets.add(signBtn); widgets.add(breakBtn);
        for (var w : widgets) add.accept(w);
        // Widgets start hidden until the tab is shown.
        setVisible(false);
    }

    @Override
    void setVisible(boolean v) {
        // Before init there are no widgets and applyActive would have no buttons to update.
        if (widgets.isEmpty()) return;
        for (var w : widgets) w.visible = v;
        applyActive();
    }

    /** the brand refuses to sign: its bit is set in the server's ban mask (unpaid loan) */
    private static boolean refused(int brand) {
        var st = ClientExtra.get(24);
        // Bit number brand of the first int is tested; a mask of 0b101 marks brands 0 and 2 as
        // refused.
        return st != null && !st.ints().isEmpty() && ((st.ints().get(0) >> brand) & 1) != 0;
    }

    /**
     * Starts at -1 so the first tick sees a changed version and refreshes the buttons.
     */
    private int banVer = -1;

    private ClientAds.Ad contract(int brand) {
        // Linear scan of the cached contracts; null means this brand has no active contract.
        for (ClientAds.Ad a : ClientAds.get()) if (a.brand() == brand) return a;
        return null;
    }

    private void applyActive() {
        // signBtn is null until init has run.
        if (signBtn == null) return;
        ClientAds.Ad c = contract(sel);
        boolean active = c != null;
        anchorBtn.setMessage(Component.literal(Tr.t("Position: %s  (click)", Tr.t(Econ.ANCHOR_NAME[anchor]))));
        // A refusal only matters when there is no contract; an existing contract can still be
        // changed.
        boolean no = !active && refused(sel);
        signBtn.setMessage(Component.literal(active ? Tr.t("APPLY CHANGES")
                : no ? Tr.t("REFUSED") : Tr.t("SIGN CONTRACT")));
        // With a contract, the button enables only when size or position differ from it; a
        // contract at level 2, anchor 3 with the same settings selected leaves it disabled.
        signBtn.active = !no && (!active || c.level() != level || c.anchor() != anchor);
        breakBtn.active = active;
        breakBtn.setMessage(Component.literal(breakConfirm > 0 ? Tr.t("SURE? NO PAYOUT") : Tr.t("BREAK CONTRACT")));
        for (int i = 0; i < 3; i++) lvBtn[i].active = true;
    }

    @Override
    void enter() {
        ClientPacketDistributor.sendToServer(new AdActionPayload(3, 0, 1, 0));
        // Also requests extra state from the server, so the ban mask and rate level can arrive.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(0, 0, 0, 0, ""));
        syncSel();
    }

    private void syncSel() {
        ClientAds.Ad c = contract(sel);
        // Loads the contract's settings into the editor; with no contract the previously chosen
        // size and position carry over.
        if (c != null) { level = c.level(); anchor = c.anchor(); }
        applyActive();
    }

    void onState() { applyActive(); }

    private void sign() {
        ClientAds.Ad c = contract(sel);
        // Sends action 0 for a new contract and action 2 to change an existing one, in both cases
        // with the current size and position.
        ClientPacketDistributor.sendToServer(new AdActionPayload(c == null ? 0 : 2, sel, level, anchor));
        s.sfx(c == null ? "shop_buy" : "ui_pop", 0.8f);
    }

    private void breakIt() {
        if (contract(sel) == null) return;
        if (breakConfirm <= 0) {                       // the 1st click - WARNING, the 2nd is final
            // The warning stays for 60 ticks; tick counts it down and restores the normal label
            // when it reaches 0.
            breakConfirm = 60;
            s.sfx("ui_error", 0.5f, 1.2f);
            applyActive();
            return;
        }
        breakConfirm = 0;
        ClientPacketDistributor.sendToServer(new AdActionPayload(1, sel, 1, 0));
        s.sfx("x2_lose", 0.4f, 1.6f);
    }

    @Override
    void tick() {
        // The decrement only runs while a confirmation is pending, so the counter never goes below
        // zero.
        if (breakConfirm > 0 && --breakConfirm == 0) applyActive();
        int bv = ClientExtra.version(24);   // ban mask changed
        if (bv != banVer) { banVer = bv; applyActive(); }
        if (++pollTick % 100 == 0)                    // auto-update of the contracts
            ClientPacketDistributor.sendToServer(new AdActionPayload(3, 0, 1, 0));
    }

    // --- grid layout ---
    private int cardX(int i) { return s.px + GX + (i % 2) * (CARD_W + 8); }
    /**
     * Index i goes to column i % 2 and row i / 2; card 3 is at px+16+188, py+38+30.
     */
    private int cardY(int i) { return s.py + GY + (i / 2) * (CARD_H + GAP); }

    private int cardAt(double mx, double my) {
        for (int i = 0; i < Econ.AD_NAME.length; i++) {
            int x = cardX(i), y = cardY(i);
            // Half-open bounds, so the 8px column gap and 1px row gap belong to no card and return
            // -1.
            if (mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H) return i;
        }
        return -1;
    }

    @Override
    boolean click(double mx, double my) {
        int i = cardAt(mx, my);
        if (i < 0) return false;
        // Clicking the already selected card does nothing but still consumes the click; a new
        // selection drops any pending break confirmation.
        if (i != sel) {
            sel = i; breakConfirm = 0;
            s.sfx("ui_pop", 0.6f, 1.1f); syncSel();
        }
        return true;
    }

    /** banner payout with the agency rate multiplier (rounded) */
    private static long pay(long base) {
        var st = ClientExtra.get(0);
        // Unlike rateLevel, a missing state counts as level 0 here, so prices still display.
        int lv = st != null && st.ints().size() >= 26 ? st.ints().get(25) : 0;
        return Math.round(base * Perks.mult(1, lv));
    }
    /** multiplier text: two decimals below 10, whole numbers below 1000,
     *  compact form beyond */
    private static String fmt2(double m) {
        // Locale.ROOT keeps a dot as the decimal separator; 1.5 gives "1.50", 25.4 gives "25", and
        // 1500 goes to the compact form.
        return m < 10 ? String.format(Locale.ROOT, "%.2f", m)
                : m < 1000 ? String.format(Locale.ROOT, "%.0f", m)
                : RouletteScreen.compact(Math.round(m));
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        // The negotiate tooltip takes priority over card tooltips.
        if (negBtn != null && negBtn.visible && negBtn.isMouseOver(mx, my)) {
            int lv = Math.max(0, rateLevel());
            double now = Perks.mult(1, lv);
            long cost = Perks.cost(1, lv);
            java.util.List<Component> l = new java.util.ArrayList<>(4);
            l.add(Component.literal(Tr.t("Negotiate with the ad agency")).withStyle(st -> st.withColor(0xFFD84A)));
            l.add(Component.literal(Tr.t("Pay the agency once and it pays more for all your banners."))
                    .withStyle(st -> st.withColor(0xCCCCEE)));
            // A negative cost marks the last level, so only the current rate is shown and no next
            // one.
            l.add(Component.literal(cost < 0 ? Tr.t("Rate x%s (max)", fmt2(now))
                    : Tr.t("Rate x%s > x%s", fmt2(now), fmt2(Perks.mult(1, lv + 1))))
                    .withStyle(st -> st.withColor(0x55FF88)));
            l.add(Component.literal(Tr.t("The price grows faster than the reward: the first levels pay off quickly, the last ones are for the rich."))
                    .withStyle(st -> st.withColor(0x8888AA)));
            return l;
        }
        int i = cardAt(mx, my);
        if (i < 0) return null;
        java.util.List<Component> l = new java.util.ArrayList<>(4);
        l.add(Component.literal(Econ.AD_NAME[i]).withStyle(st -> st.withColor(Econ.AD_RGB[i])));
        // Refusal text appears only for brands without a contract, matching the card's REFUSED
        // state.
        if (contract(i) == null && refused(i))
            l.add(Component.literal(Tr.t("Refuses to work with you: you did not repay a loan."))
                    .withStyle(st -> st.withColor(0xFF5555)));
        if (contract(i) != null)
            l.add(Component.literal(Tr.t("day %s, next payout tomorrow", contract(i).day()))
                    .withStyle(st -> st.withColor(0x9999CC)));
        for (int lv = 1; lv <= 3; lv++) {
            // A final copy is needed because the style lambda cannot capture the loop variable.
            final int k = lv;
            // Any doubled percent sign left in the translated text is collapsed to one; the line
            // for the size being edited is highlighted.
            l.add(Component.literal((lv == 1 ? Tr.t("Small:  ") : lv == 2 ? Tr.t("Medium: ") : Tr.t("Large:  "))
                    + ClientCoins.fmt(pay(Econ.adPay(i, lv))) + Tr.t(" per day, +10%% every day").replace("%%", "%"))
                    .withStyle(st -> st.withColor(k == level ? 0xFFD84A : 0xAAAAAA)));
        }
        return l;
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        int px = s.px, py = s.py;
        int hover = cardAt(mx, my);
        for (int i = 0; i < hv.length; i++)
            hv[i] = s.smooth(hv[i], i == hover ? 1f : 0f, 14f);
        if (hover != lastHover) {
            lastHover = hover;
            // The hover sound pitch rises slightly with the card index.
            if (hover >= 0) s.sfx("ui_hover", 0.25f, 1.0f + 0.03f * hover);
        }

        // --- the grid of brands ---
        GuiCompat.managed(gfx, () -> {
        for (int i = 0; i < Econ.AD_NAME.length; i++) {
            int x = cardX(i), y = cardY(i);
            gfx.fillGradient(x, y, x + CARD_W, y + CARD_H,
                    mixCol(0xFF161638, 0xFF26264F, hv[i]), mixCol(0xFF241F50, 0xFF35306E, hv[i]));
            // The selected card gets a solid 2px border; other cards get a 1px border whose alpha
            // follows hover, e.g. hv 0.5 gives alpha 100, and it is skipped below 0.05.
            if (i == sel) RouletteScreen.border(gfx, x, y, CARD_W, CARD_H, 2, 0xFF000000 | Econ.AD_RGB[i]);
            else if (hv[i] > 0.05f) RouletteScreen.border(gfx, x, y, CARD_W, CARD_H, 1, ((int) (hv[i] * 200) << 24) | Econ.AD_RGB[i]);
        }
        });
        for (int i = 0; i < Econ.AD_NAME.length; i++) {
            int x = cardX(i), y = cardY(i);
            ClientAds.Ad c = contract(i);
            boolean no = c == null && refused(i);
            // Art is drawn fully opaque for a contract, at 0.3 for a refused brand and at 0.75
            // otherwise.
            AdArt.draw(gfx, font, i, 1, x + 4, y + 4, c != null ? 1f : no ? 0.3f : 0.75f);
            int tx = x + 92;
            if (no) {
                fit(gfx, font, Tr.t("REFUSED"), tx, y + 5, 84, 0xFFFF5555, false);
                fit(gfx, font, Tr.t("unpaid loan"), tx, y + 16, 84, 0xFF995566, false);
            } else if (c != null) {
                fit(gfx, font, Tr.t("ACTIVE %s  +%s",
                        c.level() == 1 ? Tr.t("S") : c.level() == 2 ? Tr.t("M") : Tr.t("L"),
                        RouletteScreen.compact(pay(Econ.adPayDay(i, c.level(), c.day())))),
                        tx, y + 5, 84, 0xFF55FF88, false);
                fit(gfx, font, Tr.t("day %s of contract", c.day()), tx, y + 16, 84,
                        0xFF9999CC, false);
            } else {
                fit(gfx, font, Tr.t("from %s / day", RouletteScreen.compact(pay(Econ.adPay(i, 1)))),
                        tx, y + 5, 84, 0xFF8888AA, false);
                fit(gfx, font, Tr.t("up to %s", RouletteScreen.compact(pay(Econ.adPay(i, 3)))),
                        tx, y + 16, 84, 0xFF666688, false);
            }
        }

        // --- panel of the selected brand ---
        int ly = py + 192;
        fit(gfx, font,
                Tr.t("%s: %s coins every day, +10%% for each day of the contract", Econ.AD_NAME[sel], ClientCoins.fmt(pay(Econ.adPay(sel, level)))),
                px + 16, ly, 264, 0xFFFFD84A, false);

        // banner rate + button for negotiations
        int rl = rateLevel();
        // A rise compared with a known previous level triggers the flash; moving from -1 to the
        // first real value does not.
        if (lastRate >= 0 && rl > lastRate) { rateFlash = 1f; s.sfx("coin_up", 0.7f, 1.3f); }
        lastRate = rl;
        // The flash decays from 1 to 0 after 1/1.6 = 0.625 units of s.dt().
        rateFlash = Math.max(0, rateFlash - s.dt() * 1.6f);
        long cost = Perks.cost(1, Math.max(0, rl));
        // The button enables only when the level is known, a next level exists (cost not negative)
        // and the player's coins cover the cost.
        negBtn.active = rl >= 0 && cost >= 0 && ClientCoins.get() >= cost;
        negBtn.setMessage(Component.literal(rl < 0 ? "..." : cost < 0 ? Tr.t("Agency: MAX")
                : Tr.t("Negotiate %s", RouletteScreen.compact(cost))));
        if (rateFlash > 0)
            RouletteScreen.border(gfx, negBtn.getX() - 1, negBtn.getY() - 1, negBtn.getWidth() + 2,
                    negBtn.getHeight() + 2, 1, ((int) (255 * rateFlash) << 24) | 0xFFD84A);

        // size of the banner
        fit(gfx, font, Tr.t("Banner size"), px + 16, py + 208, 62, 0xFF9999CC, false);
        // The highlight sits one pixel outside the chosen size button, 44x18 around its 42x16.
        for (int i = 0; i < 3; i++)
            if (i + 1 == level) RouletteScreen.border(gfx, px + 79 + i * 44, py + 203, 44, 18, 1, 0xFFFFE08A);

        small(gfx, font, Tr.t("Bigger banner = more money, but it covers more of your screen. Changing the size restarts the timer."),
                s.cx, py + 223, 0xFF666688);
        small(gfx, font, Tr.t("Open the chat (T) and drag banners with the mouse. Right click a banner to return it to its place."),
                s.cx, py + 230, 0xFF8888CC);
    }

    /** really small text, scaled down to fit */
    private static void small(GuiGraphicsExtractor gfx, Font font, String str, int cx, int y, int col) {
        int w = font.width(str);
        // Scale is capped at 0.75 and shrinks so the text fits 364 pixels; width 600 gives about
        // 0.607. Max(1, w) keeps the divisor at least 1.
        float sc = Math.min(0.75f, 364f / Math.max(1, w));
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, cx, y, 0.0);
        gfx.pose().scale(sc, sc);
        // Drawing at -w/2 after translating to cx centres the text, since the scale applies to
        // that offset too.
        gfx.text(font, str, -w / 2, 0, col, false);
        gfx.pose().popMatrix();
    }

    /** color mixing ARGB */
    private static int mixCol(int a, int b, float k) {
        int r = 0;
        for (int sh = 24; sh >= 0; sh -= 8) {
            int ca = (a >> sh) & 0xFF, cb = (b >> sh) & 0xFF;
            // Interpolates each 8-bit channel from alpha down to blue; 0x16 to 0x26 at k 0.5 gives
            // 22 + 8 = 30 (0x1E), k 0 returns a and k 1 returns b.
            r |= (ca + Math.round((cb - ca) * k)) << sh;
        }
        return r;
    }
}
