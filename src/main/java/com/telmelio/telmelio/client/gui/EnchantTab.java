/*
 * Runs the client side of a 50/50 enchant gamble: the player picks an item and an enchanted book
 * into two slots, and the server decides the outcome. click() opens the picker and copies the
 * chosen main-hand stack into a slot. spin() finds both stacks in the inventory, sends their slot
 * indices to the server and sets waiting. tick() spots the reply as a change in the ClientExtra
 * version, then plays a 74-tick coin-flip animation whose last face matches the server's result.
 * finish() shows the outcome and clears the book. render() draws the scene each frame and enables
 * the spin button only when a spin can start.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.data.EnchantServer;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Enchant tab: item + enchanted book, 50/50 spin; on a loss the book burns. */
final class EnchantTab extends GuiTab {

    /**
     * skip() jumps spinTick to this value, so the next tick brings p to 1 and calls finish().
     */
    private static final int SPIN_TICKS = 74;
    /**
     * RW and RH size the result panel placed at rx(), ry(). The rune letters sit at radius RING,
     * the dot ring at RING + 7, and spin particles spawn on the RING circle.
     */
    private static final int RW = 150, RH = 96, RING = 38;
    /**
     * Each character is drawn as one rune, spaced evenly around the ring, so the string length
     * sets how many runes appear.
     */
    private static final String RUNES = "abcdefghijkl";
    private static final Identifier ALT = Identifier.withDefaultNamespace("alt");
    private static final int[] ARCANE = {0xb070ff, 0xd8b0ff, 0x7a4cff, 0xffffff};
    private static final int[] WIN_COLORS = {0xb070ff, 0xd8b0ff, 0xffd24a, 0xffffff, 0x7ae0ff};
    private static final int[] EMBERS = {0xffdd33, 0xff8822, 0xff4411, 0x553322};
    /**
     * Drives only cosmetic randomness: particles, spin length and which win sound plays. The
     * outcome itself comes from the server state.
     */
    private static final Random RND = new Random();

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * These are copies of the picked stacks. find() matches them by item and components, not by
     * identity.
     */
    private ItemStack item = ItemStack.EMPTY;
    private ItemStack book = ItemStack.EMPTY;
    /**
     * These hold the two faces of the flip, taken from the server state's stacks at index 0 and 1.
     */
    private ItemStack plain = ItemStack.EMPTY;
    private ItemStack ench = ItemStack.EMPTY;
    private RouletteScreen.FancyButton spinBtn;
    /**
     * waiting means a request has been sent with no reply yet, and spinning means the animation is
     * running. shown keeps the last result on screen until a new pick or spin clears it.
     */
    private boolean waiting, spinning, win, shown;
    /**
     * ver is the last ClientExtra version seen, and any change means the server has answered.
     * flips counts face changes so the flip sounds can alternate.
     */
    private int ver, spinTick, flips, lastFace, halfTurns;
    private boolean teased;
    /**
     * flash and resultK decay per frame in render(), while burnK decays per tick in tick().
     */
    private float flash, resultK, burnK;

    EnchantTab(RouletteScreen screen) {
        s = screen;
    }

    /**
     * The slots are 44 px squares set 70 px apart: the item slot is at cx - 150 and the book slot
     * at cx - 80.
     */
    private int slotX(int i) {
        return s.cx - 150 + i * 70;
    }

    private int slotY() {
        return s.py + 66;
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        spinBtn = new RouletteScreen.FancyButton(s.cx - 150, s.py + 128, 132, 24,
                Component.literal(Tr.t("SPIN 50/50")), 0xaa66ff, b -> spin());
        add.accept(spinBtn);
        // Records the current version so that an earlier state update is not taken as a reply to
        // this tab's request.
        ver = ClientExtra.version(8);
    }

    @Override
    void setVisible(boolean v) {
        if (spinBtn != null) spinBtn.visible = v;
    }

    @Override
    boolean busy() {
        return waiting || spinning;
    }

    @Override
    boolean skippable() {
        return spinning;
    }

    @Override
    void skip() {
        if (spinning) spinTick = SPIN_TICKS;
    }

    private List<Holder<Enchantment>> fit() {
        return EnchantServer.fitting(item, book);
    }

