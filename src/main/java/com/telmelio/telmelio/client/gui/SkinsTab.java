/*
 * Implements the SKINS tab of the roulette screen, with three modes chosen by tabs: weapon and
 * armor skins, effects, and wearables. Each mode has a row of slot chips, and each chip opens an
 * eight-column grid of that slot's cosmetics. Below the grid sits a preview panel for the selected
 * cosmetic. Clicks are routed in a fixed order: position editor, material chips, mode tabs, slot
 * chips, then the grid. Equip changes and wearable position edits go to the server as
 * SkinActionPayload packets, and ownership and equip state are read back from ClientSkins. While a
 * wearable's position is being edited, the edit array is published through ClientWear.posOverride
 * so the model shows it at once; render sends the edit after a short pause and later releases the
 * override.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientSkins;
import com.telmelio.telmelio.client.data.ClientWear;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.network.SkinActionPayload;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.common.value.WearPos;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;

/**
 * Вкладка «SKINS»: три режима — скины оружия и брони, эффекты и носимое
 * (шмотки на модели игрока).
 */
final class SkinsTab extends GuiTab {
    /**
     * Grid geometry: the grid starts at offset (16, 72) from the panel, cells are 44 px with a 2
     * px gap (step 46), and there are 8 columns, so cell i sits at column i % 8 and row i / 8.
     */
    private static final int GX = 16, GY = 72, CELL = 44, STEP = CELL + 2, COLS = 8;
    /**
     * Order matters: CHIP_ICONS is indexed by the same position, so the two arrays must stay the
     * same length and aligned.
     */
    private static final Cosmetics.Slot[] SKIN_SLOTS = {
            Cosmetics.Slot.SWORD, Cosmetics.Slot.MACE, Cosmetics.Slot.AXE, Cosmetics.Slot.PICKAXE,
            Cosmetics.Slot.SHOVEL, Cosmetics.Slot.HOE, Cosmetics.Slot.BOW, Cosmetics.Slot.CROSSBOW,
            Cosmetics.Slot.ARMOR, Cosmetics.Slot.SHIELD, Cosmetics.Slot.SPEAR, Cosmetics.Slot.ELYTRA_SKIN};
    /**
     * wearIdx returns the position in this array, and that position is the row index into the edit
     * array and the index sent with position packets.
     */
    private static final Cosmetics.Slot[] WEAR_SLOTS = {
            Cosmetics.Slot.CAPE, Cosmetics.Slot.HAT, Cosmetics.Slot.GLASSES, Cosmetics.Slot.GLOVES, Cosmetics.Slot.WINGS};

