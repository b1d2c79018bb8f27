/*
 * Shows a modal grid of the player's 36 inventory slots over the roulette screen, and a click on
 * an item that passes the filter makes it the held item. `open` stores the filter and the
 * callback. `render` eases `progress` toward open or closed, recomputes the box origin `x0`/`y0`
 * from the screen each frame, and draws the grid. `click` and `slotAt` hit-test against the origin
 * from the last render. A hotbar pick changes the selected slot and tells the server, while a
 * main-inventory pick swaps that stack into the held hotbar slot.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/** 9x4 inventory picker; clicking an allowed item brings it into the held hotbar slot and runs the callback. */
final class ItemPicker {
    /**
     * Cell pitch; each cell is drawn 2 px smaller, which leaves a gap between cells.
     */
    private static final int CELL = 20;
    private static final int COLS = 9;

    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    private boolean open;
    private float progress;
    /**
     * The defaults accept every item and do nothing, so both fields are harmless before the first
     * open.
     */
    private Predicate<ItemStack> filter = s -> true;
    private Runnable onPick = () -> {};
    /**
     * Written only by render and zero until the first frame, so hit-testing assumes render has
     * already run.
     */
    private int x0;
    private int y0;

    /**
     * W = 9*20+12 = 192 (grid plus 6 px padding per side). H = 4*20+30+4 = 114 (three main rows
     * and the hotbar row, an 18 px title area, a 4 px gap before the hotbar, and the footer line).
     */
    private static final int W = COLS * CELL + 12;
    private static final int H = 4 * CELL + 30 + 4;

    ItemPicker(RouletteScreen screen) {
        this.screen = screen;
    }

    boolean isOpen() {
        return open;
    }

    /** Opens the picker. `filter` marks which items are selectable; `onPick` runs after a swap-to-hotbar. */
    void open(Predicate<ItemStack> filter, Runnable onPick) {
        // Without a player nothing opens, and the previous filter and callback stay in place.
        if (mc.player == null) {
            return;
        }
        this.filter = filter;
        this.onPick = onPick;
        this.open = true;
        this.progress = 0f;
        screen.setFocused(null);
        screen.sfx("ui_pop", 0.7f, 1.2f);
    }

    void close() {
        if (open) {
            screen.sfx("ui_tab", 0.5f, 0.9f);
        }
        // The sound plays only on a real open-to-closed change, so repeated calls stay silent.
        this.open = false;
    }

    /** Inventory slot (0-35: hotbar 0-8, main 9-35) under the cursor, or -1. */
    private int slotAt(double mx, double my) {
        // Example: with gx = x0+6 and gy = y0+18, a cursor at (gx+45, gy+25) gives col 2 and row
        // 1, so slot 9+9+2 = 20. A y inside the 4 px gap before the hotbar row returns -1.
        int gx = x0 + 6;
        int gy = y0 + 18;
        if (mx < gx || mx >= gx + COLS * CELL || my < gy) {
            return -1;
        }
        int col = (int) ((mx - gx) / CELL);
        if (my < gy + 3 * CELL) {
            return 9 + (int) ((my - gy) / CELL) * COLS + col;
        }
        int hy = gy + 3 * CELL + 4;
        if (my >= hy && my < hy + CELL) {
            return col;
        }
        return -1;
    }

    /**
     * The hotbar row sits below the three main rows plus the gap. For main slot 20, the row is
     * (20-9)/9 = 1, so the y is gy+20.
     */
    private int cellY(int slot) {
        int gy = y0 + 18;
        return slot < 9 ? gy + 3 * CELL + 4 : gy + ((slot - 9) / COLS) * CELL;
    }

    /**
     * While open, every click is consumed (returns true); it returns false only when closed, so
     * the screen can handle the click itself.
     */
    boolean click(double mx, double my) {
        if (!open) {
            return false;
        }
        // Clicking outside the box dismisses the picker.
        if (mx < x0 || mx >= x0 + W || my < y0 || my >= y0 + H) {
            close();
            return true;
        }
        int slot = slotAt(mx, my);
        // Clicks on padding or gaps, or with no player or game mode, are swallowed without action.
        if (slot < 0 || mc.player == null || mc.gameMode == null) {
            return true;
        }
        Inventory inv = mc.player.getInventory();
        ItemStack stack = inv.getItem(slot);
        // Empty or rejected items only give a feedback sound, and the picker stays open.
        if (stack.isEmpty() || !filter.test(stack)) {
            screen.sfx("ui_hover", 0.5f, 0.7f);
            return true;
        }
        if (slot < 9) {
            // Selecting locally and sending the carried-item packet keeps the server's held slot
            // in step.
            inv.setSelectedSlot(slot);
            if (mc.getConnection() != null) {
                mc.getConnection().send(new ServerboundSetCarriedItemPacket(slot));
            }
        } else {
            // In the player's inventory menu, menu slots 9-35 are the same main inventory slots,
            // so the index passes unchanged. A SWAP with the selected hotbar index as the button
            // exchanges the two stacks.
            mc.gameMode.handleContainerInput(mc.player.inventoryMenu.containerId, slot, inv.getSelectedSlot(),
                    ContainerInput.SWAP, mc.player);
        }
        // Clears the flag directly instead of calling close, so the pick sound replaces the close
        // sound. State is updated before the callback runs.
        open = false;
        screen.click(1.3f);
        onPick.run();
        return true;
    }

