/*
 * Roulette betting tab: clicks on a 3×14 board of 42 number cells or on the red/black strips stack
 * chip amounts into at most 12 bets. SPIN sends every bet to the server in one payload, holds the
 * client coin display and moves IDLE → WAITING. onResult either returns to IDLE on rejection or
 * rebuilds the reel strip with the result planted at RESULT_IDX and moves to ANIM. tick advances
 * the animation, or gives up waiting, and finish settles back to IDLE, playing win/loss effects
 * and clearing bets unless freeze is on. applyActive runs after each change, so bet and spin
 * controls work only in IDLE, and render draws the reel, board and readout from the same state.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.network.CasinoResultPayload;
import com.telmelio.telmelio.common.network.CasinoSpinPayload;
import com.telmelio.telmelio.common.value.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Roulette tab.
 *  Chips are placed on the 42 number cells or on red/black; the server
 *  decides the result and the reel animates to it. */
final class CasinoTab extends GuiTab {

    /**
     * Owning screen: supplies the panel origin (px, py, cx), the button row position, sounds,
     * smoothing and win/loss effects.
     */
    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Only cosmetic: it fills reel tiles and jitter, while the landing cell comes from the server.
     */
    private final Random rnd = new Random();

    /* ---------- Phases ---------- */

    private enum State { IDLE, WAITING, ANIM }

    /** One cell's chip stack.
     *  type: 0=red, 1=black, 2=number(cell=0..41). */
    private record Bet(int type, int cell, long amount) {}

    /**
     * Preset chip denominations; chip indexes this array and chipBtns is parallel to it.
     */
    private static final long[] CHIPS = {100, 1000, 10000, 100000, 1000000, 10000000};
    /** Keeps the bets on the board after a spin instead of clearing them. */
    private static boolean freeze;

    /**
     * Gates clicks, button activity and how the reel position is computed in render.
     */
    private State state = State.IDLE;
    /**
     * Kept in first-placement order; addBet merges repeat clicks on a target into one entry, so
     * UNDO drops that target's whole stack.
     */
    private final List<Bet> bets = new ArrayList<>();
    private int chip = 1;                  // currently picked denomination (CHIPS[1]=1000)

    /**
     * Counts 0..ANIM_TICKS while in ANIM; render adds the partial tick for smooth motion.
     */
    private int animTick;
    /** Ticks spent waiting for the server result; tick() gives up after 60. */
    private int waitTick;
    /**
     * Reel tile last under the centre line, so a tick sound plays only when a new tile crosses it.
     */
    private int lastTile;
    /**
     * -1 until the first accepted result.
     */
    private int resultCell = -1;
    /**
     * Both come from the server packet; finish and the readout compare them to tell win (payout >
     * stake), partial return, or loss.
     */
    private long lastTotal;
    private long lastPayout;               // 0 = lost
    /**
     * Set by finish and cleared by spin, so the result highlight and final reel position show only
     * between rounds.
     */
    private boolean hasResult;

    /**
     * Tile-unit offset in [-0.3, 0.3) added to the landing point, so the pointer doesn't always
     * stop dead centre; e.g. nextFloat 0.9 gives 0.24.
     */
    private float jitter;
    /** Reel cells; index RESULT_IDX holds the result cell after a spin. */
    private final int[] strip = new int[STRIP];
    private final float[] hv = new float[44];              // per-hit-area hover 0..1 (42=red 43=black)
    /**
     * -2 is never returned by hit (which yields -1 or more), so the first render always records
     * the current hover.
     */
    private int lastHover = -2;

    /* ---------- Widgets (shown/hidden together by setVisible()) ---------- */

    private final List<net.minecraft.client.gui.components.AbstractWidget> ow = new ArrayList<>();
    private net.minecraft.client.gui.components.Button spinBtn, clearBtn, undoBtn, freezeBtn;
    private com.telmelio.telmelio.compat.FilteredEditBox amountBox;
    private final net.minecraft.client.gui.components.Button[] chipBtns = new net.minecraft.client.gui.components.Button[CHIPS.length];

