/*
 * Lets the player commit units from inventory slots to a contract, send it to the server, and
 * watch a rolling animation that ends on the returned item. The picked list holds one inventory
 * slot index per committed unit. Each edit and each idle tick calls recompute, which trims entries
 * the slot no longer has items for and sums the input value. go sends the selection and enters
 * WAITING. onResult, or a timeout, leaves WAITING, and a successful reply runs ANIM until finish
 * shows the result. render draws the grid, the contract slots, the result box and a status line
 * from the same state.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.common.data.ContractServer;
import com.telmelio.telmelio.common.network.ContractPayload;
import com.telmelio.telmelio.common.network.ContractResultPayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The Contract tab: feed 10 items, sign, watch the roll. */
final class ContractTab extends GuiTab {

    // Inventory cell size, inventory grid columns and contract slot size.
    private static final int CELL = 22, GRID_COLS = 9, SLOT = 26;

    /**
     * Length of the roll in ticks, also used as the divisor for the swap slowdown and the click
     * pitch ramp.
     */
    private static final int ANIM_TICKS = 30;
    /**
     * Ticks spent in WAITING with no reply before tick gives up and returns to IDLE.
     */
    private static final int WAIT_TIMEOUT = 60;

    /**
     * Only IDLE accepts input. busy and skippable are both read from this.
     */
    private enum State { IDLE, WAITING, ANIM }

    /**
     * Indexed by the result's tier in finish to pick the colour passed to the contract effect.
     */
    private static final int[] TIER_RGB = {
            0xB0B0B0, 0x55FF55, 0x55AAFF, 0xBB55FF, 0xFFAA00};
    private static final int CON_RGB = 0xFF8A3D;

    private final RouletteScreen s;
    private final net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    private final java.util.Random rnd = new java.util.Random();

    /**
     * Per-cell hover (hk) and picked (pk) highlight strengths for the 36 grid cells, eased toward
     * 0 or 1 every frame in render.
     */
    private final float[] hk = new float[36];
    private final float[] pk = new float[36];
    /**
     * One inventory slot index per unit, so a slot can repeat; the order decides which contract
     * slot each unit fills.
     */
    private final java.util.List<Integer> picked = new java.util.ArrayList<>();

    private State state = State.IDLE;
    private int animTick, waitTick;
    private boolean hasResult, win;
    private ItemStack result = ItemStack.EMPTY;
    private float mult; private String multStr = "";
    private ItemStack shown = ItemStack.EMPTY;
    /**
     * Sum of ContractServer.unit over every picked entry, rebuilt by recompute.
     */
    private double inputValue;

    private final List<net.minecraft.client.gui.components.AbstractWidget> widgets = new ArrayList<>();
    private Button goBtn, clearBtn;

    ContractTab(RouletteScreen screen) { s = screen; }

    @Override
    void init(Consumer<net.minecraft.client.gui.components.AbstractWidget> add) {
        widgets.clear(); int by = s.py + s.btnY();
        goBtn = new RouletteScreen.FancyButton(s.cx - 175, by, 122, 28,
                Component.literal(Tr.t("SIGN CONTRACT")), CON_RGB, b -> go());
        clearBtn = new RouletteScreen.FancyButton(s.cx - 45, by, 100, 28,
                Component.literal(Tr.t("CLEAR")), 0x5577DD, b -> {
            // Clearing is ignored unless idle, so a pending or rolling contract keeps its
            // selection.
            if (state == State.IDLE) { picked.clear(); recompute(); }
        });
        widgets.add(goBtn); widgets.add(clearBtn);
        for (var w : widgets) add.accept(w);
        // Both buttons start hidden until setVisible(true).
        setVisible(false);
    }

    @Override
    void setVisible(boolean v) { if (widgets.isEmpty()) return; for (var w : widgets) w.visible = v; applyActive(); }

    /**
     * Each entry starts with an empty selection and no result shown.
     */
    @Override
    void enter() { picked.clear(); hasResult = false; recompute(); }

    @Override
    boolean busy() { return state != State.IDLE; }

    private ItemStack stackAt(int slot) {
        // Out-of-range slots or no player give EMPTY, so callers can test isEmpty instead of null.
        if (slot < 0 || slot >= 36 || mc.player == null) return ItemStack.EMPTY;
        return mc.player.getInventory().getItem(slot);
    }

