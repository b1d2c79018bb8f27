/*
 * Runs a multi-step stake roulette on its first tab and hosts eighteen other game tabs, each a
 * GuiTab that receives init, tick, render and input through this screen. A roulette step goes out
 * as RouletteSpinPayload, the answer comes back through onRouletteStep, and tick plays a 20-tick
 * reel before finishSpin applies it; TAKE, a loss or a full run ends the round, and a close timer
 * later reloads the stake from the main hand. While anything is busy, closing shrinks the panel
 * into a corner and a static field keeps it ticking and drawn.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.DonateClient;
import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.client.keybind.ModKeybinds;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.config.RouletteChances;
import com.telmelio.telmelio.common.data.RouletteServer;
import com.telmelio.telmelio.common.network.AdStatePayload;
import com.telmelio.telmelio.common.network.CaseResultPayload;
import com.telmelio.telmelio.common.network.CasinoResultPayload;
import com.telmelio.telmelio.common.network.ContractResultPayload;
import com.telmelio.telmelio.common.network.CreditStatePayload;
import com.telmelio.telmelio.common.network.DoubleResultPayload;
import com.telmelio.telmelio.common.network.DuelBoardPayload;
import com.telmelio.telmelio.common.network.DuelResultPayload;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.FlushPayload;
import com.telmelio.telmelio.common.network.RocketStatePayload;
import com.telmelio.telmelio.common.network.RouletteSpinPayload;
import com.telmelio.telmelio.common.network.RouletteStepPayload;
import com.telmelio.telmelio.common.network.RouletteTakePayload;
import com.telmelio.telmelio.common.network.ShopStatePayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;
import com.telmelio.telmelio.compat.InputCompat;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class RouletteScreen extends Screen {
    /**
     * Per-step tables indexed by step. MULT_STR is built once in the static block below and
     * chanceStr in the constructor, both sized by MULTIPLIERS.length, so chances from
     * RouletteChances.get() must not be longer than MULTIPLIERS; finishSpin also reads
     * MULTIPLIERS[step] for every step below chances.length.
     */
    private static final double[] MULTIPLIERS = RouletteChances.MULTIPLIERS;
    private static final String[] MULT_STR = new String[MULTIPLIERS.length];
    private final double[] chances = RouletteChances.get();
    private final String[] chanceStr = new String[MULTIPLIERS.length];
    static { for (int i = 0; i < MULTIPLIERS.length; i++) MULT_STR[i] = "x" + MULTIPLIERS[i]; }

    /**
     * Durations in client ticks, each 50 ms, which is the 50_000_000 ns that extractRenderState
     * uses to rebuild the partial tick. The reel spins for 20 ticks, the result icon pops in over
     * 10, and the panel opens over 8.
     */
    private static final int SPIN_DURATION = 20;
    private static final int RESULT_FADE_IN = 10;
    private static final int OPEN_TICKS = 8;

    /**
     * The panel is 400 wide. panelH picks 250 on the X tab and 272 on the others, so py and the
     * button row move when the tab changes. SLOT is the side of the stake and result squares.
     */
    private static final int PANEL_W = 400;
    private static final int PANEL_H_X = 250;
    private static final int PANEL_H_UP = 272;
    private static final int SLOT = 64;

    /**
     * spawn drops new particles once 120 are alive, so a large burst near the cap comes out only
     * partly.
     */
    private static final int MAX_PARTICLES = 120;

    private static final String[] TITLES = {
        "TELMELIO ROULETTE", "TELMELIO UPGRADE", "TELMELIO CASES", "TELMELIO SHOP",
        "TELMELIO SELL", "TELMELIO CONTRACT", "TELMELIO DUEL", "TELMELIO ROCKET", "TELMELIO CREDIT", "TELMELIO CASINO",
        "TELMELIO BANNERS", "TELMELIO SKINS", "TELMELIO QUESTS", "TELMELIO SHULKER", "TELMELIO MAIL", "TELMELIO MARKET",
        "TELMELIO ENCHANT", "TELMELIO CHESS", "TELMELIO SUPER SLOT"
    };
    /**
     * Each title is split into one-character strings so drawTitle can wave and colour every letter
     * on its own. Widths are measured in init because the font is not available during static
     * initialisation.
     */
    private static final String[][] TITLE_CHARS = new String[TITLES.length][];
    static {
        for (int i = 0; i < TITLES.length; i++) {
            TITLE_CHARS[i] = TITLES[i].chars().mapToObj(c -> String.valueOf((char) c)).toArray(String[]::new);
        }
    }

    private static final int TAB_H = 20;
    /**
     * TAB_W starts as a copy of the minimum widths and layoutTabs rewrites it every frame. TAB_W0
     * is static, so it is already initialised when this instance field copies it. TAB_X holds
     * offsets from px; tabLift and tabHot hold per-tab smoothing state for drawTabs.
     */
    private final int[] TAB_W = TAB_W0.clone();
    private final int[] TAB_X = new int[TAB_W.length];
    private final float[] tabLift = new float[TAB_W.length];
    private final float[] tabHot = new float[TAB_W.length];
    private static final int TAB_AREA_X = 0, TAB_AREA_W = PANEL_W;

    /**
     * TITLES, TAB_LABEL, TAB_W0, TAB_RGB and the tabs array each have 19 entries indexed by Tab
     * ordinal. Adding a tab therefore needs a new enum constant and an entry in every one of them.
     */
    private static final String[] TAB_LABEL = {
        "X", "Upgrade!", "Cases!", "Shop", "Sell", "Contract", "Duel",
        "Rocket", "Credit", "Roulette", "Banners", "Skins", "Quests", "Shulker", "Mail", "Market",
        "Enchant", "Chess", "Super Slot"
    };
    /** Минимальная ширина каждой вкладки. */
    private static final int[] TAB_W0 = { 18, 48, 42, 30, 28, 44, 30, 36, 34, 44, 42, 32, 40, 42, 28, 38, 46, 34, 52 };

    private static final int[] TAB_RGB = {
        0xFFAA00, 0x55FFAA, 0xFF5577, 0xFFD84A, 0x3DE07C, 0xFF8A3D,
        0xDD3344, 0xFF6A2A, 0x5599FF, 0x22CC77, 0xE8C040, 0xBB55FF, 0x55DDFF, 0xD08CFF, 0xFFD84A,
        0x66DD88, 0xAA66FF, 0xE6D3A3, 0xFF4FA0
    };

    /**
     * 16x16 coin texture, drawn at any size by coinIcon.
     */
    static final Identifier COIN_TEX = Identifier.fromNamespaceAndPath("telmelio", "textures/gui/coin.png");

    /**
     * Index 0 is the winning symbol and index 1 the losing one. drawResultSlot picks the symbol
     * and its colour by the same index.
     */
    private static final String[] REEL_SYMBOLS = {"★", "✗"};
    private static final int[] REEL_COLORS =  {0xFFD700, 0xFF5555};

    private static final int[] WIN_COLORS =     {0xFFD700, 0xFFAA00, 0xFFFFFF, 0x55FF55};

    private static final int[] JACKPOT_COLORS = {0xFFD700, 0xFF55FF, 0x55FFFF, 0xFFFFFF, 0x55FF55};
    private static final int[] LOSE_COLORS =    {0xFF3333, 0x881111, 0x444444};
    private static final int[] TAKE_COLORS =    {0x55FF55, 0xFFD700, 0xFFFFFF};

    private static final int WIN_SOUND_LAYERS = 2;
    /**
     * Caches one SoundEvent per name in the telmelio namespace. The map is static, so it is shared
     * by every screen instance, and entries are created lazily in playSound and sfx.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    /**
     * originalItem is the stake snapshot taken from the main hand. currentItem is its copy for
     * drawing. currentAmount starts as the item count or the coin stake and is multiplied on every
     * won step. step counts the steps won so far.
     */
    private ItemStack originalItem;
    private ItemStack currentItem;
    private double currentAmount;
    private int step = 0;
    /**
     * gameOver marks the end of the round. settled marks that the outcome is final. roundFinished
     * needs both, plus no running spin, before the next interaction may start a fresh round.
     */
    private boolean gameOver = false;
    private boolean playerWon = false;
    private boolean settled = false;
    private String capNote = "";
    /**
     * The server's answer is parked here until the reel finishes; pendingWon stays null until
     * onRouletteStep fills it. spinHold counts the ticks waited after the reel has already reached
     * its end.
     */
    private double pendingAmount;
    private Boolean pendingWon = null;
    private int spinHold = 0;
    private boolean spinning = false;
    private int spinTick = 0;
    private int resultTick = 0;
    /**
     * lastResult stays null until the first outcome of a round. drawResultSlot shows the "?"
     * placeholder while it is null.
     */
    private Boolean lastResult = null;
    private double lastMult = 1.0;
    private String lastMultStr = "";
    private int tickCount = 0;
    private int openTick = 0;
    private int shake = 0;
    private int flash = 0;
    private int flashRgb = 0xFFFFFF;
    /**
     * closeTimer counts down in tick. When it reaches zero, the stake is reloaded from the hand;
     * at 0 it is idle.
     */
    private int closeTimer = 0;
    private int tabFade = 99;
    private float tabAnim = 1f;
    /**
     * shownBal is -1 until the first frame, which snaps it to the balance. lastRenderNs is 0
     * before any frame, so the first frameDt falls back to 0.016 s.
     */
    private double shownBal = -1;
    private long lastRenderNs;

    private long lastTickNs = System.nanoTime();

    private float frameDt = 0.016f;

    /**
     * Last reel index that played a click. It is reset to -1 at spin start so the first index also
     * clicks.
     */
    private int lastSym = -1;

    /**
     * balMoving makes the coin sound play only when the shown balance starts moving, not on every
     * frame of the animation. seg holds fill progress per step, so there can be at most 8 steps.
     */
    private boolean balMoving;
    private final float[] seg = new float[8];

    private boolean showPerf;
    private float uiMs, fpsAvg;

    /**
     * px and py are the panel's top-left corner; cx and cy are the screen centre. All four are set
     * in init and are package-visible so tabs can place things relative to the panel.
     */
    int px, py, cx, cy;

    private String stakeText = "";
    private String infoText = "";
    private String arrowText = "";

    /**
     * Per-title, per-character pixel widths and their sums, filled in init and used by drawTitle
     * to centre the title.
     */
    private final int[][] titleW = new int[TITLES.length][];
    private final int[] titleTotalW = new int[TITLES.length];

    private Button spinButton;
    private Button takeButton;
    private Button quitButton;
    private Button skipBtn;
    final ItemPicker picker = new ItemPicker(this);

    private Tab tab = Tab.X;

    private final UpgradeTab upgrade;
    private final CasesTab cases;
    private final ShopTab shop;
    private final SellTab sell;
    private final ContractTab contract;
    private final DuelTab duel;
    private final RocketTab rocket;
    private final CreditTab credit;
    private final CasinoTab casino;
    private final AdsTab ads;
    private final SkinsTab skins;
    private final QuestsTab quests;
    private final ShulkerTab shulker;
    private final MailTab mail;
    private final MarketTab market;
    private final EnchantTab enchant;
    private final ChessTab chess;
    private final SuperSlotTab slot;
    private final DonateButton donate = new DonateButton();
    /**
     * Indexed by Tab ordinal. Slot 0 is null because this class draws the X tab itself, which is
     * why callers check tabs[tab.ordinal()] for null first.
     */
    private final GuiTab[] tabs;
    /** Ставка X в коинах вместо предмета. */
    private boolean coinMode = false;
    /**
     * Default coin stake. setStake clamps it to between 1 and the balance, and the text box clamps
     * it to at most 10^18.
     */
    private long coinStake = 2_500;
    private Button modeButton;
    private Button halfBtn;
    private Button dblBtn;
    private Button maxBtn;
    private FilteredEditBox coinBox;

    private final Random rnd = new Random();
    private final List<Particle> particles = new ArrayList<>();

    // ── Миниатюра ──
    private static final float MINI_X = 6, MINI_Y = 6, MINI_SCALE = 0.16f;

    /**
     * Smallest scaled GUI size the panel needs; fitScale lowers the GUI scale until the window
     * provides at least this much.
     */
    private static final int FIT_W = 424, FIT_H = 332;

    public static void renderToast(GuiGraphicsExtractor gfx) { MailTab.renderToast(gfx); }

    public static RouletteScreen minimized() { return minimized; }

    public static void clearMinimized() { minimized = null; }

    /**
     * Brings the shrunk screen back. minT starts at 1 and minDir is -1, so frames drive the panel
     * from the corner back to full size. The static field is cleared first so miniTick stops
     * ticking it separately.
     */
    public static void restoreMinimized() {
        RouletteScreen m = minimized;
        Minecraft mc = Minecraft.getInstance();
        if (m == null || mc.player == null) return;
        minimized = null;
        m.minDir = -1;
        m.minT = 1f;
        m.sfx("ui_tab", 0.6f, 1.2f);
        mc.gui.setScreen(m);
    }

    /**
     * Ticks the minimized screen while another screen, or none, is shown, so the round and tab
     * animations keep going. When the same screen is current, it already ticks on its own and is
     * skipped here.
     */
    public static void miniTick() {
        RouletteScreen m = minimized;
        if (m == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a player or level the reference is dropped, so a minimized round does not carry
        // over into another world.
        if (mc.player == null || mc.level == null) { minimized = null; return; } // смена мира
        if (mc.gui.screen() == m) return; // открыт — тикает сам
        m.tick();
        m.lastHealth = mc.player.getHealth();
        // Завершилось — бросаем ссылку спустя небольшую паузу, чтобы итог был виден.
        if (m.canSwitchTab()) {
            if (m.miniDone == 0) {
                m.cases.leave();
                ClientPacketDistributor.sendToServer(new FlushPayload());
            }
            if (++m.miniDone > 70) { ClientCoins.release(); minimized = null; }
        } else m.miniDone = 0;
    }

    /**
     * Builds the one-line status for the minimized pill. On the X tab it reads, for example,
     * "x2500 coins  step 1/N" for a 2,500 stake before the second step, where N is chances.length.
     */
    private String miniLine() {
        if (tab == Tab.X) {
            if (gameOver) return currentAmount <= 0 ? Tr.t("Lost") : Tr.t("Won %s", compact(Math.round(currentAmount)));
            if (spinning) return Tr.t("Spinning...");
            return "x" + compact(Math.round(currentAmount)) + (coinMode ? Tr.t(" coins") : Tr.t(" items")) + Tr.t("  step ") + step + "/" + chances.length;
        }
        // Вкладка может дать свою строку.
        String own = tabs[tab.ordinal()] == null ? null : tabs[tab.ordinal()].miniLabel();
        // A tab's own miniLabel wins. Otherwise "Done" appears once nothing is busy, and the
        // per-tab texts below cover a tab that is still working.
        if (own != null) return own;
        if (canSwitchTab()) return Tr.t("Done");
        return switch (tab) {
            case UPGRADE  -> Tr.t("Upgrading...");
            case CASES    -> Tr.t("Opening case...");
            case CONTRACT -> Tr.t("Contract...");
            case DUEL     -> Tr.t("Duel in progress...");
            default       -> Tr.t("Working...");
        };
    }

    /**
     * Draws the minimized pill on the HUD. It is hidden while YouTubeMode is enabled or nothing is
     * minimized.
     */
    public static void renderMini(GuiGraphicsExtractor gfx) {
        if (YouTubeMode.enabled()) return;
        RouletteScreen m = minimized;
        if (m == null) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        long now = System.nanoTime();
        float time = now / 1e9f;
        // Fades in and slides from 10 px to the left over 0.3 s after minimizing. It fades out
        // between idle ticks 55 and 70 of miniDone. For example, md = 62.5 gives (70 - 62.5) / 15
        // = 0.5 opacity.
        float appear = Mth.clamp(m.miniAge(now) / 0.3f, 0f, 1f);
        float md = m.miniDone > 0 ? m.miniDone + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 0f;
        float fadeOut = md > 55 ? Mth.clamp((70 - md) / 15f, 0f, 1f) : 1f;
        float a = appear * fadeOut;
        if (a <= 0.01f) return;

        int rgb = TAB_RGB[m.tab.ordinal()];
        String line = m.miniLine();
        // The pill is at least 116 px wide, and wider when the status line plus 24 px of padding
        // needs more room.
        int w = Math.max(116, font.width(line) + 24);
        int h = 30, x = (int) MINI_X + (int) ((1f - appear) * -10), y = (int) MINI_Y;
        int al = (int) (a * 255);

        gfx.fillGradient(x, y, x + w, y + h, (int) (a * 224) << 24 | 0x0b0f2e, (int) (a * 224) << 24 | 0x1c0f38);
        border(gfx, x, y, w, h, 1, al << 24 | rgb);

        // Пульсирующий маячок слева.
        float pulse = 0.5f + 0.5f * Mth.sin(time * 5f);
        // The beacon dot pulses about 0.8 times a second. Its colour switches once miniDone starts
        // counting.
        int dot = (int) (al * (0.4f + 0.6f * pulse)) << 24 | (m.miniDone > 0 ? 0x55FF88 : 0xFFAA33);
        gfx.fill(x + 6, y + 6, x + 12, y + 12, dot);

        gfx.text(font, Tr.t("TELMELIO"), x + 16, y + 5, al << 24 | 0xFFFFFF, false);
        // Shows the bound open key in brackets, right-aligned 8 px from the pill's edge.
        gfx.text(font, "[" + ModKeybinds.OPEN_ROULETTE.getTranslatedKeyMessage().getString() + "]",
            x + w - 8 - font.width("[" + ModKeybinds.OPEN_ROULETTE.getTranslatedKeyMessage().getString() + "]"), y + 5,
            al << 24 | 0x9999CC, false);
        gfx.text(font, line, x + 8, y + 17, al << 24 | 0xFFDD66, false);
    }

    /**
     * Seconds since the screen was minimized.
     */
    private float miniAge(long now) { return (now - minimizedAt) / 1e9f; }

    private float lastHealth = -1f;
    /** Тики с момента, как свёрнутый экран освободился; после 70 ссылка на него сбрасывается. */
    private int miniDone;
    private static RouletteScreen minimized;
    private long minimizedAt;

    // ── Шкала размера GUI ──
    private boolean forceClose;

    /**
     * The GUI scale Minecraft would pick from the options. fitScale starts from it and
     * restoreScale returns to it.
     */
    private static double defaultScale() {
        Minecraft m = Minecraft.getInstance();
        return m.getWindow().calculateScale(m.options.guiScale().get(), m.isEnforceUnicode());
    }

    /**
     * The first half of the tabs (ordinals 0 to 9 of 19) sits in a row above the panel; the rest
     * sit below it.
     */
    private int tabY(int i) {
        return i < (TAB_W.length + 1) / 2 ? py - TAB_H : py + panelH();
    }

    private void revealActive(boolean instant) { layoutTabs(); }

    /**
     * Lays out two rows that each fill exactly PANEL_W with 2 px gaps. The top row has 10 tabs, so
     * avail = 400 - 18 = 382. Each tab gets a share of avail proportional to max(minimum width,
     * label width + 10). Before init the font is null, so the minimum widths alone are used.
     */
    private void layoutTabs() {
        int split = (TAB_W.length + 1) / 2;
        for (int r = 0; r < 2; r++) {
            int a = r == 0 ? 0 : split, b = r == 0 ? split : TAB_W.length;
            int tot = 0;
            for (int i = a; i < b; i++) tot += Math.max(TAB_W0[i], font == null ? TAB_W0[i] : font.width(Tr.t(TAB_LABEL[i])) + 10);
            int avail = PANEL_W - 2 * (b - a - 1), x = 0, used = 0;
            for (int i = a; i < b; i++) {
                int w0 = Math.max(TAB_W0[i], font == null ? TAB_W0[i] : font.width(Tr.t(TAB_LABEL[i])) + 10);
                // Every tab but the last is floored, and the last takes avail minus the widths
                // already used. This absorbs the rounding so the row's right edge lands on px +
                // 400.
                TAB_W[i] = i == b - 1 ? avail - used : (int) Math.floor(w0 * (double) avail / tot);
                TAB_X[i] = x; tabVis[i] = true;
                x += TAB_W[i] + 2; used += TAB_W[i];
            }
        }
        // When YouTubeMode is enabled it may overwrite the widths, offsets and visibility just
        // computed.
        ytLayout();
    }

    private final boolean[] tabVis = new boolean[TAB_W.length];

    private boolean moreLeft() { return false; }

    private boolean moreRight() { return false; }

    private final int[] tabCum = new int[TAB_W.length];

    private void scrollTabs(float d) { }

    /**
     * True inside either tab row: 20 px above the panel or 20 px below it, across the panel's
     * width.
     */
    private boolean inTabRow(double mx, double my) {
        return mx >= px && mx < px + PANEL_W
            && ((my >= py - TAB_H && my < py) || (my >= py + panelH() && my < py + panelH() + TAB_H));
    }

    private float tabScroll, tabScrollT;

    private boolean tabInit;

    /**
     * The X tab uses a shorter panel and higher buttons. Both values are read at init, so a tab
     * change must rebuild the widgets.
     */
    int panelH() { return tab == Tab.X ? PANEL_H_X : PANEL_H_UP; }

    int btnY() { return tab == Tab.X ? 208 : 238; }

    public RouletteScreen(ItemStack item) {
        super(Component.literal(Tr.t("Telmelio Roulette")));
        this.originalItem = item;
        // The stake is copied, so later changes to the hand stack do not alter the round's
        // snapshot.
        this.currentItem = item.copy();
        this.currentAmount = item.getCount();
        // Percent labels are formatted once per screen from this instance's chances.
        for (int i = 0; i < chances.length; i++) chanceStr[i] = RouletteChances.formatPercent(chances[i]);
        this.upgrade = new UpgradeTab(this);
        this.cases = new CasesTab(this);
        this.shop = new ShopTab(this);
        this.sell = new SellTab(this);
        this.contract = new ContractTab(this);
        this.duel = new DuelTab(this);
        this.rocket = new RocketTab(this);
        this.credit = new CreditTab(this);
        this.casino = new CasinoTab(this);
        this.ads = new AdsTab(this);
        this.skins = new SkinsTab(this);
        this.quests = new QuestsTab(this);
        this.shulker = new ShulkerTab(this);
        this.mail = new MailTab(this);
        this.market = new MarketTab(this);
        this.enchant = new EnchantTab(this);
        this.chess = new ChessTab(this);
        this.slot = new SuperSlotTab(this);
        // Order must match the Tab enum, since every lookup uses tab.ordinal().
        this.tabs = new GuiTab[] {null, upgrade, cases, shop, sell, contract, duel, rocket, credit, casino, ads, skins, quests, shulker, mail, market, enchant, chess, slot};
    }
    /**
     * The previous position starts equal to the current one so the first frame does not smear. max
     * keeps the starting life for the alpha fade in drawParticles.
     */
    private void spawn(float x, float y, float vx, float vy, float g, int life, int rgb, float size) {
        if (particles.size() >= MAX_PARTICLES) return;
        Particle p = new Particle();
        p.ox = p.x = x; p.oy = p.y = y; p.vx = vx; p.vy = vy; p.gravity = g;
        p.max = p.life = life; p.rgb = rgb; p.size = size;
        particles.add(p);
    }

    /**
     * Sends count particles in random directions, each at 30 to 100 % of speed, living 10 to 19
     * ticks, sized 2 to 4 px, with a random colour from colors.
     */
    private void burst(float x, float y, int count, int[] colors, float speed, float gravity) {
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float s = speed * (0.3f + rnd.nextFloat() * 0.7f);
            spawn(x, y, (float) Math.cos(a) * s, (float) Math.sin(a) * s, gravity,
                10 + rnd.nextInt(10), colors[rnd.nextInt(colors.length)], 2.0f + rnd.nextFloat() * 2.0f);
        }
    }

    @Override
    protected void init() {
        ytEnsure();
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(10, 0, 0, 0, ""));
        fitScale();
        this.cx = width / 2; this.cy = height / 2;
        this.px = cx - PANEL_W / 2; this.py = cy - panelH() / 2;
        for (int t = 0; t < TITLES.length; t++) {
            titleW[t] = new int[TITLES[t].length()];
            titleTotalW[t] = 0;
            for (int i = 0; i < TITLES[t].length(); i++) {
                titleW[t][i] = font.width(TITLE_CHARS[t][i]);
                titleTotalW[t] += titleW[t][i];
            }
        }
        int by = py + btnY();
        // The spin button is blocked by a locked card only in coin mode. It is silent because the
        // reel ticks in tick already give audio feedback.
        spinButton = new FancyButton(cx - 175, by, 110, 28, Component.literal(Tr.t("SPIN!")), 0xFFAA00, b -> startSpin()).card(() -> coinMode);
        ((FancyButton) spinButton).silent = true;
        takeButton = new FancyButton(cx - 55, by, 110, 28, Component.literal(Tr.t("TAKE REWARD")), 0x22CC66, b -> takeReward());
        // forceClose makes onClose really close even mid-round, instead of minimizing.
        quitButton = new FancyButton(cx + 65, by, 110, 28, Component.literal(Tr.t("QUIT")), 0xDD3344, b -> { forceClose = true; onClose(); });
        // SKIP shares the spin button's spot and is never added as a child widget.
        // extractRenderState draws it itself, and mouseClicked and the Space key reach it
        // directly.
        skipBtn = new FancyButton(cx - 175, by, 110, 28, Component.literal(Tr.t("SKIP  [Space]")), 0x8899BB, b -> doSkip());
        skipBtn.visible = false;
        addRenderableWidget(spinButton);
        addRenderableWidget(takeButton);
        addRenderableWidget(quitButton);
        modeButton = new FancyButton(px + 14, py + 127, 62, 13, Component.literal(coinMode ? Tr.t("COINS") : Tr.t("ITEM")), 0x5577DD, b -> toggleCoinMode());
        coinBox = new FilteredEditBox(font, px + 80, py + 127, 62, 13, Component.literal(Tr.t("Coins")));
        coinBox.setMaxLength(16);
        // Only up to 16 digits are accepted. The responder turns an empty box into a 0 stake, caps
        // the value at 10^18, then resets a finished round and refreshes the buttons.
        coinBox.setFilter(s -> s.matches("\\d{0,16}"));
        coinBox.setValue(Long.toString(coinStake));
        coinBox.setResponder(s -> {
            try { coinStake = s.isEmpty() ? 0 : Math.min(1_000_000_000_000_000_000L, Long.parseLong(s)); }
            catch (NumberFormatException e) { coinStake = 0; }
            if (spinButton != null) { newRoundIfOver(); updateButtons(); }
        });
        // The half, double and max buttons all go through setStake, which clamps the value and
        // also starts a fresh round if the last one is finished.
        halfBtn = new FancyButton(px + 146, py + 127, 20, 13, Component.literal("½"), 0x5577DD, b -> setStake(coinStake / 2)).card();
        dblBtn = new FancyButton(px + 168, py + 127, 20, 13, Component.literal("x2"), 0x5577DD, b -> setStake(coinStake * 2)).card();
        maxBtn = new FancyButton(px + 190, py + 127, 30, 13, Component.literal(Tr.t("MAX")), 0xFFAA00, b -> setStake(ClientCoins.get())).card();
        addRenderableWidget(modeButton);
        addRenderableWidget(coinBox);
        addRenderableWidget(halfBtn);
        addRenderableWidget(dblBtn);
        addRenderableWidget(maxBtn);
        // The active tab adds its own widgets through the same addRenderableWidget path, so they
        // are rebuilt with the screen.
        if (tabs[tab.ordinal()] != null) tabs[tab.ordinal()].init(this::addRenderableWidget);
        updateButtons();
    }

    /**
     * A finished round still shows its result until the close timer or the next interaction resets
     * it.
     */
    private boolean roundFinished() { return gameOver && settled && !spinning; }

    /** Завершённый раунд сбрасывается сам, на первом же взаимодействии. */
    private void newRoundIfOver() {
        if (!roundFinished()) return;
        closeTimer = 0;
        resetXFromHand();
    }

    /**
     * In coin mode a new stake must be between 1 and the balance. In item mode the main hand must
     * hold something, because resetXFromHand takes the stake from it.
     */
    private boolean canStartNew() {
        if (coinMode) return coinStake >= 1 && coinStake <= ClientCoins.get();
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && !mc.player.getMainHandItem().isEmpty();
    }

    /**
     * Changing the stake is refused once a round is under way. Values are clamped to between 1 and
     * the balance; for example, a balance of 1,000 turns a request for 5,000 into 1,000. With a
     * zero balance the result is still 1, which canPlay then rejects because 1 exceeds the
     * balance.
     */
    private void setStake(long v) {
        newRoundIfOver();
        if (step > 0 || spinning || gameOver) return;
        coinStake = Math.max(1, Math.min(ClientCoins.get(), Math.min(1_000_000_000_000_000_000L, v)));
        coinBox.setValue(Long.toString(coinStake));
        coinBox.moveCursorToEnd(false);
        click(1.4f);
        updateButtons();
    }

    /**
     * Recomputes widget state after any change. canPlay accepts an ongoing round or a valid fresh
     * stake. locked freezes the stake controls mid-round. After a finished round, SPIN depends on
     * canStartNew, because pressing it resets the round first.
     */
    private void updateButtons() {
        boolean x = tab == Tab.X;
        boolean canPlay = coinMode ? step > 0 || (coinStake >= 1 && coinStake <= ClientCoins.get()) : step > 0 || !originalItem.isEmpty();
        boolean locked = spinning || (step > 0 && !gameOver);
        spinButton.visible = x;
        spinButton.active = x && !spinning && (roundFinished()
            ? canStartNew() : canPlay && !gameOver && step < chances.length);
        // TAKE appears only after at least one won step and before the round ends.
        takeButton.visible = x && step > 0 && !gameOver;
        takeButton.active = !spinning;
        quitButton.active = true;
        modeButton.visible = x;
        modeButton.active = !locked;
        modeButton.setMessage(Component.literal(coinMode ? Tr.t("COINS") : Tr.t("ITEM")));
        coinBox.visible = x && coinMode;
        coinBox.active = !locked;
        halfBtn.visible = dblBtn.visible = maxBtn.visible = x && coinMode;
        halfBtn.active = dblBtn.active = maxBtn.active = !locked && ClientCoins.get() > 0;
        // Starts at 1 because slot 0 is the null X entry. Exactly the active tab is made visible.
        for (int i = 1; i < tabs.length; i++) tabs[i].setVisible(i == tab.ordinal());
        refreshTexts();
    }

    /**
     * Recomputes the three cached texts the X tab draws. Before the first coin spin, currentAmount
     * follows the stake box.
     */
    private void refreshTexts() {
        long count = Math.round(currentAmount);
        if (coinMode && step == 0 && !gameOver && !spinning) {
            currentAmount = coinStake;
            count = coinStake;
        }
        String cs = ClientCoins.fmt(count);
        // Coins show any amount of 1 or more, while items show a count only above 1. A formatted
        // amount longer than 7 characters switches to compact form; for example, 12,345,678
        // becomes "12.3M".
        stakeText = (coinMode ? count >= 1 : count > 1) ? "x" + (cs.length() > 7 ? compact(count) : cs) : "";
        String unit = coinMode ? Tr.t(" COINS") : Tr.t(" ITEMS");
        if (!coinMode && originalItem.isEmpty()) {
            infoText = Tr.t("Click the STAKE slot to choose an item");
            arrowText = "";
        } else if (coinMode && step == 0 && !gameOver && (coinStake < 1 || coinStake > ClientCoins.get())) {
            infoText = coinStake < 1 ? Tr.t("Enter a coin amount") : Tr.t("Not enough coins");
            arrowText = "";
        } else if (!gameOver && step < chances.length) {
            infoText = Tr.t("Step %s/%s   |   Chance: %s   |   Multiplier: %s   |   Amount: %s",
                step + 1, chances.length, chanceStr[step], MULT_STR[step], cs);
            arrowText = MULT_STR[step];
        } else if (currentAmount <= 0) {
            infoText = coinMode ? Tr.t("YOU LOST!  Coins gone...") : Tr.t("YOU LOST!  Item destroyed...");
            arrowText = "";
        } else {
            infoText = Tr.t("YOU WON!  x%s%s!%s", cs, unit, capNote.isEmpty() ? "" : "   (" + capNote + ")");
            arrowText = "";
        }
    }

    /** Время с прошлого кадра, в секундах. */
    float dt() { return frameDt; }

    /** Гладкое приближение, независимое от FPS. */
    float smooth(float cur, float target, float rate) {
        // Frame-rate-independent exponential approach. At 60 FPS (dt 0.016) with rate 16, each
        // frame covers about 23 % of the remaining gap, because 1 - e^-0.256 is about 0.226. At 30
        // FPS, one frame covers about 40 %.
        return cur + (target - cur) * (1f - (float) Math.exp(-frameDt * rate));
    }

    /** Компактная запись для суммы, не влезающей в панель: «1.234E+15». */
    static String compact(long v) {
        // From 10^15 up it prints scientific form: 2,500,000,000,000,000 gives e = 15 and
        // "2.500E+15". Smaller tiers give T, B, M and K. Below 10,000 the plain number is printed,
        // for example 9999.
        if (v >= 1_000_000_000_000_000L) {
            int e = (int) Math.floor(Math.log10(v));
            return String.format(Locale.ROOT, "%.3fE+%d", v / Math.pow(10, e), e);
        }
        if (v >= 1_000_000_000_000L) return String.format(Locale.ROOT, Tr.t("%.2fT"), v / 1e12);
        if (v >= 1_000_000_000L) return String.format(Locale.ROOT, Tr.t("%.2fB"), v / 1e9);
        if (v >= 1_000_000L) return String.format(Locale.ROOT, Tr.t("%.1fM"), v / 1e6);
        if (v >= 10_000L) return String.format(Locale.ROOT, Tr.t("%.1fK"), v / 1e3);
        return Long.toString(v);
    }

    /**
     * Tells Minecraft about text focus when the god panel or bank wants typing. When that need
     * ends, a single false is sent because manualTextOwner remembers the last state.
     */
    private void syncManualTextInput() {
        boolean wanted = Minecraft.getInstance().gui.screen() == this
            && (god.wantsTextInput() || bank.wantsTextInput());
        if (wanted || manualTextOwner) Minecraft.getInstance().onTextInputFocusChange(this, wanted);
        manualTextOwner = wanted;
    }

    @Override
    public boolean isInputCaptured() {
        return god.wantsTextInput() || bank.wantsTextInput() || super.isInputCaptured();
    }

    @Override
    public void tick() {
        syncManualTextInput();
        lastTickNs = System.nanoTime();
        watchHits();
        tickCount++;
        if (openTick < OPEN_TICKS) openTick++;
        if (tabFade < 99) tabFade++;
        if (shake > 0) shake--;
        if (flash > 0) flash--;
        if (tabs[tab.ordinal()] != null) tabs[tab.ordinal()].tick();
        // Every third tick, one ambient particle rises from below the screen with a slowly cycling
        // hue. It lives 60 ticks.
        if (tickCount % 3 == 0) {
            int rgb = Mth.hsvToRgb(((tickCount * 0.01f) + rnd.nextFloat() * 0.15f) % 1f, 0.6f, 1f);
            spawn(rnd.nextInt(Math.max(1, width)), height + 2, (rnd.nextFloat() - 0.5f) * 0.4f, -(0.8f + rnd.nextFloat() * 1.2f), 0, 60, rgb, 2.0f);
        }

        if (spinning) {
            spinTick++;
            float k = Math.min(1f, spinTick / (float) SPIN_DURATION);
            // Reel index 0..16 follows ease-out cubic progress, so clicks come fast at first and
            // then slow down. At spinTick 10, k = 0.5 and 1 - 0.125 gives index 14. Click pitch
            // falls from 1.5 to 0.8 as k goes from 0 to 1.
            int sym = (int) (16 * (1f - (1f - k) * (1f - k) * (1f - k)));
            if (sym != lastSym) {
                lastSym = sym;
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.5f - 0.7f * k, 0.65f));
            }
            // The centre of the result slot. Sparks start on a 34 px ring around it and fly
            // outward.
            float sx = px + PANEL_W - 50 - SLOT / 2f, sy = py + 60 + SLOT / 2f;
            double a = rnd.nextDouble() * Math.PI * 2;
            spawn(sx + (float) Math.cos(a) * 34, sy + (float) Math.sin(a) * 34,
                (float) Math.cos(a) * 0.8f, (float) Math.sin(a) * 0.8f, 0, 8, Mth.hsvToRgb(rnd.nextFloat(), 0.7f, 1f), 2.0f);
            // The reel stops at its last frame. The outcome is applied only once the server has
            // answered.
            if (spinTick >= SPIN_DURATION) {
                if (pendingWon != null) finishSpin();
                else {
                    // Сервер молчит — ждём ответа, а после 100 тиков сбрасываем раунд.
                    spinTick = SPIN_DURATION;
                    if (++spinHold > 100) desync(Tr.t("No answer from the server. Winnings were paid out."));
                }
            }
        }
        if (lastResult != null && resultTick < RESULT_FADE_IN) resultTick++;

        // Walks backwards and removes dead particles by swapping in the last element. This keeps
        // removal O(1), but it does not preserve draw order.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.ox = p.x; p.oy = p.y;
            p.x += p.vx; p.y += p.vy; p.vy += p.gravity; p.vx *= 0.97f;
            if (--p.life <= 0) { particles.set(i, particles.get(particles.size() - 1)); particles.remove(particles.size() - 1); }
        }
        // When the countdown hits zero, the X tab reloads its stake from the current main hand.
        if (closeTimer > 0) {
            if (--closeTimer == 0) {
                resetXFromHand();
                updateButtons();
            }
        }
    }

    /**
     * Switching between item and coin stake is allowed only between rounds. In coin mode the stake
     * box gets focus with the cursor at the end.
     */
    private void toggleCoinMode() {
        newRoundIfOver();
        if (step > 0 || spinning || gameOver) return;
        coinMode = !coinMode;
        currentAmount = coinMode ? coinStake : originalItem.getCount();
        click(1.3f);
        updateButtons();
        if (coinMode) { setFocused(coinBox); coinBox.setFocused(true); coinBox.moveCursorToEnd(false); }
    }

    /**
     * Refuses to start while spinning or after the round has ended, and also at step 0 with no
     * valid stake. In coin mode the first step trims the stake to the current balance.
     */
    private void startSpin() {
        newRoundIfOver();
        if (spinning || gameOver) return;
        if (step == 0 && (coinMode ? (coinStake < 1 || coinStake > ClientCoins.get()) : originalItem.isEmpty())) { updateButtons(); return; }
        // Ставка в коинах не больше баланса.
        if (coinMode && step == 0) {
            coinStake = Math.min(coinStake, ClientCoins.get());
            currentAmount = coinStake;
        }
        lastSym = -1;
        spinning = true;
        spinTick = 0;
        resultTick = 0;
        lastResult = null;
        pendingWon = null;
        pendingAmount = 0;
        spinHold = 0;
        // The amount is 0 in item mode. The flag is true only for the first step, which tells the
        // server whether this request starts a round.
        ClientPacketDistributor.sendToServer(new RouletteSpinPayload(coinMode ? coinStake : 0, step == 0));
        updateButtons();
    }

    /** Прервать ролл ещё до прихода результата — раунд на сервере не начался. */
    private void abortSpin() {
        spinning = false;
        spinTick = 0;
        pendingWon = null;
        updateButtons();
    }

    /**
     * Answers that arrive after the spin was abandoned are ignored. Otherwise the answer is stored
     * here, and tick applies it once the reel has finished.
     */
    public void onRouletteStep(RouletteStepPayload p) {
        if (!spinning) return; // ответ на раунд, который мы бросили
        // A nonzero status before any step simply cancels the spin. After won steps, the client
        // and server are resynchronised instead.
        if (p.status() != 0) {
            if (step > 0) desync(Tr.t("The server has no active round. Starting over."));
            else abortSpin();
            return;
        }
        pendingAmount = p.amount();
        pendingWon = p.won();
    }

    /** Состояние разошлось с сервером — закрываем раунд через TAKE и начинаем заново. */
    private void desync(String why) {
        ClientPacketDistributor.sendToServer(new RouletteTakePayload());
        spinning = false;
        spinTick = 0;
        pendingWon = null;
        resetXFromHand();
        updateButtons();
        infoText = why;
    }

    /**
     * Applies the parked answer once the reel ends. If pendingWon is somehow null, the step is
     * treated as lost.
     */
    private void finishSpin() {
        spinning = false;
        spinTick = 0;
        resultTick = 0;
        float rx = px + PANEL_W - 50 - SLOT / 2f, ry = py + 60 + SLOT / 2f;
        boolean won = pendingWon != null && pendingWon;
        pendingWon = null;
        lastResult = won;
        sfx("reel_stop", 0.9f);
        if (won) {
            lastMult = MULTIPLIERS[step];
            lastMultStr = MULT_STR[step];
            // On a win the local multiplier is applied, then a positive server amount replaces it.
            // For example, a stake of 10 at x2 shows 20 unless the server reports its own figure.
            currentAmount *= lastMult;
            if (pendingAmount > 0) currentAmount = pendingAmount;
            if (!coinMode) {
                // In item mode the amount is split into what fits in the inventory and the coins
                // paid for the rest. A note is shown only when the coin part is positive.
                long[] sp = RouletteServer.split(originalItem.isEmpty() ? currentItem : originalItem, currentAmount);
                capNote = sp[1] > 0 ? Tr.t("Inventory fits %s, the rest pays %s coins",
                    ClientCoins.fmt(sp[0]), ClientCoins.fmt(sp[1])) : "";
            }
            playerWon = true;
            playSound("win" + (step + 1), 1.0f, WIN_SOUND_LAYERS);
            flash = 5; flashRgb = 0xFFDD66;
            burst(rx, ry, 25 + step * 4, WIN_COLORS, 3.2f + step * 0.3f, 0.12f);
            step++;
            // Winning the last step ends the round with a jackpot burst and reloads after 50
            // ticks. A loss, below, reloads after 30.
            if (step >= chances.length) {
                gameOver = true;
                settled = true;
                closeTimer = 50;
                burst(cx, cy, 90, JACKPOT_COLORS, 6.0f, 0.10f);
            }
        } else {
            currentAmount = 0;
            playerWon = false;
            gameOver = true;
            shake = 10; flash = 5; flashRgb = 0xFF2222;
            burst(rx, ry, 30, LOSE_COLORS, 3.0f, 0.15f);
            playSound("lose", 1.0f, 1);
            settled = true;
            closeTimer = 30;
        }
        updateButtons();
    }

    /**
     * Ends the round by taking the current amount. The server does the payout, and the screen
     * reloads after 25 ticks.
     */
    private void takeReward() {
        if (gameOver || spinning) return;
        gameOver = true;
        settled = true;
        ClientPacketDistributor.sendToServer(new RouletteTakePayload());
        flash = 5; flashRgb = 0x66FF99;
        burst(cx, cy, 60, TAKE_COLORS, 5.0f, 0.10f);
        closeTimer = 25;
        updateButtons();
    }

    /**
     * Plays one UI instance of the cached telmelio sound named by name, at pitch 1.0 and the fixed
     * 0.65 volume.
     */
    private void playSound(String name, float volume, int layers) {
        layers = 1;
        SoundEvent se = SOUNDS.computeIfAbsent(name,
            n -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("telmelio", n)));
        for (int layer = 0; layer < layers; layer++) Minecraft.getInstance().getSoundManager()
            .play(SimpleSoundInstance.forUI(se, 1.0f, 0.65f));
    }

    /**
     * Tabs can be switched, and the screen closed for real, only when no X round is running and no
     * tab reports busy. miniTick and onClose use the same test.
     */
    private boolean canSwitchTab() {
        if (spinning || (step > 0 && !gameOver)) return false;
        for (int i = 1; i < tabs.length; i++) if (tabs[i].busy()) return false;
        return true;
    }

    /**
     * YouTubeMode may redirect the target first. Leaving the cases tab calls leave. rebuildWidgets
     * re-runs init, so the new tab's widgets and panel height take effect.
     */
    private void setTab(Tab tab) {
        tab = ytTarget(tab);
        if (tab == this.tab || !canSwitchTab()) return;
        if (this.tab == Tab.CASES) cases.leave();
        this.tab = tab;
        picker.close();
        tabFade = 0; tabAnim = 0;
        revealActive(false);
        sfx("ui_tab", 0.8f);
        if (tab == Tab.X) resetXFromHand();
        else tabs[tab.ordinal()].enter();
        rebuildWidgets();
    }

    private boolean canPickX() {
        return !coinMode && step == 0 && !spinning && !gameOver;
    }

    /**
     * Snapshots the current main hand as the new stake and clears all round state. In coin mode
     * the amount shown is the coin stake instead of the item count.
     */
    private void resetXFromHand() {
        Minecraft mc = Minecraft.getInstance();
        ItemStack h = mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
        originalItem = h.copy();
        currentItem = h.copy();
        currentAmount = h.getCount();
        step = 0; gameOver = false; playerWon = false; settled = false; capNote = "";
        spinning = false; lastResult = null; lastMultStr = ""; resultTick = 0;
        if (coinMode) currentAmount = coinStake;
    }

    /**
     * Tabs that YouTubeMode does not allow are never hit, even if their layout rectangle is under
     * the mouse.
     */
    private boolean inTab(double mx, double my, int i) {
        if (!YouTubeMode.allowed(i)) return false;
        return mx >= px + TAB_X[i] && mx < px + TAB_X[i] + TAB_W[i] && my >= tabY(i) && my < tabY(i) + TAB_H;
    }

    /**
     * The layout is redone every frame, so label widths follow language changes. Tabs are
     * hot-highlighted only while switching is possible.
     */
    private void drawTabs(GuiGraphicsExtractor gfx, int mx, int my) {
        layoutTabs();
        boolean canSwitch = canSwitchTab();
        for (int i = 0; i < TAB_W.length; i++) {
            if (!YouTubeMode.allowed(i)) continue;
            boolean on = i == tab.ordinal();
            tabLift[i] = smooth(tabLift[i], on ? 1f : 0f, 16f);
            tabHot[i] = smooth(tabHot[i], !on && canSwitch && inTab(mx, my, i) ? 1f : 0f, 18f);
            int x = px + TAB_X[i], y = tabY(i), rgb = TAB_RGB[i];
            float lf = tabLift[i], ht = tabHot[i];
            // Brightness is scaled with mix. For example, the active tab with no hover uses 0.55
            // at the top and 0.30 at the bottom of its base colour.
            gfx.fillGradient(x, y, x + TAB_W[i], y + TAB_H,
                0xff000000 | mix(rgb, 0.22f + 0.33f * lf + 0.18f * ht), 0xff000000 | mix(rgb, 0.15f + 0.15f * lf));
            border(gfx, x, y, TAB_W[i], TAB_H, 1, 0xff000000 | mix(rgb, 0.6f + 0.6f * lf));
            // Label grey goes from 170 up to 255 for the active tab; hovering alone reaches at
            // most about 221.
            int g = 170 + Math.round(85 * Math.max(lf, ht * 0.6f));
            GuiTab.fitC(gfx, font, Tr.t(TAB_LABEL[i]), x + TAB_W[i] / 2, y + 6, TAB_W[i] - 4, 0xff000000 | (g << 16) | (g << 8) | g);
            // Красная точка на вкладке «Почта» — есть непрочитанное.
            if (i == Tab.MAIL.ordinal() && ClientExtra.unread > 0)
                gfx.fill(x + TAB_W[i] - 5, y + 2, x + TAB_W[i] - 2, y + 5, 0xFFFF4455);
        }
    }

    private float miniK() { return minT; }

    /**
     * minT goes from 0 (normal) to 1 (shrunk into the corner). minDir says which way the animation
     * is moving.
     */
    private int minDir; // -1 возвращается, 0 стоит, 1 уезжает
    private float minT;

    /** Свернуть колесо в угол — экран остаётся жить, серверный раунд не трогаем. */
    private void beginMinimize() {
        // Only one minimize animation runs at a time.
        if (minDir != 0) return;
        minDir = 1;
        sfx("ui_tab", 0.6f, 0.8f);
    }

    /** Экран свёрнут и должен пережить {@code setScreen(null)}. */
    private boolean keepAlive;

    /**
     * Advanced once per frame, and a full move takes 0.38 s. On reaching the corner, the screen
     * stores itself in the static field and sets keepAlive so removed() does not end the games,
     * then closes itself.
     */
    private void advanceMini() {
        if (minDir == 0) return;
        minT = Mth.clamp(minT + minDir * frameDt / 0.38f, 0f, 1f);
        if (minDir > 0 && minT >= 1f) {
            minDir = 0;
            keepAlive = true; // removed() не должен завершать игры
            minimized = this;
            miniDone = 0;
            minimizedAt = System.nanoTime();
            Minecraft.getInstance().gui.setScreen(null);
        } else if (minDir < 0 && minT <= 0f) {
            minDir = 0;
            minT = 0f;
        }
    }

    /**
     * Any drop in health of more than 0.01 while this screen is shown and something is busy
     * minimizes it, so the player sees the world.
     */
    private void watchHits() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        float hp = p.getHealth();
        if (lastHealth >= 0 && hp < lastHealth - 0.01f && minDir == 0
            && Minecraft.getInstance().gui.screen() == this && !canSwitchTab()) beginMinimize();
        lastHealth = hp;
    }

    @Override
    public void onClose() {
        if (minDir != 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (!forceClose && !canSwitchTab() && mc.player != null && mc.level != null) {
            beginMinimize(); // не прерываем раунд, а сворачиваем
            return;
        }
        super.onClose();
    }

    /**
     * On the X tab a skip is possible only once the server's answer has arrived. Other tabs decide
     * for themselves.
     */
    private boolean skippable() {
        if (tab == Tab.X) return spinning && pendingWon != null;
        return tabs[tab.ordinal()] != null && tabs[tab.ordinal()].skippable();
    }

    private void doSkip() {
        if (!skippable()) return;
        // The server is told first, then the X reel jumps to its end so the next tick finishes the
        // spin.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(9, 0, 0, 0, ""));
        if (tab == Tab.X) { if (spinning && pendingWon != null) spinTick = SPIN_DURATION; }
        else if (tabs[tab.ordinal()] != null) tabs[tab.ordinal()].skip();
    }

    /**
     * Routes a press through the overlays in priority order: mail modal, donate panel, minimize
     * animation, god panel, donate button, bank, item picker. Only after those come the stake
     * slot, SKIP, card dismiss, balance, tabs and the active tab. Each step that handles the press
     * returns true and stops the chain.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (mail.modalClick(mx, my, button)) return true;
        if (donate.isOpen()) { donate.panelClick(mx, my, button, width, height); return true; }
        if (minDir != 0) return true; // во время «полёта» экраном правит анимация
        if (button == 1 && god.click(mx, my)) return true;
        if (button == 1 && minT <= 0f && donate.click(mx, my, width, height)) return true;
        if (BankApp.open && bank.inside(mx, my)) {
            if (button == 1) bank.click(mx, my);
            return true;
        }
        if (picker.isOpen()) { picker.click(mx, my); return true; }
        // Clicking the stake square opens the picker for any item. After a choice, the stake is
        // re-read from the main hand.
        if (button == 1 && tab == Tab.X && canPickX()
            && mx >= px + 50 && mx < px + 50 + SLOT && my >= py + 60 && my < py + 60 + SLOT) {
            picker.open(s -> true, () -> { resetXFromHand(); updateButtons(); });
            return true;
        }
        if (button == 1 && skipBtn != null && skipBtn.visible && skipBtn.isMouseOver(mx, my)) {
            click(1.2f);
            doSkip();
            return true;
        }
        if (showCard) { showCard = false; sfx("ui_tab", 0.6f, 0.8f); return true; }
        // balX1 > balX0 guards against the zero hit box that exists before drawBalance has run.
        if (button == 1 && mx >= balX0 && mx < balX1 && my >= balY0 && my < balY1 && balX1 > balX0) {
            bank.show();
            sfx("ui_pop", 0.8f, 1.1f);
            return true;
        }
        if (button == 1 && inTabRow(mx, my) && (mx < px + TAB_AREA_X || mx >= px + TAB_AREA_X + TAB_AREA_W)) {
            if (mx < px + TAB_AREA_X && moreLeft()) { scrollTabs(-130); sfx("ui_hover", 0.5f, 1.2f); }
            else if (mx >= px + TAB_AREA_X + TAB_AREA_W && moreRight()) { scrollTabs(130); sfx("ui_hover", 0.5f, 1.2f); }
            return true;
        }
        if (button == 1) {
            // A tab rectangle wins over the active tab's own click handling.
            for (int i = 0; i < TAB_X.length; i++) if (inTab(mx, my, i)) { setTab(Tab.values()[i]); return true; }
            if (tabs[tab.ordinal()] != null && tabs[tab.ordinal()].click(mx, my)) return true;
        }
        if (button == 3 && tabs[tab.ordinal()] != null && tabs[tab.ordinal()].clickButton(mx, my, 3)) return true;
        return super.mouseClicked(InputCompat.mouse(mx, my, button), false);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Overlays take the wheel first. Over a tab row the wheel is consumed even though
        // scrolling there has no visible effect.
        if (mail.modalScroll(mx, my)) return true;
        if (donate.isOpen()) { donate.panelScroll(scrollY); return true; }
        if (picker.isOpen()) return true;
        if (BankApp.open && bank.inside(mx, my)) { bank.scroll(scrollY); return true; }
        if (inTabRow(mx, my)) { scrollTabs(-(float) Math.signum(scrollY) * 70); return true; }
        if (tabs[tab.ordinal()] != null && tabs[tab.ordinal()].scroll(mx, my, scrollY)) return true;
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /**
     * A bank drag owns the mouse until release. Otherwise the active tab may take a positional
     * drag or a vertical one.
     */
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (mail.modalDrag(mx, my, button)) return true;
        if (BankApp.drag) { bank.drag(mx, my); return true; }
        if (tabs[tab.ordinal()] != null && (tabs[tab.ordinal()].dragAt(mx, my, button)
            || tabs[tab.ordinal()].drag(my))) return true;
        return super.mouseDragged(InputCompat.mouse(mx, my, button), dx, dy);
    }

    /**
     * Upgrade, sell and mail are told about every release, whatever tab is active, so a drag they
     * started ends cleanly.
     */
    public boolean mouseReleased(double mx, double my, int button) {
        if (mail.modalRelease()) return true;
        if (BankApp.drag) { bank.release(width, height); return true; }
        upgrade.release();
        sell.release();
        mail.release();
        return super.mouseReleased(InputCompat.mouse(mx, my, button));
    }

    /**
     * Server results are routed straight to the tab that owns them, even when it is not the active
     * tab.
     */
    public void onCaseResult(CaseResultPayload p) { cases.onResult(p); }

    public void onDoubleResult(DoubleResultPayload p) { cases.onDouble(p); }

    public void onRocketState(RocketStatePayload p) { rocket.onState(p); }

    public void onCreditState(CreditStatePayload p) { credit.onState(p); }

    public void onCasinoResult(CasinoResultPayload p) { casino.onResult(p); }

    public void onAdState(AdStatePayload p) { ads.onState(); }

    public void onShopState(ShopStatePayload p) { shop.onState(p); }

    public void onContractResult(ContractResultPayload p) { contract.onResult(p); }

    public void onDuelBoard(DuelBoardPayload p) { duel.onBoard(p); }

    public void onDuelResult(DuelResultPayload p) { duel.onResult(p); }

    /**
     * Shared effects for tabs. Shake keeps the larger of the current and requested ticks, so a
     * weaker effect does not cut a stronger one short.
     */
    void slotFx(int rgb, int shakeTicks) {
        flash = 5; flashRgb = rgb;
        shake = Math.max(shake, shakeTicks);
        burst(cx, cy, 50, JACKPOT_COLORS, 4.5f, 0.1f);
    }

    void fxBurst(float x, float y, int count, int[] colors, float speed, float gravity) { burst(x, y, count, colors, speed, gravity); }

    void fxSpawn(float x, float y, float vx, float vy, float g, int life, int rgb, float size) { spawn(x, y, vx, vy, g, life, rgb, size); }

    void fxFlash(int rgb, int shakeTicks) {
        flash = 5; flashRgb = rgb;
        shake = Math.max(shake, shakeTicks);
    }

    /**
     * Sound helpers for tabs. sfx and vsfx pass the caller's pitch with a fixed 0.65 volume; click
     * is the vanilla button sound at a given pitch.
     */
    void vsfx(SoundEvent ev, float volume, float pitch) { Minecraft.getInstance().getSoundManager()
        .play(SimpleSoundInstance.forUI(ev, pitch, 0.65f)); }

    void sfx(String name, float volume) { playSound(name, volume, 1); }

    void sfx(String name, float volume, float pitch) {
        SoundEvent se = SOUNDS.computeIfAbsent(name,
            n -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("telmelio", n)));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(se, pitch, 0.65f));
    }

    /**
     * Stops every playing instance of the named telmelio sound, in any category.
     */
    void stopSfx(String name) {
        Minecraft.getInstance().getSoundManager().stop(Identifier.fromNamespaceAndPath("telmelio", name), null);
    }

    /**
     * More tiers mean more particles: tier 2 gives 60 on a win. A loss is a short shake with a
     * small grey-red burst.
     */
    void contractFx(boolean win, int tier, int rgb, float x, float y) {
        if (win) {
            playSound("contract_win", 1.0f, 1);
            flash = 5; flashRgb = rgb;
            burst(x, y, 30 + tier * 15, new int[]{rgb, 0xFFFFFF, 0xFFD700}, 3.5f, 0.12f);
        } else {
            playSound("contract_lose", 1.0f, 1);
            shake = 6;
            burst(x, y, 14, LOSE_COLORS, 2.5f, 0.15f);
        }
    }

    /** Облачко «пуф»: серые клубы и искры. */
    void deathPoof(float x, float y) {
        // 26 grey puffs spread over a 20 x 30 area drift upward with slight negative gravity, then
        // a small orange-white spark burst follows.
        for (int i = 0; i < 26; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float sp = 0.6f + rnd.nextFloat() * 1.8f;
            int g = 200 + rnd.nextInt(55);
            spawn(x + (rnd.nextFloat() - 0.5f) * 20, y + (rnd.nextFloat() - 0.5f) * 30,
                (float) Math.cos(a) * sp, (float) Math.sin(a) * sp - 0.6f, -0.01f,
                16 + rnd.nextInt(14), (g << 16) | (g << 8) | g, 4.0f + rnd.nextFloat() * 4.0f);
        }
        burst(x, y, 12, new int[]{0xFFAA00, 0xFFFFFF}, 2.5f, 0.05f);
        sfx("duel_click", 0.6f);
    }

    /** Вспышка дуэли: тряска экрана и салют. */
    void duelHit(boolean playerWon, float x, float y) {
        shake = 14;
        flash = 5; flashRgb = 0xFFEEAA;
        burst(x, y, 40, new int[]{0xFF2222, 0xAA0000, 0xFFAA00}, 4.0f, 0.15f);
        playSound(playerWon ? "duel_win" : "duel_lose", 1.0f, 1);
        if (playerWon) burst(cx, cy, 60, JACKPOT_COLORS, 5.0f, 0.1f);
    }

    public void onSellResult(int coins) { sell.onResult(coins); }

    /**
     * Steps the scale down until the scaled window is at least 424 x 332: from a whole number it
     * drops 0.5, from a half step it floors. A 1280x720 window at scale 4 goes 4, 3.5, 3, 2.5 and
     * stops at 2 (640x360). The result is truncated to an int before it is set.
     */
    private void fitScale() {
        Window w = Minecraft.getInstance().getWindow();
        double s = defaultScale();
        while (s > 1 && (w.getWidth() / s < FIT_W || w.getHeight() / s < FIT_H)) s = s == Math.floor(s) ? s - 0.5 : Math.floor(s);
        s = Math.max(1, s);
        if (s != w.getGuiScale()) w.setGuiScale((int) s);
        width = w.getGuiScaledWidth();
        height = w.getGuiScaledHeight();
    }

    /**
     * Puts back the player's own GUI scale, which fitScale may have lowered.
     */
    private static void restoreScale() {
        Window w = Minecraft.getInstance().getWindow();
        double d = defaultScale();
        if (w.getGuiScale() != d) w.setGuiScale((int) d);
    }

    private boolean manualTextOwner;


    @Override
    public void removed() {
        Minecraft.getInstance().onTextInputFocusChange(this, false);
        manualTextOwner = false;

        restoreScale();
        DonateClient.panelOpen = false;
        // Свёрнутый экран продолжает жить — игры не завершаем.
        if (keepAlive) { keepAlive = false; super.removed(); return; }
        cases.leave();
        duel.closePlayers();
        // Real closes release coins and send FlushPayload, the same as the end of miniTick.
        ClientCoins.release();
        ClientPacketDistributor.sendToServer(new FlushPayload());
        super.removed();
    }

    static void coinIcon(GuiGraphicsExtractor gfx, int x, int y, int size) {
        GuiCompat.blit(gfx, COIN_TEX, x, y, size, size, 0, 0, 16, 16, 16, 16);
    }

    /**
     * Reveal sound names stop at case_reveal_4. Tier 3 and above adds a jackpot burst across the
     * screen.
     */
    void caseFx(int tier, int rgb, float x, float y) {
        playSound("case_reveal_" + Math.min(4, tier), 1.0f, 1);
        flash = 5; flashRgb = rgb;
        burst(x, y, 24 + tier * 18, new int[]{rgb, 0xFFFFFF, 0xFFD700}, 3.0f + tier * 0.8f, 0.12f);
        if (tier >= 3) burst(cx, cy, 40 + tier * 15, JACKPOT_COLORS, 6.0f, 0.10f);
    }

    void sellFx(int coins) {
        playSound("sell_coins", 1.0f, 1);
        // The burst near the balance grows with the payout: 300 coins give 8 + 15 = 23 particles,
        // and from 640 coins on it is capped at 40.
        burst(px + PANEL_W - 40, py + 14, Math.min(40, 8 + coins / 20), new int[]{0xFFD700, 0xFFAA00, 0xFFFFFF}, 3.0f, 0.12f);
    }

    public void onUpgradeResult(int status, float roll, float chance) { upgrade.onResult(status, roll, chance); }

    void focusWidget(GuiEventListener w) { setFocused(w); }

    void click(float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.65f));
    }

    /**
     * Visual effects only; the sound index is not used here. From tier 3, a win adds a jackpot
     * burst at the screen centre.
     */
    void upgradeFx(boolean win, int soundIdx, int rgb, int tier) {
        float x = px + PANEL_W - 50, y = py + 76;
        if (win) {
            flash = 5; flashRgb = rgb;
            burst(x, y, 20 + tier * 18, new int[]{rgb, 0xFFFFFF, 0xFFD700}, 3.0f + tier * 0.8f, 0.12f);
            if (tier >= 3) burst(cx, cy, 40 + tier * 15, JACKPOT_COLORS, 6.0f, 0.10f);
        } else {
            shake = 10; flash = 5; flashRgb = 0xFF2222;
            burst(x, y, 30, LOSE_COLORS, 3.0f, 0.15f);
        }
    }

    /**
     * Left empty because extractRenderState draws its own darkened background that fades with
     * opening and minimizing.
     */
    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float pt) {
        long t0 = System.nanoTime();
        // Frame time comes from the wall clock and is capped at 0.1 s, so a stall does not make
        // animations jump.
        frameDt = lastRenderNs == 0 ? 0.016f : Math.min(0.1f, (t0 - lastRenderNs) / 1e9f);
        lastRenderNs = t0;
        // The partial tick is rebuilt from the time since the last tick (50 ms per tick) rather
        // than taken from the caller. This keeps it in step with lastTickNs, including while
        // minimized.
        pt = Mth.clamp((t0 - lastTickNs) / 50_000_000f, 0f, 1f);
        float t = tickCount + pt;

        // Opening progress from 0 to 1 over 8 ticks. It drives the scale-in, the cover fade, and
        // whether the tooltip and donate panel are active.
        float o = Math.min(1f, (openTick + pt) / OPEN_TICKS);

        // Во время минимизации фон тает, а панель уезжает в левый верхний угол.
        float bgk = o * (1f - miniK());
        gfx.fillGradient(0, 0, width, height, (int) (bgk * 192) << 24 | 0x040410, (int) (bgk * 208) << 24 | 0x120626);
        advanceMini();
        // Scale eases from 0.92 to 1 with ease-out cubic; at o = 0.5 it is 0.92 + 0.08 * 0.875 =
        // 0.99. The shake adds random jitter of up to ±0.4 px per remaining shake tick.
        float sc = 0.92f + 0.08f * (1f - (1f - o) * (1f - o) * (1f - o));
        float shX = shake > 0 ? (rnd.nextFloat() - 0.5f) * shake * 0.8f : 0;
        float shY = shake > 0 ? (rnd.nextFloat() - 0.5f) * shake * 0.8f : 0;

        // Scales around the screen centre, then optionally shrinks the panel toward the corner.
        // Everything up to popMatrix moves together.
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, cx + shX, cy + shY, 0);
        gfx.pose().scale(sc, sc);
        GuiCompat.translate(gfx, -cx, -cy, 0);
        float mk = miniK();
        if (mk > 0f) {
            // With smoothstep e, the panel origin slides from (px, py) to (6, 6) and shrinks to
            // 0.16. The scale is applied around px, py, so the panel's corner tracks the moving
            // origin.
            float e = mk * mk * (3f - 2f * mk); // smoothstep
            float s2 = 1f + (MINI_SCALE - 1f) * e;
            GuiCompat.translate(gfx, px + (MINI_X - px) * e, py + (MINI_Y - py) * e, 0);
            gfx.pose().scale(s2, s2);
            GuiCompat.translate(gfx, -px, -py, 0);
        }

        drawPanel(gfx, t);
        drawTabs(gfx, mouseX, mouseY);
        drawTitle(gfx, t);
        if (tab == Tab.X) {
            int slotY = py + 60;
            drawStakeSlot(gfx, px + 50, slotY, t);
            drawArrow(gfx, cx, slotY + SLOT / 2, t);
            drawResultSlot(gfx, px + PANEL_W - 50 - SLOT, slotY, t, pt);
            drawProgress(gfx, t);
            drawInfo(gfx, t);
        } else {
            tabs[tab.ordinal()].render(gfx, mouseX, mouseY, t, pt);
        }
        drawBalance(gfx, t);
        // While SKIP shows, any visible widget overlapping it is hidden just for this draw and
        // restored right after, so SKIP is drawn alone in that spot.
        skipBtn.visible = skippable();
        // Виджеты под кнопкой SKIP на время отрисовки прячем.
        List<AbstractWidget> underSkip = new ArrayList<>();
        if (skipBtn.visible) for (var ch : children())
            if (ch instanceof AbstractWidget w && w != skipBtn && w.visible
                && w.getX() < skipBtn.getX() + skipBtn.getWidth()
                && w.getX() + w.getWidth() > skipBtn.getX()
                && w.getY() < skipBtn.getY() + skipBtn.getHeight()
                && w.getY() + w.getHeight() > skipBtn.getY()) {
                w.visible = false; underSkip.add(w);
            }
        quitButton.visible = tabs[tab.ordinal()] == null || !tabs[tab.ordinal()].hideQuit();
        super.extractRenderState(gfx, mouseX, mouseY, pt);
        if (skipBtn.visible) skipBtn.extractRenderState(gfx, mouseX, mouseY, pt);
        for (var w : underSkip) w.visible = true;
        if (tabs[tab.ordinal()] != null) tabs[tab.ordinal()].renderTop(gfx, mouseX, mouseY, t, pt);
        // After a tab switch, a panel-coloured overlay fades over 0.28 s. It is drawn only once
        // the panel has fully opened.
        if (tabAnim < 1f) {
            tabAnim = Math.min(1f, tabAnim + frameDt / 0.28f);
            float k = tabAnim * tabAnim * (3f - 2f * tabAnim);
            int a = (int) (230 * (1f - k) * (1f - k));
            if (a > 0 && o >= 1f) gfx.fill(px, py, px + PANEL_W, py + panelH(), a << 24 | 0x0b0f2e);
        }
        // While opening, a dark cover over the panel and both tab rows fades out with smoothstep.
        if (o < 1f) {
            float k = o * o * (3f - 2f * o);
            int a = (int) (250 * (1f - k));
            if (a > 0) gfx.fill(px - 2, py - TAB_H - 2, px + PANEL_W + 2, py + panelH() + TAB_H + 2, a << 24 | 0x040410);
        }
        gfx.pose().popMatrix();

        // The card, bank, donate panel and god panel each get a new stratum and a larger z, so
        // they stack above everything drawn before them.
        cardT = smooth(cardT, showCard ? 1f : 0f, 14f);
        if (cardT > 0.01f) {
            gfx.nextStratum();
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, 0, 0, 900);
            drawCard(gfx);
            gfx.nextStratum();
            gfx.pose().popMatrix();
        }
        if (bank.anim(o) > 0.005f) {
            gfx.nextStratum();
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, 0, 0, 920);
            bank.render(gfx, font, mouseX, mouseY, width, height, t);
            gfx.nextStratum();
            gfx.pose().popMatrix();
        }
        gfx.nextStratum();
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, 0, 0, 940);
        donate.render(gfx, this, font, mouseX, mouseY, width, height, t, o >= 0.6f && minT <= 0f && minDir == 0);
        gfx.nextStratum();
        gfx.pose().popMatrix();

        DonateToast.render(gfx);

        // The tooltip is shown only when no overlay covers the mouse. Its sources are tried in
        // order: the stake slot, the active tab, then the balance.
        if (o >= 1f && !donate.isOpen() && !picker.isOpen()
            && !(BankApp.open && bank.inside(mouseX, mouseY)) && !BankApp.drag) {
            List<Component> tip = tab == Tab.X && canPickX()
                    && mouseX >= px + 50 && mouseX < px + 50 + SLOT
                    && mouseY >= py + 60 && mouseY < py + 60 + SLOT
                    ? List.of(Tr.c("Click to choose an item from your inventory")
                        .withStyle(s -> s.withColor(0xCC99FF))) : null;
            if (tip == null) tip = tabs[tab.ordinal()] != null
                ? tabs[tab.ordinal()].tooltip(mouseX, mouseY) : null;
            if (tip == null && !showCard && mouseX >= balX0 && mouseX < balX1
                && mouseY >= balY0 && mouseY < balY1) {
                long ses = ClientCoins.session();
                tip = List.of(
                    Tr.c("Balance: %s", ClientCoins.fmt(ClientCoins.get())).withStyle(s -> s.withColor(0xFFD84A)),
                    Tr.c("This session: %s", (ses >= 0 ? "+" : "") + ClientCoins.fmt(ses))
                        .withStyle(s -> s.withColor(ses >= 0 ? 0x66FF99 : 0xFF7777)),
                    Tr.c("Click: open the bank app").withStyle(s -> s.withColor(0x9999CC)));
            }
            if (tip != null) {
                int maxW = Math.max(120, Math.min(260, width - 24));
                List<FormattedCharSequence> lines = new ArrayList<>();
                for (Component c : tip) lines.addAll(font.split(c, maxW));
                int tw = 0;
                for (var l : lines) tw = Math.max(tw, font.width(l));
                // Не даём подсказке вылезти за правый край.
                int tx = mouseX + 12 + tw + 6 > width ? Math.max(0, mouseX - tw - 18) : mouseX;
                int th = lines.size() * 10 + 8;
                int ty = Math.max(4, Math.min(mouseY, height - th - 4));
                gfx.setTooltipForNextFrame(font, lines, tx, ty);
            }
        }

        picker.render(gfx, mouseX, mouseY);

        drawParticles(gfx, pt);
        if (flash > 0) {
            float fl = Math.max(0, flash - pt) / 5f;
            gfx.fill(0, 0, width, height, (int) (fl * 80) << 24 | flashRgb);
        }

        // Running averages of UI draw time and FPS for the perf overlay that keyCode 65 toggles.
        float ms = (System.nanoTime() - t0) / 1e6f;
        uiMs += (ms - uiMs) * 0.05f;
        fpsAvg += (Minecraft.getInstance().getFps() - fpsAvg) * 0.1f;
        // Панель GodPanel — поверх всего.
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, 0, 0, 950);
        god.render(gfx, font, mouseX, mouseY);
        gfx.pose().popMatrix();
        if (showPerf) {
            String perf = String.format(Locale.ROOT, Tr.t("FPS %.0f | UI %.2f ms | particles %d"), fpsAvg, uiMs, particles.size());
            gfx.fill(2, 2, 6 + font.width(perf), 14, 0xAA000000);
            gfx.text(font, perf, 4, 4, 0xFF55FF88, false);
        }
    }

    /**
     * Does nothing until the fade reaches alpha 12. The card slides up 24 px as it fades in and
     * shows GodClient's card number and code with the player's name and balance.
     */
    private void drawCard(GuiGraphicsExtractor gfx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int a = Mth.clamp((int) (255 * cardT), 0, 255);
        if (a < 12) return;
        gfx.fill(0, 0, width, height, (int) (190 * cardT) << 24);
        int cw = 220, ch = 130, x = width / 2 - cw / 2, y = height / 2 - ch / 2 + (int) ((1f - cardT) * 24);
        gfx.fillGradient(x, y, x + cw, y + ch, a << 24 | 0x2b3fa8, a << 24 | 0x6a2ba8);
        border(gfx, x, y, cw, ch, 2, a << 24 | 0xffd84a);
        gfx.fill(x + 14, y + 22, x + 40, y + 42, a << 24 | 0xe0b84a);
        gfx.fill(x + 14, y + 31, x + 40, y + 33, a << 24 | 0x8a6a1a);
        gfx.fill(x + 26, y + 22, x + 28, y + 42, a << 24 | 0x8a6a1a);
        gfx.text(font, Tr.t("TELMELIO BANK"), x + cw - 14 - font.width(Tr.t("TELMELIO BANK")), y + 10, a << 24 | 0xffd84a, true);
        String num = GodClient.cardNum;
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, x + 14, y + 56, 0);
        gfx.pose().scale(1.7f, 1.7f);
        gfx.text(font, num, 0, 0, a << 24 | 0xffffff, true);
        gfx.pose().popMatrix();
        gfx.text(font, Tr.t("CODE"), x + 14, y + 84, a << 24 | 0xaab4e8, false);
        gfx.text(font, GodClient.cardCode, x + 14, y + 95, a << 24 | 0xffffff, true);
        gfx.text(font, mc.player.getName().getString().toUpperCase(), x + 14, y + ch - 16, a << 24 | 0xffffff, false);
        String bal = ClientCoins.fmt(ClientCoins.get());
        gfx.text(font, bal, x + cw - 14 - font.width(bal), y + ch - 16, a << 24 | 0xffd84a, true);
        String warn = Tr.t("Never tell anyone your card number or code!");
        int ww = font.width(warn) / 2 + 6;
        gfx.fill(width / 2 - ww, y + ch + 4, width / 2 + ww, y + ch + 19, a * 220 / 255 << 24 | 0x140c1e);
        gfx.centeredText(font, warn, width / 2, y + ch + 8, a << 24 | 0xff8888);
    }

    /**
     * Rolls the displayed balance toward the real one. Each frame covers 1 - e^(-8dt) of the gap
     * plus a 0.01 nudge, and it snaps once within 1. A 1,000-coin gain moves about 120 on the
     * first 60 FPS frame. The box bounds saved here are the hit area used by mouseClicked and the
     * tooltip.
     */
    private void drawBalance(GuiGraphicsExtractor gfx, float t) {
        long target = ClientCoins.get();
        float dt = frameDt;
        if (shownBal < 0) shownBal = target;
        double diff = target - shownBal;
        if (Math.abs(diff) < 1) shownBal = target;
        else shownBal += diff * (1 - Math.exp(-dt * 8.0)) + Math.signum(diff) * 0.01;
        boolean moving = Math.round(shownBal) != target;
        if (moving && !balMoving) sfx(diff > 0 ? "coin_up" : "coin_down", 0.45f);
        balMoving = moving;
        int col = !moving ? 0xFFFFD84A : diff > 0 ? 0xFF66FF99 : 0xFFFF7777;
        String txt = ClientCoins.fmt(Math.round(shownBal));
        int w = font.width(txt), x = px + PANEL_W - 12 - w, y = py + 9;
        gfx.fill(x - 20, y - 4, px + PANEL_W - 6, y + 13, 0x88000000);
        balX0 = x - 20; balX1 = px + PANEL_W - 6; balY0 = y - 4; balY1 = y + 13;
        coinIcon(gfx, x - 16, y - 2, 12);
        gfx.text(font, txt, x, y + 1, col, true);

    }

    /**
     * Each particle is drawn between its previous and current position by the partial tick, and
     * its alpha falls with remaining life.
     */
    private void drawParticles(GuiGraphicsExtractor gfx, float pt) {
        if (particles.isEmpty()) return;
        GuiCompat.managed(gfx, () -> {
            int n = particles.size();
            for (int i = 0; i < n; i++) {
                Particle p = particles.get(i);
                int a = Mth.clamp((int) (255 * p.life / (float) p.max), 0, 255);
                int sz = Math.max(1, (int) p.size);
                int x = (int) (p.ox + (p.x - p.ox) * pt);
                int y = (int) (p.oy + (p.y - p.oy) * pt);
                gfx.fill(x, y, x + sz, y + sz, a << 24 | p.rgb);
            }
        });
    }

    private static class Particle { float x, y, ox, oy, vx, vy, gravity, size; int life, max, rgb; }

    /**
     * Background gradient, a hue-cycling pulsing glow and border, white corner brackets, and a
     * shine stripe that crosses the panel every 80 ticks (560 px at 7 px per tick).
     */
    private void drawPanel(GuiGraphicsExtractor gfx, float t) {
        GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(px, py, px + PANEL_W, py + panelH(), 0xF00B0F2E, 0xF01C0F38);
            int rgb = Mth.hsvToRgb((t * 0.012f) % 1f, 0.75f, 1f);
            drawGlow(gfx, px, py, PANEL_W, panelH(), rgb, 0.7f + 0.3f * Mth.sin(t * 0.2f));
            border(gfx, px, py, PANEL_W, panelH(), 2, 0xff000000 | rgb);
            // Белые уголки панели.
            int c = 0xFFFFFFFF, L = 14;
            gfx.fill(px - 3, py - 3, px + L, py - 1, c);
            gfx.fill(px - 3, py - 3, px - 1, py + L, c);
            gfx.fill(px + PANEL_W - L, py - 3, px + PANEL_W + 3, py - 1, c);
            gfx.fill(px + PANEL_W + 1, py - 3, px + PANEL_W + 3, py + L, c);
            gfx.fill(px - 3, py + panelH() + 1, px + L, py + panelH() + 3, c);
            gfx.fill(px - 3, py + panelH() - L, px - 1, py + panelH() + 3, c);
            gfx.fill(px + PANEL_W - L, py + panelH() + 1, px + PANEL_W + 3, py + panelH() + 3, c);
            gfx.fill(px + PANEL_W + 1, py + panelH() - L, px + PANEL_W + 3, py + panelH() + 3, c);
            // Бегущий по панели блик.
            int sx = px - 60 + (int) ((t * 7f) % 560f);
            shine(gfx, sx, sx + 14, py, py + panelH(), px, px + PANEL_W, 0xFFFFFF, 0x1CFFFFFF);
            shine(gfx, sx + 14, sx + 28, py, py + panelH(), px, px + PANEL_W, 0x1CFFFFFF, 0xFFFFFF);
        });
    }

    /** Полоса блика с горизонтальным градиентом, обрезанная по краям панели. */
    private static void shine(GuiGraphicsExtractor gfx, int x0, int x1, int y0, int y1,
                              int minX, int maxX, int c0, int c1) {
        int a = Math.max(x0, minX), b = Math.min(x1, maxX);
        if (a >= b) return;
        float ka = (a - x0) / (float) Math.max(1, x1 - x0), kb = (b - x0) / (float) Math.max(1, x1 - x0);
        hGradient(gfx, a, y0, b, y1, lerp(c0, c1, ka), lerp(c0, c1, kb));
    }

    /**
     * A quad with left and right corner colours, giving the horizontal gradient that fillGradient
     * does not provide.
     */
    static void hGradient(GuiGraphicsExtractor gfx, int x0, int y0, int x1, int y1, int cLeft, int cRight) {
        GuiCompat.quad(gfx, new float[]{x0, y0, x0, y1, x1, y1, x1, y0}, new int[]{cLeft, cLeft, cRight, cRight});
    }

    /**
     * Title letters are drawn at 1.7x scale, centred on the measured total width. Each letter bobs
     * up to 1 px and takes a shifted hue.
     */
    private void drawTitle(GuiGraphicsExtractor gfx, float t) {
        int ti = tab.ordinal();
        String[] chars = TITLE_CHARS[ti]; int[] w = titleW[ti]; int total = titleTotalW[ti];
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, cx, py + 14, 0);
        gfx.pose().scale(1.7f, 1.7f);
        GuiCompat.managed(gfx, () -> {
            int x = -total / 2;
            for (int i = 0; i < chars.length; i++) {
                int wave = (int) (Mth.sin(t * 0.25f + i * 0.5f) * 1.5f);
                int rgb = Mth.hsvToRgb(((t * 0.02f) + i * 0.05f) % 1f, 0.6f, 1f);
                gfx.text(font, chars[i], x, wave, 0xff000000 | rgb, true);
                x += w[i];
            }
        });
        gfx.pose().popMatrix();
    }

    private void drawStakeSlot(GuiGraphicsExtractor gfx, int x, int y, float t) {
        GuiCompat.managed(gfx, () -> {
        gfx.fillGradient(x, y, x + SLOT, y + SLOT, 0xFF1A1A4A, 0xFF2F2A70);
        drawGlow(gfx, x, y, SLOT, SLOT, 0xAA55FF, 0.6f + 0.4f * Mth.sin(t * 0.15f));
        border(gfx, x, y, SLOT, SLOT, 2, 0xFFAA55FF);
        });
        gfx.centeredText(font, Tr.t("STAKE"), x + SLOT / 2, y - 11, 0xFFCC99FF);
        // A coin stake bobs the coin icon, an item stake bobs the item at 2x, and a zero or empty
        // stake shows a red cross.
        if (coinMode && currentAmount > 0) {
            coinIcon(gfx, x + SLOT / 4, y + SLOT / 4 + (int) (Mth.sin(t * 0.18f) * 2.5f), 32);
            if (!stakeText.isEmpty())
                gfx.text(font, stakeText, x + SLOT - font.width(stakeText) - 3, y + SLOT - 11, 0xFFFFDD44, true);

        } else if (!currentItem.isEmpty() && currentAmount > 0) {
            float bob = Mth.sin(t * 0.18f) * 2.5f;
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, x + SLOT / 4, y + SLOT / 4 + bob, 0);
            gfx.pose().scale(2.0f, 2.0f);
            gfx.item(currentItem, 0, 0);
            gfx.pose().popMatrix();
            if (!stakeText.isEmpty())
                gfx.text(font, stakeText, x + SLOT - font.width(stakeText) - 3, y + SLOT - 11, 0xFFFFDD44, true);

        } else {
            gfx.centeredText(font, "✗", x + SLOT / 2, y + SLOT / 2 - 4, 0xFFFF4444);
        }
    }

    /**
     * Three chevrons light up in a travelling wave. Below them is the next step's multiplier while
     * a round is running.
     */
    private void drawArrow(GuiGraphicsExtractor gfx, int x, int y, float t) {
        for (int i = 0; i < 3; i++) {
            float bright = 0.4f + 0.6f * Math.max(0, Mth.sin(t * 0.35f - i * 0.6f));
            gfx.centeredText(font, "»", x - 14 + i * 14, y - 4,
                0xff000000 | Mth.hsvToRgb(0.12f, 0.9f, bright));
        }
        if (!arrowText.isEmpty()) gfx.centeredText(font, arrowText, x, y + 10, 0xFF55FFAA);
    }

    private void drawResultSlot(GuiGraphicsExtractor gfx, int x, int y, float t, float pt) {
        gfx.fillGradient(x, y, x + SLOT, y + SLOT, 0xFF1A1A4A, 0xFF2F2A70);
        gfx.centeredText(font, Tr.t("RESULT"), x + SLOT / 2, y - 11, 0xFF99DDFF);
        int mx = x + SLOT / 2, my = y + SLOT / 2;

        // The reel shows three rows around position r = 16 * eased progress, scrolling by frac *
        // 26 px and clipped to the slot. Rows fade with distance from the centre, to no less than
        // 20 % opacity.
        if (spinning) {
            float k = Math.min(1f, (spinTick + pt) / SPIN_DURATION);
            float eased = 1f - (1f - k) * (1f - k) * (1f - k);
            float r = 16 * eased;
            int base = (int) Math.floor(r);
            float frac = r - base;
            gfx.enableScissor(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1);
            for (int k2 = -1; k2 <= 1; k2++) {
                int ri = base - k2;
                // land is 1 only when a loss is known. Rows 14, 15 and 17 show the other symbol,
                // so the final row 16, centred when k = 1, shows the outcome.
                int land = pendingWon != null && !pendingWon ? 1 : 0;
                int idx = Math.floorMod(ri, 2);
                // Последние символы ленты подводят к итогу спина.
                if (ri >= 14) idx = ri == 16 ? land : 1 - land;
                float yy = my + (k2 + frac) * 26;
                float dist = Math.abs(yy - my) / 40f;
                float a2 = Mth.clamp(1f - dist, 0.2f, 1f);
                gfx.pose().pushMatrix();
                GuiCompat.translate(gfx, mx, yy - 8, 0);
                gfx.pose().scale(2.0f, 2.0f);
                gfx.centeredText(font, REEL_SYMBOLS[idx], 0, 0, (int) (a2 * 255) << 24 | REEL_COLORS[idx]);
                gfx.pose().popMatrix();
            }
            gfx.disableScissor();
            int col = tickCount / 2 % 2 == 0 ? 0xFFFFCC00 : 0xFFFF6600;
            // The bar under the slot fills as spinTick goes to 20, while eight dots orbit at 42
            // px.
            int bw = (int) (SLOT * (spinTick + pt) / (float) SPIN_DURATION);
            GuiCompat.managed(gfx, () -> {
            drawGlow(gfx, x, y, SLOT, SLOT, col & 0xffffff, 1f);
            border(gfx, x, y, SLOT, SLOT, 2, col);
            for (int i = 0; i < 8; i++) {
                double a3 = (spinTick + pt) * 0.7 + i * Math.PI / 4;
                int ox2 = mx + (int) (Math.cos(a3) * 42), oy2 = my + (int) (Math.sin(a3) * 42);
                gfx.fill(ox2 - 1, oy2 - 1, ox2 + 2, oy2 + 2, 0xFFFFFFFF);
            }
            gfx.fill(x, y + SLOT + 4, x + Math.min(SLOT, bw), y + SLOT + 6, 0xFFFFCC00);
            });
        } else if (lastResult == null) {
            float pulse = 0.5f + 0.5f * Mth.sin(t * 0.2f);
            border(gfx, x, y, SLOT, SLOT, 1, 0xff000000 | Mth.hsvToRgb(0.6f, 0.3f, 0.4f + 0.3f * pulse));
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, mx, my - 8 + Mth.sin(t * 0.15f) * 2, 0);
            gfx.pose().scale(2.0f, 2.0f);
            gfx.centeredText(font, "?", 0, 0, 0xFF8888AA);
            gfx.pose().popMatrix();
        } else {
            // The result icon pops with overshoot up to 2.2x. A loss also wobbles sideways, and
            // the wobble shrinks by half as the pop completes.
            float k = Math.min(1f, (resultTick + pt) / RESULT_FADE_IN);
            float pop = 2.2f * easeOutBack(k);
            boolean win = lastResult;
            int rgb = win ? 0xFFD700 : 0xFF3333;
            GuiCompat.managed(gfx, () -> {
            drawGlow(gfx, x, y, SLOT, SLOT, rgb, 0.7f + 0.3f * Mth.sin(t * 0.4f));
            border(gfx, x, y, SLOT, SLOT, 3, 0xff000000 | rgb);
            if (win) {
                for (int i = 0; i < 8; i++) {
                    double a3 = t * 0.08 + i * Math.PI / 4;
                    int ex2 = mx + (int) (Math.cos(a3) * 28 * k), ey2 = my + (int) (Math.sin(a3) * 28 * k);
                    gfx.fill(ex2, ey2, ex2 + 2, ey2 + 2, 0xAAFFEE88);
                }
            }
            });
            float wob = win ? 0 : Mth.sin(t * 1.6f) * 3 * (1f - k * 0.5f);
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, mx + wob, my - 8, 0);
            gfx.pose().scale(pop, pop);
            gfx.centeredText(font, win ? "★" : "✗", 0, 0, 0xff000000 | rgb);
            gfx.pose().popMatrix();
            if (win) gfx.centeredText(font, lastMultStr, mx, y + SLOT - 12, 0xFFFFFFFF);
        }
    }

    /**
     * Steps already passed fill green smoothly. The current step pulses yellow, and the step a
     * loss happened on turns red. Boxes are 40 px wide every 45 px.
     */
    private void drawProgress(GuiGraphicsExtractor gfx, float t) {
        int by = py + 142;
        float pulse = 0.5f + 0.5f * Mth.sin(t * 0.35f);
        for (int i = 0; i < chances.length; i++) seg[i] = smooth(seg[i], i < step ? 1f : 0f, 10f);
        GuiCompat.managed(gfx, () -> {
        for (int k = 0; k < chances.length; k++) {
            int bx = px + 22 + k * 45;
            boolean current = k == step && !gameOver;
            boolean lostHere = k == step && gameOver && lastResult != null && !lastResult;
            float sg = seg[k];
            if (sg > 0.01f) {
                gfx.fill(bx, by, bx + 40, by + 12, 0xFF1C1C3A);
                gfx.fillGradient(bx, by, bx + Math.max(1, (int) (40 * sg)), by + 12, 0xFF55FF88, 0xFF11994A);
                border(gfx, bx, by, 40, 12, 1, sg > 0.95f ? 0xFFCCFFDD : 0xFF3A3A66);
            } else if (current) {
                gfx.fill(bx, by, bx + 40, by + 12, (90 + (int) (120 * pulse)) << 24 | 0xffcc00);
                border(gfx, bx, by, 40, 12, 1, 0xFFFFEE88);
            } else if (lostHere) {
                gfx.fillGradient(bx, by, bx + 40, by + 12, 0xFFFF5555, 0xFF881111);
                border(gfx, bx, by, 40, 12, 1, 0xFFFFAAAA);
            } else {
                gfx.fill(bx, by, bx + 40, by + 12, 0xFF1C1C3A);
                border(gfx, bx, by, 40, 12, 1, 0xFF3A3A66);
            }
        }
        });
        gfx.pose().pushMatrix();
        gfx.pose().scale(0.75f, 0.75f);
        GuiCompat.managed(gfx, () -> {
        for (int k = 0; k < chances.length; k++) {
            boolean done = k < step, current = k == step && !gameOver;
            int c1 = done ? 0xFF88FFAA : current ? 0xFFFFDD55 : 0xFF777799;
            int c2 = done ? 0xFF66CC88 : current ? 0xFFCCAA44 : 0xFF666688;
            // Labels are drawn at 0.75 scale, so panel coordinates are divided by 0.75 to land
            // centred under each box.
            int lx = (int) ((px + 22 + k * 45 + 20) / 0.75f);
            int ly = (int) ((by + 16) / 0.75f);
            gfx.centeredText(font, MULT_STR[k], lx, ly, c1);
            gfx.centeredText(font, chanceStr[k], lx, ly + 10, c2);
        }
        });
        gfx.pose().popMatrix();
    }

    private void drawInfo(GuiGraphicsExtractor gfx, float t) {
        int y = py + 180;
        int color;
        // A running round uses steady yellow, a loss pulses red, and a win cycles through hues.
        if (!gameOver && step < chances.length) {
            color = 0xFFFFDD66;
        } else if (currentAmount <= 0) {
            color = 0xff000000 | Mth.hsvToRgb(0f, 0.8f, 0.6f + 0.4f * Mth.sin(t * 0.4f));
        } else {
            color = 0xff000000 | Mth.hsvToRgb((t * 0.03f) % 1f, 0.5f, 1f);
        }
        gfx.centeredText(font, infoText, cx, y, color);
    }

    /**
     * Ease-out with overshoot: 0 gives 0 and 1 gives 1. In between it overshoots; x = 0.8 gives
     * about 1.047.
     */
    private static float easeOutBack(float x) {
        float c1 = 1.70158f, c3 = c1 + 1f, p = x - 1f;
        return 1f + c3 * p * p * p + c1 * p * p;
    }

    /**
     * Draws an outline of thickness th. The side strips skip the corners that the top and bottom
     * strips already cover, so translucent colours do not overlap.
     */
    static void border(GuiGraphicsExtractor gfx, int x, int y, int w, int h, int th, int argb) {
        gfx.fill(x, y, x + w, y + th, argb);
        gfx.fill(x, y + h - th, x + w, y + h, argb);
        gfx.fill(x, y + th, x + th, y + h - th, argb);
        gfx.fill(x + w - th, y + th, x + w, y + h - th, argb);
    }

    /**
     * Three 1 px rings outside the rectangle whose alpha falls with distance; strength 1 gives 90,
     * 45 and 30.
     */
    static void drawGlow(GuiGraphicsExtractor gfx, int x, int y, int w, int h, int rgb, float strength) {
        for (int i = 1; i <= 3; i++) {
            int a = Mth.clamp((int) (strength * 90 / i), 0, 255);
            border(gfx, x - i, y - i, w + i * 2, h + i * 2, 1, a << 24 | (rgb & 0xffffff));
        }
    }

    /**
     * Interpolates each of the four bytes, alpha included, with t clamped to 0..1.
     * lerp(0x00000000, 0xFF0000FF, 0.5) gives 0x7F00007F.
     */
    static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int out = 0;
        for (int sh = 24; sh >= 0; sh -= 8) {
            int ca = a >>> sh & 0xff, cb = b >>> sh & 0xff;
            out |= ((int) (ca + (cb - ca) * t) & 0xff) << sh;
        }
        return out;
    }

    static int mixRgb(int rgb, float f) {
        return mix(rgb, f);
    }

    /**
     * Multiplies each RGB channel by f and clamps to 255, dropping alpha. mix(0x808080, 1.4) gives
     * 0xB3B3B3.
     */
    private static int mix(int rgb, float f) {
        int r = Mth.clamp((int) (((rgb >> 16) & 0xFF) * f), 0, 255);
        int g = Mth.clamp((int) (((rgb >> 8) & 0xFF) * f), 0, 255);
        int b = Mth.clamp((int) ((rgb & 0xFF) * f), 0, 255);
        return r << 16 | g << 8 | b;
    }

    /**
     * Ordinals index every per-tab array and the tabs array, and ctrl cycling wraps through
     * values() in this order.
     */
    private enum Tab { X, UPGRADE, CASES, SHOP, SELL, CONTRACT, DUEL, ROCKET, CREDIT, ROULETTE, ADS, SKINS, QUESTS, SHULKER, MAIL, MARKET, ENCHANT, CHESS, SLOT }

    private final BankApp bank = new BankApp(this);
    private final GodPanel god = new GodPanel(this);
    private float cardT;
    private int balX0, balX1, balY0, balY1;
    private boolean showCard;

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Overlays take characters first, then focused widgets. A visible, focused EditBox that is not
     * the screen's focused child still receives the character.
     */
    public boolean charTyped(char c, int i) {
        if (mail.modalChar(c, i)) return true;
        if (god.typed(c)) return true;
        if (BankApp.open && bank.typed(c)) return true;
        var e = new CharacterEvent(c);
        if (super.charTyped(e)) return true;
        // Символ получает и любое другое видимое сфокусированное поле ввода.
        for (var child : children()) if (child != getFocused())
            if (child instanceof EditBox ef
                && ef.visible && ef.isFocused() && ef.charTyped(e)) return true;
        return false;
    }

    /**
     * Key codes are scancodes (41 = escape, 40 = enter, 88 = keypad enter, 44 = space). 296
     * is swallowed with no effect.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Every other key goes through the checks below in order. Overlay panels, the perf toggle,
        // the minimize lock and the upgrade bonus come before tab-level keys.
        if (keyCode == 296) { if (canSwitchTab()) { } return true; }
        if (mail.modalKey(keyCode, scanCode, modifiers)) return true;
        if (god.key(keyCode)) return true;
        if (donate.isOpen()) { if (keyCode == 41) donate.close(); return true; }
        if (keyCode == 65) { showPerf = !showPerf; return true; }
        // Во время «полёта» в угол клавиатура не работает.
        if (minDir != 0) return true;
        // Сначала клавиши получает бонус-игра апгрейда, если ждёт ввода.
        if ((keyCode == 40 || keyCode == 88 || keyCode == 41)
            && tabs[tab.ordinal()] instanceof UpgradeTab ut && ut.bonusKey(keyCode))
            return true;
        if (BankApp.open && bank.key(keyCode)) return true;
        if (picker.isOpen() && (keyCode == 41
            || ModKeybinds.OPEN_ROULETTE.matches(new KeyEvent(keyCode, scanCode, modifiers)))) {
            picker.close();
            return true;
        }
        // The open key closes the screen, which may minimize instead, unless a filtered text box
        // has focus.
        if (ModKeybinds.OPEN_ROULETTE.matches(new KeyEvent(keyCode, scanCode, modifiers))
            && !(getFocused() instanceof FilteredEditBox fe && fe.isFocused())) {
            onClose();
            return true;
        }
        boolean ctrl = (modifiers & 0xC0) != 0;
        if (ctrl && (keyCode == 79 || keyCode == 80 || keyCode == 43)) {
            // keyCode 80, or 43 with any of modifier bits 3, moves one tab back; otherwise one
            // forward. floorMod wraps, so back from X goes to SLOT. setTab may still refuse the
            // switch.
            int dir = (keyCode == 80 || keyCode == 43 && (modifiers & 3) != 0) ? -1 : 1;
            Tab[] all = Tab.values();
            setTab(all[Math.floorMod(tab.ordinal() + dir, all.length)]);
            return true;
        }

        if (tab == Tab.SLOT && slot.key(keyCode)) return true;

        if (keyCode == 44 && skippable()) { doSkip(); return true; }
        // The active tab may consume Escape, for example to close something of its own; otherwise
        // the screen closes, which may minimize.
        if (keyCode == 41) {
            if (tabs[tab.ordinal()] != null && tabs[tab.ordinal()].escape()) return true;
            onClose();
            return true;
        }
        // Подтверждение — только когда кнопка действия реально кликабельна.
        if ((keyCode == 40 || keyCode == 88)
            && tab == Tab.X && spinButton != null && spinButton.visible && spinButton.active) { startSpin(); return true; }
        if ((keyCode == 40 || keyCode == 88)
            && tab == Tab.UPGRADE && upgrade.onEnter()) return true;
        if ((keyCode == 40 || keyCode == 88)
            && tab != Tab.UPGRADE && tabs[tab.ordinal()] != null && tabs[tab.ordinal()].onEnter()) return true;
        return super.keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = mouseClicked(event.x(), event.y(), event.button());
        syncManualTextInput();
        return handled;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return mouseReleased(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return mouseDragged(event.x(), event.y(), event.button(), dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return keyPressed(event.key(), event.keycode(), event.modifiers());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return charTyped((char) event.codepoint(), 0);
    }

    // ── YouTube-режим ──

    private Tab ytTarget(Tab t) {
        // YouTubeMode maps the requested tab to the one actually opened, given the current tab.
        return Tab.values()[YouTubeMode.targetTab(tab.ordinal(), t.ordinal())];
    }

    /** Открываемся на вкладке, разрешённой режимом. */
    private void ytEnsure() {
        // Applied in init, so every (re)build starts on a tab the mode allows.
        tab = Tab.values()[YouTubeMode.defaultTab(tab.ordinal())];
    }

    /** В YouTube-режиме раскладку вкладок задаёт сам режим. */
    private void ytLayout() {
        if (YouTubeMode.enabled())
            YouTubeMode.layout(TAB_W, TAB_X, tabVis);
    }

    // ── Сообщаем серверу о смене режима или мира ──

    private static Object ytLastLevel;
    private static boolean ytLastMode;

    /**
     * Sends the server the mode flag whenever the level object or the mode changes. Losing the
     * player or level clears the stored level, so the next world sends it again.
     */
    public static void ytSync() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) { ytLastLevel = null; return; }
        boolean on = YouTubeMode.enabled();
        if (ytLastLevel != mc.level || ytLastMode != on) {
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(2, 97, on ? 1 : 0, 0, ""));
            ytLastLevel = mc.level; ytLastMode = on;
        }
    }

    /**
     * Button with a hover glow, scale and shine animation. An optional card condition blocks
     * presses and swaps in a failure sound while GodClient reports the card locked.
     */
    static class FancyButton extends Button {
        private final int rgb;
        private float hover = 0f;
        private long last = System.currentTimeMillis();
        boolean silent;
        /** Когда истинно, кнопку блокирует заблокированная карта. */
        private BooleanSupplier card;

        FancyButton card() { return card(() -> true); }

        FancyButton card(BooleanSupplier when) {
            card = when;
            return this;
        }

        /**
         * card() with no argument blocks the button whenever the card is locked. card(when) blocks
         * only while when is also true.
         */
        boolean blocked() { return card != null && card.getAsBoolean() && GodClient.cardLocked(); }

        @Override
        public void onPress(InputWithModifiers input) {
            if (blocked()) return;
            super.onPress(input);
        }

        @Override
        public void playDownSound(SoundManager sm) {
            if (blocked()) {
                sm.play(SimpleSoundInstance.forUI(SoundEvents.VAULT_INSERT_ITEM_FAIL, 1f, 0.65f));
                return;
            }
            if (!silent) super.playDownSound(sm);
        }

        FancyButton(int x, int y, int w, int h, Component label, int rgb, Button.OnPress onPress) {
            super(x, y, w, h, label, onPress, DEFAULT_NARRATION);
            this.rgb = rgb;
        }

        /**
         * Hover eases at rate 18 per second using the button's own wall-clock time. Hovered
         * buttons grow by up to 6 % around their centre.
         */
        protected void extractContents(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float pt) {
            long now = System.currentTimeMillis();
            float dt = Math.min(0.1f, (now - last) / 1000f);
            last = now;
            boolean active = this.active && !blocked();
            boolean hot = active && isHoveredOrFocused();
            hover += ((hot ? 1f : 0f) - hover) * Math.min(1f, dt * 18f);
            Font f = Minecraft.getInstance().font;
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            float time = now / 1000f;
            int base = active ? rgb : 0x555566;
            int top = mix(base, 0.75f + 0.45f * hover);
            int bot = mix(base, 0.35f + 0.25f * hover);
            boolean scaled = hover > 0.02f;
            if (scaled) {
                float s = 1f + 0.06f * hover;
                gfx.pose().pushMatrix();
                GuiCompat.translate(gfx, x + w / 2f, y + h / 2f, 0);
                gfx.pose().scale(s, s);
                GuiCompat.translate(gfx, -(x + w / 2f), -(y + h / 2f), 0);
            }
            float hv = hover;
            GuiCompat.managed(gfx, () -> {
                if (active && hv > 0.05f) drawGlow(gfx, x, y, w, h, base, 0.3f + 0.9f * hv);
                gfx.fillGradient(x, y, x + w, y + h, 0xff000000 | top, 0xff000000 | bot);
                gfx.fillGradient(x + 1, y + 1, x + w - 1, y + h / 2, 0x40FFFFFF, 0xFFFFFF);
                border(gfx, x, y, w, h, 1, 0xff000000 | mix(base, 1.4f));
                if (hv > 0.05f) {
                    int sx = x - 20 + (int) ((time * 1.6f) % 1f * (w + 40));
                    int a = (int) (70 * hv) << 24 | 0xffffff;
                    shine(gfx, sx, sx + 10, y, y + h, x, x + w, 0xFFFFFF, a);
                    shine(gfx, sx + 10, sx + 20, y, y + h, x, x + w, a, 0xFFFFFF);
                } else if (active && rgb == 0xFFAA00) {
                    // Оранжевые кнопки слегка мерцают.
                    int a = (int) (25 + 25 * Mth.sin(time * 5f));
                    gfx.fill(x + 1, y + 1, x + w - 1, y + h - 1, a << 24 | 0xffffff);
                }
            });
            int tw = f.width(getMessage());
            // A label wider than the button minus 6 px is scaled down to fit, but not below half
            // size. A 100 px label on a 62 px button draws at 0.56.
            if (tw > w - 6 && tw > 0) {
                float sc = Math.max(0.5f, (float) (w - 6) / tw);
                gfx.pose().pushMatrix();
                GuiCompat.translate(gfx, x + w / 2f, y + h / 2f, 0);
                gfx.pose().scale(sc, sc);
                gfx.centeredText(f, getMessage(), 0, -4, active ? 0xFFFFFFFF : 0xFF999999);
                gfx.pose().popMatrix();
            } else {
                gfx.centeredText(f, getMessage(), x + w / 2, y + (h - 8) / 2, active ? 0xFFFFFFFF : 0xFF999999);
            }
            if (scaled) gfx.pose().popMatrix();
        }
    }
}