    CasinoTab(RouletteScreen s) {
        this.s = s;
        // Pre-filled so the reel has tiles to draw before any spin.
        for (int i = 0; i < STRIP; i++) strip[i] = rnd.nextInt(42);
    }

    /* =====================================================================
     *  init / visibility / busy / skip — called by the screen
     * ===================================================================== */

    @Override
    void init(Consumer<net.minecraft.client.gui.components.AbstractWidget> add) {
        // Clearing lets a repeated init rebuild the list rather than append duplicate widgets.
        ow.clear();
        int by = s.py + s.btnY();
        spinBtn = new RouletteScreen.FancyButton(s.cx - 175, by, 80, 28, Component.literal(Tr.t("SPIN")), 0x22CC66,
                b -> spin()).card();
        clearBtn = new RouletteScreen.FancyButton(s.cx - 91, by, 80, 28, Component.literal(Tr.t("CLEAR BETS")), 0xAA4455,
                b -> {
                    // applyActive afterwards disables SPIN, CLEAR and UNDO now that the board is
                    // empty.
                    bets.clear();
                    s.sfx("ui_pop", 0.5f, 0.8f);
                    applyActive();
                });
        undoBtn = new RouletteScreen.FancyButton(s.px + 322, s.py + 168, 62, 16, Component.literal(Tr.t("UNDO")), 0x5577DD,
                b -> {
                    // Removes the most recently added entry, i.e. the whole merged stack on that
                    // target.
                    if (!bets.isEmpty()) bets.remove(bets.size() - 1);
                    s.sfx("ui_pop", 0.5f, 0.9f);
                    applyActive();
                });
        freezeBtn = new RouletteScreen.FancyButton(s.cx - 7, by, 68, 28, Component.literal(freezeLabel()), 0x33AACC,
                b -> {
                    freeze = !freeze;
                    b.setMessage(Component.literal(freezeLabel()));
                    s.sfx("ui_pop", 0.5f, freeze ? 1.2f : 0.8f);
                }).card();

        amountBox = new com.telmelio.telmelio.compat.FilteredEditBox(mc.font, s.px + 270, s.py + 168, 48, 16, Component.literal(""));
        // 13 digits stay below Long.MAX_VALUE, so parseLong cannot overflow; chipAmount still caps
        // at 1T.
        amountBox.setMaxLength(13);
        amountBox.setFilter(v -> v.matches("\\d*"));
        amountBox.setHint(Component.literal(Tr.t("amount")));

        // Tab order: freeze, amount, spin, clear, undo, then the chip row.
        ow.add(freezeBtn);
        ow.add(amountBox);
        ow.add(spinBtn);
        ow.add(clearBtn);
        ow.add(undoBtn);

        for (int i = 0; i < CHIPS.length; i++) {
            // Copy of the loop index for the lambda, which needs an effectively final value.
            final int k = i;
            chipBtns[i] = new RouletteScreen.FancyButton(s.px + 16 + i * 42, s.py + 168, 40, 16,
                    Component.literal(RouletteScreen.compact(CHIPS[i])),
                    i == chip ? 0xFFAA00 : 0x5577DD,
                    b -> {
                        chip = k;
                        // A preset overrides the custom amount box.
                        if (amountBox != null) amountBox.setValue("");
                        s.sfx("ui_pop", 0.5f, 1.0f + 0.1f * k);
                        refreshChips();
                    }).card();
            ow.add(chipBtns[i]);
        }

        // Widgets start hidden; the screen reveals them through setVisible when this tab is shown.
        for (var w : ow) add.accept(w);
        setVisible(false);
    }

    private void refreshChips() { /* labels fixed; highlight drawn in render */ }

    private static String freezeLabel() {
        // § formatting codes: aqua when freeze is on, gray when off.
        return (freeze ? "§b" : "§7") + Tr.t("FREEZE");
    }