    /**
     * Cells 0..26 map to main inventory slots 9..35 and cells 27..35 to hotbar slots 0..8, e.g.
     * cell 0 gives slot 9 and cell 30 gives slot 3.
     */
    private static int slotOf(int cell) { return cell < 27 ? 9 + cell : cell - 27; }

    private void recompute() {
        // Counts entries per slot as it walks; once a slot's count passes its stack size, later
        // entries for it are dropped. If a stack shrank from 5 to 3 with 5 picked, its last two
        // entries go; an emptied slot (count 0) loses every entry.
        java.util.Map<Integer, Integer> used = new java.util.HashMap<>();
        for (var it = picked.iterator(); it.hasNext(); ) {
            int sl = it.next();
            if (used.merge(sl, 1, Integer::sum) > stackAt(sl).getCount()) it.remove();
        }
        inputValue = 0;
        for (int sl : picked) inputValue += ContractServer.unit(stackAt(sl));
        applyActive();
    }

    private boolean valid() {
        // Needs exactly UNITS entries and a value inside the inclusive min/max bounds.
        return picked.size() == ContractServer.UNITS
                && inputValue >= ContractServer.MIN_VALUE && inputValue <= ContractServer.MAX_VALUE;
    }

    private void applyActive() {
        // Null before init, when there are no buttons to update.
        if (goBtn == null) return;
        goBtn.active = state == State.IDLE && valid();
        clearBtn.active = state == State.IDLE && !picked.isEmpty();
    }

    private void go() {
        // Checked here too, so a call outside IDLE or with an invalid selection sends nothing.
        if (state != State.IDLE || !valid()) return;
        // The payload gets its own list, so later edits to picked do not change it.
        ClientPacketDistributor.sendToServer(new ContractPayload(new ArrayList<>(picked)));
        // Clearing hasResult makes the result box show "..." while waiting.
        state = State.WAITING; waitTick = 0; hasResult = false; applyActive();
    }

    void onResult(ContractResultPayload p) {
        // A reply arriving after the timeout has already returned to IDLE is ignored.
        if (state != State.WAITING) return;
        // A nonzero status returns to IDLE and keeps the selection, rechecked against the current
        // inventory.
        if (p.status() != 0) { state = State.IDLE; recompute(); return; }
        result = p.stack(); win = p.win(); mult = p.mult();
        // Root locale keeps the decimal point fixed, e.g. 1.5 becomes "1.50".
        multStr = String.format(java.util.Locale.ROOT, Tr.t("%.2f"), mult);
        picked.clear();
        state = State.ANIM; animTick = 0;
        s.sfx("contract_roll", 1f); applyActive();
    }

    @Override
    void tick() {
        // The pre-increment makes this fire on the 61st waiting tick.
        if (state == State.WAITING && ++waitTick > WAIT_TIMEOUT) { state = State.IDLE; recompute(); }
        if (state == State.ANIM) {
            animTick++;
            // Integer division grows gap from 1 to 5: ticks 1–7 give 1, 8 gives 2, 15 gives 3, 23
            // gives 4, 30 gives 5. Items swap only when animTick is a multiple of gap, so the roll
            // slows, while the click pitch rises from about 0.93 to 1.9.
            int gap = 1 + animTick * 4 / ANIM_TICKS;
            if (animTick % gap == 0) {
                List<Item> all = CaseDefs.everything();
                shown = new ItemStack(all.get(rnd.nextInt(all.size())));
                s.click(0.9f + animTick / (float) ANIM_TICKS);
            }
            if (animTick >= ANIM_TICKS) finish();
        } else if (state == State.IDLE) recompute();
    }

    @Override
    boolean skippable() { return state == State.ANIM; }

    @Override
    void skip() {
        if (state != State.ANIM) return;
        // Stops the roll sound, then ends with the same state as a finished animation.
        s.stopSfx("contract_roll"); finish();
    }

    private void finish() {
        state = State.IDLE; hasResult = true;
        // The effect is placed at the result box's horizontal centre and top edge.
        int tr = ItemValues.stackTier(result);
        s.contractFx(win, tr, TIER_RGB[tr], s.px + 312, s.py + 106);
        applyActive();
    }

    // ----------------------------------------------------------------------
    // Layout
    // ----------------------------------------------------------------------

