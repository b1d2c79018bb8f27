package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.config.RouletteChances;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.UpgradeRequestPayload;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Upgrade tab: jeden duży pierścień szansy. */
final class UpgradeTab extends GuiTab {

    /**
     * Slot size in pixels for the YOUR ITEM and TARGET boxes.
     */
    private static final int SLOT = 48;
    private static final int COLS = 18;
    private static final int ROWS = 3;
    private static final int CELL = 20;

    /** Per-cell hover highlight, smoothed each frame. */
    private final float[] gridHk = new float[COLS * ROWS];

    /** Animation lengths in ticks for each speed mode. */
    private static final int[] SPEED_TICKS = {80, 40, 16};
    /**
     * Ticks between spin clicks per speed mode, indexed like SPEED_TICKS.
     */
    private static final int[] CLICK_EVERY = {5, 3, 2};
    /** Shared by all tab instances. */
    private static int speedMode = 1;
    /** Length frozen at GO so changing the button mid-spin can't desync. */
    private int animLen = SPEED_TICKS[1];
    private static final int WAIT_TIMEOUT = 100;

    /** Layout, relative to the panel. */
    private static final int RING_CY = 76;      // ring center, relative
    private static final int FIELDS_Y = 156;    // the item search + chance% row
    private static final int GRID_Y = 174;      // item grid

    private static final int R_OUT = 34;
    private static final int R_IN = 26;
    private static final double TAU = Math.PI * 2;

    /** Ring colors. */
    private static final int EDGE = 0xFF0B0B1E, HOLE = 0xDD12122E;
    private static final int WIN_COL = 0xFF3DE07C, LOSE_COL = 0xFFC0303E;
    private static final int OFF_COL = 0xFF33334F;