    /** Per-chip amount: the custom box overrides the preset when non-empty,
     *  capped at 1T. */
    private long chipAmount() {
        // Examples: "5000000000000" gives 1_000_000_000_000; "0" fails v > 0 and falls through to
        // the preset.
        if (amountBox != null && !amountBox.getValue().isEmpty()) {
            try {
                long v = Long.parseLong(amountBox.getValue());
                if (v > 0) return Math.min(v, 1_000_000_000_000L);
            } catch (NumberFormatException ignored) {}
        }
        return CHIPS[chip];
    }

    @Override
    void setVisible(boolean v) {
        // Before init the list is empty and the buttons are null, so there is nothing to toggle.
        if (ow.isEmpty()) return;
        for (var w : ow) w.visible = v;
        applyActive();
    }

    private long total() {
        long t = 0;
        // No overflow in practice: a click is refused once the running total would pass 1T.
        for (Bet b : bets) t += b.amount();
        return t;
    }

    private void applyActive() {
        if (spinBtn == null) return;
        boolean idle = state == State.IDLE;
        long tot = total();
        // Compared with the live balance; tick calls this every tick, so SPIN follows balance
        // changes even with no clicks.
        spinBtn.active = idle && !bets.isEmpty() && tot <= ClientCoins.get();
        clearBtn.active = idle && !bets.isEmpty();
        undoBtn.active = idle && !bets.isEmpty();
        for (var b : chipBtns) b.active = idle;
        if (amountBox != null) amountBox.active = idle;
    }

    @Override
    boolean busy() { return state != State.IDLE; }

    @Override
    String miniLabel() {
        // Tab button label: shows the spinning status while a spin is in progress.
        return state == State.IDLE ? Tr.t("Roulette") : Tr.t("Roulette spinning...");
    }

    @Override
    void enter() { applyActive(); }

    /* =====================================================================
     *  Game flow
     * ===================================================================== */

    private void spin() {
        // Repeats applyActive's enable conditions so a call in any other state or with an
        // unaffordable board does nothing.
        if (state != State.IDLE || bets.isEmpty() || total() > ClientCoins.get()) return;

        // Three parallel lists: index i of each describes bet i.
        java.util.List<Integer> types = new java.util.ArrayList<>();
        java.util.List<Integer> cells = new java.util.ArrayList<>();
        java.util.List<Long>    amts  = new java.util.ArrayList<>();
        for (Bet b : bets) {
            types.add(b.type());
            cells.add(b.cell());
            amts.add(b.amount());
        }
        ClientPacketDistributor.sendToServer(new CasinoSpinPayload(types, cells, amts));
        // Released again on rejection, on the wait timeout, in finish, and when a result arrives
        // outside WAITING.
        ClientCoins.hold();

        state = State.WAITING;
        waitTick = 0;
        // Clearing hasResult makes render use the waiting scroll instead of the last landing
        // position.
        hasResult = false;
        applyActive();
    }

    /** Server outcome packet — a non-zero status means the spin was rejected. */
    void onResult(CasinoResultPayload p) {
        // A result arriving after the timeout, or in any non-WAITING state, is dropped apart from
        // the release.
        if (state != State.WAITING) { ClientCoins.release(); return; }
        if (p.status() != 0) {
            state = State.IDLE;
            ClientCoins.release();
            s.sfx("ui_error", 0.6f, 1.0f);
            applyActive();
            return;
        }
        resultCell = p.cell();
        lastTotal = p.total();
        lastPayout = p.payout();

        // The strip is regenerated each round, so only RESULT_IDX is meaningful; posAt ends the
        // animation over that index.
        for (int i = 0; i < STRIP; i++) strip[i] = rnd.nextInt(42);
        strip[RESULT_IDX] = resultCell;
        jitter = (rnd.nextFloat() - 0.5f) * 0.6f;

        state = State.ANIM;
        animTick = 0;
        // Matches posAt(0), which starts at the centre of tile 4, so no tick sound fires on the
        // first frame.
        lastTile = 4;
        s.sfx("spin_start", 0.8f, 1.0f);
        applyActive();
    }