    private int gridX() { return s.px + 16; }
    private int gridY() { return s.py + 44; }

    private int rowY(int r) {
        // The hotbar row sits 6 px lower than the three main rows.
        return gridY() + r * CELL + (r == 3 ? 6 : 0); // gap before the hotbar row
    }

    /**
     * Returns a cell index 0..35 or -1. With CELL 22, the hotbar band is 72..93 px below gridY, so
     * ry 70 falls in the gap and returns -1.
     */
    private int invCellAt(double mx, double my) {
        int gx = gridX(), gy = gridY();
        if (mx < gx || my < gy) return -1;
        int c = (int) ((mx - gx) / CELL); if (c >= GRID_COLS) return -1;
        double ry = my - gy; int r;
        if (ry < 3 * CELL) r = (int) (ry / CELL);
        else if (ry >= 3 * CELL + 6 && ry < 4 * CELL + 6) r = 3;
        else return -1;
        return r * GRID_COLS + c;
    }

    /**
     * Contract slots flow five per row: column i % 5, row i / 5.
     */
    private int conX(int i) { return s.px + 232 + (i % 5) * SLOT; }
    private int conY(int i) { return s.py + 44 + (i / 5) * SLOT; }

    private int conAt(double mx, double my) {
        for (int i = 0; i < ContractServer.UNITS; i++) {
            int x = conX(i), y = conY(i);
            // The hit area is SLOT-2 px square, matching the drawn box and leaving a 2 px gutter.
            if (mx >= x && mx < x + SLOT - 2 && my >= y && my < y + SLOT - 2) return i;
        }
        return -1;
    }

    @Override
    boolean click(double mx, double my) {
        if (state != State.IDLE) return false;
        int c = conAt(mx, my);
        if (c >= 0) {
            // Clicking a filled contract slot removes that unit. An empty contract slot still
            // consumes the click.
            if (c < picked.size()) { picked.remove(c); s.click(0.9f); recompute(); }
            return true;
        }
        int cell = invCellAt(mx, my);
        if (cell < 0) return false;
        int slot = slotOf(cell);
        ItemStack st = stackAt(slot);
        // Empty or non-upgradable cells swallow the click without effect.
        if (st.isEmpty() || !ItemValues.canUpgrade(st.getItem())) return true;
        addUnits(slot, GuiCompat.shift() ? 10 : 1);
        return true;
    }

    private void removeUnit(int slot) {
        // Removing the last occurrence leaves earlier contract slots in place.
        int idx = picked.lastIndexOf(slot);
        if (idx >= 0) { picked.remove(idx); s.sfx("ui_pop", 0.6f, 0.8f); recompute(); }
    }

    private void addUnits(int slot, int n) {
        ItemStack st = stackAt(slot);
        if (st.isEmpty() || !ItemValues.canUpgrade(st.getItem())) { s.sfx("ui_error", 0.7f); return; }
        int have = java.util.Collections.frequency(picked, slot);
        int added = 0;
        // Stops at n, at UNITS, or when every item in the stack is committed, e.g. a stack of 3
        // with 1 picked plus Shift adds only 2.
        while (added < n && picked.size() < ContractServer.UNITS && have < st.getCount()) {
            picked.add(slot); added++; have++;
        }
        if (added > 0) {
            hasResult = false;
            // Pitch rises as the contract fills: 1 + 0.04 × the number of units.
            s.sfx("ui_pop", 0.7f, 1f + 0.04f * picked.size()); recompute();
        } else s.sfx("ui_error", 0.6f);
    }

    @Override
    boolean clickButton(double mx, double my, int button) {
        // Button value 3 removes units. Value 1 behaves like click. Any other value returns false.
        if (button == 3 && state == State.IDLE) {
            int c = conAt(mx, my);
            if (c >= 0) {
                if (c < picked.size()) { picked.remove(c); s.sfx("ui_pop", 0.6f, 0.8f); recompute(); }
                return true;
            }
            int cell = invCellAt(mx, my);
            if (cell < 0) return false;
            removeUnit(slotOf(cell)); return true;
        }
        return button == 1 && click(mx, my);
    }