    void render(GuiGraphicsExtractor gfx, int mx, int my) {
        // Progress moves toward 1 while open and toward 0 after closing, with a different rate in
        // each direction.
        progress = screen.smooth(progress, open ? 1f : 0f, open ? 18f : 26f);
        // Snaps to zero once nearly faded and skips drawing, so a closed picker costs nothing.
        if (!open && progress < 0.02f) {
            progress = 0f;
            return;
        }
        // If the player disappears, the picker closes itself.
        if (mc.player == null) {
            open = false;
            return;
        }
        Font font = mc.font;
        // Smoothstep 3p²-2p³. For example, p = 0.25 gives 0.156 and p = 0.5 gives 0.5.
        float eased = progress * progress * (3f - 2f * progress);
        this.x0 = screen.cx - W / 2;
        this.y0 = screen.py + 40;

        gfx.pose().pushMatrix();
        // Raises the picker above the rest of the screen's content.
        GuiCompat.translate(gfx, 0, 0, 400);
        gfx.fill(0, 0, screen.width, screen.height, ((int) (90 * eased)) << 24);

        // Subtle scale-in around the box's vertical center.
        GuiCompat.translate(gfx, screen.cx, y0 + H / 2f, 0);
        // The box grows from 92% to full size as the animation completes.
        float scale = 0.92f + 0.08f * eased;
        gfx.pose().scale(scale, scale);
        GuiCompat.translate(gfx, -screen.cx, -(y0 + H / 2f), 0);

        // Alpha is clamped to at least 8; for example, eased 0.1 gives 25.
        int alpha = Mth.clamp((int) (255 * eased), 8, 255) << 24;
        gfx.fillGradient(x0, y0, x0 + W, y0 + H, alpha | 0x1a1a44, alpha | 0x251a50);
        RouletteScreen.border(gfx, x0, y0, W, H, 1, alpha | 0xaa55ff);
        GuiTab.fitC(gfx, font, Tr.t("Choose an item"), screen.cx, y0 + 5, W - 10, alpha | 0xffcc99ff);

        Inventory inv = mc.player.getInventory();
        // No hover while fading out, so there is no highlight or tooltip during the close
        // animation.
        int hover = open ? slotAt(mx, my) : -1;
        for (int slot = 0; slot < 36; slot++) {
            int col = slot < 9 ? slot : (slot - 9) % COLS;
            int x = x0 + 6 + col * CELL;
            int y = cellY(slot);
            ItemStack stack = inv.getItem(slot);
            boolean good = !stack.isEmpty() && filter.test(stack);
            // Empty slots are dark, pickable ones purple, and filtered-out ones grey.
            int bg = stack.isEmpty() ? 0x33000000 : good ? 0x55aa55ff : 0x40555566;
            // Highlight the hovered slot only when it can be picked.
            if (slot == hover && good) {
                bg = 0x99ffd84a;
            }
            gfx.fill(x, y, x + CELL - 2, y + CELL - 2, bg);
            // Subtle highlight on the currently held hotbar slot.
            if (slot == inv.getSelectedSlot()) {
                RouletteScreen.border(gfx, x, y, CELL - 2, CELL - 2, 1, 0xffffffff);
            }
            if (!stack.isEmpty()) {
                gfx.item(stack, x + 1, y + 1);
                gfx.itemDecorations(font, stack, x + 1, y + 1);
                // Drawn after the item icon, so rejected items look dimmed.
                if (!good) {
                    gfx.fill(x, y, x + CELL - 2, y + CELL - 2, 0x99101018);
                }
            }
        }
        GuiTab.fitC(gfx, font, Tr.t("Click an item to bet it. Esc or click outside to close."), screen.cx,
                y0 + H - 11, W - 10, alpha | 0xff8888aa);

        // Popped before the tooltip, so the tooltip is not scaled with the box.
        gfx.pose().popMatrix();
        if (open && hover >= 0) {
            ItemStack tooltip = inv.getItem(hover);
            if (!tooltip.isEmpty()) {
                gfx.pose().pushMatrix();
                GuiCompat.translate(gfx, 0, 0, 450);
                gfx.setTooltipForNextFrame(font, tooltip, mx, my);
                gfx.pose().popMatrix();
            }
        }
    }
}