    @Override boolean skippable() { return state == State.ANIM; }
    /**
     * The result is already known, so skipping simply settles the round at once.
     */
    @Override void skip() { if (state == State.ANIM) finish(); }

    @Override
    void tick() {
        // Pre-increment from 0 means the timeout fires when waitTick reaches 61.
        if (state == State.WAITING && ++waitTick > WAIT_TIMEOUT) {
            state = State.IDLE;
            ClientCoins.release();
        }
        if (state == State.ANIM) {
            animTick++;
            // Tile under the centre line, e.g. pos 180 / 40 = tile 4; the sound's pitch then rises
            // from 0.9 toward 1.6 as the animation progresses.
            int tile = (int) Math.floor(posAt(animTick / (float) ANIM_TICKS) / TILE);
            if (tile != lastTile) {
                lastTile = tile;
                s.sfx("case_tick", 0.6f, 0.9f + Math.min(0.7f, animTick / (float) ANIM_TICKS));
            }
            if (animTick >= ANIM_TICKS) finish();
        }
        // Run every tick so button states track both the phase and the coin balance.
        applyActive();
    }

    private void finish() {
        state = State.IDLE;
        hasResult = true;
        ClientCoins.release();
        // Reel centre in screen coordinates, used as the origin of the win/loss effect.
        float cx = s.px + REEL_X + REEL_W / 2f, cy = s.py + REEL_Y + REEL_H / 2f;
        s.sfx("reel_stop", 0.9f);
        // Win tier from payout vs stake: stake 1000 and payout 20000 gives 4 (≥10×), 2500 gives 2
        // (≥2×), 1500 gives 1; black's dark RGB is swapped for a light tint so the effect stays
        // visible.
        if (lastPayout > lastTotal) {
            s.contractFx(true, lastPayout >= lastTotal * 10 ? 4
                    : lastPayout >= lastTotal * 2 ? 2 : 1,
                    COLOR_RGB[com.telmelio.telmelio.common.value.Econ.cellColor(resultCell)] == 0x2A2A38 ? 0xCCCCEE : COLOR_RGB[com.telmelio.telmelio.common.value.Econ.cellColor(resultCell)], cx, cy);
        } else if (lastPayout == 0) {
            // Zero payout is a full loss; the remaining case (0 < payout ≤ stake) only plays a
            // coin sound.
            s.contractFx(false, 0, 0xFF3333, cx, cy);
        } else {
            s.sfx("coin_up", 0.7f);
        }
        // Freeze off: a settled round clears the board; freeze keeps the
        // chips down so the last bet can be re-spun immediately.
        if (!freeze) bets.clear();
        applyActive();
    }

    /* =====================================================================
     *  Math
     * ===================================================================== */

    private static final int TILE = 40, STRIP = 44, RESULT_IDX = 36, ANIM_TICKS = 90;
    /** Ticks to wait for the server result. */
    private static final int WAIT_TIMEOUT = 60;
    /**
     * Reel rectangle in panel-relative pixels.
     */
    private static final int REEL_X = 16, REEL_Y = 38, REEL_W = 368, REEL_H = 44;
    /**
     * Bet board of 14 columns × 3 rows = 42 cells, each 26×15 px including a 1 px gap.
     */
    private static final int COLS = 14, CW = 26, CH = 15;

    /**
     * Indexed by Econ.cellColor: 0 red, 1 black, 2 green, as the readout labels them.
     */
    private static final int[] COLOR_RGB = {0xD8324A, 0x2A2A38, 0x22A55A};
    private static final int GOLD = 0xFFFFD84A;

    /**
     * 1 − (1−k)^4: at k = 0.5 the reel has covered 93.75% of its travel, so it slows sharply near
     * the end.
     */
    private static float easeOutQuart(float k) { float p = 1 - k; return 1 - p * p * p * p; }