    @Override
    boolean scroll(double mx, double my, double dy) {
        if (state != State.IDLE) return false;
        int cell = invCellAt(mx, my); if (cell < 0) return false;
        // Wheel up adds units and wheel down removes them; Shift changes the step from 1 to 5.
        int slot = slotOf(cell); int n = GuiCompat.shift() ? 5 : 1;
        if (dy > 0) addUnits(slot, n);
        else for (int i = 0; i < n; i++) removeUnit(slot);
        return true;
    }

    @Override
    java.util.List<Component> tooltip(int mx, int my) {
        int cell = invCellAt(mx, my);
        // Prefers the inventory cell under the mouse and falls back to a filled contract slot.
        ItemStack st = cell >= 0 ? stackAt(slotOf(cell)) : ItemStack.EMPTY;
        if (st.isEmpty()) {
            int c = conAt(mx, my);
            st = (c >= 0 && c < picked.size()) ? stackAt(picked.get(c)) : ItemStack.EMPTY;
        }
        if (st.isEmpty()) return null;
        java.util.List<Component> l = new ArrayList<>(2);
        l.add(st.getHoverName());
        l.add(Component.literal(Tr.t("Contract value %s each", fmt(ContractServer.unit(st))))
                .withStyle(x -> x.withColor(0xFFAA55)));
        l.add(Component.literal(Tr.t("Click +1 | Right click -1 | Wheel | Shift = fill"))
                .withStyle(x -> x.withColor(0x8888AA)));
        return l;
    }

    // ----------------------------------------------------------------------
    // Render
    // ----------------------------------------------------------------------

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        var font = mc.font;
        int px = s.px, py = s.py;
        // Hover is tracked only when idle, so highlights fade out while waiting or rolling.
        int hover = state == State.IDLE ? invCellAt(mx, my) : -1;
        int gx = gridX();

        gfx.text(font, Tr.t("YOUR INVENTORY"), gx, py + 33, 0xFF9999CC, false);

        for (int cell = 0; cell < 36; cell++) {
            hk[cell] = s.smooth(hk[cell], cell == hover ? 1f : 0f, 18f);
            // Keyed by slot, so every cell showing a picked slot lights up.
            pk[cell] = s.smooth(pk[cell], picked.contains(slotOf(cell)) ? 1f : 0f, 16f);
        }
        // Backgrounds and borders are drawn first so the items drawn after sit on top.
        GuiCompat.managed(gfx, () -> {
            for (int cell = 0; cell < 36; cell++) {
                int slot = slotOf(cell); ItemStack st = stackAt(slot);
                int x = gx + (cell % GRID_COLS) * CELL, y = rowY(cell / GRID_COLS);
                boolean ok = !st.isEmpty() && ItemValues.canUpgrade(st.getItem());
                int bg = st.isEmpty() ? 0x33000000 : (ok ? 0x55FF8A3D : 0x55AA5555);
                gfx.fill(x, y, x + CELL - 2, y + CELL - 2, bg);
                // The picked border takes precedence; the hover border appears only when the cell
                // is not picked.
                if (pk[cell] > 0.03f) s.border(gfx, x, y, CELL - 2, CELL - 2, 2,
                        ((int) (255 * pk[cell]) << 24) | 0xFFFFFF);
                else if (hk[cell] > 0.04f) s.border(gfx, x, y, CELL - 2, CELL - 2, 1,
                        ((int) (255 * hk[cell]) << 24) | 0xFFE08A);
            }
        });
        for (int cell = 0; cell < 36; cell++) {
            ItemStack st = stackAt(slotOf(cell)); if (st.isEmpty()) continue;
            int x = gx + (cell % GRID_COLS) * CELL + 2, y = rowY(cell / GRID_COLS) + 2;
            gfx.item(st, x, y); gfx.itemDecorations(font, st, x, y);
            // Shows how many units the slot has committed, e.g. "-3".
            int u = java.util.Collections.frequency(picked, slotOf(cell));
            if (u > 0) gfx.text(font, "-" + u, x + 1, y - 1, 0xFFFFAA55, true);
        }

