/*
 * Runs the sell tab of the roulette screen. It draws the 36 player inventory slots as a grid and
 * showcases one selected stack with an adjustable amount. It also lets the player pick or
 * drag-sweep several stacks and sell them. Single sales go to the server as a SellPayload and
 * block further single sells until onResult clears the waiting flag or tick times it out. Group
 * sales go out as a SellManyPayload without waiting. Each state change ends in applyActive, which
 * recomputes button enablement and labels. init must run before setVisible or applyActive do
 * anything, since both return early while the buttons are unset.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.common.network.SellManyPayload;
import com.telmelio.telmelio.common.network.SellPayload;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Item selling tab: inventory grid on the left, the selected item showcased on
 * the right with glow, bob and a worth label. Shift+click sells a stack on the
 * spot, Ctrl+click toggles an item into the pick set which "SELL PICKED" sells
 * in one go.
 */
final class SellTab extends GuiTab {
    /**
     * CELL is the pixel pitch of one grid cell. WAIT_TIMEOUT, in ticks, both ends an unanswered
     * wait and sets the window in which consecutive sale results add into one message.
     */
    private static final int CELL = 24, GRID_COLS = 9, WAIT_TIMEOUT = 40;
    private static final int GOLD = 0xFFFFD84A, SELL_RGB = 0x3DE07C;

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * selSlot is a player inventory slot index, not a view cell, with -1 meaning nothing is
     * selected. count is the amount to sell and is kept between 1 and the selected stack's size.
     */
    private int selSlot = -1, count = 1, waitTick, msgTick;
    private boolean waiting;
    private String msg = "";
    private int msgColor = 0xFF55FF88;
    /**
     * Holds inventory slot indices, not view cells, in the order they were picked. sweepSent
     * records the slots already sent during the current drag sweep.
     */
    private final Set<Integer> picked = new LinkedHashSet<>();
    private final Set<Integer> sweepSent = new HashSet<>();
    /**
     * paintValue records whether the last toggle added or removed a pick, so a right-drag applies
     * the same action to every cell it crosses.
     */
    private boolean sweeping, painting, paintValue;
    /**
     * Running coin sum shown in the message; onResult adds to it only while results arrive close
     * together.
     */
    private long msgTotal;
    /**
     * Countdown in ticks for the two-press SELL ALL confirmation; while positive, the button shows
     * the total instead of its label.
     */
    private int confirmTick;
    /**
     * Last view cell a drag handled, so moving inside one cell does not repeat the action.
     */
    private int lastCell = -1;
    private final float[] hv = new float[36];

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button sellBtn, minus, plus, max, sellAllBtn, sellPickBtn;

    SellTab(RouletteScreen screen) { this.s = screen; }