    /** Reel position under the center line: eases from tile 4 to the result
     *  tile, offset by ±0.3 tile jitter. */
    private float posAt(float k) {
        float start = 4.5f * TILE;                            // 180 — centre of tile 4
        // With zero jitter the landing point is 36.5 × 40 = 1460 px; jitter moves it within
        // 1448..1472.
        float end = (RESULT_IDX + 0.5f + jitter) * TILE;
        // Clamping holds the reel at its end point when render passes animTick + partial tick past
        // 1.
        return start + (end - start) * easeOutQuart(Mth.clamp(k, 0, 1));
    }

    /* =====================================================================
     *  Input
     * ===================================================================== */

    private int boardX() { return s.px + 16 + 2; }
    private int boardY() { return s.py + 90; }

    /** Hit area: 0..41 cells / 100 red / 101 black / -1 none. */
    private int hit(double mx, double my) {
        int bx = boardX(), by = boardY();
        // Board spans 14×26 by 3×15 px; e.g. a point 60 px right and 20 px down gives c = 2, r =
        // 1, cell 16.
        if (mx >= bx && my >= by && mx < bx + COLS * CW && my < by + 3 * CH) {
            int c = (int)((mx - bx) / CW), r = (int)((my - by) / CH);
            int i = r * COLS + c;
            return i < 42 ? i : -1;
        }
        // The red/black strip sits 4 px below the board, 18 px tall; the 4 px gap between red and
        // black returns -1.
        int ry = s.py + 90 + 3 * CH + 4;
        if (my >= ry && my < ry + 18) {
            if (mx >= s.px + 16 && mx < s.px + 16 + 182) return 100;
            if (mx >= s.px + 202 && mx < s.px + 384) return 101;
        }
        return -1;
    }

    /**
     * Stacks onto an existing entry for the same type and cell; that merge is still allowed when
     * 12 entries already exist.
     */
    private void addBet(int type, int cell, long amount) {
        for (int i = 0; i < bets.size(); i++) {
            Bet b = bets.get(i);
            if (b.type() == type && b.cell() == cell) {
                bets.set(i, new Bet(type, cell, b.amount() + amount));
                return;
            }
        }
        // Caps distinct targets at 12, the limit shown in the readout.
        if (bets.size() >= 12) {
            s.sfx("ui_error", 0.5f, 1.0f);
            return;
        }
        bets.add(new Bet(type, cell, amount));
    }

    @Override
    boolean click(double mx, double my) { return clickButton(mx, my, 1); }

    @Override
    boolean clickButton(double mx, double my, int b) {
        // Returning false while a spin is in flight leaves the click unconsumed.
        if (state != State.IDLE) return false;
        int h = hit(mx, my);
        if (h < 0) return false;
        // Hit codes map to bet types: 100 → red (0), 101 → black (1), 0..41 → number (2) with the
        // cell; colour bets use cell 0.
        int type = h == 100 ? 0 : h == 101 ? 1 : 2, cell = h < 100 ? h : 0;
        if (b == 3) {  // Right: remove all chips
            bets.removeIf(bb -> bb.type() == type && bb.cell() == cell);
            s.sfx("ui_pop", 0.5f, 0.8f);
        } else {
            long a = chipAmount();
            // Example: balance 5000, board 4500, chip 1000 → 5500 exceeds the balance, so the
            // click is refused but still consumed.
            if (total() + a > ClientCoins.get() || total() + a > 1_000_000_000_000L) {
                s.sfx("ui_error", 0.5f, 1.0f);
                return true;
            }
            addBet(type, cell, a);
            // Pitch rises with the entry count, capped at 8 entries (1.4).
            s.sfx("ui_pop", 0.6f, 1.0f + 0.05f * Math.min(8, bets.size()));
        }
        applyActive();
        return true;
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        int h = hit(mx, my);
        if (h < 0) return null;
        List<Component> l = new ArrayList<>(3);
        if (h == 100 || h == 101) {
            l.add(Component.literal(h == 100 ? Tr.t("RED") : Tr.t("BLACK"))
                    .withStyle(st -> st.withColor(h == 100 ? 0xFF5566 : 0xBBBBCC)));
            l.add(Component.literal(Tr.t("Pays x2 (loses on green)")).withStyle(st -> st.withColor(0x55FF88)));
        } else {
            l.add(Component.literal(Tr.t("Number %s", com.telmelio.telmelio.common.value.Econ.cellLabel(h)))
                    .withStyle(st -> st.withColor(0xFFFFFF)));
            l.add(Component.literal(Tr.t("Pays x%s", com.telmelio.telmelio.common.value.Econ.numberMult(h))).withStyle(st -> st.withColor(0x55FF88)));
            long on = 0;
            // Only number bets on this cell are summed; colour bets use cell 0 and are excluded by
            // the type check.
            for (Bet b : bets) if (b.type() == 2 && b.cell() == h) on += b.amount();
            if (on > 0) l.add(Component.literal(Tr.t("Your bet: %s  (right click removes)", ClientCoins.fmt(on)))
                    .withStyle(st -> st.withColor(0xFFD84A)));
        }
        return l;
    }