        fit(gfx, font, Tr.t("CONTRACT %s/%s", picked.size(), ContractServer.UNITS), px + 232, py + 33, 156, 0xFFFFAA55, false);
        GuiCompat.managed(gfx, () -> {
            for (int i = 0; i < ContractServer.UNITS; i++) {
                int x = conX(i), y = conY(i);
                gfx.fillGradient(x, y, x + SLOT - 2, y + SLOT - 2, 0xFF1A1A4A, 0xFF2F2A70);
                s.border(gfx, x, y, SLOT - 2, SLOT - 2, 1, i < picked.size() ? 0xFFFF8A3D : 0xFF3A3A66);
            }
        });
        for (int i = 0; i < picked.size(); i++) {
            ItemStack st = stackAt(picked.get(i));
            if (!st.isEmpty()) gfx.item(st, conX(i) + 4, conY(i) + 4);
        }

        // Result box.
        int rx = px + 312 - 24, ry = py + 106;
        GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(rx, ry, rx + 48, ry + 48, 0xFF1A1A4A, 0xFF2F2A70);
            int col = hasResult ? (win ? 0xFFD700 : 0x777788) : CON_RGB;
            // While busy, the border hue cycles with time instead of showing the result colour.
            if (state != State.IDLE) col = Mth.hsvToRgb((t * 0.05f) % 1f, 0.7f, 1f);
            s.drawGlow(gfx, rx, ry, 48, 48, col, 0.6f + 0.4f * Mth.sin(t * 0.2f));
            s.border(gfx, rx, ry, 48, 48, 2, 0xFF000000 | col);
        });
        fitC(gfx, font, Tr.t("RESULT"), rx + 24, ry - 11, 150, 0xFF99DDFF);

        // Shows the rolling item during ANIM, the result after finish, and otherwise a
        // placeholder.
        ItemStack disp = state == State.ANIM ? shown : (hasResult ? result : ItemStack.EMPTY);
        if (!disp.isEmpty()) {
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, rx + 8, ry + 8, 0);
            gfx.pose().scale(2f, 2f);
            gfx.item(disp, 0, 0);
            gfx.pose().popMatrix();
        } else {
            gfx.centeredText(font, state == State.WAITING ? "..." : "?", rx + 24, ry + 20, 0xFF8888AA);
        }

        String line1, line2 = ""; int line1Color = 0xFFCCCCEE;
        // The first matching case wins: busy, result, empty, short, too cheap, too valuable, then
        // ready.
        if (state == State.WAITING || state == State.ANIM) {
            line1 = Tr.t("Signing..."); line1Color = 0xFFFFDD55;
        } else if (hasResult) {
            line1 = (win ? Tr.t("PAYBACK!  x") : Tr.t("NO PAYBACK  x")) + multStr;
            line1Color = win ? 0xFF55FF88 : 0xFFFF7777;
            line2 = result.getHoverName().getString();
        } else if (picked.isEmpty()) {
            line1 = Tr.t("Pick 10 items: click +1, right click -1, wheel, Shift fill");
        } else if (picked.size() < ContractServer.UNITS) {
            line1 = Tr.t("Need %s more", ContractServer.UNITS - picked.size());
        } else if (inputValue < ContractServer.MIN_VALUE) {
            line1 = Tr.t("Too cheap (min %s)", fmt(ContractServer.MIN_VALUE)); line1Color = 0xFFFF7777;
        } else if (inputValue > ContractServer.MAX_VALUE) {
            line1 = Tr.t("Too valuable (max %s)", (int) ContractServer.MAX_VALUE); line1Color = 0xFFFF7777;
        } else {
            line1 = Tr.t("38% PAYBACK: item x1.05 to x2.3");
            line2 = Tr.t("62% no payback: item x0.25 to x0.9");
        }
        int cxc = px + 312;
        var l1 = font.split(Component.literal(line1), 156);
        // A lone status line is wrapped only when it would need more than one line at 156 px.
        if (line2.isEmpty() && l1.size() > 1) {
            wrapC(gfx, font, line1, cxc, py + 155, 158, 28, line1Color);
        } else {
            fitC(gfx, font, line1, cxc, py + 156, 158, line1Color);
            fitC(gfx, font, line2, cxc, py + 168, 158, 0xFF9999CC);
        }
        fitC(gfx, font, Tr.t("Input value: %s", fmt(inputValue)), cxc, py + 186, 158, 0xFFFFAA55);
        fitC(gfx, font, Tr.t("10 items in, 1 item out"), cxc, py + 200, 158, 0xFF666688);
    }

    /**
     * Delegates to the shared formatter so all values here read the same.
     */
    private static String fmt(double v) { return UiCache.fmt(v); }
}
