/*
 * Runs the store tab of the roulette screen on the client: a LIST view of eight cards, where only
 * card 0 opens a SELL view in which the player picks an inventory slot, sets an amount and sends a
 * SellPayload to the server. Clicking card 0 switches to SELL, back() returns to LIST, and enter()
 * resets to LIST without touching the buttons. After a sale is sent, `waiting` freezes selection
 * and buttons until onResult arrives or tick() gives up after WAIT_TIMEOUT ticks. init must run
 * before setVisible or applyActive, which both return early until the buttons exist. The host
 * RouletteScreen supplies the panel origin (px, py, cx), click sounds and effects.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.common.network.SellPayload;
import com.telmelio.telmelio.common.value.ItemValues;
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Вкладка магазина рулетки — продажа предметов инвентаря. */
final class StoreTab {
    /**
     * LIST draws the card grid; SELL draws the inventory grid, the detail panel and the five
     * buttons.
     */
    private enum State { LIST, SELL }

    private static final Identifier TEX_SELL =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/store_sell.png");
    private static final Identifier TEX_LOCK =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/store_locked.png");

    /**
     * Cards step 94 px horizontally (CARD_W + GAP) and 100 px vertically (CARD_H + GAP).
     */
    private static final int CARD_W = 86, CARD_H = 92, GAP = 8;
    /**
     * The inventory grid is 9 columns of 24 px cells, giving 36 cells in four rows.
     */
    private static final int CELL = 24, GRID_COLS = 9;
    /**
     * Number of tick() calls a sale may wait for a server reply before `waiting` clears itself and
     * the controls unlock.
     */
    private static final int WAIT_TIMEOUT = 40;
    private static final int GOLD = 0xFFFFD84A, SELL_RGB = 0x3DE07C;

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();

    private State state = State.LIST;
    /**
     * Player inventory slot 0..35 of the chosen stack, or -1 when nothing is selected.
     */
    private int selSlot = -1;
    /**
     * Amount to sell; addCount, onResult and tick keep it within 1..stack size.
     */
    private int count = 1;
    /**
     * Set by sell() and cleared by onResult or the timeout in tick().
     */
    private boolean waiting;
    private int waitTick;
    /**
     * Ticks since the last result message; tick() clears the message once this reaches 80.
     */
    private int msgTick;
    private String msg = "";
    private int msgColor = 0xFF55FF88;