    /* =====================================================================
     *  Rendering
     * ===================================================================== */

    @Override
    void render(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float t, float pt) {
        Font font = mc.font;
        int px = s.px, py = s.py;

        /* ===== Reel overview ===== */
        int rx = px + REEL_X, ry = py + REEL_Y;
        g.fill(rx, ry, rx + REEL_W, ry + REEL_H, 0xFF0A0A1E);

        float pos;
        // ANIM interpolates with the partial tick; WAITING scrolls endlessly from tile 4, wrapping
        // every 30 tiles; after a result it holds the landing point, otherwise it rests on tile 4.
        if (state == State.ANIM) pos = posAt((animTick + pt) / (float) ANIM_TICKS);
        else if (state == State.WAITING) pos = (4.5f + (t * 0.1f) % 30f) * TILE;
        else if (hasResult) pos = posAt(1f);
        else pos = 4.5f * TILE;

        g.enableScissor(rx, ry, rx + REEL_W, ry + REEL_H);
        // Only tiles overlapping the window are drawn; at pos 180 that is (180−184)/40 → 0 through
        // ceil(364/40) → 10.
        int first = Math.max(0, (int) Math.floor((pos - REEL_W / 2f) / TILE));
        int last = Math.min(STRIP - 1, (int) Math.ceil((pos + REEL_W / 2f) / TILE));
        // The integer part positions tiles and the fractional remainder goes into the translate,
        // keeping sub-pixel scrolling smooth.
        float base = rx + REEL_W / 2f - pos;
        float fl = (float) Math.floor(base);
        g.pose().pushMatrix();
        com.telmelio.telmelio.compat.GuiCompat.translate(g, base - fl, 0, 0);
        for (int i = first; i <= last; i++) {
            int x = (int) fl + i * TILE;
            // The landing tile is outlined only once the round has settled.
            drawTile(g, font, strip[i], x, ry, hasResult && i == RESULT_IDX && state == State.IDLE);
        }
        g.pose().popMatrix();
        g.disableScissor();
        {
            // Gold frame, centre pointer line and notches above and below the reel.
            int mxc = rx + REEL_W / 2;
            com.telmelio.telmelio.compat.GuiCompat.managed(g, () -> {
            RouletteScreen.border(g, rx - 1, ry - 1, REEL_W + 2, REEL_H + 2, 1, GOLD);
            g.fill(mxc - 1, ry, mxc + 1, ry + REEL_H, GOLD);
            g.fill(mxc - 5, ry - 4, mxc + 5, ry - 1, GOLD);
            g.fill(mxc - 5, ry + REEL_H + 1, mxc + 5, ry + REEL_H + 4, GOLD);
            });
        }

        /* ===== Bet board ===== */
        int hover = state == State.IDLE ? hit(mx, my) : -1;
        // Maps hover to an hv slot: cells 0..41 directly, red → 42, black → 43, none → 44, which
        // matches no slot so every highlight fades.
        int hi = hover < 0 ? 44 : hover >= 100 ? 42 + (hover - 100) : hover;
        for (int i = 0; i < hv.length; i++) hv[i] = s.smooth(hv[i], i == hi ? 1f : 0f, 16f);
        // Sound plays only when the hovered target changes, not every frame.
        if (hover != lastHover) { lastHover = hover; if (hover >= 0) s.sfx("ui_hover", 0.25f, 1.1f); }

        int bx = boardX(), by = boardY();
        // Aggregate bets per cell — tiles draw chip marks, the red/black buttons show totals.
        long[] onCell = new long[42];
        long onRed = 0, onBlack = 0;
        for (Bet b : bets) {
            if (b.type() == 2) onCell[b.cell()] += b.amount();
            else if (b.type() == 0) onRed += b.amount();
            else onBlack += b.amount();
        }

        com.telmelio.telmelio.compat.GuiCompat.managed(g, () -> {
            for (int i = 0; i < 42; i++) {
                int x = bx + (i % COLS) * CW, y = by + (i / COLS) * CH;
                int rgb = COLOR_RGB[com.telmelio.telmelio.common.value.Econ.cellColor(i)];
                // Cell brightness runs from 0.55 unhovered to 1.05 fully hovered.
                float bright = 0.55f + 0.5f * hv[i];
                g.fill(x, y, x + CW - 1, y + CH - 1, 0xFF000000 | mix(rgb, bright));
                // The result outline takes priority; the hover border's alpha follows the smoothed
                // hover value.
                if (resultCell == i && hasResult) RouletteScreen.border(g, x, y, CW - 1, CH - 1, 2, 0xFFFFFFFF);
                else if (hv[i] > 0.05f) RouletteScreen.border(g, x, y, CW - 1, CH - 1, 1, ((int)(hv[i] * 255) << 24) | 0xFFE08A);
            }
        });
        for (int i = 0; i < 42; i++) {
            int x = bx + (i % COLS) * CW, y = by + (i / COLS) * CH;
            g.centeredText(font, com.telmelio.telmelio.common.value.Econ.cellLabel(i), x + CW / 2, y + CH / 2 - 4, 0xFFFFFFFF);
            if (onCell[i] > 0) chipMark(g, font, x + CW - 1, y, onCell[i]);
        }
        int ry2 = by + 3 * CH + 4;
        drawColorBtn(g, font, px + 16, ry2, 182, 0, hv[42], onRed);
        drawColorBtn(g, font, px + 202, ry2, 182, 1, hv[43], onBlack);

        // Chip row: the active preset is highlighted when no custom amount is typed.
        for (int i = 0; i < CHIPS.length; i++) {
            // Same rule chipAmount uses: a typed amount overrides the preset, so the preset
            // highlight is dropped.
            if (i == chip && (amountBox == null || amountBox.getValue().isEmpty()))
                RouletteScreen.border(g, px + 15 + i * 42, py + 167, 42, 18, 1, 0xFFFFE08A);
        }

        /* ===== Readout ===== */
        long tot = total();
        fit(g, font, Tr.t("Bets %s/12   Total %s", bets.size(), ClientCoins.fmt(tot)),
                px + 16, py + 192, 210, tot > ClientCoins.get() ? 0xFFFF7777 : GOLD, false);
        int rc = 0xFF9999CC;
        String res;
        // Covers both WAITING and ANIM.
        if (state != State.IDLE) {
            res = Tr.t("Spinning...");
            rc = 0xFFFFDD55;
        } else if (hasResult) {
            String col = com.telmelio.telmelio.common.value.Econ.cellColor(resultCell) == 0 ? Tr.t("RED")
                    : com.telmelio.telmelio.common.value.Econ.cellColor(resultCell) == 1 ? Tr.t("BLACK") : Tr.t("GREEN");
            res = Tr.t("Result %s %s:  %s", com.telmelio.telmelio.common.value.Econ.cellLabel(resultCell), col,
                    lastPayout > 0 ? "+" + ClientCoins.fmt(lastPayout) + Tr.t(" coins")
                    : Tr.t("lost %s", ClientCoins.fmt(lastTotal)));
            // Green when payout beats the stake, yellow for a partial return, red for a loss.
            rc = lastPayout > lastTotal ? 0xFF55FF88 : lastPayout > 0 ? 0xFFFFDD55 : 0xFFFF6666;
        } else {
            res = Tr.t("Click cells to bet.  Red/Black x2,  number x20  (0 x25,  00 x50)");
        }
        fit(g, font, res, px + 16, py + 206, REEL_W, rc, false);
        String rr = Tr.t("Right click removes a bet");
        // Measured width right-aligns the hint at the panel's right edge (px + 384).
        int rw = fitW(font, rr, 150);
        fit(g, font, rr, px + 384 - rw, py + 192, 150, 0xFF666688, false);
    }