    @Override
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        // Button positions are derived from the screen's px/py/cx, so init must be called again
        // whenever those change.
        int by = s.py + s.btnY();
        sellBtn = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28,
                Component.literal(Tr.t("SELL")), 0x22CC66, b -> sell());
        int my = s.py + 124;
        int x0 = s.px + 271;
        minus = mini(x0, my, 22, "-", b -> addCount(-step()));
        plus = mini(x0 + 24, my, 22, "+", b -> addCount(step()));
        // Adds a very large value that addCount clamps down to the stack size; for a 64-stack with
        // count 5, count becomes 64.
        max = mini(x0 + 48, my, 34, Tr.t("MAX"), b -> addCount((1 << 30) - 1));
        sellAllBtn = new RouletteScreen.FancyButton(s.cx - 55, by, 110, 28,
                Component.literal(Tr.t("SELL ALL")), 0xFF8A3D, b -> sellAll());
        sellPickBtn = new RouletteScreen.FancyButton(s.cx + 65, by, 110, 28,
                Component.literal(Tr.t("SELL PICKED")), 0x3DB0E0, b -> sellPicked());
        widgets.add(sellBtn);
        widgets.add(sellAllBtn);
        widgets.add(sellPickBtn);
        for (AbstractWidget w : widgets) add.accept(w);
        // The buttons are registered hidden, and the tab is expected to call setVisible(true) when
        // it becomes active.
        setVisible(false);
    }

    private Button mini(int x, int y, int w, String label, Button.OnPress press) {
        Button b = new RouletteScreen.FancyButton(x, y, w, 16, Component.literal(label), 0x5577DD, press);
        widgets.add(b);
        return b;
    }

    @Override
    void setVisible(boolean v) {
        // Returns early before init has created any widgets.
        if (widgets.isEmpty()) return;
        for (AbstractWidget w : widgets) w.visible = v;
        applyActive();
    }

    private static int step() {
        return GuiCompat.shift() ? 10 : 1;
    }

    private void applyActive() {
        if (sellBtn == null) return;
        ItemStack st = stackAt(selSlot);
        boolean ok = !st.isEmpty() && !waiting;
        // Requires a price of at least one coin for the current amount, so an amount whose sell
        // price is below one coin stays unsellable.
        sellBtn.active = ok && ItemValues.sellPrice(st, count) >= 1;
        minus.active = ok && count > 1;
        plus.active = ok && count < st.getCount();
        max.active = plus.active;
        long all = allValue();
        sellAllBtn.active = all >= 1 && !waiting;
        sellAllBtn.setMessage(Component.literal(confirmTick > 0
                ? Tr.t("CONFIRM %s", ClientCoinsFmt.f(all)) : Tr.t("SELL ALL")));
        long pk = pickedValue();
        // Follows the SELL ALL button's visibility, so SELL PICKED appears only while the tab is
        // shown and at least one slot is picked.
        sellPickBtn.visible = sellAllBtn.visible && !picked.isEmpty();
        sellPickBtn.active = pk >= 1 && !waiting;
        sellPickBtn.setMessage(Component.literal(Tr.t("SELL %s = %s", picked.size(), ClientCoinsFmt.f(pk))));
    }

    private static final class ClientCoinsFmt {
        static String f(long v) {
            return RouletteScreen.compact(v);
        }
    }

    private boolean sellable(int slot) {
        ItemStack st = stackAt(slot);
        return !st.isEmpty() && ItemValues.sellPrice(st, st.getCount()) >= 1;
    }

    private long allValue() {
        long v = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack st = stackAt(slot);
            if (!st.isEmpty()) v += ItemValues.sellPrice(st, st.getCount());
        }
        return v;
    }

    private long pickedValue() {
        long v = 0;
        for (int slot : picked) {
            ItemStack st = stackAt(slot);
            if (!st.isEmpty()) v += ItemValues.sellPrice(st, st.getCount());
        }
        return v;
    }

    private void sellSlots(List<Integer> slots) {
        List<Integer> ok = new ArrayList<>();
        // Drops empty or worthless slots and those already sent in this sweep. Dragging back over
        // a cell before the server updates the inventory therefore does not sell it twice.
        for (int sl : slots) if (sellable(sl) && !sweepSent.contains(sl)) ok.add(sl);
        if (ok.isEmpty()) return;
        // Sent slots are remembered only during a sweep; picks and SELL ALL do not use this set.
        if (sweeping) sweepSent.addAll(ok);
        ClientPacketDistributor.sendToServer(new SellManyPayload(ok));
        // Sold slots leave the pick set immediately rather than waiting for tick to prune them.
        picked.removeAll(ok);
        s.sfx("ui_pop", 0.5f, 1.4f);
    }

    @Override boolean hideQuit() { return !picked.isEmpty(); }

    private void sellPicked() {
        sellSlots(new ArrayList<>(picked));
    }

    private void sellAll() {
        // The first press only arms a 60-tick confirmation; a second press within that window
        // performs the sale.
        if (confirmTick <= 0) {
            confirmTick = 60;
            s.sfx("ui_error", 0.4f, 1.3f);
            applyActive();
            return;
        }
        confirmTick = 0;
        List<Integer> all = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) all.add(slot);
        sellSlots(all);
        applyActive();
    }

    @Override
    void release() {
        // Ends any sweep or paint drag. sweepSent is cleared here, so the next sweep can sell the
        // same slots again once refilled.
        sweeping = painting = false;
        sweepSent.clear();
        lastCell = -1;
    }

    @Override
    void enter() {
        selSlot = -1;
        msg = "";
        waiting = false;
        picked.clear();
        confirmTick = 0;
    }

    private ItemStack stackAt(int slot) {
        // Returns EMPTY for -1 or any out-of-range slot, or when there is no player, so callers
        // need only check isEmpty.
        if (slot < 0 || slot >= 36 || mc.player == null) return ItemStack.EMPTY;
        return mc.player.getInventory().getItem(slot);
    }

    /** View cell (0-35, hotbar = 27-35) to player inventory slot index. */
    private static int slotOf(int cell) {
        // Cells 0-26 are the main rows and map to slots 9-35; cells 27-35 are the hotbar and map
        // to slots 0-8. For example, cell 4 maps to slot 13, and cell 30 maps to slot 3.
        return cell < 27 ? 9 + cell : cell - 27;
    }

    private void addCount(int d) {
        ItemStack st = stackAt(selSlot);
        if (st.isEmpty() || waiting) return;
        // Clamps to at least 1 and at most the current stack size, so a scroll of -10 on count 4
        // yields 1.
        count = Mth.clamp(count + d, 1, st.getCount());
        applyActive();
    }

    private void sell() {
        ItemStack st = stackAt(selSlot);
        if (waiting || st.isEmpty() || ItemValues.sellPrice(st, count) < 1) return;
        ClientPacketDistributor.sendToServer(new SellPayload(selSlot, count));
        // Blocks further single sells and count changes until onResult arrives or tick releases
        // the wait after WAIT_TIMEOUT ticks.
        waiting = true;
        waitTick = 0;
        applyActive();
    }

    void onResult(int coins) {
        waiting = false;
        if (coins > 0) {
            // Results within 40 ticks of the previous message add up. Selling 5 coins and then 7
            // shortly after shows "+12 coins".
            msgTotal = (msgTick < WAIT_TIMEOUT ? msgTotal : 0) + coins;
            msgTick = 0;
            msg = "+" + msgTotal + Tr.t(" coins");
            msgColor = 0xFF55FF88;
            s.sellFx(coins);
        } else {
            msg = Tr.t("Can't sell this");
            msgColor = 0xFFFF7777;
            msgTick = 0;
        }
        ItemStack st = stackAt(selSlot);
        // The stack may have shrunk after the sale, so count is clamped again, falling back to 1
        // once the slot is empty.
        count = st.isEmpty() ? 1 : Mth.clamp(count, 1, st.getCount());
        applyActive();
    }

    @Override
    void tick() {
        // Releases the wait if no result arrives within WAIT_TIMEOUT ticks.
        if (waiting && ++waitTick > WAIT_TIMEOUT) waiting = false;
        // When the confirmation expires, the SELL ALL label is refreshed back to its plain text.
        if (confirmTick > 0 && --confirmTick == 0) applyActive();
        // Drops picks whose slot became empty or worthless, for example after a sale or an
        // inventory change.
        picked.removeIf(sl -> !sellable(sl));
        // msgTick stops at 80, and once it reaches 80 the message is cleared unless a sale is
        // still pending.
        if (msgTick < 80) msgTick++;
        else if (!waiting) msg = "";
        ItemStack st = stackAt(selSlot);
        if (st.isEmpty()) {
            // A selection that empties is kept while waiting, so the pending result still applies
            // to that slot.
            if (selSlot >= 0 && !waiting) selSlot = -1;
            count = 1;
        } else count = Mth.clamp(count, 1, st.getCount());
        applyActive();
    }

    // ------------------------------- picking ------------------------------------

    private int gridX() { return s.px + 16; }
    private int gridY() { return s.py + 44; }

    /** Grid cell under the mouse (0-35) or -1; hotbar row is separated. */
    private int invCellAt(double mx, double my) {
        int gx = gridX(), gy = gridY();
        // Three main rows are followed by an 8-pixel gap and then the hotbar row. With CELL 24, an
        // offset of 75 falls in the gap and yields -1, while 80 to 103 yields row 3.
        if (mx < gx || my < gy) return -1;
        int c = (int) ((mx - gx) / CELL);
        if (c >= GRID_COLS) return -1;
        int r;
        double ry = my - gy;
        if (ry < 3 * CELL) r = (int) (ry / CELL);
        else if (ry >= 3 * CELL + 8 && ry < 3 * CELL + 8 + CELL) r = 3;
        else return -1;
        return r * GRID_COLS + c;
    }

    private int rowY(int r) {
        // Adds the same 8-pixel gap before the hotbar row that invCellAt skips.
        return gridY() + r * CELL + (r == 3 ? 8 : 0);
    }

    @Override
    boolean click(double mx, double my) {
        int c = invCellAt(mx, my);
        if (c < 0) return false;
        int slot = slotOf(c);
        ItemStack st = stackAt(slot);
        if (st.isEmpty()) {
            s.sfx("ui_error", 0.4f, 1.0f);
            return true;
        }
        if (GuiCompat.shift()) {
            // Instant sell of the clicked stack.
            sweeping = true;
            sweepSent.clear();
            sellSlots(List.of(slot));
            return true;
        }
        if (GuiCompat.control()) {
            togglePick(slot);
            return true;
        }
        // Selection changes are refused while a single sale is pending; shift and ctrl actions
        // above still work.
        if (waiting) return false;
        if (slot != selSlot) {
            selSlot = slot;
            // A newly selected slot starts with its full stack as the amount; reclicking the same
            // slot keeps the current count.
            count = st.getCount();
            msg = "";
        }
        s.setFocused(null);
        s.sfx("ui_pop", 0.6f, 1.1f);
        applyActive();
        return true;
    }

    private void togglePick(int slot) {
        if (!sellable(slot)) {
            s.sfx("ui_error", 0.4f, 1.0f);
            return;
        }
        // The toggle's direction is stored so that dragAt paints the same add-or-remove onto later
        // cells.
        paintValue = !picked.contains(slot);
        if (paintValue) picked.add(slot);
        else picked.remove(slot);
        s.sfx("ui_pop", 0.5f, paintValue ? 1.3f : 0.9f);
        applyActive();
    }

    @Override
    boolean clickButton(double mx, double my, int button) {
        // Only button index 3 starts a sweep or paint here; every other button goes to the default
        // handling.
        if (button != 3) return super.clickButton(mx, my, button);
        int c = invCellAt(mx, my);
        if (c < 0) return false;
        lastCell = c;
        // RMB: shift-sweep (sell stacks while dragging), otherwise paint-pick.
        if (GuiCompat.shift()) {
            sweeping = true;
            sweepSent.clear();
            sellSlots(List.of(slotOf(c)));
        } else {
            painting = true;
            togglePick(slotOf(c));
        }
        return true;
    }

    @Override
    boolean dragAt(double mx, double my, int button) {
        if (button != 3 && button != 1) return false;
        if (!sweeping && !painting) return false;
        int c = invCellAt(mx, my);
        // Leaving the grid or staying in the same cell still consumes the drag but does nothing.
        if (c < 0 || c == lastCell) return true;
        lastCell = c;
        int slot = slotOf(c);
        if (sweeping) {
            sellSlots(List.of(slot));
        } else if (sellable(slot) && picked.contains(slot) != paintValue) {
            if (paintValue) picked.add(slot);
            else picked.remove(slot);
            s.sfx("ui_pop", 0.35f, paintValue ? 1.3f : 0.9f);
            applyActive();
        }
        return true;
    }

    /** Wheel adjusts the sell count while an item is selected. */
    @Override
    boolean scroll(double mx, double my, double dy) {
        if (selSlot < 0) return false;
        // The wheel moves the amount by one, or by ten with shift held, in the scroll direction.
        addCount((int) Math.signum(dy) * step());
        return true;
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        int c = invCellAt(mx, my);
        if (c < 0) return null;
        ItemStack st = stackAt(slotOf(c));
        if (st.isEmpty()) return null;
        List<Component> l = new ArrayList<>(3);
        l.add(st.getHoverName());
        // Shows the value of the whole stack, not of the selected amount.
        int all = ItemValues.sellPrice(st, st.getCount());
        l.add(Component.literal(all >= 1 ? Tr.t("Sells for %s coins (whole stack)", all) : Tr.t("Worthless: can't be sold"))
                .withStyle(x -> x.withColor(all >= 1 ? 0x55FF88 : 0xFF7777)));
        return l;
    }

    // ------------------------------- render -------------------------------------

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        renderSell(gfx, mx, my, t);
    }

    private final float[] hk = new float[36], pk = new float[36];

    private void renderSell(GuiGraphicsExtractor gfx, int mx, int my, float t) {
        Font font = mc.font;
        int px = s.px, py = s.py;

        // inventory grid (+ pick highlight / hover easing)
        int gx = gridX();
        int hover = invCellAt(mx, my);
        gfx.text(font, Tr.t("YOUR INVENTORY"), gx, py + 33, 0xFF9999CC, false);
        for (int cell = 0; cell < 36; cell++) {
            // Eases each cell's hover and pick levels toward 0 or 1 every frame, producing fade-in
            // and fade-out highlights.
            hk[cell] = s.smooth(hk[cell], cell == hover ? 1f : 0f, 18f);
            pk[cell] = s.smooth(pk[cell], picked.contains(slotOf(cell)) ? 1f : 0f, 16f);
        }
        GuiCompat.managed(gfx, () -> {
            for (int cell = 0; cell < 36; cell++) {
                int slot = slotOf(cell);
                int x = gx + (cell % GRID_COLS) * CELL;
                int y = rowY(cell / GRID_COLS);
                ItemStack st = stackAt(slot);
                boolean sellable = !st.isEmpty() && ItemValues.sellPrice(st, st.getCount()) >= 1;
                gfx.fill(x, y, x + CELL - 2, y + CELL - 2,
                        st.isEmpty() ? 0x33000000 : (sellable ? 0x5555AA66 : 0x55AA5555));
                if (pk[cell] > 0.03f) {
                    // Alpha scales with the eased pick level; at level 0.5, the fill alpha is
                    // 0x33.
                    gfx.fill(x, y, x + CELL - 2, y + CELL - 2, ((int) (0x66 * pk[cell]) << 24) | 0x55FF99);
                    RouletteScreen.border(gfx, x, y, CELL - 2, CELL - 2, 2, ((int) (0xFF * pk[cell]) << 24) | 0x55FF99);
                }
                if (slot == selSlot) RouletteScreen.border(gfx, x, y, CELL - 2, CELL - 2, 2, 0xFFFFFFFF);
                else if (hk[cell] > 0.04f) RouletteScreen.border(gfx, x, y, CELL - 2, CELL - 2, 1, ((int) (0xFF * hk[cell]) << 24) | 0xFFE08A);
            }
        });
        // Items are drawn in a second pass, after the cell backgrounds, so they sit on top of the
        // fills and borders.
        for (int cell = 0; cell < 36; cell++) {
            ItemStack st = stackAt(slotOf(cell));
            if (st.isEmpty()) continue;
            int x = gx + (cell % GRID_COLS) * CELL + 3, y = rowY(cell / GRID_COLS) + 3;
            gfx.item(st, x, y);
            gfx.itemDecorations(font, st, x, y);
        }

        // --- selected item showcase ---
        int cx = px + 312;
        ItemStack st = stackAt(selSlot);
        GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(cx - 24, py + 44, cx + 24, py + 92, 0xFF1A1A4A, 0xFF2F2A70);
            // The glow strength oscillates between 0.2 and 1.0 over time.
            RouletteScreen.drawGlow(gfx, cx - 24, py + 44, 48, 48, SELL_RGB, 0.6f + 0.4f * Mth.sin(t * 0.15f));
            RouletteScreen.border(gfx, cx - 24, py + 44, 48, 48, 2, 0xFF3DE07C);
        });
        if (st.isEmpty()) {
            gfx.centeredText(font, "?", cx, py + 64, 0xFF8888AA);
            gfx.centeredText(font, Tr.t("Pick an item"), cx, py + 100, 0xFF9999CC);
            gfx.centeredText(font, Tr.t("from your inventory"), cx, py + 111, 0xFF9999CC);
        } else {
            float bob = Mth.sin(t * 0.18f) * 2f;
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, cx - 16, py + 52 + bob, 0.0);
            // Draws the 16-pixel item at double size; the offset cx-16 centres the resulting 32
            // pixels on cx, shifted by the bob.
            gfx.pose().scale(2f, 2f);
            gfx.item(st, 0, 0);
            gfx.pose().popMatrix();
            String name = UiCache.name(st);
            // Names wider than 150 pixels are cut to 144 pixels and given a trailing "..".
            if (font.width(name) > 150) name = font.plainSubstrByWidth(name, 144) + "..";
            gfx.centeredText(font, name, cx, py + 96, 0xFFFFFFFF);
            // The per-item figure is computed here for display only; the amount actually paid
            // comes from sellPrice below.
            double unit = ItemValues.stackValue(st) * ItemValues.SELL_RATE;
            gfx.centeredText(font, Tr.t("Price each: %s", fmt(unit)), cx, py + 108, 0xFF9999CC);
            gfx.centeredText(font, Tr.t("Amount: %s / %s", count, st.getCount()), cx, py + 146, 0xFFFFDD44);
            int price = ItemValues.sellPrice(st, count);
            String txt = price >= 1 ? Integer.toString(price) : Tr.t("can't sell");
            // Reserves 14 pixels for the coin icon when there is a price, so that the icon and the
            // number are centred together.
            int w = font.width(txt) + (price >= 1 ? 14 : 0);
            int sx = cx - w / 2;
            if (price >= 1) {
                RouletteScreen.coinIcon(gfx, sx, py + 160, 12);
                sx += 14;
            }
            gfx.text(font, Tr.t("You get:"), cx - font.width(Tr.t("You get:")) / 2, py + 158 - 0, 0xFF9999CC, false);
            gfx.text(font, txt, sx, py + 172, price >= 1 ? GOLD : 0xFFFF7777, true);
        }
        if (!msg.isEmpty()) gfx.centeredText(font, msg, cx, py + 190, msgColor);
        gfx.text(font, Tr.t("Shift+click / Shift+RMB drag: sell stacks fast"), gx, py + 154, 0xFF8888AA, false);
        gfx.text(font, Tr.t("Ctrl+click / RMB drag: pick several"), gx, py + 165, 0xFF8888AA, false);
        gfx.text(font, Tr.t("Wheel / Shift: change amount"), gx, py + 176, 0xFF666688, false);
    }

    private static String fmt(double v) {
        return UiCache.fmt(v);
    }
}