    /** Иконки плашек слотов в режиме скинов. */
    private static final ItemStack[] CHIP_ICONS = {
            new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.MACE), new ItemStack(Items.DIAMOND_AXE), new ItemStack(Items.DIAMOND_PICKAXE),
            new ItemStack(Items.DIAMOND_SHOVEL), new ItemStack(Items.DIAMOND_HOE),
            new ItemStack(Items.BOW), new ItemStack(Items.CROSSBOW), new ItemStack(Items.DIAMOND_CHESTPLATE), new ItemStack(Items.SHIELD),
            new ItemStack(Items.DIAMOND_SPEAR), new ItemStack(Items.ELYTRA)};

    /** Слоты режима эффектов. */
    private static final Cosmetics.Slot[] FX_SLOTS = {
            Cosmetics.Slot.HIT, Cosmetics.Slot.SHOT, Cosmetics.Slot.ELYTRA,
            Cosmetics.Slot.AURA, Cosmetics.Slot.STEP, Cosmetics.Slot.JUMP, Cosmetics.Slot.KILL};

    /** Короткие названия слотов (по ordinal) для плашек и заголовков. */
    private static final String[] SHORT = {
            "Sword", "Bow", "Crossbow", "Hit", "Shot", "Elytra", "Character", "Steps", "Jump", "Kill",
            "Axe", "Pickaxe", "Armor", "Shovel", "Hoe", "Shield", "Cape", "Hat", "Glasses", "Gloves", "Wings", "Mace", "Spear", "Elytra skin"};

    /**
     * Indexed by Slot ordinal, like SHORT, so entries must stay in the enum's declaration order.
     */
    private static final String[] DESC = {
            "Your sword with a different look. Only for netherite swords.",
            "Your bow with a different look. Applies to every bow in your inventory.",
            "Your crossbow with a different look. Applies to every crossbow in your inventory.",
            "Particles burst out of every enemy you hit.",
            "A trail follows every arrow you shoot.",
            "A trail behind you while you glide with elytra.",
            "Particles swirl around your character.",
            "Particles under your feet as you walk.",
            "A burst at your feet when you jump.",
            "A burst when you finish off a mob.",
            "Your axe with a different look. Only for netherite axes.",
            "Your pickaxe with a different look. Only for netherite pickaxes.",
            "Your armor with a different look. Only for netherite armor, including the model on your body.",
            "Your shovel with a different look. Only for netherite shovels.",
            "Your hoe with a different look. Only for netherite hoes.",
            "Your shield with a different look, in hand and while blocking.",
            "A cape that flows behind you. Visible to every player on the server.",
            "Headwear on top of your character. Fits over helmets too.",
            "Eyewear on your character's face. Some of them glow in the dark.",
            "Gloves on both hands, also visible in first person.",
            "Wings on your back that flap faster while you run, jump and fall.",
            "Your mace with a different look. Applies to every mace in your inventory.",
            "Your spear with a different look. Premium skins are for netherite spears; classic skins are for other materials.",
            "Elytra skin matching the armor collection. Changes the inventory icon and wings while worn."};

    /**
     * Shared by all instances and never cleared; each cosmetic id builds its stack once through
     * Cosmetics.stack.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    private static ItemStack icon(Cosmetics.Cos c) {
        return ICONS.computeIfAbsent(c.id(), k -> Cosmetics.stack(c));
    }

    /** Иконка скина: броня рисуется текстурой нагрудника (у некоторых —
     *  анимированным кадром), остальное — предметом. */
    private static void drawIcon(GuiGraphicsExtractor gfx, Cosmetics.Cos c) {
        // Armor is the only slot drawn from a texture strip instead of an item stack.
        if (c.slot() != Cosmetics.Slot.ARMOR) { gfx.item(icon(c), 0, 0); return; }
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                "telmelio", "textures/item/" + c.key() + "_chestplate.png");
        // The chestplate texture is a vertical strip of 16 px frames: 16 for "aether", 21 for
        // "glitched", a single frame otherwise.
        int frames = c.key().equals("aether") ? 16 : c.key().equals("glitched") ? 21 : 1;
        // Advances one frame every 100 ms. With 16 frames the loop repeats every 1.6 s; the v
        // offset frame * 16 picks the row in a texture frames * 16 px tall.
        int frame = (int) ((System.currentTimeMillis() / 100) % frames);
        com.telmelio.telmelio.compat.GuiCompat.blit(gfx, id, 0, 0, 0f, frame * 16, 16, 16, 16, frames * 16);
    }
    /**
     * Material chip strip for classic skins: origin (266, 176) from the panel, 18 px chips with a
     * 2 px gap (step 20).
     */
    private static final int TX = 266, TY = 176, TS = 18, TSTEP = TS + 2;

    private static final Map<Cosmetics.Slot, ItemStack[]> TIER_ICONS = new HashMap<>();

    /** Иконки плашек-материалов для классического скина: предметы из реестра
     *  по id, кешируются по слоту. */
    private static ItemStack[] tierIcons(Cosmetics.Slot sl) {
        // Built once per slot. Each icon comes from a registry lookup of the id that
        // Cosmetics.tierItem gives for that slot and tier index, in the default namespace.
        return TIER_ICONS.computeIfAbsent(sl, k -> {
            ItemStack[] icons = new ItemStack[Cosmetics.TIERS.length];
            for (int i = 0; i < icons.length; i++) {
                net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                        net.minecraft.resources.Identifier.withDefaultNamespace(Cosmetics.tierItem(k, i)));
                icons[i] = new ItemStack(it);
            }
            return icons;
        });
    }

    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    private int mode = 0;            // 0 — оружие/броня, 1 — эффекты, 2 — носимое
    private Cosmetics.Slot slot = Cosmetics.Slot.SWORD;
    private Cosmetics.Cos selected;
    /**
     * Hover animation values per grid cell, eased toward 1 for the hovered cell and 0 for the
     * rest. The array holds 16 values, so cells past index 15 share the last one through Math.min.
     */
    private final float[] hv = new float[COLS * 2];
    /**
     * Last hovered cell, kept so the hover sound plays only when the pointer moves to a different
     * cell.
     */
    private int lastHover = -1;

    private final List<net.minecraft.client.gui.components.AbstractWidget> widgets = new ArrayList<>();
    private net.minecraft.client.gui.components.Button equipBtn;
    // Кнопка редактора позиции носимого.
    private net.minecraft.client.gui.components.Button posBtn;
    /**
     * True while the wearable position editor replaces the grid; the same button shows DONE in
     * this state.
     */
    private boolean editing;

    SkinsTab(RouletteScreen screen) { this.screen = screen; }

    /** SUPER-скин инструмента (меч, топор, кирка, лопата, мотыга, копьё). */
    private static boolean isSuperTool(Cosmetics.Cos c) {
        if (!c.isSuper()) return false;
        return switch (c.slot()) {
            case SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR -> true;
            default -> false;
        };
    }

    private static String superText(Cosmetics.Slot sl) {
        return switch (sl) {
            case SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR -> " SUPER: effects and sound on hits and block breaking.";
            case ARMOR -> " SUPER: effects and sound when you take a hit.";
            case SHIELD -> " SUPER: effects and sound when you block an attack.";
            case MACE -> " SUPER: effects and sound on every hit, a huge blast on smash attacks.";
            default -> " SUPER: hit effects and a unique sound.";
        };
    }
    /**
     * Position being edited: one row per WEAR_SLOTS index, one column per axis k (see AXIS). While
     * editing, this same array is set as ClientWear.posOverride.
     */
    private int[][] edit;
    /**
     * Set by change and resetPos, cleared by flush. At most one wearable row is pending at a time,
     * the one in dirtyWear.
     */
    private boolean dirty;
    /** Индекс носимого с ещё не отправленной правкой. */
    private int dirtyWear = -1;
    /**
     * Time of the last change; render flushes once 250 ms pass without a new one.
     */
    private long changedAt;
    /** Когда правка закончилась: локальный показ держим, пока сервер не
     *  пришлёт ту же позу, но не дольше 3 с. */
    private long finishedAt;

    /**
     * Labels for axis index k. Indices 0 to 2 are offsets and 3 to 5 are angles, which decides
     * fmtVal's format and the editor layout columns.
     */
    private static final String[] AXIS = {"X: left / right", "Y: down / up", "Z: back / forward", "Tilt", "Turn", "Roll"};

    /**
     * Places POSITION directly above EQUIP at the same x and width. Both buttons start hidden
     * until the tab is shown.
     */
    void init(java.util.function.Consumer<net.minecraft.client.gui.components.AbstractWidget> add) {
        widgets.clear();
        equipBtn = new RouletteScreen.FancyButton(screen.px + 286, screen.py + 200, 98, 22,
                net.minecraft.network.chat.Component.literal(Tr.t("EQUIP")), 0x22CC66,
                b -> toggleEquip());
        widgets.add(equipBtn); add.accept(equipBtn);
        posBtn = new RouletteScreen.FancyButton(screen.px + 286, screen.py + 176, 98, 18,
                net.minecraft.network.chat.Component.literal(Tr.t("POSITION")), 0x3DC9A0,
                b -> togglePos());
        widgets.add(posBtn); add.accept(posBtn);
        setVisible(false);
    }

    void setVisible(boolean v) {
        for (var w : widgets) w.visible = v;
        // Hiding the tab mid-edit ends the edit, and stopEdit flushes any pending change first.
        if (!v && editing) stopEdit();
    }

    private static int wearIdx(Cosmetics.Slot sl) {
        for (int i = 0; i < WEAR_SLOTS.length; i++) if (WEAR_SLOTS[i] == sl) return i;
        return -1;
    }

    private boolean canEdit() {
        // Editing needs wear mode, a wearable slot, and a non-empty equipped id in that slot.
        // render closes the editor as soon as this turns false.
        return mode == 2 && wearIdx(slot) >= 0 && ClientSkins.equipped(slot) != null && !ClientSkins.equipped(slot).isEmpty();
    }

    private void togglePos() {
        // Starting an edit copies the current local pose into edit and shows it through
        // posOverride; the pitch of the tab sound tells opening (1.2) from closing (0.9).
        if (editing) stopEdit();
        else if (canEdit()) { edit = ClientWear.localPos(); ClientWear.posOverride = edit; editing = true; }
        screen.sfx("ui_tab", 0.7f, editing ? 1.2f : 0.9f);
    }

    /**
     * finishedAt starts the up-to-3 s window during which render keeps the local override.
     */
    private void stopEdit() { flush(); editing = false; finishedAt = System.currentTimeMillis(); }

    private void flush() {
        // Does nothing unless a change is pending and an edit array and wearable row exist.
        if (!dirty || edit == null || dirtyWear < 0) return;
        // Sends only the pending row, encoded by WearPos.encode, together with its wearable index.
        ClientPacketDistributor.sendToServer(new SkinActionPayload(2, dirtyWear, WearPos.encode(edit[dirtyWear])));
        dirty = false;
    }

    private void change(int w, int k, int delta) {
        // A change to another wearable first sends the pending one, since only one dirtyWear is
        // tracked.
        if (dirty && dirtyWear != w) flush();
        int old = edit[w][k];
        // WearPos.clamp keeps the value in the allowed range for this wearable and axis. If the
        // clamped value equals the old one, the button is at its limit and nothing is marked
        // dirty.
        edit[w][k] = WearPos.clamp(w, k, old + delta);
        if (edit[w][k] == old) { screen.sfx("ui_hover", 0.4f, 0.6f); return; }
        dirty = true; dirtyWear = w; changedAt = System.currentTimeMillis();
        // Pitch rises with the axis index, e.g. 1.0 for X and 1.25 for Roll.
        screen.sfx("ui_hover", 0.4f, 1f + 0.05f * k);
    }

    private void resetPos(int w) {
        if (dirty && dirtyWear != w) flush();
        // Reset replaces the row with a fresh zero array of WearPos.V values rather than changing
        // the values one by one.
        edit[w] = new int[WearPos.V];
        dirty = true; dirtyWear = w; changedAt = System.currentTimeMillis();
        screen.sfx("ui_pop", 0.6f, 0.9f);
    }

    // Смещения (k < 3) хранятся в десятых долях, углы — в градусах.
    private static String fmtVal(int k, int v) {
        // Angles: v = 30 gives "+30°", v = -15 gives "-15°", and 0 gives "0°".
        if (k >= 3) return (v > 0 ? "+" : "") + v + "°";
        // Offsets in tenths: v = -15 gives "-1.5", v = 7 gives "+0.7", and 0 gives "0.0".
        return (v > 0 ? "+" : v < 0 ? "-" : "") + (Math.abs(v) / 10) + "." + (Math.abs(v) % 10);
    }

    /**
     * Axes 0 to 2 go in the left column and 3 to 5 in a column 184 px to the right. rowY stacks
     * them 20 px apart, so both columns share three rows.
     */
    private int rowX(int k) { return screen.px + 16 + (k / 3) * 184; }
    private int rowY(int k) { return screen.py + 92 + (k % 3) * 20; }

    /**
     * RESET button rectangle, relative to the panel, 80 by 14 px.
     */
    private static final int RESET_X = 16, RESET_Y = 152, RESET_W = 80;

    /** -1 минус, 1 плюс, 2 сброс, 0 мимо, k через out. */
    private int editHit(double mx, double my, int[] out) {
        // Each row has a 16 px minus button at x + 92 and a plus button at x + 158, each 14 px
        // tall. The value box between them takes no clicks.
        for (int k = 0; k < WearPos.V; k++) {
            int x = rowX(k), y = rowY(k);
            if (my < y || my >= y + 14) continue;
            if (mx >= x + 92 && mx < x + 108) { out[0] = k; return -1; }
            if (mx >= x + 158 && mx < x + 174) { out[0] = k; return 1; }
        }
        if (mx >= screen.px + RESET_X && mx < screen.px + RESET_X + RESET_W && my >= screen.py + RESET_Y && my < screen.py + RESET_Y + 14) return 2;
        return 0;
    }

    private void renderEditor(GuiGraphicsExtractor gfx, net.minecraft.client.gui.Font font, int mx, int my) {
        int w = wearIdx(slot);
        if (w < 0) return;
        int px = screen.px, py = screen.py;
        int[] k0 = {-1};
        int hit = editHit(mx, my, k0);
        gfx.text(font, Tr.t("Position: %s", Tr.t(SHORT[slot.ordinal()])), px + 16, py + 76, 0xFFFFE08A, true);
        String hint = Tr.t("Shift: fine step");
        // Right-aligned so the hint ends at the panel's right inner edge, px + 384.
        gfx.text(font, hint, px + 368 + 16 - font.width(hint), py + 76, 0xFF8888AA, false);
        for (int k = 0; k < WearPos.V; k++) {
            int x = rowX(k), y = rowY(k);
            int v = edit[w][k];
            fit(gfx, font, Tr.t(AXIS[k]), x, y + 3, 88, 0xFFCCCCEE, false);
            // At a limit the matching button is drawn in dim colors, in line with change refusing
            // to move past it.
            boolean lo = v <= WearPos.min(w, k), hi = v >= WearPos.max(w, k);
            boolean hm = hit == -1 && k0[0] == k, hp = hit == 1 && k0[0] == k;
            gfx.fill(x + 92, y, x + 108, y + 14, lo ? 0xFF222233 : (hm ? 0xFF4A4A8A : 0xFF2E2E5A));
            gfx.fill(x + 158, y, x + 174, y + 14, hi ? 0xFF222233 : (hp ? 0xFF4A4A8A : 0xFF2E2E5A));
            gfx.fill(x + 110, y, x + 110 + 46, y + 14, 0xFF101020);
            // The value box border is highlighted only when the value differs from zero.
            RouletteScreen.border(gfx, x + 110, y, 46, 14, 1, v == 0 ? 0xFF444477 : 0xFF3DC9A0);
            gfx.centeredText(font, "-", x + 92 + 8, y + 3, lo ? 0xFF555566 : 0xFFFFFFFF);
            gfx.centeredText(font, "+", x + 158 + 8, y + 3, hi ? 0xFF555566 : 0xFFFFFFFF);
            gfx.centeredText(font, fmtVal(k, v), x + 133, y + 3, v == 0 ? 0xFFAAAAAA : 0xFFFFFFFF);
        }
        boolean hr = hit == 2;
        gfx.fill(px + RESET_X, py + RESET_Y, px + RESET_X + RESET_W, py + RESET_Y + 14, hr ? 0xFF7A3A3A : 0xFF5A2A2A);
        RouletteScreen.border(gfx, px + RESET_X, py + RESET_Y, RESET_W, 14, 1, 0xFFAA5555);
        gfx.centeredText(font, Tr.t("RESET"), px + RESET_X + RESET_W / 2, py + RESET_Y + 3, 0xFFFFFFFF);
        fit(gfx, font, Tr.t("Other players on the server see it too."), px + RESET_X + RESET_W + 8, py + RESET_Y + 3, 280, 0xFF8888AA, false);
    }

    void enter() {
        // Sends action 1 with no data on every entry to the tab. The first cosmetic is picked only
        // when nothing is selected yet, so a selection carries over between visits.
        ClientPacketDistributor.sendToServer(new SkinActionPayload(1, 0, ""));
        if (selected == null) selected = first();
    }

    private Cosmetics.Cos first() {
        List<Cosmetics.Cos> l = Cosmetics.of(slot);
        return l.isEmpty() ? null : l.get(0);
    }

    private Cosmetics.Slot[] slots() {
        // Mode 0 skins, 1 effects, 2 wearables; mode also drives chipW and which chip labels are
        // drawn.
        return mode == 0 ? SKIN_SLOTS : mode == 1 ? FX_SLOTS : WEAR_SLOTS;
    }

    /** Классический скин считается надетым, если он надет хоть на одном
     *  материале. */
    private boolean isEquipped(Cosmetics.Cos c) {
        // Classic skins are equipped per material, so for them any equipped material counts.
        // Others compare the id with the one equipped in their slot, and null counts as not
        // equipped.
        if (c != null && c.classic()) return ClientSkins.onAnyTier(c);
        return c != null && c.id().equals(ClientSkins.equipped(c.slot()));
    }

    private void toggleEquip() {
        // Cosmetics not owned cannot be toggled; the EQUIP button is disabled in that case as
        // well.
        if (selected == null || !ClientSkins.owns(selected.id())) return;
        boolean on = isEquipped(selected);
        if (selected.classic()) {
            // Classic skins use the code slot ordinal * 8 + tier, the same form toggleTier sends,
            // with 7 in the tier place for this all-materials toggle. Action 4 is sent when
            // already equipped and 3 otherwise.
            int code = selected.slot().ordinal() * 8 + 7;
            ClientPacketDistributor.sendToServer(new SkinActionPayload(on ? 4 : 3, code, selected.id()));
            screen.sfx(on ? "ui_tab" : "ui_pop", 0.8f, on ? 0.9f : 1.2f);
            return;
        }
        // Other skins send action 0 with the slot ordinal: an empty id when equipped, the cosmetic
        // id otherwise.
        ClientPacketDistributor.sendToServer(new SkinActionPayload(0, selected.slot().ordinal(), on ? "" : selected.id()));
        screen.sfx(on ? "ui_tab" : "ui_pop", 0.8f, on ? 0.9f : 1.2f);
    }

    private void setMode(int m) {
        if (mode == m) return;
        // A mode switch selects that mode's first slot and its first cosmetic, so the selection
        // never belongs to another mode.
        mode = m; slot = slots()[0]; selected = first();
        screen.sfx("ui_tab", 0.7f, 1.1f);
    }

    private void setSlot(Cosmetics.Slot sl) {
        if (slot == sl) return;
        slot = sl; selected = first();
        screen.sfx("ui_pop", 0.5f, 1.3f);
    }

    private int modeAt(double mx, double my) {
        // Three 70 px tabs, 74 px apart, in a 16 px band starting 34 px below the panel top; the 4
        // px gaps return -1.
        if (my < screen.py + 34 || my >= screen.py + 50) return -1;
        if (mx >= screen.px + 16 && mx < screen.px + 86) return 0;
        if (mx >= screen.px + 90 && mx < screen.px + 160) return 1;
        if (mx >= screen.px + 164 && mx < screen.px + 234) return 2;
        return -1;
    }

    /**
     * In mode 0 the width is min(35, 368 / 12 - 2) = 28 so all twelve icon chips fit in 368 px.
     * Effects use 44 and wearables 70.
     */
    private int chipW() { return mode == 0 ? Math.min(35, 368 / SKIN_SLOTS.length - 2) : mode == 1 ? 44 : 70; }

    private int chipAt(double mx, double my) {
        if (my < screen.py + 52 || my >= screen.py + 68) return -1;
        // The 2 px gap after each chip counts toward that chip. For example, in mode 0 an offset
        // of 60 px gives 60 / 30 = 2, the third chip.
        int i = (int) ((mx - (screen.px + 16)) / (chipW() + 2));
        return mx < screen.px + 16 || i < 0 || i >= slots().length ? -1 : i;
    }

    private int cellAt(double mx, double my) {
        // While editing a wearable the grid is not drawn, so no cell can be hit.
        if (editing && mode == 2) return -1;
        int c = (int) Math.floor((mx - (screen.px + GX)) / (double) STEP);
        int r = (int) Math.floor((my - (screen.py + GY)) / (double) STEP);
        if (mx < screen.px + GX || my < screen.py + GY || c < 0 || c >= COLS || r < 0) return -1;
        // Rejects the 2 px gaps: an x offset of 45 falls in column 0 but is past the 44 px cell.
        if (mx - (screen.px + GX) - c * STEP >= CELL || my - (screen.py + GY) - r * STEP >= CELL) return -1;
        int i = r * COLS + c;
        // Positions past the end of the slot's list, such as empty trailing cells in the last row,
        // return -1.
        return i < Cosmetics.of(slot).size() ? i : -1;
    }

    boolean click(double mx, double my) {
        // Editor buttons are tested first, since their area overlaps the place the grid uses in
        // other modes.
        if (editing && mode == 2) {
            int w = wearIdx(slot);
            int[] k = {-1};
            int hit = editHit(mx, my, k);
            if (w >= 0 && hit != 0) {
                if (hit == 2) {
                    resetPos(w);
                } else {
                    // Shift — точный шаг 1, иначе 5.
                    change(w, k[0], hit * (GuiCompat.shift() ? 1 : 5));
                }
                return true;
            }
        }
        // Material chips come before the tabs and grid; tierAt also returns -1 whenever they are
        // hidden.
        if (tiersShown()) {
            int tr = tierAt(mx, my);
            if (tr >= 0) { toggleTier(tr); return true; }
        }
        int m = modeAt(mx, my);
        if (m >= 0) { setMode(m); return true; }
        int ch = chipAt(mx, my);
        if (ch >= 0) { setSlot(slots()[ch]); return true; }
        int ci = cellAt(mx, my);
        if (ci >= 0) {
            Cosmetics.Cos c = Cosmetics.of(slot).get(ci);
            // A second click on the selected cosmetic equips or unequips it if owned. Otherwise
            // the click only selects it, with a pitch that cycles over six steps of the cell
            // index.
            if (c == selected && ClientSkins.owns(c.id())) toggleEquip();
            else { selected = c; screen.sfx("ui_pop", 0.5f, 1.0f + 0.04f * (ci % 6)); }
            return true;
        }
        return false;
    }

    List<Component> tooltip(int mx, int my) {
        // A material index is found only when tiersShown holds, so selected is non-null below.
        int tr = tierAt(mx, my);
        if (tr >= 0) {
            boolean on = onTier(selected, tr);
            boolean own = ClientSkins.owns(selected.id());
            return List.of(Component.literal(Tr.t("Material: %s", Tr.t(Cosmetics.tierName(selected.slot(), tr)))),
                    Component.literal(!own ? Tr.t("Not found yet")
                                    : on ? Tr.t("Skin is on, click to take it off") : Tr.t("Click to put the skin on"))
                            .withStyle(st -> st.withColor(!own ? 0xFF7777 : on ? 0x55FF88 : 0xAAAAAA)));
        }
        int ch = chipAt(mx, my);
        // Chip tooltips appear only in mode 0, where chips show item icons instead of text.
        if (ch >= 0 && mode == 0) return List.of(Component.literal(Tr.t(slots()[ch].label)));
        int ci = cellAt(mx, my);
        // Returns null rather than an empty list when nothing is hovered.
        if (ci < 0) return null;
        Cosmetics.Cos c = Cosmetics.of(slot).get(ci);
        List<Component> l = new ArrayList<>(3);
        // Wearable names go through Tr.t; skin and effect names are shown as they are.
        l.add(Component.literal(c.slot().isWear() ? Tr.t(c.name()) : c.name()).withStyle(st -> st.withColor(c.rgb())));
        l.add(Component.literal(Tr.t(Cosmetics.RARITY_NAME[c.rarity()]) + "  |  " + Tr.t(c.slot().label))
                .withStyle(st -> st.withColor(0xAAAAAA)));
        boolean own = ClientSkins.owns(c.id());
        l.add(Component.literal(isEquipped(c) ? Tr.t("Equipped")
                        : own ? Tr.t("Owned, click again to equip") : Tr.t("Not found yet"))
                .withStyle(st -> st.withColor(isEquipped(c) ? 0x55FF88 : own ? 0xFFFFFF : 0xFF7777)));
        return l;
    }

    /** Надет ли скин на данном материале. */
    private static boolean onTier(Cosmetics.Cos c, int tier) {
        return c != null && c.id().equals(ClientSkins.equippedTier(c.slot(), tier));
    }

    /** Плашки материалов видны только у выбранного классического скина
     *  в режиме скинов. */
    private boolean tiersShown() {
        // The slot check hides chips for a selection left over from another slot until render
        // replaces it.
        return mode == 0 && selected != null && selected.classic() && selected.slot() == slot;
    }

    private int tierAt(double mx, double my) {
        // The strip is one row TS px tall; points above or below it miss.
        if (!tiersShown() || my < screen.py + TY || my >= screen.py + TY + TS) return -1;
        int i = (int) Math.floor((mx - (screen.px + TX)) / (double) TSTEP);
        if (mx < screen.px + TX || i < 0 || i >= Cosmetics.TIERS.length) return -1;
        // Rejects the 2 px gap between material chips.
        if ((mx - (screen.px + TX)) - i * TSTEP >= TS) return -1;
        return i;
    }

    private void toggleTier(int tier) {
        if (selected == null || !ClientSkins.owns(selected.id())) return;
        boolean on = onTier(selected, tier);
        // Sends action 3 with code slot ordinal * 8 + tier: an empty id takes the skin off that
        // material, the id puts it on.
        ClientPacketDistributor.sendToServer(new SkinActionPayload(3,
                selected.slot().ordinal() * 8 + tier, on ? "" : selected.id()));
        screen.sfx(on ? "ui_tab" : "ui_pop", 0.8f, on ? 0.9f : 1.2f);
    }

    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        net.minecraft.client.gui.Font font = mc.font;
        int px = screen.px, py = screen.py;
        // Редактор закрывается, когда править больше нечего.
        if (editing && !canEdit()) stopEdit();
        // Правки уходят на сервер разом через 250 мс после последнего изменения.
        if (dirty && System.currentTimeMillis() - changedAt > 250) flush();
        // После правки отпускаем локальный показ, когда сервер прислал ту же
        // позу или прошло 3 с.
        if (!editing && ClientWear.posOverride != null && !dirty
                && (java.util.Arrays.deepEquals(ClientWear.localPos(), ClientWear.posOverride)
                || System.currentTimeMillis() - finishedAt > 3000)) {
            // Released only when no edit is open or pending, and either the server's pose matches
            // or 3 s have passed since the edit ended.
            ClientWear.posOverride = null;
        }
        // Кнопка позиции видна вместе с вкладкой, когда есть что править.
        posBtn.visible = equipBtn.visible && (canEdit() || editing);
        // The button's visibility follows equipBtn, so it stays hidden while the whole tab is
        // hidden.
        posBtn.setMessage(net.minecraft.network.chat.Component.literal(editing ? Tr.t("DONE") : Tr.t("POSITION")));
        // An empty list while editing stops both grid passes from drawing cells.
        List<Cosmetics.Cos> list = editing && mode == 2 ? List.of() : Cosmetics.of(slot);
        int hover = cellAt(mx, my);
        // The hover sound plays once per move to a new cell, with pitch set by the column.
        if (hover != lastHover) {
            lastHover = hover;
            if (hover >= 0) screen.sfx("ui_hover", 0.3f, 1.0f + 0.03f * (hover % COLS));
        }
        // Eases every hover value toward 1 for the hovered cell and 0 for the rest.
        for (int i = 0; i < hv.length; i++) hv[i] = screen.smooth(hv[i], i == hover ? 1f : 0f, 14f);
        // Fixes a missing or stale selection after a slot change made elsewhere, so the preview
        // always matches the current slot.
        if (selected == null || selected.slot() != slot) selected = first();
        boolean own = selected != null && ClientSkins.owns(selected.id());
        boolean eq = isEquipped(selected);
        // Unowned cosmetics leave EQUIP disabled.
        equipBtn.active = own;
        // На классическом скине кнопка переключает все материалы сразу.
        boolean classic = tiersShown();
        equipBtn.setMessage(net.minecraft.network.chat.Component.literal(classic
                ? (eq ? Tr.t("UNEQUIP ALL") : Tr.t("EQUIP ALL"))
                : (eq ? Tr.t("UNEQUIP") : Tr.t("EQUIP"))));

        // Counts owned cosmetics across all slots for the "Collected got/total" label on every
        // frame.
        int total = Cosmetics.all().size(), got = 0;
        for (Cosmetics.Cos c : Cosmetics.all()) if (ClientSkins.owns(c.id())) got++;
        String coll = Tr.t("Collected %s/%s", got, total);
        int hm = modeAt(mx, my), chip = chipAt(mx, my);

        // Panel fills and borders are drawn inside this GuiCompat.managed callback. Text and item
        // icons come in a second pass after it, over the same positions.
        com.telmelio.telmelio.compat.GuiCompat.managed(gfx, () -> {
        for (int m = 0; m < 3; m++) {
            boolean on = m == mode;
            int x = px + 16 + m * 74;
            int rgb = m == 0 ? 0xFF8A3D : m == 1 ? 0xBB55FF : 0x3DC9A0;
            // Active tab is brightest; a hovered inactive tab gets 0.35 instead of 0.20.
            gfx.fillGradient(x, py + 34, x + 70, py + 50, 0xFF000000 | RouletteScreen.mixRgb(rgb, on ? 0.5f : (hm == m ? 0.35f : 0.20f)), 0xFF000000 | RouletteScreen.mixRgb(rgb, on ? 0.3f : 0.12f));
            RouletteScreen.border(gfx, x, py + 34, 70, 16, 1, 0xFF000000 | RouletteScreen.mixRgb(rgb, on ? 1.2f : 0.6f));
        }
        Cosmetics.Slot[] sl = slots();
        for (int i = 0; i < sl.length; i++) {
            boolean on = sl[i] == slot;
            int x = px + 16 + i * (chipW() + 2);
            gfx.fill(x, py + 54, x + chipW(), py + 68, on ? 0xFF3A3A7A : (chip == i ? 0xFF2A2A5A : 0xFF1A1A3A));
            RouletteScreen.border(gfx, x, py + 54, chipW(), 14, 1, on ? 0xFFFFE08A : 0xFF444477);
        }
        for (int i = 0; i < list.size(); i++) {
            Cosmetics.Cos c = list.get(i);
            int x = px + GX + (i % COLS) * STEP, y = py + GY + (i / COLS) * STEP;
            // Cells from index 16 on share the last hover value, as noted for hv.
            float h = hv[Math.min(i, hv.length - 1)];
            boolean o = ClientSkins.owns(c.id());
            // Owned cells brighten with hover (0.28 to 0.40 mix); unowned cells stay dark at 0.10.
            gfx.fillGradient(x, y, x + CELL, y + CELL, 0xFF000000 | RouletteScreen.mixRgb(c.rgb(), o ? 0.28f + 0.12f * h : 0.10f), 0xFF000000 | RouletteScreen.mixRgb(c.rgb(), o ? 0.14f : 0.05f));
            gfx.fill(x, y + CELL - 3, x + CELL, y + CELL, 0xFF000000 | RouletteScreen.mixRgb(c.rgb(), o ? 1f : 0.4f));
            // Border priority: selected is white, then equipped is green, then a hover-brightened
            // cosmetic color.
            int bc = c == selected ? 0xFFFFFFFF : (isEquipped(c) ? 0xFF55FF88 : 0xFF000000 | RouletteScreen.mixRgb(c.rgb(), 0.5f + 0.5f * h));
            RouletteScreen.border(gfx, x, y, CELL, CELL, c == selected || isEquipped(c) ? 2 : 1, bc);
            // Only owned SUPER cosmetics glow; adding i to the sine phase keeps neighboring cells
            // out of step.
            if (c.isSuper() && o) RouletteScreen.drawGlow(gfx, x, y, CELL, CELL, c.rgb(), 0.35f + 0.15f * (float) Math.sin(t * 0.15f + i));
        }
        });

        gfx.text(font, coll, px + 384 - font.width(coll), py + 38, 0xFFAAAACC, false);
        Cosmetics.Slot[] sl = slots();
        for (int i = 0; i < sl.length; i++) {
            int x = px + 16 + i * (chipW() + 2);
            if (mode == 0) {
                gfx.pose().pushMatrix();
                com.telmelio.telmelio.compat.GuiCompat.translate(gfx, x + chipW() / 2f - 6f, py + 55, 0);
                gfx.pose().scale(0.75f, 0.75f);
                gfx.item(CHIP_ICONS[i], 0, 0);
                gfx.pose().popMatrix();
            } else {
                String lb = Tr.t(SHORT[sl[i].ordinal()]);
                // Labels wider than the chip are cut to chipW - 6 px.
                if (font.width(lb) > chipW() - 4) lb = font.plainSubstrByWidth(lb, chipW() - 6);
                gfx.centeredText(font, lb, x + chipW() / 2, py + 57, sl[i] == slot ? 0xFFFFFFFF : 0xFFAAAAAA);
            }
        }
        String[] mn = {Tr.t("SKINS"), Tr.t("EFFECTS"), Tr.t("WEAR")};
        for (int m = 0; m < 3; m++) gfx.text(font, mn[m], px + 16 + m * 74 + 35 - font.width(mn[m]) / 2, py + 38, m == mode ? 0xFFFFFFFF : 0xFF9999AA, false);
        for (int i = 0; i < list.size(); i++) {
            Cosmetics.Cos c = list.get(i);
            int x = px + GX + (i % COLS) * STEP, y = py + GY + (i / COLS) * STEP;
            boolean o = ClientSkins.owns(c.id());
            gfx.pose().pushMatrix();
            // Icons are drawn at scale 2 (32 px) centered in the cell, and lifted by up to 2 px as
            // the hover value rises.
            com.telmelio.telmelio.compat.GuiCompat.translate(gfx, x + CELL / 2f - 16f, y + 4 - Math.round(hv[Math.min(i, hv.length - 1)] * 2f), 0);
            gfx.pose().scale(2.0f, 2.0f);
            drawIcon(gfx, c);
            gfx.pose().popMatrix();
            gfx.pose().pushMatrix();
            // Lifting z to 300 puts the dimming over the item icons drawn just before.
            com.telmelio.telmelio.compat.GuiCompat.translate(gfx, 0, 0, 300f);
            if (!o) gfx.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 3, 0x9A080818);
            if (isEquipped(c)) gfx.text(font, "✔", x + 3, y + 3, 0xFF55FF88, true);
            gfx.pose().popMatrix();
        }
        // Редактор рисуется вместо сетки скинов.
        if (editing && mode == 2) renderEditor(gfx, font, mx, my);

        Cosmetics.Cos sel = selected;
        if (sel != null) {
            // Во время правки показываем надетое носимое, а не выбранное.
            Cosmetics.Cos e0 = editing && mode == 2
                    ? Cosmetics.get(ClientSkins.equipped(slot)) : null;
            // Falls back to the selected cosmetic when not editing or when the equipped id does
            // not resolve.
            Cosmetics.Cos c = e0 != null ? e0 : sel;
            int rgb = c.rgb();
            com.telmelio.telmelio.compat.GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(px + 16, py + 170, px + 76, py + 230, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.3f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.12f));
            RouletteScreen.border(gfx, px + 16, py + 170, 60, 60, 2, 0xFF000000 | rgb);
            });
            if (c.slot().isWear() && mc.player != null) {
                // Носимое показываем на модели игрока
                preview(gfx, c, px + 16, py + 170, t);
            } else {
                // Остальное — крупной покачивающейся иконкой
                gfx.pose().pushMatrix();
                com.telmelio.telmelio.compat.GuiCompat.translate(gfx, px + 22, py + 176 + Math.sin(t * 0.12f) * 1.5, 0);
                gfx.pose().scale(3.0f, 3.0f);
                drawIcon(gfx, c);
                gfx.pose().popMatrix();
            }
            // Текст уже, когда справа стоит кнопка позиции или плашки материалов.
            int tw = posBtn.visible || classic ? 196 : 296;
            fit(gfx, font, c.slot().isWear() ? Tr.t(c.name()) : Tr.t(c.slot().isSkin() ? "%s skin" : "%s effect", c.name()), px + 86, py + 172, tw, 0xFF000000 | rgb, true);
            String rar = Tr.t(Cosmetics.RARITY_NAME[c.rarity()]);
            String sub = rar + "  |  " + Tr.t(c.slot().label);
            fit(gfx, font, sub, px + 86, py + 184, tw, 0xFFAAAAAA, false);
            // Locked text differs between wearables and other cosmetics, and both pass through
            // YouTubeMode.cosmeticText before translation.
            String st = eq ? Tr.t("Equipped") : (own ? Tr.t("Owned") : (c.slot().isWear() ? Tr.t(YouTubeMode.cosmeticText("Locked, drops from Wardrobe / Mythic cases")) : Tr.t(YouTubeMode.cosmeticText("Locked, drops from Skins / Visuals / Mythic cases"))));
            fit(gfx, font, st, px + 86, py + 196, 196, eq ? 0xFF55FF88 : (own ? 0xFFFFFFFF : 0xFFFF7777), false);
            // Description priority: classic skins get the material text, SUPER tool skins a fixed
            // line, and everything else the slot's DESC plus a SUPER suffix for skins or
            // wearables.
            String d = c.classic() ? Tr.t(c.slot() == Cosmetics.Slot.ARMOR
                            ? "Classic skin for leather, chainmail, copper, iron, golden and diamond armor, also on your body. No effects or sounds. Pick the materials above."
                            : "Classic skin for wooden, stone, copper, iron, golden and diamond tools. No effects or sounds. Pick the materials above.")
                    : isSuperTool(c) ? Tr.t("Netherite SUPER skin: hit and mining effects + sound.")
                    : Tr.t(DESC[c.slot().ordinal()]) + (c.isSuper() && c.slot().isSkin() ? Tr.t(superText(c.slot()))
                    : (c.isSuper() && c.slot().isWear() ? Tr.t(" SUPER: glows and leaves particles.") : ""));
            // At most three lines, 196 px wide.
            wrap(gfx, font, d, px + 86, py + 208, 196, 3, 0xFF9999BB, false);
            if (classic) renderTiers(gfx, mx, my);
        }
    }

    /** Плашки материалов классического скина. */
    private void renderTiers(GuiGraphicsExtractor gfx, int mx, int my) {
        int px = screen.px, py = screen.py;
        int hover = tierAt(mx, my);
        boolean own = ClientSkins.owns(selected.id());
        Cosmetics.Cos c = selected;
        com.telmelio.telmelio.compat.GuiCompat.managed(gfx, () -> {
        for (int i = 0; i < Cosmetics.TIERS.length; i++) {
            int x = px + TX + i * TSTEP, y = py + TY;
            boolean on = onTier(c, i);
            gfx.fill(x, y, x + TS, y + TS, on ? 0xFF1E4A2E : (hover == i && own ? 0xFF2A2A5A : 0xFF1A1A3A));
            RouletteScreen.border(gfx, x, y, TS, TS, 1, on ? 0xFF55FF88 : (hover == i && own ? 0xFFFFE08A : 0xFF444477));
        }
        });
        // Icons are drawn after the chip backgrounds and before the raised overlay pass, so
        // dimming and check marks sit over them.
        ItemStack[] icons = tierIcons(c.slot());
        for (int i = 0; i < icons.length; i++) gfx.item(icons[i], px + TX + i * TSTEP + 1, py + TY + 1);
        gfx.pose().pushMatrix();
        com.telmelio.telmelio.compat.GuiCompat.translate(gfx, 0, 0, 300f);
        // Unowned skins dim every material; owned ones mark each equipped material with a check.
        for (int i = 0; i < icons.length; i++) {
            int x = px + TX + i * TSTEP, y = py + TY;
            if (!own) gfx.fill(x + 1, y + 1, x + TS - 1, y + TS - 1, 0x9A080818);
            else if (onTier(c, i)) gfx.text(mc.font, "✔", x + 11, y + 10, 0xFF55FF88, true);
        }
        gfx.pose().popMatrix();
    }

    private void preview(GuiGraphicsExtractor gfx, Cosmetics.Cos c, int x, int y, float t) {
        // Показываемое носимое поверх уже надетого в остальных слотах
        String[] w = new String[WEAR_SLOTS.length];
        // For the shown slot the previewed cosmetic's key is used; other wearable slots keep their
        // equipped key, or an empty string when nothing is equipped.
        for (int i = 0; i < WEAR_SLOTS.length; i++) {
            Cosmetics.Cos e = Cosmetics.get(ClientSkins.equipped(WEAR_SLOTS[i]));
            w[i] = WEAR_SLOTS[i] == c.slot() ? c.key() : (e == null ? "" : e.key());
        }
        LocalPlayer p = mc.player;
        // The player's real rotations are saved here and restored in the finally block, since the
        // preview changes them on the live player.
        float bodyRot = p.yBodyRot, yRot = p.getYRot(), xRot = p.getXRot();
        float headRotO = p.yHeadRotO, headRot = p.yHeadRot;
        // Cape and wings get a 160 degree offset plus the same slow ±15 degree sway the other
        // wearables use.
        float spin = c.slot() == Cosmetics.Slot.CAPE || c.slot() == Cosmetics.Slot.WINGS ? 160 + (float) Math.sin(t * 0.008f) * 15 : (float) Math.sin(t * 0.008f) * 15;
        // Body, head and view are set to 180 with zero pitch so the render uses a fixed pose.
        p.yBodyRot = 180; p.setYRot(180); p.setXRot(0); p.yHeadRot = 180; p.yHeadRotO = 180;
        // ClientWear.override holds the wearable keys for this render only and is cleared in the
        // finally block.
        ClientWear.override = w;
        // Clips the model to the 56 px inside of the preview frame's 2 px border.
        gfx.enableScissor(x + 2, y + 2, x + 58, y + 58);
        try {
            // Hats and glasses use a close scale of 44 and a higher target, gloves 34, and capes
            // and wings 25 so the whole body fits.
            float sc = c.slot() == Cosmetics.Slot.HAT || c.slot() == Cosmetics.Slot.GLASSES ? 44
                    : (c.slot() == Cosmetics.Slot.GLOVES ? 34 : 25);
            float ty = c.slot() == Cosmetics.Slot.HAT || c.slot() == Cosmetics.Slot.GLASSES ? 1.50f
                    : (c.slot() == Cosmetics.Slot.GLOVES ? 0.75f : 0.95f);
            Quaternionf tilt = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(spin));
            WearPreview.render(gfx, x + 2, y + 2, x + 58, y + 58, Math.round(sc), ty, spin, 0, p);
        } finally {
            ClientWear.override = null;
            gfx.disableScissor();
            p.yBodyRot = bodyRot; p.setYRot(yRot); p.setXRot(xRot);
            p.yHeadRotO = headRotO; p.yHeadRot = headRot;
        }
    }
}