    /** Chip stack marker—right-aligned in the cell corner. */
    private void chipMark(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font, int rightX, int y, long amount) {
        String txt = RouletteScreen.compact(amount);
        int w = font.width(txt);
        g.pose().pushMatrix();
        // Offsetting by 0.6 × text width puts the scaled label's right edge at rightX.
        com.telmelio.telmelio.compat.GuiCompat.translate(g,rightX - w * .6f, y + CH - 7, 100 );
        g.pose().scale(.6f, .6f);
        // Background in scaled coordinates, one pixel wider than the text on each side.
        g.fill(-1, -1, w + 1, 9, 0xFFFFC107);
        g.text(font, txt, 0,0, 0xFF000000, false);
        g.pose().popMatrix();
    }

    private void drawColorBtn(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font, int x, int y, int w, int type, float h, long on) {
        // Same red and black as COLOR_RGB[0] and [1].
        int rgb = type == 0 ? 0xD8324A : 0x2A2A38;
        com.telmelio.telmelio.compat.GuiCompat.managed(g, () -> {
        g.fillGradient(x, y, x + w, y + 18,
                0xFF000000 | mix(rgb, 0.7f + 0.5f * h), 0xFF000000 | mix(rgb, 0.45f + 0.4f * h));
        RouletteScreen.border(g, x, y, w, 18, 1, 0xFF000000 | mix(rgb, 1.4f));
        });
        g.centeredText(font, (type == 0 ? Tr.t("RED  x2") : Tr.t("BLACK  x2"))
                + (on > 0 ? "   [" + RouletteScreen.compact(on) + "]" : ""), x + w / 2, y + 5, 0xFFFFFFFF);
    }