    private static final int[] TIER_RGB = {0xB0B0B0, 0x55FF55, 0x55AAFF, 0xBB55FF, 0xFFAA00};
    private static final String[] TIER_NAME = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};

    /** Catalog entry: item, its cached stack, display name, search key, unit value,
     *  tier, largest output count and whether it is a prize. */
    private record Entry(Item item, ItemStack stack, String name, String key,
                         double unit, int tier, int maxOut, boolean prize) {}

    /** Catalog shared between tab instances; rebuilt when the ItemValues epoch
     *  or the active language changes (names are translated). */
    private static List<Entry> SHARED;
    private static int sharedEpoch = -1, sharedPrizes;
    private static String sharedLang = "";

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();
    /** Full catalog — prizes and upgrade targets, sorted by value. */
    private final List<Entry> all = new ArrayList<>();
    /** Currently visible (filtered) list in render order. */
    private final List<Entry> view = new ArrayList<>();
    private int prizeCount;

    /** Target the next upgrade goes to. */
    private Entry sel;
    /** View rows skipped by scrolling. */
    private int scroll;
    private boolean draggingBar;

    /** Text of the search and chance boxes. */
    private String searchStr = "";
    private String chanceStr = "";

    /** Held item being upgraded. */
    private ItemStack src = ItemStack.EMPTY;
    private int srcCount = 0;       // 0 = no usable item
    private int dstCount = 1;       // 1..dstMax
    private int dstMax = 1;

    private enum State { IDLE, WAITING, ANIM }
    private State state = State.IDLE;
    private boolean hasResult, lastWin;
    private int animTick, waitTick;
    private float roll, resChance;

    /** Cached chance for current inputs. */
    private double curChance;
    private boolean canGo;

    /** Tier of the selected target. */
    private int targetTier;

    /** Per-frame text cache — rebuilt in recompute(), not in render. */
    private String chanceText = "", payoutText = "", valueText = "", srcCountText = "";
    private String dstCountText = "", targetText = "", hintText = "";

    private final List<AbstractWidget> widgets = new ArrayList<>();

    /** ~0.5s poll for hotbar sync when the held item changes outside clicks. */
    private int syncTick;

    /** Extra coins for higher chance. */
    private final boolean coinMode = false;
    private static final int[] BONUS = {0, 25, 50, 100};   // % of item value
    private int bonusIdx = 0;

    /** Coin stake. Button + a hidden box: clicking the button swaps it out for
     *  the box so both can't layer and overlap. */
    private Button coinsBtn;
    private FilteredEditBox bonusBox;
    private long customAdd;

    private Button goButton;
    private Button srcMinus, srcPlus, srcAll, dstMinus, dstPlus, dstAll, autoButton;

    /** Item search + chance% boxes. */
    private FilteredEditBox searchBox;
    private FilteredEditBox chanceBox;
    private boolean editingBonus, focusBonus;

    /** Ring cache: runs plus the state they were built for; rebuilt only when
     *  that state changes. */
    private boolean ringOn;
    private double ringWin = -2;
    /** Flat runs: x0, y, x1, color. */
    private int[] ringRuns = new int[2048];
    private int ringN;

    /** Speed mode index for an animation length; unknown lengths map to normal. */
    private static int speedOf(int len) {
        for (int i = 0; i < SPEED_TICKS.length; i++) if (SPEED_TICKS[i] == len) return i;
        return 1;
    }

    UpgradeTab(RouletteScreen screen) {
        s = screen;
        // Class lock because SHARED, sharedEpoch, sharedPrizes and sharedLang are static and read
        // and written together; each instance copies the list into its own field.
        synchronized (UpgradeTab.class) {
            String lang = mc.getLanguageManager().getSelected();
            // The cached catalog is rebuilt only when missing, when the value epoch moved or when
            // the client language changed; names and search keys are translated, so a language
            // switch must invalidate it.
            if (SHARED == null || sharedEpoch != ItemValues.epoch() || !lang.equals(sharedLang)) {
                List<Entry> l = new ArrayList<>();
                for (Item it : ItemValues.prizes()) l.add(entry(it, true));
                // Counted before targets are appended, so it is the number of prize entries even
                // though the sort afterwards mixes prizes and targets.
                sharedPrizes = l.size();
                for (Item it : ItemValues.targets()) l.add(entry(it, false));
                // Sorted by unit value, ties broken by display name, so the grid order stays
                // stable between rebuilds.
                l.sort(Comparator.comparingDouble(Entry::unit).thenComparing(Entry::name));
                SHARED = l;
                sharedEpoch = ItemValues.epoch();
                sharedLang = lang;
            }
            all.addAll(SHARED);
            prizeCount = sharedPrizes;
        }
        applyFilter();
        refreshFromHand(true);
    }

    private static Entry entry(Item it, boolean prize) {
        ItemStack st = it.getDefaultInstance();
        double u = ItemValues.unitValue(it);
        String name = st.getHoverName().getString();
        /** Search matches name AND registry id in any case. */
        String key = (name + " " + BuiltInRegistries.ITEM.getKey(it))
                .toLowerCase(java.util.Locale.ROOT);
        // Output count is capped at 64 and at least 1, so dstMax is never 0 even for an item whose
        // stack size reports less.
        int maxOut = Math.max(1, Math.min(64, st.getMaxStackSize()));
        return new Entry(it, st, name, key, u, ItemValues.tier(u), maxOut, prize);
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        int px = s.px, py = s.py, cx = s.cx;

        goButton = new RouletteScreen.FancyButton(cx - 175, py + s.btnY(), 110, 28,
                Component.literal(Tr.t("UPGRADE!")), 0xFFAA00, b -> go()).card(() -> false);
        widgets.add(goButton);
        int my = py + 116;
        srcMinus = mini(px + 14, my, 22, "-", b -> addSrc(-srcStep()));
        srcPlus = mini(px + 38, my, 22, "+", b -> addSrc(srcStep()));
        srcAll = mini(px + 62, my, 34, Tr.t("MAX"), b -> addSrc(Integer.MAX_VALUE / 2));
        dstMinus = mini(px + 306, my, 22, "-", b -> addDst(-step()));
        dstPlus = mini(px + 330, my, 22, "+", b -> addDst(step()));
        dstAll = mini(px + 354, my, 34, Tr.t("MAX"), b -> addDst(Integer.MAX_VALUE / 2));

        /* The item search + chance% row above the grid. */
        searchBox = new FilteredEditBox(mc.font, px + 16, py + FIELDS_Y, 170, 14,
                Component.literal(Tr.t("Search")));
        searchBox.setHint(Component.literal(Tr.t("Search item...")));
        searchBox.setMaxLength(32);
        searchBox.setValue(searchStr);
        searchBox.setResponder(v -> { searchStr = v; applyFilter(); });
        widgets.add(searchBox);
        /* Right beside it: the target chance% for the AUTO pick. */
        chanceBox = new FilteredEditBox(mc.font, px + 246, py + FIELDS_Y, 54, 14,
                Component.literal(Tr.t("Chance")));
        chanceBox.setHint(Component.literal("1-95"));
        chanceBox.setMaxLength(5);
        chanceBox.setFilter(v -> v.matches("\\d{0,2}([.,]\\d{0,2})?"));
        chanceBox.setValue(chanceStr);
        chanceBox.setResponder(v -> chanceStr = v);
        widgets.add(chanceBox);
        autoButton = new RouletteScreen.FancyButton(px + 304, py + FIELDS_Y - 1, 44, 16,
                Component.literal(Tr.t("AUTO")), 0x55AAFF, b -> autoFromBox());
        widgets.add(autoButton);

        widgets.add(new SpeedButton(cx + 46, py + RING_CY - 40));
        coinsBtn = new RouletteScreen.FancyButton(px + 100, py + 116, 44, 16,
                Component.literal(bonusLabel()), 0xFFAA00, b -> toggleCoins());
        widgets.add(coinsBtn);
        /* The box sits over its button and is shown in its place while editing. */
        bonusBox = new FilteredEditBox(mc.font, px + 101, py + 117, 60, 14,
                Component.literal(Tr.t("Extra coins")));
        bonusBox.setHint(Component.literal(Tr.t("+coins")));
        bonusBox.setMaxLength(15);
        bonusBox.setFilter(v -> v.matches("\\d{0,15}"));
        bonusBox.setValue(customAdd > 0 ? Long.toString(customAdd) : "");
        bonusBox.setResponder(v -> {
            try { customAdd = v.isEmpty() ? 0 : Long.parseLong(v); } catch (NumberFormatException e) { customAdd = 0; }
            coinsBtn.setMessage(Component.literal(bonusLabel()));
            hasResult = false;
            recompute();
        });
        widgets.add(bonusBox);

        for (AbstractWidget w : widgets) add.accept(w);
        setVisible(false);
    }

    private Button mini(int x, int y, int w, String label, Button.OnPress press) {
        Button b = new RouletteScreen.FancyButton(x, y, w, 16,
                Component.literal(label), 0x5577DD, press);
        widgets.add(b);
        return b;
    }

    @Override
    void setVisible(boolean v) {
        for (AbstractWidget w : widgets) w.visible = v;
        if (bonusBox != null) {
            bonusBox.visible = v && editingBonus;
            coinsBtn.visible = v && !editingBonus;
        }
        if (v) applyActive();
    }

    /** Shift steps by 10. */
    private static int step() { return GuiCompat.shift() ? 10 : 1; }
    /** Step for the source count. */
    private int srcStep() { return step(); }

    private boolean haveSrc() { return !src.isEmpty() && ItemValues.canUpgrade(src.getItem()); }
    private int srcMax() { return src.getCount(); }

    private double srcUnit() { return ItemValues.stackValue(src) * ItemValues.wear(src); }

    private String bonusLabel() {
        long eff = coinAdd();
        return customAdd > 0
                ? "+" + RouletteScreen.compact(eff > 0 ? eff : customAdd) : Tr.t("+COINS");
    }

    /** Most extra coins useful right now: limited by the balance and by
     *  ItemValues.maxCoinAdd. */
    private long coinCap() {
        if (!haveSrc() || srcCount < 1) return 0;
        double items = srcUnit() * srcCount;
        long cap = ItemValues.maxCoinAdd(items);
        /** No more coins than it takes to reach MAX_CHANCE for this target. */
        double vout = sel == null ? 0 : sel.unit() * dstCount;
        // Coins beyond what lifts the chance to MAX_CHANCE are cut: the ceiling of
        // MAX_CHANCE*vout/RTP minus the item value, never below 0.
        if (vout > 0) cap = Math.min(cap, (long) Math.ceil(Math.max(0,
                ItemValues.MAX_CHANCE * vout / ItemValues.RTP - items)));
        // The balance is the last limit, so the result is never more than the client's coins and
        // never negative.
        return Math.max(0, Math.min(ClientCoins.get(), cap));
    }

    /** Coins actually added to the roll: custom amount or preset %. */
    private long coinAdd() {
        if (!haveSrc() || srcCount < 1) return 0;
        long want = customAdd > 0 ? customAdd
                : (long) Math.floor(srcUnit() * srcCount * BONUS[bonusIdx] / 100.0);
        // Both modes pass through coinCap, so a typed amount larger than allowed is silently
        // lowered; recompute shows the limit in the hint.
        return Math.max(0, Math.min(coinCap(), want));
    }

    private void toggleCoins() {
        if (state != State.IDLE || bonusBox == null) return;
        editingBonus = true;
        coinsBtn.visible = false;
        bonusBox.visible = true;
        /** Open with the current stake; focus follows on the next frame. */
        bonusBox.setValue(customAdd > 0 ? Long.toString(customAdd) : "");
        // Focus is applied in render on the next frame so the click that opened the box does not
        // immediately take focus back.
        focusBonus = true;
        s.click(1.3f);
    }

    private void closeBonus() {
        editingBonus = false;
        focusBonus = false;
        if (bonusBox == null) return;
        bonusBox.setFocused(false);
        if (s.getFocused() == bonusBox) s.setFocused(null);
        // Keeps the button hidden if the tab was hidden while editing, so closing the box never
        // makes the button appear on a hidden tab.
        boolean shown = bonusBox.visible || coinsBtn.visible;
        bonusBox.visible = false;
        coinsBtn.visible = shown;
        coinsBtn.setMessage(Component.literal(bonusLabel()));
    }

    /** A key press with the coin box open closes it; key code 41 clears the amount first. */
    boolean bonusKey(int keyCode) {
        if (!editingBonus || bonusBox == null || !bonusBox.visible) return false;
        // Key code 41 empties the box first, which drops customAdd to 0 through the responder
        // before the box closes.
        if (keyCode == 41) bonusBox.setValue("");
        closeBonus();
        s.click(1.1f);
        return true;
    }

    @Override void enter() { refreshFromHand(true); }
    @Override boolean busy() { return state != State.IDLE; }

    /* ==================== state ==================== */

    /** reset=true (tab open) re-snaps quantities to the held stack and
     *  re-aims the target; reset=false (periodic sync) only re-clamps the
     *  counts and leaves the player's picks alone. */
    void refreshFromHand(boolean reset) {
        ItemStack h = mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
        // A copy, so later changes to the held stack do not alter src until the next refresh.
        src = h.isEmpty() ? ItemStack.EMPTY : h.copy();
        if (reset) {
            srcCount = src.getCount();
            dstCount = 1;
            hasResult = false;
            pickDefaultTarget();
        }
        recompute();
    }

    /** Pick a reasonable default aim when the tab opens. */
    private void pickDefaultTarget() {
        // Counts at least one item so the "twice the input" rule below still has a value when
        // srcCount is 0.
        double vin = !haveSrc() ? 0 : srcUnit() * Math.max(1, srcCount);
        /* Default the aim to the cheapest prize worth at least twice the input,
         * else the most expensive prize. */
        Entry pick = null, last = null;
        for (Entry e : all) {
            if (!e.prize()) continue;
            if (!src.isEmpty() && e.item() == src.getItem()) continue;
            last = e;
            if (pick == null && e.unit() >= vin * 2) pick = e;
        }
        // Falls back to the most expensive prize, then to the first catalog entry; this throws if
        // the catalog is empty.
        sel = pick != null ? pick : (last != null ? last : all.get(0));
    }

    /** Chance + derived flags for the current (src/sel/counts). */
    private void recompute() {
        boolean haveSrc = haveSrc();
        // Runs before clamping dstCount, so switching to a target with a smaller stack size pulls
        // the count down.
        dstMax = sel.maxOut();
        dstCount = Mth.clamp(dstCount, 1, dstMax);
        // Without a usable source the count is forced to 0, which is what applyActive and the ring
        // read as "no item".
        srcCount = haveSrc ? Mth.clamp(srcCount, 1, srcMax()) : 0;

        double vin = haveSrc ? srcUnit() * srcCount + coinAdd() : 0;
        double vout = sel.unit() * dstCount;
        curChance = haveSrc ? ItemValues.chance(vin, vout) : 0;
        boolean same = haveSrc && src.getItem() == sel.item();
        // Going requires a different target item, a chance of at least MIN_CHANCE and a target
        // ItemValues allows.
        canGo = haveSrc && !same && curChance >= ItemValues.MIN_CHANCE
                && ItemValues.canTarget(sel.item());

        targetTier = sel.tier();

        /* Per-frame cache the renderer reads. */
        chanceText = haveSrc ? RouletteChances.formatPercent(curChance) : "--";
        payoutText = haveSrc && vin > 0
                ? "x" + String.format(Locale.ROOT, Tr.t("%.2f"), vout / vin) : "";
        long addNow = haveSrc ? coinAdd() : 0;
        valueText = Tr.t("Value %s  >  %s", fmt(vin), fmt(vout))
                + (addNow > 0 ? Tr.t("  (+%s coins)", fmt(addNow)) : "");
        srcCountText = haveSrc ? "x" + srcCount + "/" + srcMax() : Tr.t("No item in hand");
        dstCountText = "x" + dstCount + "/" + dstMax;
        targetText = sel.name() + "  [" + Tr.t(TIER_NAME[targetTier]) + "]"
                + (dstCount > 1 ? Tr.t("  x%s", dstCount) : "");
        hintText = !src.isEmpty() && !haveSrc ? Tr.t("This item can't be upgraded")
                : !haveSrc ? Tr.t("Click YOUR ITEM to choose an item")
                : same ? Tr.t("Pick a different target")
                : curChance < ItemValues.MIN_CHANCE
                        ? Tr.t("Chance below 1%: add more items or pick a cheaper target")
                        : customAdd > 0 && coinAdd() < customAdd
                        ? Tr.t("Max extra coins here: %s", fmt(coinAdd()))
                        : "";
        if (coinsBtn != null && !editingBonus) coinsBtn.setMessage(Component.literal(bonusLabel()));
        applyActive();
    }

    /** Gate buttons by what's actually possible right now. */
    private void applyActive() {
        if (goButton == null) return;
        boolean idle = state == State.IDLE;
        // Reads srcCount rather than calling haveSrc, relying on recompute having set it to 0 when
        // there is no usable item.
        boolean haveSrc = srcCount > 0;
        goButton.active = idle && canGo;
        srcMinus.active = idle && haveSrc && srcCount > 1;
        srcPlus.active = idle && haveSrc && srcCount < srcMax();
        // MAX is enabled exactly when + is, because both only raise the count up to the limit.
        srcAll.active = srcPlus.active;
        dstMinus.active = idle && dstCount > 1;
        dstPlus.active = idle && dstCount < dstMax;
        dstAll.active = dstPlus.active;
        autoButton.active = idle && haveSrc;
        coinsBtn.active = idle && haveSrc;
        if (bonusBox != null) bonusBox.active = idle && haveSrc;
    }

    private void addSrc(int d) {
        if (state != State.IDLE) return;
        srcCount += d;
        hasResult = false;
        recompute();
    }

    private void addDst(int d) {
        if (state != State.IDLE) return;
        dstCount += d;
        hasResult = false;
        recompute();
    }

    /* ==================== item grid ==================== */

    /** Filters the catalog by the search text and resets the scroll. */
    private void applyFilter() {
        String q = searchStr.trim().toLowerCase(java.util.Locale.ROOT);
        view.clear();
        for (Entry e : all) {
            if (!q.isEmpty() && !e.key().contains(q)) continue;
            view.add(e);
        }
        scroll = 0;
    }

    /**
     * Rows needed for the view minus the visible rows; e.g. 40 entries fill 3 rows of 18, so the
     * limit is 0, and 60 entries need 4 rows, giving 1.
     */
    private int maxScroll() { return Math.max(0, (view.size() + COLS - 1) / COLS - ROWS); }

    private void scrollToSel() {
        for (int i = 0; i < view.size(); i++) if (view.get(i) == sel) {
            // Scrolls so the selected row sits about in the middle of the three visible rows,
            // clamped to the valid range.
            scroll = Mth.clamp(i / COLS - ROWS / 2, 0, maxScroll());
            return;
        }
    }

    /** Runs the auto pick with the chance typed in the box. */
    private void autoFromBox() {
        if (chanceBox == null) return;
        try {
            // A comma is accepted as the decimal separator; the box filter allows either.
            double p = Double.parseDouble(chanceBox.getValue().trim().replace(',', '.'));
            // Input is a percent clamped to 1..MAX_CHANCE*100 and passed on as a fraction; e.g.
            // typing "50" asks for 0.5.
            autoPick(Mth.clamp(p, 1, ItemValues.MAX_CHANCE * 100) / 100.0);
        } catch (NumberFormatException ignored) {
        }
    }

    /** Enter in the chance box runs the auto pick. */
    @Override boolean onEnter() {
        if (chanceBox != null && chanceBox.isFocused()) {
            autoFromBox();
            return true;
        }
        return false;
    }

    /** AUTO target: the entry and count whose value lands nearest the
     *  requested chance. Never the held item. */
    private void autoPick(double chance) {
        if (state != State.IDLE || !haveSrc() || srcCount < 1) return;
        // Coin stake is left out here, so the pick matches the chance from items alone.
        double vin = srcUnit() * srcCount;
        /* need = vin*RTP/chance: the target value that gives the requested chance. */
        double need = vin * ItemValues.RTP / chance;
        Entry best = null;
        int bestCount = 1;
        double bestScore = Double.MAX_VALUE;
        for (Entry e : all) {
            if (e.item() == src.getItem()) continue;
            // Count is the stack size nearest the needed value, kept within 1..maxOut of that
            // entry.
            int c = Mth.clamp((int) Math.round(need / e.unit()), 1, e.maxOut());
            /* Relative value error + a mild preference for prizes + smaller stacks. */
            double score = Math.abs(e.unit() * c / need - 1) + (e.prize() ? 0 : 0.01)
                    + c * 0.0005;
            if (score < bestScore) {
                bestScore = score;
                best = e;
                bestCount = c;
            }
        }
        if (best == null) return;
        /* The auto pick only lands in view if nothing hides it. */
        if (!searchStr.isEmpty() && searchBox != null) searchBox.setValue("");
        sel = best;
        dstCount = bestCount;
        hasResult = false;
        recompute();
        scrollToSel();
    }

    /* ==================== roll ==================== */

    private void go() {
        if (!canGo || state != State.IDLE) return;
        long add = coinAdd();
        ClientPacketDistributor.sendToServer(new UpgradeRequestPayload(
                srcCount, BuiltInRegistries.ITEM.getKey(sel.item()), dstCount,
                add, speedMode), new CustomPacketPayload[0]);
        // The length is fixed here, so pressing the speed button during the spin changes only the
        // next roll.
        animLen = SPEED_TICKS[speedMode];
        // Held coins are given back on rejection, timeout or finish; every path out of WAITING or
        // ANIM releases them.
        if (add > 0) ClientCoins.hold();
        state = State.WAITING;
        waitTick = 0;
        hasResult = false;
        applyActive();
    }

    void onResult(int status, float roll, float chance) {
        // Late results after a timeout are ignored because the state is no longer WAITING.
        if (state != State.WAITING) return;
        if (status == 2) { // rejected
            ClientCoins.release();
            state = State.IDLE;
            refreshFromHand(false);
            return;
        }
        this.roll = roll;
        this.resChance = chance;
        lastWin = status == 1;
        state = State.ANIM;
        animTick = 0;
        applyActive();
    }

    @Override
    void tick() {
        // Polled every 10 ticks and only while idle, so the held stack is never refreshed during a
        // roll.
        if (state == State.IDLE && ++syncTick % 10 == 0) refreshFromHand(false);
        // After WAIT_TIMEOUT ticks with no answer the roll is abandoned and the stake released.
        if (state == State.WAITING && ++waitTick > WAIT_TIMEOUT) {
            state = State.IDLE;
            ClientCoins.release();
            applyActive();
        }
        if (state == State.ANIM) {
            animTick++;
            if (animTick % CLICK_EVERY[speedOf(animLen)] == 0) {
                // Click pitch rises from 0.8 to 2.0 over the spin.
                s.click(0.8f + (float) animTick / animLen * 1.2f);
            }
            if (animTick >= animLen) finish();
        }
    }

    /** Skippable only while the spin plays. */
    @Override boolean skippable() { return state == State.ANIM; }

    @Override void skip() { if (state == State.ANIM) finish(); }

    /** Unified end for normal + skipped spins — fx always matches win/lose. */
    private void finish() {
        // The message is sent only for a spin that was playing, both for natural end and skip.
        if (state == State.ANIM) {
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(9, 0, 0, 0, ""), new CustomPacketPayload[0]);
        }
        state = State.IDLE;
        hasResult = true;
        ClientCoins.release();
        int idx = ItemValues.winSound(resChance);
        // The fx level is the win sound index halved, capped at 4.
        s.upgradeFx(lastWin, idx, TIER_RGB[targetTier], Math.min(4, idx / 2));
        /* Sync the held stack now. */
        refreshFromHand(false);
    }

    /* ==================== input ==================== */

    private int cellAt(double mx, double my) {
        int gx = s.px + 16, gy = s.py + GRID_Y;
        if (mx < gx || my < gy) return -1;
        // Positions left or above the grid were rejected first, so integer division here never
        // rounds a negative toward cell 0.
        int c = (int) ((mx - gx) / CELL), r = (int) ((my - gy) / CELL);
        if (c >= COLS || r >= ROWS) return -1;
        int i = (scroll + r) * COLS + c;
        return i < view.size() ? i : -1;
    }

    private boolean overBar(double mx, double my) {
        int bx = s.px + 16 + COLS * CELL + 2;
        return mx >= bx && mx < bx + 10 && my >= s.py + GRID_Y && my < s.py + GRID_Y + ROWS * CELL;
    }

    private void dragTo(double my) {
        int max = maxScroll();
        if (max == 0) return;
        // Cursor height across the grid maps linearly onto 0..max; e.g. halfway with max 4 gives
        // scroll 2.
        double f = (my - (s.py + GRID_Y)) / (ROWS * CELL);
        scroll = Mth.clamp((int) Math.round(f * max), 0, max);
    }

    @Override boolean click(double mx, double my) {
        if (state != State.IDLE) return false;
        /* The YOUR ITEM slot opens the inventory picker. */
        int lx = s.px + 26, sy = s.py + RING_CY - SLOT / 2;
        if (mx >= lx && mx < lx + SLOT && my >= sy && my < sy + SLOT) {
            s.picker.open(st -> ItemValues.canUpgrade(st.getItem()), () -> refreshFromHand(true));
            return true;
        }
        if (overBar(mx, my)) { draggingBar = true; dragTo(my); return true; }
        int i = cellAt(mx, my);
        if (i < 0) return false;
        sel = view.get(i);
        hasResult = false;
        s.setFocused(null);
        s.click(1.2f);
        recompute();
        return true;
    }

    @Override boolean scroll(double mx, double my, double dy) {
        if (state != State.IDLE) return false;
        int gx = s.px + 16, gy = s.py + GRID_Y;
        if (mx < gx || mx > gx + COLS * CELL + 12 || my < gy || my > gy + ROWS * CELL) return false;
        // Wheel up scrolls toward the top; with shift a whole page of ROWS.
        int d = (int) -Math.signum(dy) * (GuiCompat.shift() ? ROWS : 1);
        scroll = Mth.clamp(scroll + d, 0, maxScroll());
        return true;
    }

    @Override boolean drag(double my) {
        if (!draggingBar) return false;
        dragTo(my);
        return true;
    }

    @Override void release() { draggingBar = false; }

    /* ==================== tooltip / render ==================== */

    @Override
    List<Component> tooltip(int mx, int my) {
        int lx = s.px + 26, sy = s.py + RING_CY - SLOT / 2;
        if (state == State.IDLE && mx >= lx && mx < lx + SLOT && my >= sy && my < sy + SLOT)
            return List.of(Component.literal(Tr.t("Click to choose an item from your inventory"))
                    .withStyle(x -> x.withColor(0xCC99FF)));
        int i = state == State.IDLE ? cellAt(mx, my) : -1;
        if (i < 0) return null;
        Entry e = view.get(i);
        int tier = e.tier();
        List<Component> l = new ArrayList<>(3);
        l.add(Component.literal(e.name()).withStyle(st -> st.withColor(TIER_RGB[tier])));
        l.add(Component.literal(Tr.t(TIER_NAME[tier]) + Tr.t("  |  Value ") + fmt(e.unit()) + Tr.t(" each"))
                .withStyle(st -> st.withColor(0xAAAAAA)));
        // chance for x1 when a source exists
        if (srcCount > 0 && src.getItem() != e.item()) {
            double c = ItemValues.chance(srcUnit() * srcCount, e.unit());
            String txt = c >= ItemValues.MIN_CHANCE
                    ? Tr.t("Chance for x1: %s", RouletteChances.formatPercent(c))
                    : Tr.t("Chance too low");
            l.add(Component.literal(txt).withStyle(st -> st.withColor(0x55FF88)));
        }
        return l;
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        int px = s.px, py = s.py, cx = s.cx;

        /* + box opens by click; focus is deferred a frame so the click that
           opened it doesn't instantly bounce out. Losing focus closes it. */
        if (focusBonus && bonusBox != null) {
            focusBonus = false;
            s.setFocused(bonusBox);
            bonusBox.setFocused(true);
            bonusBox.moveCursorToEnd(false);
        } else if (editingBonus && bonusBox != null && !bonusBox.isFocused()) {
            closeBonus();
        }

        int ringY = py + RING_CY;
        int sy = ringY - SLOT / 2;
        int lx = px + 26, rx = px + 326;
        int tRgb = TIER_RGB[targetTier];

        slot(gfx, font, lx, sy, 0xAA55FF, 0xFFCC99FF, Tr.t("YOUR ITEM"), src, false, t);
        slot(gfx, font, rx, sy, tRgb, 0xFF000000 | tRgb, Tr.t("TARGET"), sel.stack(), false, t);

        // counts under each slot
        int w = Math.min(font.width(srcCountText), 170);
        int x0 = Math.max(px + 6, lx + SLOT / 2 - w / 2);
        fit(gfx, font, srcCountText, x0, sy + SLOT + 4, 170, 0xFFFFDD44, true);
        gfx.centeredText(font, dstCountText, rx + SLOT / 2, sy + SLOT + 4, 0xFFFFDD44);

        float f = 0;
        int arrowCol = 0xFFFFFFFF;
        if (state == State.WAITING) {
            f = (t * 0.06f) % 1f;
            arrowCol = 0xFFFFDD55;
        } else if (state == State.ANIM) {
            // Partial tick added so the needle moves smoothly between ticks.
            float k = Math.min(1f, (animTick + pt) / animLen);
            float e = 1 - (1 - k) * (1 - k) * (1 - k); // cubic ease-out
            // The needle makes two full turns plus roll, easing out so it stops exactly on roll.
            f = (2f + roll) * e % 1f;
            arrowCol = 0xFFFFDD55;
        } else if (hasResult) {
            f = roll;
            arrowCol = lastWin ? 0xFF55FF88 : 0xFFFF5555;
        }

        drawRing(gfx, cx, ringY, srcCount > 0, curChance);
        drawArrow(gfx, cx, ringY, f, arrowCol);

        // centered chance readout with its payout under it
        int chanceCol = !canGo ? 0xFF888899
                : curChance >= 0.5 ? 0xFF55FF88
                : curChance >= 0.2 ? 0xFFFFDD55
                : 0xFFFF8844;
        /** Auto-shrink so a long "97.38%" never spills past the ring's hole. */
        float cs = Math.min(2f, 44f / Math.max(1, font.width(chanceText)));
        /** The readout stacks the scaled chance above the payout. */
        float top = ringY - (cs * 8 + 10) / 2;
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, cx, top, 0);
        gfx.pose().scale(cs, cs);
        gfx.centeredText(font, chanceText, 0, 0, chanceCol);
        gfx.pose().popMatrix();
        gfx.centeredText(font, payoutText, cx, (int) (top + cs * 8 + 2), 0xFF55FFAA);

        String mid = "";
        int midCol = 0xFF55FFAA;
        if (state == State.WAITING) { mid = Tr.t("Rolling..."); midCol = 0xFFFFDD55; }
        else if (state == State.IDLE && hasResult) {
            mid = lastWin ? Tr.t("UPGRADE SUCCESS!") : Tr.t("UPGRADE FAILED...");
            midCol = lastWin ? 0xFF000000 | Mth.hsvToRgb((t * 0.03f) % 1f, 0.5f, 1f)
                    : 0xFFFF5555;
        }
        gfx.centeredText(font, mid, cx, py + 122, midCol);

        fitC(gfx, font, valueText, cx, py + 132, 236, 0xFF9999CC);
        /* Hint or the current target name share one line. */
        if (!hintText.isEmpty()) fitC(gfx, font, hintText, cx, py + 142, 300, 0xFFFF7777);
        else fitC(gfx, font, targetText, cx, py + 142, 300, 0xFF000000 | tRgb);

        // fields row: label for the chance box
        fit(gfx, font, Tr.t("CHANCE %"), px + 192, py + FIELDS_Y + 3, 52, 0xFF9999CC, false);

        // item grid
        int gx = px + 16, gy = py + GRID_Y;
        int hover = state == State.IDLE ? cellAt(mx, my) : -1;
        int first = scroll * COLS;
        int n = Math.max(0, Math.min(COLS * ROWS, view.size() - first));
        Entry selected = sel;
        for (int k = 0; k < gridHk.length; k++)
            gridHk[k] = s.smooth(gridHk[k], k < n && first + k == hover ? 1f : 0f, 18f);
        GuiCompat.managed(gfx, () -> {
            for (int k = 0; k < n; k++) {
                Entry e = view.get(first + k);
                int x = gx + (k % COLS) * CELL, y = gy + (k / COLS) * CELL;
                gfx.fill(x, y, x + CELL - 1, y + CELL - 1, 0x55000000 | TIER_RGB[e.tier()]);
                if (e == selected) /* Keyed on the entry, so a filter/scroll change
                        before the next click can't mark a stale cell. */
                    RouletteScreen.border(gfx, x, y, CELL - 1, CELL - 1, 1, 0xFFFFFFFF);
                else if (k < gridHk.length && gridHk[k] > 0.04f) // hover
                    RouletteScreen.border(gfx, x, y, CELL - 1, CELL - 1, 1,
                            (int) (255 * gridHk[k]) << 24 | 0xFFE08A);
            }
            int bx = gx + COLS * CELL + 4, bh = ROWS * CELL, max = maxScroll();
            gfx.fill(bx, gy, bx + 4, gy + bh, 0x66000000);
            // Thumb height is the visible share of all rows, at least 8 px; full height when
            // nothing scrolls.
            int hh = max == 0 ? bh : Math.max(8, bh * ROWS / (max + ROWS));
            int hy = max == 0 ? gy : gy + (bh - hh) * scroll / max;
            gfx.fill(bx, hy, bx + 4, hy + hh, draggingBar ? 0xFFFFFFFF : 0xFFAAAACC);
        });
        for (int k = 0; k < n; k++) {
            gfx.item(view.get(first + k).stack(),
                    gx + (k % COLS) * CELL + 2, gy + (k / COLS) * CELL + 2);
        }
        if (view.isEmpty()) {
            gfx.centeredText(font, Tr.t("No items found"), cx, gy + ROWS * CELL / 2 - 4, 0xFF8888AA);
        }
    }

    /* ---- chance ring (cached flat runs — see field comment) ---- */

    private void rebuildRing(boolean on, double win) {
        ringOn = on;
        ringWin = win;
        ringN = 0;
        // Scans the square row by row and stores horizontal runs of one color, so a frame draws a
        // few runs instead of every pixel.
        for (int dy = -R_OUT; dy < R_OUT; dy++) {
            int runCol = 0, runStart = 0;
            for (int dx = -R_OUT; dx <= R_OUT; dx++) {
                int col = ringColor(dx, dy, on, win);
                // A color change closes the previous run; color 0 means outside the ring and is
                // never stored.
                if (col != runCol) {
                    if (runCol != 0) addRun(runStart, dy, dx, runCol);
                    runStart = dx;
                    runCol = col;
                }
            }
        }
    }

    private void addRun(int x0, int y, int x1, int col) {
        // Grows by doubling, so a run of four ints always fits.
        if (ringN + 4 > ringRuns.length) ringRuns = Arrays.copyOf(ringRuns, ringRuns.length * 2);
        ringRuns[ringN++] = x0;
        ringRuns[ringN++] = y;
        ringRuns[ringN++] = x1;
        ringRuns[ringN++] = col;
    }

    private void drawRing(GuiGraphicsExtractor gfx, int ox, int oy, boolean on, double win) {
        // Rebuilt only when the chance or the on state differs from the cached one; ringWin starts
        // at -2 so the first draw always builds.
        if (ringWin != win || ringOn != on) rebuildRing(on, win);
        int n = ringN;
        int[] r = ringRuns;
        GuiCompat.managed(gfx, () -> {
            for (int i = 0; i < n; i += 4)
                gfx.fill(ox + r[i], oy + r[i + 1], ox + r[i + 2], oy + r[i + 1] + 1, r[i + 3]);
        });
    }

    private static int ringColor(int dx, int dy, boolean on, double win) {
        /** Sample at pixel centers. */
        double x = dx + 0.5, y = dy + 0.5;
        double d = Math.sqrt(x * x + y * y);
        if (d > R_OUT) return 0;
        // A 1 px dark edge at the outer rim and just outside the hole.
        if (d > R_OUT - 1 || (d >= R_IN && d < R_IN + 1)) return EDGE;
        if (d < R_IN) return HOLE;
        if (!on) return OFF_COL;
        /** Angle 0 at 12 o'clock, growing clockwise; the win slice comes first. */
        double a = Math.atan2(x, -y);
        if (a < 0) a += TAU;
        // The win slice covers the chance fraction of the circle from 12 o'clock clockwise,
        // matching the needle angle in drawArrow.
        return a / TAU < win ? WIN_COL : LOSE_COL;
    }

    /** Needle: a dark outline pass, then the colored pass — a line across the
     *  ring and a head just outside it. */
    private void drawArrow(GuiGraphicsExtractor gfx, int ox, int oy, float f, int col) {
        double a = f * TAU;
        // Same angle convention as ringColor: f=0 points up and grows clockwise.
        double ux = Math.sin(a), uy = -Math.cos(a);
        GuiCompat.managed(gfx, () -> {
            for (int pass = 0; pass < 2; pass++) {
                int size = pass == 0 ? 4 : 2;
                int c = pass == 0 ? 0xAA000000 : col;
                for (int r = R_IN; r <= R_OUT; r++) dot(gfx, ox + ux * r, oy + uy * r, size, c);
                /* Head widens outward from its tip near the ring. */
                for (int i = 0; i < 9; i++) {
                    double r = R_OUT + 2 + i; // 2px gap past the ring
                    double hw = i * 0.6; // half-width grows 0.6 per step
                    // The small margin lets the last step at +hw survive floating-point error.
                    for (double w = -hw; w <= hw + 0.01; w += 1) {
                        dot(gfx, ox + ux * r - uy * w, oy + uy * r + ux * w, size, c);
                    }
                }
            }
        });
    }
    /** Square dot of integer size at a fractional position. */
    private static void dot(GuiGraphicsExtractor gfx, double x, double y, int size, int argb) {
        // Centered on the position by offsetting half the size before rounding.
        int ix = (int) Math.round(x - size / 2.0), iy = (int) Math.round(y - size / 2.0);
        gfx.fill(ix, iy, ix + size, iy + size, argb);
    }

    /** Labelled item slot with a pulsing glow and border. */
    private void slot(GuiGraphicsExtractor gfx, Font font, int x, int y,
                      int rgb, int labelCol, String label, ItemStack stack, boolean coin, float t) {
        GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(x, y, x + SLOT, y + SLOT, 0xFF1A1A4A, 0xFF2F2A70);
            RouletteScreen.drawGlow(gfx, x, y, SLOT, SLOT, rgb, 0.6f + 0.4f * Mth.sin(t * 0.15f));
            RouletteScreen.border(gfx, x, y, SLOT, SLOT, 2, 0xFF000000 | rgb);
        });
        gfx.centeredText(font, label, x + SLOT / 2, y - 11, labelCol);
        // Item drawn at 32 px, twice the 16 px item size, centered in the 48 px slot.
        int cell = SLOT - 16; // 32px centered
        if (coin) {
            RouletteScreen.coinIcon(gfx, x + (SLOT - cell) / 2,
                    y + (SLOT - cell) / 2 + Math.round(Mth.sin(t * 0.18f) * 2), cell);
        } else if (!stack.isEmpty()) {
            /* Item drawn at 2x with a slight bob. */
            float bob = Mth.sin(t * 0.18f) * 2f;
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, x + (SLOT - cell) / 2, y + (SLOT - cell) / 2 + bob, 0);
            gfx.pose().scale(cell / 16f, cell / 16f);
            gfx.item(stack, 0, 0);
            gfx.pose().popMatrix();
        } else {
            gfx.centeredText(font, "?", x + SLOT / 2, y + SLOT / 2 - 4, 0xFF8888AA);
        }
    }

    /** Shared value formatter. */
    private static String fmt(double v) { return UiCache.fmt(v); }

    /** Cycles the animation speed: a bolt icon with the mode digit in the corner. */
    private static final class SpeedButton extends Button {
        /** Bolt bitmap. */
        private static final String[] BOLT = {
                ".....###",
                "....###.",
                "...###..",
                "..###...",
                ".#######",
                ".....##.",
                "....##..",
                "...##...",
                "..##....",
                "..#....."};
        /** 3x5 digit per speed mode; mode 0 draws none. */
        private static final String[][] DIGIT = {
                new String[0],
                {"###", "..#", "###", "#..", "###"},
                {"###", "..#", "###", "..#", "###"}};

        SpeedButton(int x, int y) {
            super(x, y, 16, 16, Component.empty(),
                    b -> speedMode = (speedMode + 1) % SPEED_TICKS.length, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
            int x = getX(), y = getY();
            boolean hov = isHoveredOrFocused();
            /* Frame, lighter on hover. */
            g.fill(x, y, x + width, y + height, hov ? 0xFF5A5A88 : 0xFF2E2E4A);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                    hov ? 0xFF2A2A48 : 0xFF181830);
            int col = speedMode == 0 ? 0xFF8A8A99
                    : speedMode == 1 ? 0xFFFFD84A : 0xFFFFA020;
            int shade = speedMode == 0 ? 0xFF55555F
                    : speedMode == 1 ? 0xFFB08A20 : 0xFFB05A10;
            /* Bolt with a 1px shaded right/bottom edge. */
            int bx = x + 2, by = y + 2;
            for (int r = 0; r < BOLT.length; r++)
                for (int c = 0; c < BOLT[r].length(); c++)
                    if (BOLT[r].charAt(c) == '#') {
                        // The shade is drawn first one pixel down and right, then the bolt on top.
                        g.fill(bx + c + 1, by + r + 1, bx + c + 2, by + r + 2, shade);
                        g.fill(bx + c, by + r, bx + c + 1, by + r + 1, col);
                    }
            // Mode 0 has an empty digit array, so no digit is drawn.
            String[] d = DIGIT[speedMode];
            int dx = x + width - 5, dy = y + height - 7;
            for (int r = 0; r < d.length; r++)
                for (int c = 0; c < d[r].length(); c++)
                    if (d[r].charAt(c) == '#') g.fill(dx + c, dy + r, dx + c + 1, dy + r + 1, 0xFFFFFFFF);
        }
    }
}