    /**
     * Holds the five buttons in the order minus, plus, max, sell, back, so setVisible can toggle
     * them together.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button sellBtn, backBtn, minus, plus, max;

    StoreTab(RouletteScreen screen) {
        this.s = screen;
    }

    /**
     * widgets is cleared first, so a repeated call replaces the buttons instead of adding
     * duplicates; all positions come from the screen's current px, py and cx.
     */
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        int by = s.py + s.btnY();
        sellBtn = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28,
                Component.literal(Tr.t("SELL")), 0x22CC66, b -> sell());
        backBtn = new RouletteScreen.FancyButton(s.cx - 55, by, 110, 28,
                Component.literal(Tr.t("BACK")), 0x5577DD, b -> back());

        // The amount buttons sit in one row at x0, x0+24 and x0+48 with widths 22, 22 and 34,
        // leaving 2 px gaps.
        int my = s.py + 124, x0 = s.px + 271;
        minus = mini(x0, my, 22, "-", b -> addCount(-step()));
        plus = mini(x0 + 24, my, 22, "+", b -> addCount(step()));
        // Adding Integer.MAX_VALUE / 2 cannot overflow for any realistic count, and the clamp in
        // addCount then pins the result to the stack size.
        max = mini(x0 + 48, my, 34, Tr.t("MAX"), b -> addCount(Integer.MAX_VALUE / 2));

        widgets.add(sellBtn);
        widgets.add(backBtn);
        for (AbstractWidget w : widgets) add.accept(w);
        // The buttons start hidden and appear only when the tab is shown while in SELL.
        setVisible(false);
    }

    /**
     * Registers the button in widgets so init's loop hands it to the screen along with sell and
     * back.
     */
    private Button mini(int x, int y, int w, String label, Button.OnPress press) {
        Button b = new RouletteScreen.FancyButton(x, y, w, 16,
                Component.literal(label), 0x5577DD, press);
        widgets.add(b);
        return b;
    }

    void setVisible(boolean v) {
        if (widgets.isEmpty()) return;
        // Buttons show only when the tab is visible and in SELL; LIST uses clickable cards
        // instead.
        boolean sell = v && state == State.SELL;
        for (AbstractWidget w : widgets) w.visible = sell;
        applyActive();
    }

    /**
     * Holding Shift makes the +/- buttons and the scroll wheel move the amount by 10 instead of 1.
     */
    private static int step() {
        return GuiCompat.shift() ? 10 : 1;
    }

    /**
     * Example: with a stack of 5 and count 5, plus and max are disabled and minus stays enabled;
     * sell also needs sellPrice(stack, count) of at least 1.
     */
    private void applyActive() {
        if (sellBtn == null) return;
        ItemStack st = stackAt(selSlot);
        boolean ok = !st.isEmpty() && !waiting;
        sellBtn.active = ok && ItemValues.sellPrice(st, count) >= 1;
        minus.active = ok && count > 1;
        plus.active = ok && count < st.getCount();
        max.active = plus.active;
        backBtn.active = !waiting;
    }

    /**
     * count is left as it is, because selecting a slot in click() sets it again.
     */
    void enter() {
        state = State.LIST;
        selSlot = -1;
        msg = "";
        waiting = false;
    }

    /**
     * Only slots 0..35 are accepted, and with no player the result is EMPTY as well, so callers
     * test isEmpty rather than null.
     */
    private ItemStack stackAt(int slot) {
        return (slot < 0 || slot >= 36 || mc.player == null)
                ? ItemStack.EMPTY : mc.player.getInventory().getItem(slot);
    }

    /**
     * Cells 0..26 (the top three rows) map to slots 9..35 and cells 27..35 (the bottom row) map to
     * slots 0..8; for example cell 0 is slot 9 and cell 30 is slot 3.
     */
    private static int slotOf(int cell) {
        return cell < 27 ? 9 + cell : cell - 27;
    }

    /**
     * Example: count 3, stack 5, Shift-plus gives 3 + 10 = 13, clamped to 5; nothing changes with
     * no stack or while waiting.
     */
    private void addCount(int d) {
        ItemStack st = stackAt(selSlot);
        if (st.isEmpty() || waiting) return;
        count = Mth.clamp(count + d, 1, st.getCount());
        applyActive();
    }

    /**
     * Ignored while waiting, so the server result still applies to the same selection.
     */
    private void back() {
        if (waiting) return;
        state = State.LIST;
        selSlot = -1;
        msg = "";
        s.click(0.9F);
        setVisible(true);
    }

    /**
     * Repeats applyActive's checks, so a click on a button whose state is stale sends nothing.
     */
    private void sell() {
        ItemStack st = stackAt(selSlot);
        if (waiting || st.isEmpty() || ItemValues.sellPrice(st, count) < 1) return;
        // до ответа сервера (onResult) кнопки заблокированы
        ClientPacketDistributor.sendToServer(new SellPayload(selSlot, count));
        // The wait starts only after the packet is sent; onResult or the timeout ends it.
        waiting = true;
        waitTick = 0;
        applyActive();
    }

    /**
     * coins > 0 shows a green gain message and plays the sell effect, anything else shows a red
     * refusal; afterwards count is clamped again to what remains in the slot, or reset to 1 if the
     * slot emptied.
     */
    void onResult(int coins) {
        waiting = false;
        msgTick = 0;
        if (coins > 0) {
            msg = "+" + coins + Tr.t(" coins");
            msgColor = 0xFF55FF88;
            s.sellFx(coins);
        } else {
            msg = Tr.t("Can't sell this");
            msgColor = 0xFFFF7777;
        }
        ItemStack st = stackAt(selSlot);
        count = st.isEmpty() ? 1 : Mth.clamp(count, 1, st.getCount());
        applyActive();
    }

    void tick() {
        // The message lasts 80 ticks and is then cleared on each tick, except while a reply is
        // still pending.
        if (waiting && ++waitTick > WAIT_TIMEOUT) waiting = false;
        if (msgTick < 80) msgTick++;
        else if (!waiting) msg = "";
        // In SELL, each tick resyncs with the live inventory, dropping the selection if the slot
        // emptied and clamping count if the stack shrank.
        if (state == State.SELL) {
            ItemStack st = stackAt(selSlot);
            if (st.isEmpty()) {
                // The selection is kept while waiting so onResult still reads the same slot.
                if (selSlot >= 0 && !waiting) selSlot = -1;
                count = 1;
            } else {
                count = Mth.clamp(count, 1, st.getCount());
            }
            applyActive();
        }
    }

    /**
     * Card i sits in column i % 4 and row i / 4; for example i = 5 lands at px + 16 + 94, py + 40
     * + 100.
     */
    private int cardX(int i) {
        return s.px + 16 + (i % 4) * (CARD_W + GAP);
    }

    private int cardY(int i) {
        return s.py + 40 + (i / 4) * (CARD_H + GAP);
    }

    /**
     * Checks all eight cards in turn and returns -1 when the pointer is on none of them.
     */
    private int cardAt(double mx, double my) {
        for (int i = 0; i < 8; i++) {
            int cx = cardX(i), cy = cardY(i);
            if (mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H) return i;
        }
        return -1;
    }

    private int gridX() { return s.px + 16; }

    private int gridY() { return s.py + 44; }

    /**
     * Rows 0..2 span the first 72 px, an 8 px gap follows, and the bottom row spans 80..104; the
     * gap, anything below and anything past column 8 return -1. Example: mx - gx = 50 and ry = 85
     * give c = 2, r = 3, cell 29, which is slot 2.
     */
    private int invCellAt(double mx, double my) {
        int gx = gridX(), gy = gridY();
        if (mx < gx || my < gy) return -1;
        int c = (int) ((mx - gx) / CELL);
        if (c >= GRID_COLS) return -1;
        int r;
        double ry = my - gy;
        if (ry < 72) r = (int) (ry / CELL);
        else if (ry >= 80 && ry < 104) r = 3;
        else return -1;
        return r * GRID_COLS + c;
    }

    /**
     * Adds the same 8 px gap before row 3 that invCellAt skips, so drawing and hit-testing agree.
     */
    private int rowY(int r) {
        return gridY() + r * CELL + (r == 3 ? 8 : 0);
    }

    /**
     * In LIST, card 0 opens SELL, cards 1..7 take the click without doing anything, and a miss
     * returns false. In SELL, an empty cell takes the click but changes nothing; a new slot
     * selects its whole stack, while clicking the selected slot again keeps the current count.
     */
    boolean click(double mx, double my) {
        if (state == State.LIST) {
            int i = cardAt(mx, my);
            if (i == 0) {
                state = State.SELL;
                msg = "";
                s.click(1.2F);
                setVisible(true);
                return true;
            }
            return i > 0;
        }

        if (waiting) return false;   // ждём ответ сервера — выбор слота заморожен
        int c = invCellAt(mx, my);
        if (c < 0) return false;
        int slot = slotOf(c);
        ItemStack st = stackAt(slot);
        if (st.isEmpty()) return true;
        if (slot != selSlot) {
            selSlot = slot;
            count = st.getCount();
            msg = "";
        }
        s.setFocused(null);
        s.click(1.2F);
        applyActive();
        return true;
    }

    /**
     * Only the sign of dy is used, so one wheel notch changes the amount by ±1, or by ±10 with
     * Shift; returning false lets the screen handle the scroll elsewhere.
     */
    boolean scroll(double mx, double my, double dy) {
        if (state == State.SELL && selSlot >= 0) {
            addCount((int) Math.signum(dy) * step());
            return true;
        }
        return false;
    }

    /**
     * Returns null outside SELL and over gaps or empty cells; the price shown is for the whole
     * stack.
     */
    List<Component> tooltip(int mx, int my) {
        if (state != State.SELL) return null;
        int c = invCellAt(mx, my);
        if (c < 0) return null;
        ItemStack st = stackAt(slotOf(c));
        if (st.isEmpty()) return null;
        List<Component> l = new ArrayList<>(3);
        l.add(st.getHoverName());
        int all = ItemValues.sellPrice(st, st.getCount());
        l.add(Component.literal(all >= 1 ? Tr.t("Sells for %s coins (whole stack)", all) : Tr.t("Worthless: can't be sold"))
                .withStyle(x -> x.withColor(all >= 1 ? 0x55FF88 : 0xFF7777)));
        return l;
    }

    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        if (state == State.LIST) renderList(gfx, mx, my, t);
        else renderSell(gfx, mx, my, t);
    }

    /**
     * Backgrounds and borders are drawn first inside a GuiCompat.managed block, then icons and
     * labels; only card 0 is active and lights up on hover, and cards 1..7 are drawn locked.
     */
    private void renderList(GuiGraphicsExtractor gfx, int mx, int my, float t) {
        Font font = mc.font;
        int hover = cardAt(mx, my);
        GuiCompat.managed(gfx, () -> {
            for (int idx = 0; idx < 8; idx++) {
                int x = cardX(idx), y = cardY(idx);
                boolean on = idx == 0, hot = on && idx == hover;
                gfx.fillGradient(x, y, x + CARD_W, y + CARD_H,
                        hot ? 0xFF26264F : 0xFF161638,
                        hot ? 0xFF35306E : 0xFF241F50);
                if (hot) RouletteScreen.drawGlow(gfx, x, y, CARD_W, CARD_H, SELL_RGB, 0.9F);
                RouletteScreen.border(gfx, x, y, CARD_W, CARD_H, 2, on ? 0xFF3DE07C : 0xFF33334F);
            }
        });
        for (int i = 0; i < 8; i++) {
            int x = cardX(i), y = cardY(i);
            if (i == 0) {
                // round(sin * 2) - 2 moves the hovered icon between -4 and 0 px.
                int bob = i == hover ? Math.round(Mth.sin(t * 0.3F) * 2) - 2 : 0;
                GuiCompat.blit(gfx, TEX_SELL, x + (CARD_W - 48) / 2, y + 14 + bob, 48, 48,
                        0, 0, 32, 32, 32, 32);
                gfx.centeredText(font, Tr.t("SELLING"), x + CARD_W / 2, y + 68, 0xFF3DE07C);
            } else {
                GuiCompat.blit(gfx, TEX_LOCK, x + (CARD_W - 32) / 2, y + 22, 32, 32,
                        0, 0, 32, 32, 32, 32);
                gfx.centeredText(font, Tr.t("EMPTY"), x + CARD_W / 2, y + 68, 0xFF666688);
            }
        }
    }

    /**
     * Grid cells are tinted green when the whole stack can be sold, red when it is worthless and
     * dark when empty; the white selection border takes priority over the hover border.
     */
    private void renderSell(GuiGraphicsExtractor gfx, int mx, int my, float t) {
        Font font = mc.font;
        int px = s.px, py = s.py, gx = gridX();
        int hover = invCellAt(mx, my);

        gfx.text(font, Tr.t("YOUR INVENTORY"), gx, py + 33, 0xFF9999CC, false);

        GuiCompat.managed(gfx, () -> {
            for (int cellIdx = 0; cellIdx < 36; cellIdx++) {
                int slot = slotOf(cellIdx);
                int x = gx + (cellIdx % GRID_COLS) * CELL, y = rowY(cellIdx / GRID_COLS);
                ItemStack cellStack = stackAt(slot);
                boolean sellable = !cellStack.isEmpty()
                        && ItemValues.sellPrice(cellStack, cellStack.getCount()) >= 1;
                // Cells are filled 22 px wide (CELL - 2) to leave 2 px seams; items are drawn 3 px
                // inside.
                gfx.fill(x, y, x + CELL - 2, y + CELL - 2,
                        cellStack.isEmpty() ? 0x33000000 : (sellable ? 0x5555AA66 : 0x55AA5555));
                if (slot == selSlot) RouletteScreen.border(gfx, x, y, CELL - 2, CELL - 2, 2, 0xFFFFFFFF);
                else if (cellIdx == hover) RouletteScreen.border(gfx, x, y, CELL - 2, CELL - 2, 1, 0xFFFFE08A);
            }
        });
        for (int cell = 0; cell < 36; cell++) {
            ItemStack st = stackAt(slotOf(cell));
            if (st.isEmpty()) continue;
            int x = gx + (cell % GRID_COLS) * CELL + 3, y = rowY(cell / GRID_COLS) + 3;
            gfx.item(st, x, y);
            gfx.itemDecorations(font, st, x, y);
        }

        // ── правая панель: выбранный предмет + цена + количество ──
        int cx = px + 312;
        ItemStack st = stackAt(selSlot);
        GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(cx - 24, py + 44, cx + 24, py + 92, 0xFF1A1A4A, 0xFF2F2A70);
            RouletteScreen.drawGlow(gfx, cx - 24, py + 44, 48, 48, SELL_RGB,
                    0.6F + 0.4F * Mth.sin(t * 0.15F));
            RouletteScreen.border(gfx, cx - 24, py + 44, 48, 48, 2, 0xFF3DE07C);
        });
        if (st.isEmpty()) {
            gfx.centeredText(font, "?", cx, py + 64, 0xFF8888AA);
            gfx.centeredText(font, Tr.t("Pick an item"), cx, py + 100, 0xFF9999CC);
            gfx.centeredText(font, Tr.t("from your inventory"), cx, py + 111, 0xFF9999CC);
        } else {
            float bob = Mth.sin(t * 0.18F) * 2F;
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, cx - 16, py + 52 + bob, 0.0);
            gfx.pose().scale(2F, 2F);
            gfx.item(st, 0, 0);
            gfx.pose().popMatrix();

            String name = st.getHoverName().getString();
            // Names wider than 150 px are cut to 144 px and given "..".
            if (font.width(name) > 150) name = font.plainSubstrByWidth(name, 144) + "..";
            gfx.centeredText(font, name, cx, py + 96, 0xFFFFFFFF);

            // The per-item price is computed from stackValue and SELL_RATE, separately from the
            // total from sellPrice further down.
            double unit = ItemValues.stackValue(st) * ItemValues.SELL_RATE;
            gfx.centeredText(font, Tr.t("Price each: %s", fmt(unit)), cx, py + 108, 0xFF9999CC);
            gfx.centeredText(font, Tr.t("Amount: %s / %s", count, st.getCount()), cx, py + 146, 0xFFFFDD44);

            int price = ItemValues.sellPrice(st, count);
            String txt = price >= 1 ? Integer.toString(price) : Tr.t("can't sell");
            // The 14 px reserve covers the 12 px coin icon and a 2 px gap, so icon and number are
            // centred together; for example a 20 px number gives w = 34, the icon at cx - 17 and
            // the text at cx - 3.
            int w = font.width(txt) + (price >= 1 ? 14 : 0);
            int sx = cx - w / 2;
            if (price >= 1) { RouletteScreen.coinIcon(gfx, sx, py + 160, 12); sx += 14; }
            gfx.text(font, Tr.t("You get:"), cx - font.width(Tr.t("You get:")) / 2, py + 158, 0xFF9999CC, false);
            gfx.text(font, txt, sx, py + 172, price >= 1 ? GOLD : 0xFFFF7777, true);
        }

        if (!msg.isEmpty()) gfx.centeredText(font, msg, cx, py + 190, msgColor);

        gfx.centeredText(font, Tr.t("Wheel / Shift = change amount quickly"), px + 124, py + 150, 0xFF666688);
    }

    /**
     * Values of 100 or more are rounded to whole numbers, values of 10 or more use the one-decimal
     * pattern, and smaller ones use the two-decimal pattern, both patterns taken from Tr.t;
     * Locale.ROOT keeps the decimal separator a dot.
     */
    private static String fmt(double v) {
        return v >= 100 ? Long.toString(Math.round(v))
                : String.format(Locale.ROOT, v >= 10 ? Tr.t("%.1f") : Tr.t("%.2f"), v);
    }
}