    private void drawTile(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font, int cell, int x, int ry, boolean hl) {
        int rgb = COLOR_RGB[com.telmelio.telmelio.common.value.Econ.cellColor(cell)];
        // Tile body at 0.8 brightness with a brighter 4 px band along the bottom.
        g.fill(x + 2, ry + 2, x + TILE - 2, ry + REEL_H - 2, 0xFF000000 | mix(rgb, 0.8f));
        g.fill(x + 2, ry + REEL_H - 6, x + TILE - 2, ry + REEL_H - 2, 0xFF000000 | mix(rgb, 1.3f));
        g.pose().pushMatrix();
        com.telmelio.telmelio.compat.GuiCompat.translate(g,x + TILE / 2f, ry + 11,0 );
        // Label drawn at 1.8× around the tile's horizontal centre.
        g.pose().scale(1.8f, 1.8f);
        g.centeredText(font, com.telmelio.telmelio.common.value.Econ.cellLabel(cell), 0, 0, 0xFFFFFFFF);
        g.pose().popMatrix();
        if (hl) RouletteScreen.border(g, x + 1, ry + 1, TILE - 2, REEL_H - 2, 2, 0xFFFFFFFF);
    }

    /**
     * Scales each channel by k and clamps to 0..255, dropping alpha; e.g. 0xD8324A × 0.5 →
     * 0x6C1925. Callers OR in 0xFF000000.
     */
    private static int mix(int rgb, float k) {
        int r = Mth.clamp((int)(((rgb >> 16) & 0xFF) * k), 0, 255);
        int gg = Mth.clamp((int)(((rgb >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp((int)((rgb & 0xFF) * k), 0, 255);
        return (r << 16) | (gg << 8) | b;
    }
}