    /**
     * Returns an inventory index, or -1 when there is no player, the wanted stack is empty, or
     * nothing matches. The selected slot is checked first, so a held stack wins over an identical
     * one stored elsewhere. The loop covers only the non-equipment items.
     */
    private int find(ItemStack want) {
        if (mc.player == null || want.isEmpty()) return -1;
        Inventory inv = mc.player.getInventory();
        int sel = inv.getSelectedSlot();
        if (ItemStack.isSameItemSameComponents(inv.getItem(sel), want)) return sel;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (ItemStack.isSameItemSameComponents(inv.getItem(i), want)) return i;
        return -1;
    }

    private void spin() {
        if (busy()) return;
        if (fit().isEmpty()) {
            s.sfx("ui_error", 0.7F, 1F);
            return;
        }
        // a == b rejects a request where the item and the book resolve to the same slot. Both
        // picks are cleared so the player must choose again.
        int a = find(item), b = find(book);
        if (a < 0 || b < 0 || a == b) {
            s.sfx("ui_error", 0.7F, 1F);
            item = ItemStack.EMPTY;
            book = ItemStack.EMPTY;
            return;
        }
        waiting = true;
        shown = false;
        // Re-reads the version just before sending, so only a change that comes after this request
        // ends the wait.
        ver = ClientExtra.version(8);
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(11, 1, a, b, ""));
        s.click(1.1F);
    }

    @Override
    void tick() {
        // burnK starts at 1 on a loss and drops 0.035 per tick, so the embers last about 29 ticks,
        // two particles per tick over the lower part of the book slot.
        if (burnK > 0) {
            burnK = Math.max(0, burnK - 0.035f);
            int bx = slotX(1), by = slotY();
            for (int i = 0; i < 2; i++)
                s.fxSpawn(bx + 4 + RND.nextFloat() * 36, by + 30 + RND.nextFloat() * 12,
                        (RND.nextFloat() - 0.5f) * 0.6f, -0.6f - RND.nextFloat() * 1.2f, -0.02f,
                        14 + RND.nextInt(10), EMBERS[RND.nextInt(EMBERS.length)], 1.5f + RND.nextFloat() * 1.5f);
        }
        if (waiting && ClientExtra.version(8) != ver) {
            ver = ClientExtra.version(8);
            waiting = false;
            ExtraStatePayload st = ClientExtra.get(8);
            // The reply is rejected when the state is missing, the int list is empty, the first
            // int is negative, or there are fewer than two stacks. waiting is already false, so
            // the player can try again.
            if (st == null || st.ints().isEmpty() || st.ints().get(0) < 0 || st.stacks().size() < 2) {
                s.sfx("ui_error", 0.7F, 1F);
                return;
            }
            win = st.ints().get(0) == 1;
            plain = st.stacks().get(0);
            ench = st.stacks().get(1);
            spinning = true;
            spinTick = 0;
            flips = 0;
            lastFace = 0;
            teased = false;
            resultK = 0;
            // n is always even (14, 16, 18 or 20), and a win adds one half-turn. At p = 1 the
            // angle is exactly halfTurns·π, so face() returns halfTurns mod 2. For example, a win
            // with n = 14 gives 15, an odd count, which lands on face 1 (ench), while a loss with
            // n = 14 ends on face 0 (plain).
            int n = 14 + RND.nextInt(4) * 2;
            halfTurns = win ? n + 1 : n;
            s.sfx("spin_start", 0.7F, 1.1F);
            s.vsfx(SoundEvents.ENCHANTMENT_TABLE_USE, 0.9F, 0.8F);
        }
        if (spinning) {
            spinTick++;
            float p = Math.min(1f, spinTick / (float) SPIN_TICKS);
            // The face changes each time the displayed stack passes edge-on. Each change plays a
            // sound whose pitch climbs from 0.75 to 1.65 as p goes from 0 to 1.
            int face = face(angle(p));
            if (face != lastFace) {
                lastFace = face;
                flips++;
                float pitch = 0.75f + p * 0.9f;
                if (flips % 2 == 0) s.sfx("reel_stop", 0.3f, pitch);
                else s.vsfx(SoundEvents.BOOK_PAGE_TURN, 0.8f, pitch);
            }
            // This plays once per spin, when progress passes 72%.
            if (!teased && p > 0.72f) {
                teased = true;
                s.sfx("slot_anticipation", 0.45f, 1.0f);
            }
            float cx = rx() + RW / 2f, cy = ry() + RH / 2f;
            double a0 = RND.nextDouble() * Math.PI * 2;
            // Particles start on the ring with a velocity tangent to it, (-sin, cos). Their speed
            // falls from 1.6 at the start to 0.4 at the end.
            float sp = 0.4f + (1f - p) * 1.2f;
            s.fxSpawn(cx + (float) Math.cos(a0) * RING, cy + (float) Math.sin(a0) * RING,
                    -(float) Math.sin(a0) * sp, (float) Math.cos(a0) * sp, 0f,
                    10 + RND.nextInt(8), ARCANE[RND.nextInt(ARCANE.length)], 1.5f + RND.nextFloat());
            if (spinTick >= SPIN_TICKS) finish();
        }
    }

    /**
     * The book is cleared in both outcomes. item becomes a copy of the server's result stack, so
     * the slot shows what the server reports as the item's new state.
     */
    private void finish() {
        spinning = false;
        shown = true;
        flash = 1f;
        resultK = 1f;
        book = ItemStack.EMPTY;
        float cx = rx() + RW / 2f, cy = ry() + RH / 2f;
        if (win) {
            item = ench.copy();
            s.sfx("win" + (1 + RND.nextInt(8)), 0.9f, 1.0f);
            s.vsfx(SoundEvents.ENCHANTMENT_TABLE_USE, 1f, 1.3f);
            s.vsfx(SoundEvents.PLAYER_LEVELUP, 0.7f, 1.2f);
            s.vsfx(SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.5f);
            s.fxBurst(cx, cy, 45, WIN_COLORS, 3.8f, 0.06f);
            s.fxFlash(0xd08cff, 0);
        } else {
            item = plain.copy();
            // This starts the ember countdown that tick() and burnOverlay() read.
            burnK = 1f;
            s.sfx("lose", 0.8f, 1.0f);
            s.vsfx(SoundEvents.FIRECHARGE_USE, 0.7f, 0.9f);
            s.vsfx(SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.8f);
            s.fxBurst(slotX(1) + 22, slotY() + 22, 30, EMBERS, 2.6f, -0.02f);
            s.fxFlash(0xff3344, 6);
        }
    }

    /**
     * The eased value e = 1 - (1 - p)^3 front-loads the turning: at p = 0.5, e = 0.875. Past p =
     * 0.82 a wobble adds up to 0.55 rad over three sine half-periods. It is damped by (1 - q), so
     * it is zero at p = 1 and the final face is not disturbed.
     */
    private float angle(float p) {
        float e = 1f - (1f - p) * (1f - p) * (1f - p);
        float a = halfTurns * (float) Math.PI * e;
        if (p > 0.82f) {
            float q = (p - 0.82f) / 0.18f;
            a += Mth.sin(q * (float) Math.PI * 3f) * 0.55f * (1f - q);
        }
        return a;
    }

    /**
     * Shifting by π/2 puts the face boundaries at odd multiples of π/2, where cos is 0 and
     * render() draws the stack edge-on. Angles within π/2 of an even multiple of π give 0, and the
     * rest give 1. floorMod keeps the result at 0 or 1 for negative input.
     */
    private static int face(float a) {
        return Math.floorMod((int) Math.floor((a + (float) Math.PI / 2) / (float) Math.PI), 2);
    }

    private int rx() {
        return s.cx + 26;
    }

    private int ry() {
        return s.py + 50;
    }

    /**
     * Ignored while busy. A hit on a slot opens the picker with a filter, and the callback copies
     * the player's main-hand stack into that slot and clears shown. The book filter accepts
     * enchanted books, and once an item is chosen it also requires at least one fitting
     * enchantment.
     */
    @Override
    boolean click(double mx, double my) {
        if (busy()) return false;
        for (int i = 0; i < 2; i++) {
            int x = slotX(i), y = slotY();
            if (mx >= x && mx < x + 44 && my >= y && my < y + 44) {
                if (i == 0) s.picker.open(EnchantServer::enchantable, () -> {
                    if (mc.player != null) {
                        item = mc.player.getMainHandItem().copy();
                        shown = false;
                    }
                });
                else s.picker.open(st -> st.is(Items.ENCHANTED_BOOK)
                        && (item.isEmpty() || !EnchantServer.fitting(item, st).isEmpty()), () -> {
                    if (mc.player != null) {
                        book = mc.player.getMainHandItem().copy();
                        shown = false;
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * An empty slot pulses while idle, with its pulse factor swinging between 0.1 and 1. Border
     * alpha is 255 on hover and 153 otherwise, times that factor. A filled slot draws its item at
     * 2× scale, offset 6 px, which gives a 32 px icon centred in the 44 px square.
     */
    private void slot(GuiGraphicsExtractor gfx, int x, int y, ItemStack st, String hint, int rgb, boolean hover,
                      float t) {
        gfx.fill(x, y, x + 44, y + 44, 0xcc14101e);
        float pulse = st.isEmpty() && !busy() ? 0.55f + 0.45f * Mth.sin(t * 0.15f) : 1f;
        int a = (int) ((hover ? 255 : 153) * pulse);
        RouletteScreen.border(gfx, x, y, 44, 44, 1, (a << 24) | rgb);
        if (hover) gfx.fillGradient(x + 1, y + 1, x + 43, y + 43, 0, 0x33000000 | rgb);
        if (st.isEmpty()) {
            gfx.centeredText(mc.font, "+", x + 22, y + 18, 0x88ffffff);
            GuiTab.fitC(gfx, mc.font, hint, x + 22, y + 48, 66, 0xffaaaabb);
        } else {
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, x + 6, y + 6, 0);
            gfx.pose().scale(2f, 2f);
            gfx.item(st, 0, 0);
            gfx.pose().popMatrix();
            GuiTab.fitC(gfx, mc.font, st.getHoverName().getString(), x + 22, y + 48, 66, 0xffffffff);
        }
    }

    private void burnOverlay(GuiGraphicsExtractor gfx, int x, int y, float t) {
        // The local burnK estimates the in-between value from the fractional part of t, so the
        // flames shrink smoothly between ticks. It shadows the field.
        float burnK = Math.max(0f, this.burnK - 0.035f * (t - (float) Math.floor(t)));
        if (burnK <= 0f) return;
        gfx.pose().pushMatrix();
        // The z offset of 300 puts the flames above the book item drawn in the slot.
        GuiCompat.translate(gfx, 0, 0, 300);
        int h = Math.round(44 * burnK);
        // Eleven 4 px columns span the 44 px slot. Each column's height is 44·burnK times a
        // flicker factor of 0.2–1, with alpha fading from 16·burnK at the top to 192·burnK at the
        // bottom.
        for (int i = 0; i < 11; i++) {
            float fl = 0.6f + 0.4f * Mth.sin(t * 0.9f + i * 1.7f);
            int fh = (int) (h * fl);
            int col = i % 3 == 0 ? 0xffdd33 : (i % 3 == 1 ? 0xff7722 : 0xff3311);
            gfx.fillGradient(x + i * 4, y + 44 - fh, x + i * 4 + 4, y + 44,
                    ((int) (16 * burnK) << 24) | col, ((int) (192 * burnK) << 24) | col);
        }
        gfx.pose().popMatrix();
    }

    /**
     * Besides drawing, this decays resultK and flash and sets spinBtn.active on every frame.
     */
    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        int y = slotY();
        GuiTab.fitC(gfx, font, Tr.t("Put an item and an enchanted book. 50/50: free enchant or the book burns."),
                s.cx, s.py + 38, 390, 0xffccbbee);

        boolean h0 = mx >= slotX(0) && mx < slotX(0) + 44 && my >= y && my < y + 44;
        boolean h1 = mx >= slotX(1) && mx < slotX(1) + 44 && my >= y && my < y + 44;
        slot(gfx, slotX(0), y, item, Tr.t("Item"), 0x55aaff, h0, t);
        gfx.centeredText(font, "+", slotX(0) + 57, y + 18, 0xffffffff);
        slot(gfx, slotX(1), y, book, Tr.t("Book"), 0xaa66ff, h1, t);
        burnOverlay(gfx, slotX(1), y, t);

        int rx = rx(), ry = ry();
        float cxf = rx + RW / 2f, cyf = ry + RH / 2f;
        gfx.fillGradient(rx, ry, rx + RW, ry + RH, 0xee1a1030, 0xee0a0614);
        float glow = 0.5f + 0.5f * Mth.sin(t * 0.25f);
        int edge = spinning ? (0xff000000 | (((int) (0x66 + 0x99 * glow)) << 16) | 0x55ff)
                : (shown ? (win ? 0xffb070ff : 0xffaa3344) : 0xff6a4a9a);
        RouletteScreen.border(gfx, rx, ry, RW, RH, 1, edge);

        // Adding the partial tick pt to spinTick lets the flip move smoothly between ticks.
        float p = spinning ? Math.min(1f, (spinTick + pt) / SPIN_TICKS) : 1f;
        float ang = spinning ? angle(p) : 0f;
        float speed = spinning ? (1f - p) : 0f;
        float spin = t * 0.02f + (spinning ? ang * 0.35f : 0f);
        // The ring is at full strength while spinning, flares from 240 toward 96 after a win, and
        // otherwise sits at 112. The dots use half of that alpha.
        int ringA = spinning ? 238 : (shown && win ? (int) (96 + 144 * resultK) : 112);
        for (int i = 0; i < 40; i++) {
            double a = spin * 0.6 + i * Math.PI * 2 / 40;
            int dx = (int) (cxf + Math.cos(a) * (RING + 7)), dy = (int) (cyf + Math.sin(a) * (RING + 7));
            gfx.fill(dx, dy, dx + 1, dy + 1, (ringA / 2 << 24) | 0x8a5cff);
        }
        for (int i = 0; i < RUNES.length(); i++) {
            double a = -spin + i * Math.PI * 2 / RUNES.length();
            int dx = (int) (cxf + Math.cos(a) * RING) - 3;
            int dy = (int) (cyf + Math.sin(a) * RING) - 4;
            float tw = 0.5f + 0.5f * Mth.sin(t * 0.3f + i);
            int col = ((int) (ringA * (0.55f + 0.45f * tw)) << 24) | (spinning && speed > 0.4f ? 0xe0b0ff : 0xa070ff);
            gfx.text(font,
                    Component.literal(String.valueOf(RUNES.charAt(i)))
                            .withStyle(st -> st.withFont(new FontDescription.Resource(ALT))),
                    dx, dy, col, false);
        }

        // While spinning, face() chooses between plain and ench, and the width scale |cos(ang)| is
        // floored at 0.06 so the icon never vanishes. After a result, the matching stack is shown.
        // When idle with both picks made, the view alternates between the item and the enchanted
        // preview every 10 units of t.
        ItemStack cur = ItemStack.EMPTY;
        float sx = 1f;
        if (spinning) {
            int f = face(ang);
            cur = f == 0 ? plain : ench;
            sx = Math.max(0.06f, Math.abs(Mth.cos(ang)));
        } else if (shown) {
            cur = win ? ench : plain;
        } else if (!item.isEmpty() && !book.isEmpty()) {
            if (fit().isEmpty()) cur = ItemStack.EMPTY;
            else cur = ((int) (t / 10f)) % 2 == 0 ? item : previewEnch();
        }

        // Compares by identity, so any stack other than plain or item counts as enchanted, and
        // that includes the preview stack.
        boolean curEnch = !cur.isEmpty() && (cur == ench || (cur != plain && cur != item));
        if (!cur.isEmpty()) {
            int gc = curEnch ? 0xb070ff : 0x8890a8;
            float ga = spinning ? (0.35f + 0.4f * speed) : (shown ? 0.25f + 0.5f * resultK : 0.2f);
            // Draws four glow squares at r = 18, 14, 10 and 6, with alpha ga·60·(1 - r/22). For
            // example, idle ga = 0.2 at r = 18 gives an alpha of 2.
            for (int r = 18; r >= 6; r -= 4) {
                int al = (int) (ga * 60 * (1f - r / 22f));
                gfx.fill((int) (cxf - r * sx), (int) (cyf - r), (int) (cxf + r * sx), (int) (cyf + r),
                        (al << 24) | gc);
            }
            float bob = spinning ? Mth.sin((spinTick + pt) * 0.9f) * 2f * speed : Mth.sin(t * 0.12f) * 1.2f;
            float pop = shown ? 1f + 0.25f * resultK : 1f;
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, cxf, cyf + bob, 100);
            gfx.pose().scale(2.4f * sx * pop, 2.4f * pop);
            gfx.item(cur, -8, -8);
            gfx.pose().popMatrix();
            String lbl = curEnch ? Tr.t("ENCHANTED") : Tr.t("NO ENCHANT");
            // While spinning, the label stays hidden until speed drops below 0.35, that is, until
            // p passes 0.65.
            if (!spinning || speed < 0.35f)
                GuiTab.fitC(gfx, font, lbl, rx + RW / 2, ry + RH - 11, RW - 6,
                        curEnch ? 0xffd08cff : 0xff8890a8);
        } else {
            GuiTab.fitC(gfx, font, "? / ?", rx + RW / 2, ry + RH / 2 - 4, RW - 6, 0x66ffffff);
        }
        // These decay once per rendered frame, by 1.2 and 1.5 times s.dt().
        if (resultK > 0) resultK = Math.max(0f, resultK - s.dt() * 1.2f);
        if (flash > 0) {
            flash = Math.max(0f, flash - s.dt() * 1.5f);
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, 0, 0, 200);
            gfx.fill(rx, ry, rx + RW, ry + RH,
                    ((int) (120 * flash) << 24) | (win ? 0xd08cff : 0xff3344));
            gfx.pose().popMatrix();
        }

        int ly = s.py + 160;
        if (!item.isEmpty() && !book.isEmpty()) {
            List<Holder<Enchantment>> f = fit();
            // The error line is skipped while a result is shown, so the outcome text is not joined
            // by a mismatch warning.
            if (f.isEmpty() && !shown) {
                GuiTab.fitC(gfx, font, Tr.t("This book can't be applied to this item."), s.cx, ly, 380, 0xffff5566);
            } else {
                // Each listed enchantment takes its level from the book's stored enchantments.
                ItemEnchantments stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS,
                        ItemEnchantments.EMPTY);
                StringBuilder sb = new StringBuilder();
                for (Holder<Enchantment> h : f)
                    sb.append(sb.length() > 0 ? ", " : "")
                            .append(Enchantment.getFullname(h, stored.getLevel(h)).getString());
                GuiTab.fitC(gfx, font, Tr.t("Will apply: %s", sb.toString()), s.cx, ly, 380, 0xffd08cff);
            }
        }
        if (shown)
            GuiTab.fitC(gfx, font, win ? Tr.t("SUCCESS! Enchanted without XP.") : Tr.t("The book burned... the item stays as it was."),
                    s.cx, ly + 14, 380, win ? 0xff55ff88 : 0xffff5566);
        if (waiting || spinning)
            GuiTab.fitC(gfx, font, Tr.t("Spinning..."), s.cx, ly + 14, 380, 0xffffffff);
        // Enabled only when idle, with both slots filled and at least one fitting enchantment.
        if (spinBtn != null) spinBtn.active = !busy() && !item.isEmpty() && !book.isEmpty() && !fit().isEmpty();
    }

    /**
     * Builds the idle preview: a copy of the item with each fitting enchantment upgraded to the
     * book's level. It is cached by the identity of item and book, so it is rebuilt only after
     * either field is reassigned.
     */
    private ItemStack previewEnch() {
        if (previewSrcA != item || previewSrcB != book) {
            previewSrcA = item;
            previewSrcB = book;
            ItemEnchantments stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS,
                    ItemEnchantments.EMPTY);
            preview = item.copy();
            List<Holder<Enchantment>> f = fit();
            EnchantmentHelper.updateEnchantments(preview, mut -> {
                for (Holder<Enchantment> h : f) mut.upgrade(h, stored.getLevel(h));
            });
        }
        return preview;
    }

    /**
     * These cache fields start empty, so the first call always builds the preview.
     */
    private ItemStack preview = ItemStack.EMPTY;
    private ItemStack previewSrcA = ItemStack.EMPTY;
    private ItemStack previewSrcB = ItemStack.EMPTY;

    /**
     * Returns null when the pointer is outside both slots.
     */
    @Override
    List<Component> tooltip(int mx, int my) {
        int y = slotY();
        if (my >= y && my < y + 44) {
            if (mx >= slotX(0) && mx < slotX(0) + 44)
                return List.of(Component.literal(Tr.t("Click: choose an item to enchant")));
            if (mx >= slotX(1) && mx < slotX(1) + 44)
                return List.of(Component.literal(Tr.t("Click: choose an enchanted book")));
        }
        return null;
    }
}
