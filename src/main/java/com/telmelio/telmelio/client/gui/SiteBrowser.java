/*
 * Draws a fake website inside a draggable window on the roulette screen and turns clicks into
 * action packets for the server. open() resets local state and sends a VIEW request. Each render()
 * then pulls the newest state payload from the client cache, parses it into a View, re-skins the
 * chrome from a hash of host and variant, and draws the header, tab bar, current page, footer and
 * toast. While drawing, every clickable area is queued as a Hit, and at the end of the frame that
 * queue replaces the list click() searches, so clicks act on the areas of the last finished frame.
 * The edit boxes are real widgets created once in init(); pages only position and show them
 * through place() in the frames that need them.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.SiteDefs;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;
import com.telmelio.telmelio.compat.GuiShapes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client side of the in-game browser window that shows a fake gambling or shopping site.
 * The server sends the site state; every interaction is a single action packet.
 */
final class SiteBrowser {

    /**
     * Window size in GUI pixels. click() and inside() test against lastX/lastY plus these values,
     * and render() clamps the drag target with them so the whole window stays on screen with a 4px
     * margin.
     */
    static final int W = 372;
    static final int H = 232;
    /**
     * Height of the title bar. A click above lastY + BAR that lands on no hit area starts a window
     * drag.
     */
    static final int BAR = 16;

    /**
     * Page ids used by page, go() and the NAV_ORDER rows. REG appears in no NAV_ORDER row; it is
     * reached through sign-up buttons, the games redirect and the tab redirect for users without
     * reg().
     */
    private static final int HOME = 0, REG = 1, GAMES = 2, WALLET = 3, PROFILE = 4,
            HISTORY = 5, INFO = 6;

    // Common text colours.
    private static final int TXT = 0xFFE6E8F0, GREY = 0xFF9496AE, GREEN = 0xFF4FD08A,
            RED = 0xFFFF5C6C, GOLD = 0xFFFFC14D;
    /**
     * Accent colours as plain RGB without alpha. accent() picks one by variant modulo the table
     * length, so callers OR in 0xFF000000 before drawing with it.
     */
    private static final int[] ACCENT = {0x8A35E0, 0x1FA060, 0xE0306A, 0xE08A1E, 0xE0503A,
            0x3B7DD8, 0x2FB5A0, 0xD04AE0, 0xE0B020, 0x3AA0E0, 0x6AB82E, 0x2E8AE0, 0xE04A8A,
            0x9A5AE0};

    // A few chrome palette skins; derived from the site seed (see theme()). The accent keeps
    // its own colour, the neutrals (bg / panel / panel2 / edge / nav) move between skins.
    private static final int[][] PALETTES = {
            {0xFF161821, 0xFF1F2230, 0xFF2A2E40, 0xFF2E3248, 0xFF1A1C28},
            {0xFF0B0B0F, 0xFF16161D, 0xFF22222C, 0xFF2C2C3A, 0xFF101015},
            {0xFF1B1115, 0xFF27191F, 0xFF33222A, 0xFF46303B, 0xFF21151A},
            {0xFF0F1813, 0xFF17241D, 0xFF203228, 0xFF2D4537, 0xFF131E18},
            {0xFF0E1525, 0xFF162138, 0xFF1F2D4A, 0xFF2B3D60, 0xFF111A2E},
            {0xFF1A1710, 0xFF262117, 0xFF322C1F, 0xFF4A3F2A, 0xFF1F1B13},
    };
    // Alternative wordings for the tab bar.
    private static final String[][] NAV_LABELS = {
            {"Home", "Wallet", "Profile", "History", "Info"},
            {"Lobby", "Cashier", "Account", "Payments", "FAQ"},
            {"Main", "Balance", "Cabinet", "Operations", "About"},
            {"Start", "Bank", "My page", "Log", "Help"},
    };
    // Tab orders; each site picks one by hash.
    private static final int[][] NAV_ORDER = {
            {HOME, GAMES, WALLET, PROFILE, HISTORY, INFO},
            {HOME, GAMES, INFO, WALLET, HISTORY},
            {HOME, WALLET, GAMES, HISTORY, PROFILE, INFO},
            {GAMES, HOME, WALLET, HISTORY, INFO},
    };
    // Mutable so theme() can re-skin per site without touching the code that reads
    // them. The defaults ARE palette 0.
    private int BG = 0xFF161821, PANEL = 0xFF1F2230, PANEL2 = 0xFF2A2E40, EDGE = 0xFF2E3248,
            NAVBG = 0xFF1A1C28;

    // Per-site layout choices drawn from a hash of the site seed (see theme()). Same site,
    // same layout, so a page looks identical on return; different sites look different.
    private int thKey = Integer.MIN_VALUE;
    /**
     * Layout switches written only by theme(). Each holds a small index (header 0..3, nav 0..3,
     * align 0..1, home 0..2, profile 0..1, avatar 0..2, box 0..3, footer 0..2, info 0..1, plus
     * indexes into NAV_LABELS and NAV_ORDER) that the drawing methods switch on. They stay at 0
     * until theme() first runs.
     */
    private int thHeader, thNav, thAlign, thLabels, thOrder, thHome, thProfile, thAvatar,
            thBox, thFooter, thInfo;

    // A clickable area registered while drawing the last frame.
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    /**
     * Host screen; this class uses it for sound, focus, smoothing, screen size and the first
     * window position.
     */
    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Hit areas from the last finished frame. click() searches this list, never next, so it sees
     * only complete frames.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Hit areas being collected during the current frame. render() clears it at the start and
     * copies it into hits at the end, so a frame that is still being drawn is not clickable.
     */
    private final List<Hit> next = new ArrayList<>();
    /**
     * The six edit boxes, also handed to the screen in init(). render() hides them every frame and
     * place() shows the ones the current page lays out.
     */
    final List<AbstractWidget> widgets = new ArrayList<>();
    private FilteredEditBox nickBox, passBox, cardBox, codeBox, amtBox, betBox;

    /**
     * open is the requested state while openness animates toward it. dragging is set by a
     * title-bar click and cleared by release() or close(). agree is the sign-up consent tick,
     * cleared on each open().
     */
    private boolean open, dragging, agree;
    /**
     * Deposit bonus opt-in, ticked by default and reset to ticked on every open().
     */
    private boolean wantBonus = true;
    /**
     * curX starts as NaN so the first open() can place the window at the screen's panel corner.
     * cur* follow tgt* smoothly every frame; grab* hold the cursor offset inside the window during
     * a drag; scrollLog is not read in this class.
     */
    private float openness, curX = Float.NaN, curY, tgtX, tgtY, grabX, grabY, scrollLog;
    /**
     * ver is the cache version already consumed and lastSeq the last result sequence seen; both
     * start at -1 so the next payload is parsed as a first load. sel and sel2 are per-game
     * selections, invSel the chosen inventory slot or -1.
     */
    private int id, page = HOME, ver = -1, lastSeq = -1, sel = 0, sel2 = 0, invSel = -1;
    /**
     * Top-left corner of the window as drawn in the last frame, stored before the open-animation
     * scale is applied; used by click() and inside().
     */
    private int lastX, lastY;
    /**
     * Millisecond timestamps: last page change (load bar and slide), last result arrival
     * (animation clock), toast start and last sign-up press.
     */
    private long pageAt, animAt, toastAt, regAt;
    /**
     * Latest parsed site state. It is null until the first payload for this id arrives, and the
     * window shows only the spinner until then.
     */
    private View view;
    /**
     * animRes and animRv snapshot the result that started the current animation, so later payloads
     * that keep the same seq do not change or restart it.
     */
    private int animRes = 0;
    private int[] animRv = new int[12];
    /**
     * For each of the 25 mines cells, the time in ms it was revealed, or 0 for none. The mines
     * page uses it for the pop-in scale.
     */
    private final long[] cellAt = new long[25];
    /**
     * Result message shown after the animation ends; toastBad selects the red style.
     */
    private String toast = "";
    private boolean toastBad;
    /**
     * wheelAngle holds the wheel's resting rotation between spins, so the next spin starts where
     * the last one stopped.
     */
    private float wheelAngle, crashShown;

    /**
     * Names for the fake live-wins ticker; an entry is picked from the frame time and site id.
     */
    private static final String[] WIN_NAMES = {"Steve_99", "xX_Pro_Xx", "Alex2009",
            "Diamond777", "Kolya_Miner", "Masha", "Ender_King", "LuckyDima"};

    /** Item glyph per slot symbol. */
    private static final String[] SYM_ITEM = {"apple", "gold_ingot", "emerald", "diamond",
            "nether_star", "creeper_head"};

    SiteBrowser(RouletteScreen screen) {
        this.screen = screen;
    }

    /** Parse the state payload into a view; missing values read as 0. */
    private static View parse(ExtraStatePayload pl) {
        // Values are read in a fixed order that must match how the payload was written. The
        // supplier returns 0 once the list runs out, so a short payload leaves all trailing fields
        // at 0 instead of throwing.
        List<Integer> r = pl.ints();
        // One-element array so the lambda can advance the read position.
        int[] p = {0};
        java.util.function.IntSupplier g = () -> p[0] < r.size() ? r.get(p[0]++) : 0;
        View v = new View();
        v.id = g.getAsInt();
        v.variant = g.getAsInt();
        v.flags = g.getAsInt();
        v.bal = g.getAsInt();
        v.dep = g.getAsInt();
        v.out = g.getAsInt();
        v.plays = g.getAsInt();
        v.wins = g.getAsInt();
        v.best = g.getAsInt();
        v.wagered = g.getAsInt();
        v.bonusLeft = g.getAsInt();
        v.wd = g.getAsInt();
        v.wamt = g.getAsInt();
        v.wfee = g.getAsInt();
        v.wcount = g.getAsInt();
        v.seq = g.getAsInt();
        v.res = g.getAsInt();
        // base is the unit for default bets, presets and chips; it is forced to at least 1 so
        // products built from it are never zero.
        v.base = Math.max(1, g.getAsInt());
        v.now = g.getAsInt();
        v.avatar = g.getAsInt();
        v.minW = g.getAsInt();
        v.feePm = g.getAsInt();
        v.age = g.getAsInt();
        v.wdLeft = g.getAsInt();
        // Twelve result values for the latest action. pull() copies them into animRv when seq
        // changes, and each game page reads them with its own meaning.
        for (int i = 0; i < 12; i++) v.rv[i] = g.getAsInt();
        // Counts of variable-length blocks are clamped (inventory to 0..64) before allocating, so
        // a bad count cannot create a huge or negative array.
        int ni = Math.max(0, Math.min(64, g.getAsInt()));
        v.inv = new int[ni];
        v.invVal = new long[ni];
        // Each inventory entry is a pair read in order: drop kind, then its value.
        for (int i = 0; i < ni; i++) {
            v.inv[i] = g.getAsInt();
            v.invVal[i] = g.getAsInt();
        }
        int np = Math.max(0, Math.min(16, g.getAsInt()));
        // Each plan row is four ints. invest() reads index 0 as the plan type, 1 as the amount and
        // 2 as elapsed seconds.
        v.plans = new int[np][4];
        for (int i = 0; i < np; i++) for (int j = 0; j < 4; j++) v.plans[i][j] = g.getAsInt();
        for (int i = 0; i < 4; i++) v.planRate[i] = g.getAsInt();
        // Rig counts and their rates arrive as interleaved pairs, four of each.
        for (int i = 0; i < 4; i++) {
            v.rigs[i] = g.getAsInt();
            v.rigRate[i] = g.getAsInt();
        }
        v.mined = g.getAsInt();
        v.price = g.getAsInt();
        v.holdValue = g.getAsInt();
        // 32 price points for the exchange chart, in hundredths.
        for (int i = 0; i < 32; i++) v.chart[i] = g.getAsInt();
        v.minesN = g.getAsInt();
        v.minesOpen = g.getAsInt();
        v.minesMask = g.getAsInt();
        v.minesBet = g.getAsInt();
        v.drawIn = g.getAsInt();
        v.ticketPrice = g.getAsInt();
        v.drawNo = g.getAsInt();
        for (int i = 0; i < 3; i++) v.lastDraw[i] = g.getAsInt();
        int nt = Math.max(0, Math.min(20, g.getAsInt()));
        // Up to 20 lottery tickets of three numbers each.
        v.tickets = new int[nt][3];
        for (int i = 0; i < nt; i++) for (int j = 0; j < 3; j++) v.tickets[i][j] = g.getAsInt();
        v.matchIn = g.getAsInt();
        // match holds four fixtures of five ints each: two mob indexes and three odds in
        // hundredths.
        for (int i = 0; i < v.match.length; i++) v.match[i] = g.getAsInt();
        int nb = Math.max(0, Math.min(16, g.getAsInt()));
        // Bet rows of five ints. betting() reads index 2 as the stake, 3 as odds in hundredths and
        // 4 as the status (1 won, 2 lost, anything else open).
        v.bets = new int[nb][5];
        for (int i = 0; i < nb; i++) for (int j = 0; j < 5; j++) v.bets[i][j] = g.getAsInt();
        int no = Math.max(0, Math.min(16, g.getAsInt()));
        // Order rows of five ints. shop() reads index 0 as the product, 2 as the status 0..4 and 4
        // as the order number.
        v.orders = new int[no][5];
        for (int i = 0; i < no; i++) for (int j = 0; j < 5; j++) v.orders[i][j] = g.getAsInt();
        for (int i = 0; i < 6; i++) v.prodPrice[i] = g.getAsInt();
        // Case prices, upgrade values and drop values are forced to at least 1; the lengths come
        // from the SiteDefs tables, so one value is read per entry.
        for (int i = 0; i < v.casePrice.length; i++) v.casePrice[i] = Math.max(1, g.getAsInt());
        for (int i = 0; i < v.upgVal.length; i++) v.upgVal[i] = Math.max(1, g.getAsInt());
        for (int i = 0; i < v.dropVal.length; i++) v.dropVal[i] = Math.max(1, g.getAsInt());
        List<String> s = pl.strs();
        // Strings apply only if at least the four fixed ones are present; otherwise nick, tail,
        // msg, host and the log keep their empty defaults. Everything after the fourth string
        // becomes the history log, with the newest entry last.
        if (s.size() >= 4) {
            v.nick = s.get(0);
            v.tail = s.get(1);
            v.msg = s.get(2);
            v.host = s.get(3);
            v.log = new ArrayList<>(s.subList(4, s.size()));
        }
        // Local arrival time. The invest, lottery, mining and betting pages add the seconds since
        // then to server timers, so bars and countdowns move between payloads.
        v.recvMs = System.currentTimeMillis();
        return v;
    }

    /** A cached item stack for a registry path; falls back to a barrier. */
    static ItemStack stack(String name) {
        // Stacks are built once per name and then reused from the map. A name with no registered
        // item falls back to a barrier stack.
        return STACKS.computeIfAbsent(name, n -> new ItemStack(
                BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(n))
                        .orElse(Items.BARRIER)));
    }
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    /**
     * floorMod maps any int, negatives included, to a valid DROPS index.
     */
    static ItemStack drop(int kind) {
        return stack(SiteDefs.DROPS[Math.floorMod(kind, SiteDefs.DROPS.length)]);
    }

    private static String money(long c) {
        return RouletteScreen.compact(c);
    }

    /**
     * Must run before open(), which writes into these boxes. The widget list is cleared first, so
     * calling init again replaces the old boxes with new ones.
     */
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        Font f = mc.font;
        nickBox = new FilteredEditBox(f, 0, 0, 140, 14, Component.literal(Tr.t("Nickname")));
        nickBox.setMaxLength(16);
        nickBox.setHint(Component.literal(Tr.t("Nickname")));
        passBox = new FilteredEditBox(f, 0, 0, 140, 14, Component.literal(Tr.t("Password")));
        passBox.setMaxLength(24);
        passBox.setHint(Component.literal(Tr.t("Password")));
        // The password box displays one asterisk per character; the real text stays in the box
        // value and is what REG sends.
        passBox.addFormatter((s, i) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        cardBox = new FilteredEditBox(f, 0, 0, 110, 14, Component.literal(Tr.t("Card")));
        // Eleven characters leave room for nine digits and two spaces, as in the hint.
        cardBox.setMaxLength(11);
        cardBox.setHint(Component.literal("000 000 000"));
        codeBox = new FilteredEditBox(f, 0, 0, 40, 14, Component.literal(Tr.t("Code")));
        codeBox.setMaxLength(4);
        codeBox.setHint(Component.literal(Tr.t("code")));
        amtBox = new FilteredEditBox(f, 0, 0, 80, 14, Component.literal(Tr.t("Amount")));
        amtBox.setMaxLength(9);
        // Up to nine digits only. parseL and bet() therefore see no signs or letters, and any
        // value fits the int argument of DEPOSIT.
        amtBox.setFilter(s -> s.matches("\\d{0,9}"));
        betBox = new FilteredEditBox(f, 0, 0, 64, 14, Component.literal(Tr.t("Bet")));
        betBox.setMaxLength(9);
        betBox.setFilter(s -> s.matches("\\d{0,9}"));
        // All boxes start hidden and are registered with the screen; pages show them each frame
        // through place().
        for (FilteredEditBox b : new FilteredEditBox[]{nickBox, passBox, cardBox, codeBox, amtBox, betBox}) {
            b.visible = false;
            widgets.add(b);
            add.accept(b);
        }
    }

    /**
     * Still counts as open while the closing fade has openness above 0.02, so the screen keeps
     * routing to it until the window is almost gone.
     */
    boolean isOpen() {
        return !YouTubeMode.enabled() && (open || openness > 0.02f);
    }

    /**
     * Clicks are accepted only once the opening animation is past 60%.
     */
    boolean live() {
        return open && openness > 0.6f;
    }

    /** Open the browser for a message id and request its site state. */
    void open(int newId) {
        // Nothing opens while YouTubeMode is enabled.
        if (YouTubeMode.enabled()) return;
        // Re-opening the message that is already open does nothing, keeping the current page and
        // typed text.
        if (open && id == newId) return;
        open = true;
        id = newId;
        // Clearing view, ver and lastSeq makes the next pull() treat the next matching payload as
        // a first load for this id.
        view = null;
        ver = -1;
        lastSeq = -1;
        page = HOME;
        pageAt = System.currentTimeMillis();
        // thKey goes back to its sentinel so theme() runs for the new site; the palette resets to
        // skin 0 so the last site's colours don't show meanwhile.
        thKey = Integer.MIN_VALUE; // re-skin for the new entry's site
        int[] pal0 = PALETTES[0];
        BG = pal0[0];
        PANEL = pal0[1];
        PANEL2 = pal0[2];
        EDGE = pal0[3];
        NAVBG = pal0[4];
        sel2 = 0;
        sel = 0;
        invSel = -1;
        toast = "";
        agree = false;
        wantBonus = true;
        animRes = 0;
        // The nickname defaults to the player's profile name, or empty with no player.
        nickBox.setValue(mc.player != null ? mc.player.getGameProfile().name() : "");
        passBox.setValue("");
        cardBox.setValue("");
        codeBox.setValue("");
        amtBox.setValue("");
        betBox.setValue("");
        // Only the very first open places the window; later opens keep the position the user
        // dragged it to.
        if (Float.isNaN(curX)) {
            curX = tgtX = screen.px + 14;
            curY = tgtY = screen.py + 18;
        }
        // Requests this site's state. The reply reaches pull() through the client cache, not as a
        // return value.
        send(SiteActions.VIEW, 0, "");
        screen.sfx("ui_pop", 0.7f, 1.25f);
    }

    /** Close, telling the server if the browser was open. */
    void close(boolean snap) {
        // CLOSE is sent only when the browser was open, so repeated close() calls send one packet.
        if (open) {
            send(SiteActions.CLOSE, 0, "");
            screen.sfx("ui_tab", 0.5f, 0.9f);
        }
        open = false;
        dragging = false;
        for (AbstractWidget w : widgets) w.visible = false;
        // Keyboard focus is dropped if it sits in one of the boxes, so typing does not go into a
        // hidden field.
        if (screen.getFocused() != null && widgets.contains(screen.getFocused())) screen.focusWidget(null);
        // With snap the window vanishes at once; without it render() fades openness down.
        if (snap) openness = 0f;
    }

    int msgId() {
        return id;
    }

    private void send(int action, int arg1, String text) {
        // Every packet carries the current message id, so the action applies to the site that is
        // open. arg1 and text mean different things per action.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(2, action, arg1, id, text));
    }

    private void go(int p) {
        // Going to the current page does nothing, so the load bar, slide and sound don't replay.
        if (page == p) return;
        page = p;
        pageAt = System.currentTimeMillis();
        // The inventory selection belongs to one page and is cleared on every switch.
        invSel = -1;
        screen.sfx("ui_tab", 0.5f, 1.15f);
    }

    private long bet() {
        String s = betBox.getValue();
        // An empty box means the default stake, view.base, or 1 with no view. Text Long cannot
        // parse gives 0.
        if (s.isEmpty()) return view == null ? 1 : view.base;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void hit(int x, int y, int w, int h, Runnable r) {
        // Added to next rather than hits, so the area becomes clickable only once this frame is
        // finished.
        next.add(new Hit(x, y, w, h, r));
    }

    // ---------------------------------------------------------------------------------------
    // Drawing primitives in window coordinates.
    // ---------------------------------------------------------------------------------------

    private boolean over(int mx, int my, int x, int y, int w, int h) {
        // Half-open rectangle: the left and top edges count as inside, the right and bottom edges
        // do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Disabled buttons are drawn dimmed and register no hit area, so they cannot be clicked. The
     * top and bottom gradient colours and the border are the base colour scaled by different
     * factors for hover, normal and disabled.
     */
    private void btn(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h,
                     String label, int col, boolean on, Runnable r) {
        // Hover highlight only applies to enabled buttons.
        boolean ho = on && over(mx, my, x, y, w, h);
        int c0 = 0xFF000000 | RouletteScreen.mixRgb(col, on ? (ho ? 1.15f : 0.95f) : 0.35f);
        int c1 = 0xFF000000 | RouletteScreen.mixRgb(col, on ? (ho ? 0.85f : 0.65f) : 0.25f);
        g.fillGradient(x, y, x + w, y + h, c0, c1);
        RouletteScreen.border(g, x, y, w, h, 1, 0xFF000000 | RouletteScreen.mixRgb(col, on ? 1.3f : 0.5f));
        Font f = mc.font;
        // A label wider than the button minus 4px padding is cut to fit.
        String s = f.width(label) > w - 4 ? f.plainSubstrByWidth(label, w - 4) : label;
        // (h - 8) / 2 centres the text vertically, treating a text line as 8px tall.
        g.text(f, s, x + (w - f.width(s)) / 2, y + (h - 8) / 2, on ? 0xFFFFFFFF : 0xFF8A8A9A, true);
        if (on && r != null) hit(x, y, w, h, () -> {
            screen.sfx("ui_pop", 0.5f, 1.1f);
            r.run();
        });
    }

    /**
     * Selectable pill 13px high. Unlike btn it registers its hit whatever its state and plays a
     * softer sound; on marks the selected chip with a gold border.
     */
    private void chip(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, String label, boolean on, Runnable r) {
        boolean ho = over(mx, my, x, y, w, 13);
        g.fill(x, y, x + w, y + 13, on ? 0xFF3A3F66 : ho ? 0xFF2E3250 : 0xFF23263A);
        RouletteScreen.border(g, x, y, w, 13, 1, on ? 0xFFFFD84A : 0xFF3F4466);
        Font f = mc.font;
        String s = f.width(label) > w - 2 ? f.plainSubstrByWidth(label, w - 2) : label;
        g.text(f, s, x + (w - f.width(s)) / 2, y + 3, on ? 0xFFFFFFFF : 0xFFB0B2C8, false);
        // Registered whatever the chip's state, so clicking the selected chip runs its action
        // again.
        hit(x, y, w, 13, () -> {
            screen.sfx("ui_hover", 0.4f, 1.3f);
            r.run();
        });
    }

    private void text(GuiGraphicsExtractor g, String s, int x, int y, int col) {
        g.text(mc.font, s, x, y, col, false);
    }

    private void textC(GuiGraphicsExtractor g, String s, int cx, int y, int col) {
        g.text(mc.font, s, cx - mc.font.width(s) / 2, y, col, false);
    }

    private void textR(GuiGraphicsExtractor g, String s, int right, int y, int col) {
        g.text(mc.font, s, right - mc.font.width(s), y, col, false);
    }

    /** Shadowed text scaled by {@code scale} from its top-left corner. */
    private void big(GuiGraphicsExtractor g, String s, int x, int y, int col, float scale) {
        // Push and pop keep the translate and scale from affecting later drawing.
        g.pose().pushMatrix();
        GuiCompat.translate(g, x, y, 0.0);
        g.pose().scale(scale, scale);
        g.text(mc.font, s, 0, 0, col, true);
        g.pose().popMatrix();
    }

    /**
     * Items are drawn 16px square at scale 1, which is why callers offset by 8 × scale to centre
     * one.
     */
    private void item(GuiGraphicsExtractor g, ItemStack st, int x, int y, float scale) {
        g.pose().pushMatrix();
        GuiCompat.translate(g, x, y, 0.0);
        g.pose().scale(scale, scale);
        g.item(st, 0, 0);
        g.pose().popMatrix();
    }

    private void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int col, int edge) {
        // Layout-variant frames apply only to boxes drawn with the theme edge colour; any
        // other edge keeps the plain frame.
        if (edge != EDGE || thBox == 0 || view == null || w < 6 || h < 6) {
            // Plain frame: fill, then a 1px border in the edge colour.
            g.fill(x, y, x + w, y + h, col);
            RouletteScreen.border(g, x, y, w, h, 1, edge);
            return;
        }
        // Variant frames use the accent colour; thBox 3 shares the default branch below.
        int ac = 0xFF000000 | accent();
        switch (thBox) {
            case 1 -> { // accent stripe on the left edge
                g.fill(x, y, x + w, y + h, col);
                RouletteScreen.border(g, x, y, w, h, 1, edge);
                g.fill(x, y, x + 2, y + h, ac);
            }
            case 2 -> { // bevelled corners
                // Three overlapping fills leave the corner pixels empty; the edge segments and
                // four diagonal pixels then draw the bevelled outline. The 6px minimum keeps these
                // inset rectangles from turning inside out.
                g.fill(x + 2, y, x + w - 2, y + h, col);
                g.fill(x, y + 2, x + w, y + h - 2, col);
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, col);
                g.fill(x + 2, y, x + w - 2, y + 1, edge);
                g.fill(x + 2, y + h - 1, x + w - 2, y + h, edge);
                g.fill(x, y + 2, x + 1, y + h - 2, edge);
                g.fill(x + w - 1, y + 2, x + w, y + h - 2, edge);
                g.fill(x + 1, y + 1, x + 2, y + 2, edge);
                g.fill(x + w - 2, y + 1, x + w - 1, y + 2, edge);
                g.fill(x + 1, y + h - 2, x + 2, y + h - 1, edge);
                g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, edge);
            }
            default -> { // accent top strip, dark bottom shade
                g.fill(x, y, x + w, y + h, col);
                g.fill(x, y, x + w, y + 1, 0xFF000000 | RouletteScreen.mixRgb(accent(), 0.85f));
                g.fill(x, y + h - 1, x + w, y + h, 0x55000000);
            }
        }
    }

    private void tri(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float cx, float cy, int col) {
        GuiShapes.polygon(g, new float[]{ax, ay, bx, by, cx, cy}, col);
    }

    private void quad(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int col) {
        GuiShapes.polygon(g, new float[]{ax, ay, bx, by, cx, cy, dx, dy}, col);
    }

    /**
     * Splits the arc into slices no wider than 0.12 rad, at least two, and draws each as a quad
     * between the inner and outer radius; an inner radius of 0 gives a filled wedge. A full
     * circle, 2π / 0.12 ≈ 52.4, becomes 53 slices.
     */
    private void sector(GuiGraphicsExtractor g, float cx, float cy, float in, float out, float a1, float a2, int col) {
        int n = Math.max(2, (int) Math.ceil(Math.abs(a2 - a1) / 0.12f));
        for (int i = 0; i < n; i++) {
            float p0 = a1 + (a2 - a1) * i / n;
            float p1 = a1 + (a2 - a1) * (i + 1) / n;
            float p0c = Mth.cos(p0), p0s = Mth.sin(p0);
            float p1c = Mth.cos(p1), p1s = Mth.sin(p1);
            quad(g, cx + p0c * in, cy + p0s * in, cx + p0c * out, cy + p0s * out, cx + p1c * out, cy + p1s * out, cx + p1c * in, cy + p1s * in, col);
        }
    }

    /**
     * Draws a thick segment as a quad offset on both sides by half the thickness along the line's
     * normal.
     */
    private void line(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float t, int col) {
        float dx = bx - ax, dy = by - ay;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Segments shorter than 0.01px are skipped so the normal never divides by a near-zero
        // length.
        if (len < 0.01f) return;
        float nx = -dy / len * t / 2f, ny = dx / len * t / 2f;
        quad(g, ax + nx, ay + ny, ax - nx, ay - ny, bx - nx, by - ny, bx + nx, by + ny, col);
    }

    // ---------------------------------------------------------------------------------------
    // Result animations, timed from the moment a new result arrived.
    // ---------------------------------------------------------------------------------------

    private float animT() {
        // Seconds since the last result arrived, used as the clock for all result animations.
        return (System.currentTimeMillis() - animAt) / 1000f;
    }

    /** Seconds an animation needs; past it the page shows the settled state. */
    private float animDur(int res) {
        // A crash animation lasts as long as the e^(0.32 t) climb needs to reach the crash
        // multiplier, plus 0.6s, capped at 7s. Example: crash x2.00 gives ln 2 / 0.32 ≈ 2.17 + 0.6
        // ≈ 2.77s; values below x1.01 use x1.01.
        float crashDur = res == 14 ? Math.min(7f, (float) (Math.log(Math.max(1.01, animRv[0] / 100.0)) / 0.32d) + 0.6f) : 0f;
        // Result codes with no entry here return 0, so animating() is false and pages show the
        // settled state at once.
        return switch (res) {
            case 1 -> 0.9f;
            case 10 -> 3.6f;
            case 12 -> 2.1f;
            case 14 -> crashDur;
            case 15 -> 1.0f;
            case 17 -> 2.8f;
            case 22 -> 3.8f;
            case 23 -> 2.2f;
            case 40 -> 2.0f;
            default -> 0f;
        };
    }

    /**
     * False when no result has arrived since the last open (animRes 0) or its animation time is
     * over.
     */
    private boolean animating() {
        return animRes != 0 && animT() < animDur(animRes);
    }

    private void pull() {
        ExtraStatePayload pl = ClientExtra.get(21);
        int v = ClientExtra.version(21);
        // Nothing happens until the cache holds a payload whose version differs from the last one
        // consumed.
        if (pl == null || v == ver) return;
        // ver is updated before the id check, so a payload for another message is looked at once
        // and not re-checked every frame.
        ver = v;
        // The first int is the message id; payloads for any other message are ignored.
        if (pl.ints().isEmpty() || pl.ints().get(0) != id) return;
        View nv = parse(pl);
        // The first payload only records seq, so an old result is not replayed on open. A user
        // with reg() who is on HOME or REG is moved straight to the games page.
        boolean first = view == null;
        view = nv;
        if (first) {
            lastSeq = view.seq;
            if (view.reg() && page < GAMES) page = GAMES;
            return;
        }
        // A changed seq means a new action result: its code and values are snapshotted, the
        // animation clock restarts and the message is queued as a toast.
        if (view.seq != lastSeq) {
            lastSeq = view.seq;
            animRes = view.res;
            // Cloned so later payloads cannot alter the animation that is running.
            animRv = view.rv.clone();
            animAt = System.currentTimeMillis();
            toast = Tr.dec(view.msg);
            // Negative result codes and the codes 31 and 7 use the red toast.
            toastBad = view.res < 0 || view.res == 31 || view.res == 7;
            // toastAt is set forward by the animation length, so the toast waits until the result
            // has been revealed; codes without an animation show it at once.
            toastAt = System.currentTimeMillis() + (long) (animDur(view.res) * 1000f);
            if (view.res == 1) regAt = System.currentTimeMillis();
            // Result 16 clears every cell reveal time.
            if (view.res == 16) java.util.Arrays.fill(cellAt, 0);
            // For these results each opened cell that has no reveal time gets the current time, so
            // earlier cells don't pop again. For 31 the cell at rv[0] is timed as well.
            if (view.res == 32 || view.res == 35 || view.res == 31) {
                for (int i = 0; i < 25; i++)
                    if ((view.minesOpen & 1 << i) != 0 && cellAt[i] == 0) cellAt[i] = System.currentTimeMillis();
                if (view.res == 31) cellAt[view.rv[0]] = System.currentTimeMillis();
            }
            if (view.res < 0) screen.sfx("lose", 0.4f, 1.4f);
            else if (view.res == 31) screen.sfx("lose", 0.7f, 0.7f);
            else if (view.res == 6 || view.res == 3 || view.res == 30 || view.res == 34
                    || view.res == 35 || view.res == 41) screen.sfx("coin_up", 0.6f, 1.0f);
            // Result 1 on the sign-up page moves to the games page, restarting the page animation.
            if (view.res == 1 && page == REG) {
                page = GAMES;
                pageAt = System.currentTimeMillis();
            }
            // Results 2 and 3 empty the deposit amount box.
            if (view.res == 2 || view.res == 3) amtBox.setValue("");
        }
    }

    /** Re-seed the browser colours and all layout switches from the site host and variant.
     * Called every frame; does nothing while the site stays the same. */
    private void theme() {
        // Without a host the numeric id is used, so every site still gets a key.
        String host = view.host != null && !view.host.isEmpty() ? view.host : Integer.toString(view.id);
        // The key combines host and variant. If it equals thKey the site has not changed and all
        // choices stay as they are.
        int key = host.hashCode() * 31 + view.variant;
        if (key == thKey) return;
        thKey = key;
        // Integer bit mixing, so similar keys give unrelated choices. Each switch below takes h
        // shifted by its own amount, modulo its number of options.
        int h = key;
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        h *= 0x846ca68b;
        h ^= h >>> 16;
        // floorMod keeps the palette index in range even when h is negative.
        int[] pal = PALETTES[Math.floorMod(h, PALETTES.length)];
        BG = pal[0];
        PANEL = pal[1];
        PANEL2 = pal[2];
        EDGE = pal[3];
        NAVBG = pal[4];
        thHeader = Math.floorMod(h >>> 3, 4);
        thNav = Math.floorMod(h >>> 5, 4);
        thAlign = Math.floorMod(h >>> 7, 2);
        thLabels = Math.floorMod(h >>> 8, NAV_LABELS.length);
        thOrder = Math.floorMod(h >>> 10, NAV_ORDER.length);
        thHome = Math.floorMod(h >>> 12, 3);
        thProfile = Math.floorMod(h >>> 14, 2);
        thAvatar = Math.floorMod(h >>> 15, 3);
        thBox = Math.floorMod(h >>> 17, 4);
        thFooter = Math.floorMod(h >>> 19, 3);
        thInfo = Math.floorMod(h >>> 21, 2);
    }

    /** Wording for tab page {@code pg} in the current label set. */
    private String navLabel(int pg) {
        String[] l = NAV_LABELS[thLabels];
        return switch (pg) {
            case HOME -> l[0];
            // The games tab takes its wording from the variant, not from the label set.
            case GAMES -> gamesLabel();
            case WALLET -> l[1];
            case PROFILE -> l[2];
            case HISTORY -> l[3];
            // INFO and any other page id use the fifth label.
            default -> l[4];
        };
    }

    private int accent() {
        return view == null ? 0x8A35E0 : ACCENT[Math.floorMod(view.variant, ACCENT.length)];
    }

    // ---------------------------------------------------------------------------------------
    // Frame and pages.
    // ---------------------------------------------------------------------------------------

    void render(GuiGraphicsExtractor g, int mx, int my, float pt, float dt, String url, String title) {
        // Boxes are hidden first; pages that need them show them again via place() during this
        // frame.
        hideUnusedFields();
        // In YouTubeMode nothing is drawn and no hit areas change.
        if (YouTubeMode.enabled()) return;
        for (AbstractWidget w : widgets) w.visible = false;
        // openness is moved toward 1 while open and toward 0 while closed, using the screen's
        // smoothing with different rates for the two directions.
        openness = screen.smooth(openness, open ? 1f : 0f, open ? 15f : 22f);
        // Near the end of the close it snaps to 0 so the fade finishes.
        if (!open && openness < 0.02f) openness = 0f;
        // A fully closed window draws nothing and leaves hits as they were.
        if (openness <= 0.001f) return;
        // State is pulled only while the window is at least partly visible.
        pull();
        // The drag target is clamped to a 4px margin. Math.max keeps the upper bound valid when
        // the screen is smaller than the window.
        tgtX = Mth.clamp(tgtX, 4, Math.max(4, screen.width - W - 4));
        tgtY = Mth.clamp(tgtY, 4, Math.max(4, screen.height - H - 4));
        curX = screen.smooth(curX, tgtX, 30f);
        curY = screen.smooth(curY, tgtY, 30f);
        // Start collecting this frame's hit areas.
        next.clear();
        // Smoothstep of openness, 3t² − 2t³; e.g. openness 0.25 gives about 0.156 and 0.5 gives
        // 0.5.
        float e = openness * openness * (3 - 2 * openness);
        int x = Math.round(curX);
        // The window rises by 12px as it opens.
        int y = Math.round(curY + (1 - openness) * 12);
        // lastX and lastY are stored before the scale below is applied; click() and inside() use
        // them.
        lastX = x;
        lastY = y;

        g.pose().pushMatrix();
        // Scale between 0.9 and 1.0 about the window centre: move the centre to the origin, scale,
        // move it back.
        float sc = 0.9f + 0.1f * e;
        GuiCompat.translate(g, x + W / 2f, y + H / 2f, 0.0);
        g.pose().scale(sc, sc);
        GuiCompat.translate(g, -(x + W / 2f), -(y + H / 2f), 0.0);

        // Window shell: drop shadow, body, title bar with the site URL, close box.
        g.fill(x + 3, y + 4, x + W + 3, y + H + 4, 0x66000000);
        // Window body in the palette's BG colour.
        g.fill(x, y, x + W, y + H, BG);
        RouletteScreen.border(g, x, y, W, H, 1, 0xFF55566A);
        g.fillGradient(x, y, x + W, y + BAR, 0xFF30313B, 0xFF1E1F27);
        g.fill(x + 6, y + 3, x + W - 20, y + BAR - 3, 0xFF3C3D49);
        // The title-bar icon follows honest(): a green mark for those sites, an orange warning for
        // the rest.
        boolean secure = view != null && view.honest();
        text(g, secure ? "◆" : "⚠", x + 8, y + 4, secure ? GREEN : 0xFFFFAA33);
        // The URL is cut to fit the bar.
        text(g, mc.font.plainSubstrByWidth("https://" + url, W - 50), x + 19, y + 4, 0xFFC8C9D6);
        int cl = x + W - 14;
        boolean ch = over(mx, my, cl, y + 2, 12, 12);
        g.fill(cl, y + 2, cl + 12, y + 14, ch ? 0xFFD03A48 : 0xFF3C3D49);
        textC(g, "x", cl + 6, y + 4, 0xFFFFFFFF);
        // The close box does a fading close.
        hit(cl, y + 2, 12, 12, () -> close(false));

        // Fake page-load bar after each page change.
        float load = Math.min(1f, (System.currentTimeMillis() - pageAt) / 450f);
        // Fake load bar over 450ms with ease-out 1 − (1 − t)²; e.g. at 225ms t is 0.5 and the bar
        // is 75% wide.
        if (load < 1f) {
            g.fill(x + 1, y + BAR, x + 1 + (int) ((W - 2) * (1 - (1 - load) * (1 - load))),
                    y + BAR + 1, 0xFF4D90FE);
        }

        // Content starts one pixel under the title bar.
        int cy0 = y + BAR + 1;
        // Order of checks: spinner until state arrives, then blocked, then dead, then the normal
        // site. Blocked and dead pages skip theme, header, footer and toast.
        if (view == null) {
            spinner(g, x + W / 2, y + H / 2, pt);
        } else if (view.blocked()) {
            blockedPage(g, x, cy0, mx, my);
        } else if (view.dead()) {
            deadPage(g, x, cy0, mx, my, url);
        } else {
            // theme() needs view, so it runs only on this branch.
            theme();
            header(g, x, cy0, mx, my, pt, title);
            // The page area lies between the 38px header plus tab bar and the 12px footer; the
            // scissor clips anything a page draws beyond it.
            int top = cy0 + 38, bottom = y + H - 12;
            g.enableScissor(x + 1, top, x + W - 1, bottom);
            // Pages get an 8px side margin.
            int ox = x + 8, w = W - 16;
            // A short content slide on page change.
            float pk = Math.min(1f, (System.currentTimeMillis() - pageAt) / 250f);
            // Slide offset eases from 10px to 0 over 250ms after a page change; e.g. at 125ms pk
            // is 0.5, giving 2.5, which rounds to 3.
            int slide = Math.round((1 - pk) * (1 - pk) * 10);
            switch (page) {
                case HOME -> home(g, ox, top + 4 + slide, w, mx, my, pt, title);
                case REG -> regPage(g, ox, top + 4 + slide, w, mx, my, pt);
                case GAMES -> games(g, ox, top + 4 + slide, w, bottom - top - 8, mx, my, pt, dt);
                case WALLET -> wallet(g, ox, top + 4 + slide, w, mx, my, pt);
                case PROFILE -> profile(g, ox, top + 4 + slide, w, mx, my, pt);
                case HISTORY -> history(g, ox, top + 4 + slide, w, bottom - top - 8);
                default -> info(g, ox, top + 4 + slide, w, title);
            }
            g.nextStratum();
            g.disableScissor();
            footer(g, x, bottom, title);
            toastDraw(g, x, y, pt);
        }
        // Publish this frame's hit areas for click().
        g.pose().popMatrix();
        hits.clear();
        hits.addAll(next);
        // Boxes stay visible only when open and past 0.88, the same threshold place() uses.
        if (!open || !(openness > 0.88f)) for (AbstractWidget w : widgets) w.visible = false;
    }

    /**
     * Eight dots on a 9px circle, turning with pt; alpha rises as 40 + 26 × i, so dot 7 is the
     * brightest at 222.
     */
    private void spinner(GuiGraphicsExtractor g, int cx, int cy, float pt) {
        for (int i = 0; i < 8; i++) {
            float a = i * 6.2831855f / 8 + pt * 0.15f;
            int al = 40 + i * 26;
            g.fill(cx + (int) (Mth.cos(a) * 9) - 1, cy + (int) (Mth.sin(a) * 9) - 1,
                    cx + (int) (Mth.cos(a) * 9) + 2, cy + (int) (Mth.sin(a) * 9) + 2, al << 24 | 0xFFFFFF);
        }
    }

    private void blockedPage(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
        g.fill(x + 1, y, x + W - 1, y + H - BAR - 2, 0xFF5A1018);
        textC(g, "⛔", x + W / 2, y + 30, 0xFFFFFFFF);
        // Centred by subtracting half of the 1.5× scaled width, i.e. width × 0.75.
        big(g, Tr.t("Dangerous site blocked"), x + W / 2 - (int) (mc.font.width(Tr.t("Dangerous site blocked")) * 0.75f), y + 46, 0xFFFFFFFF, 1.5f);
        GuiTab.wrap(g, mc.font, Tr.t("Antivirus blocked this page: it is a scam. Your card is safe."), x + 30, y + 74, W - 60, 3, 0xFFFFD0D0, false);
        btn(g, mx, my, x + W / 2 - 60, y + 120, 120, 18, Tr.t("CLOSE TAB"), 0xDD3344, true, () -> close(false));
    }

    private void deadPage(GuiGraphicsExtractor g, int x, int y, int mx, int my, String url) {
        g.fill(x + 1, y, x + W - 1, y + H - BAR - 2, 0xFFF2F2F2);
        big(g, "404", x + 30, y + 30, 0xFF5A5A5A, 4f);
        text(g, Tr.t("Page not found"), x + 30, y + 72, 0xFF202020);
        GuiTab.wrap(g, mc.font, Tr.t("Page not found: %s. Check the address or try again later.", view.host), x + 30, y + 88, W - 60, 3, 0xFF606060, false);
        text(g, "HTTP ERROR 404", x + 30, y + 124, 0xFF909090);
        btn(g, mx, my, x + 30, y + 146, 100, 18, Tr.t("CLOSE TAB"), 0x4D90FE, true, () -> close(false));
    }

    private void header(GuiGraphicsExtractor g, int x, int y, int mx, int my, float pt, String title) {
        int rgb = accent();
        String name = Tr.t(title);
        int nw = mc.font.width(name);
        int textX = x + 25, textCol = 0xFFFFFFFF, logoX = x + 7;
        // thHeader picks the background and the name placement; 0 uses the default branch.
        switch (thHeader) {
            case 1 -> { // plain solid bar
                g.fill(x + 1, y, x + W - 1, y + 22, PANEL);
                g.fill(x + 1, y + 20, x + W - 1, y + 22, 0xFF000000 | rgb);
                textCol = 0xFF000000 | RouletteScreen.mixRgb(rgb, 1.5f);
            }
            case 2 -> { // bar with scrolling diagonal stripes and a centred name
                g.fill(x + 1, y, x + W - 1, y + 22, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.5f));
                g.enableScissor(x + 1, y, x + W - 1, y + 22);
                for (int i = -2; i < 26; i++) {
                    float sx0 = x + i * 16 - ((int) ((pt * 0.3f) % 16));
                    quad(g, sx0, y + 22, sx0 + 7, y + 22, sx0 + 29, y, sx0 + 22, y, 0x18FFFFFF);
                }
                g.nextStratum();
                g.disableScissor();
                int total = nw + 18;
                // Logo and name (an 18px logo slot plus the text) are centred inside a 256px span,
                // not the full window width.
                logoX = x + 6 + Math.max(0, (256 - total) / 2);
                textX = logoX + 18;
            }
            case 3 -> { // ribbon: solid accent stripe behind an upper-case name
                g.fill(x + 1, y, x + W - 1, y + 22, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.22f));
                int rw = Math.min(W / 2, nw + 34);
                g.fill(x + 1, y, x + 1 + rw, y + 22, 0xFF000000 | rgb);
                // A triangle extends the ribbon into a slanted end.
                tri(g, x + 1 + rw, y, x + 1 + rw + 12, y, x + 1 + rw, y + 22, 0xFF000000 | rgb);
                name = name.toUpperCase(java.util.Locale.ROOT);
            }
            default -> { // gradient bar with a moving sheen
                g.fillGradient(x + 1, y, x + W - 1, y + 22, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.9f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.55f));
                // The sheen moves across W + 40px as pt grows, starting 40px left of the window,
                // and repeats.
                int sweep = x + 1 + (int) ((pt * 0.015f) % 1f * (W + 40)) - 40;
                g.enableScissor(x + 1, y, x + W - 1, y + 22);
                RouletteScreen.hGradient(g, sweep, y, sweep + 14, y + 22, 0x00FFFFFF, 0x28FFFFFF);
                RouletteScreen.hGradient(g, sweep + 14, y, sweep + 28, y + 22, 0x28FFFFFF, 0x00FFFFFF);
                g.nextStratum();
                g.disableScissor();
            }
        }
        // The solid bar draws its badge and name one pixel higher than the other styles.
        if (thHeader == 1) { // featured item in a badge
            g.fill(logoX, y + 3, logoX + 14, y + 17, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.6f));
            RouletteScreen.border(g, logoX, y + 3, 14, 14, 1, 0xFF000000 | rgb);
            item(g, logoItem(), logoX, y + 3, 0.875f);
            big(g, name, textX, y + 6, textCol, 1f);
        } else {
            if (thHeader != 3) // logo badge; the ribbon shows the item without one
                g.fill(logoX, y + 4, logoX + 14, y + 18, 0xFF000000 | RouletteScreen.mixRgb(rgb, 1.4f));
            item(g, logoItem(), logoX, y + 4, 0.875f);
            big(g, name, textX, y + 7, textCol, 1f);
        }

        // right side: balance, avatar, or the sign-up prompt
        if (view.reg()) {
            // With reg() the right side shows the balance (click opens the wallet) and the avatar
            // (click opens the profile); otherwise a sign-up button.
            String bal = "◎ " + money(view.bal);
            int bw = mc.font.width(bal) + 10;
            // The balance box is right-aligned, leaving 30px for the avatar.
            int bx = x + W - 30 - bw;
            int ay = thHeader == 1 ? y + 2 : y + 3;
            box(g, bx, ay + 1, bw, 14, 0xAA000000, 0xFF000000 | RouletteScreen.mixRgb(rgb, 1.3f));
            text(g, bal, bx + 5, ay + 4, GOLD);
            hit(bx, ay + 1, bw, 14, () -> go(WALLET));
            avatar(g, x + W - 24, ay, 16);
            hit(x + W - 24, ay, 16, 16, () -> go(PROFILE));
        } else {
            btn(g, mx, my, x + W - 80, y + 4, 72, 14, Tr.t("SIGN UP"), 0x22CC66, true, () -> go(REG));
        }
        nav(g, x, y + 22, mx, my, pt, rgb);
    }

    /** The tab bar under the header, with the fake online counter. */
    private void nav(GuiGraphicsExtractor g, int x, int ny, int mx, int my, float pt, int rgb) {
        g.fill(x + 1, ny, x + W - 1, ny + 15, NAVBG);
        g.fill(x + 1, ny + 15, x + W - 1, ny + 16, 0xFF0E0F16);
        // The tab order depends on the site; rows 1 and 3 have no PROFILE tab.
        int[] pg = NAV_ORDER[thOrder];
        String[] nav = new String[pg.length];
        for (int i = 0; i < pg.length; i++) {
            String l = Tr.t(navLabel(pg[i]));
            nav[i] = thNav == 3 ? l.toUpperCase(java.util.Locale.ROOT) : l;
        }
        // The fake counter changes every 200 units of pt and stays in 800..1699, offset per site
        // by its id.
        String onTxt = Tr.t("Online: %s", 800 + Math.floorMod(view.id * 131 + (int) (pt / 200), 900));
        int onW = mc.font.width(onTxt) + 22;
        int tot = 0;
        for (String n : nav) tot += mc.font.width(n);
        // Padding spreads spare width over the tabs, clamped to 4..12 (4..14 for pill and joined
        // tabs). Example: 372 − 12 − onW 80 − text 150 = 130 over 6 tabs is 21, capped to 12.
        int pad = Math.max(4, Math.min(thNav == 1 || thNav == 2 ? 14 : 12, (W - 12 - onW - tot) / nav.length));
        // thAlign 1 right-aligns the tabs and moves the online counter to the left side.
        int nx = thAlign == 1 ? x + W - 6 - (tot + pad * nav.length) : x + 6;
        int acc = 0xFF000000 | RouletteScreen.mixRgb(rgb, 1.3f);
        for (int i = 0; i < nav.length; i++) {
            int w = mc.font.width(nav[i]) + pad;
            // The sign-up page lights the HOME tab, since REG has no tab of its own.
            boolean on = page == pg[i] || (pg[i] == HOME && page == REG);
            boolean ho = over(mx, my, nx, ny, w, 15);
            int col = on ? 0xFFFFFFFF : ho ? 0xFFD0D0E0 : GREY;
            switch (thNav) {
                case 1 -> { // pill tabs
                    if (on) {
                        box(g, nx + 1, ny + 2, w - 2, 11, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.7f), acc);
                    } else if (ho) {
                        g.fill(nx + 1, ny + 2, nx + w - 1, ny + 13, 0x22FFFFFF);
                    }
                }
                case 2 -> { // tabs joined to the page body
                    g.fill(nx + 1, ny + 2, nx + w - 1, ny + 16, on ? BG : (ho ? PANEL2 : PANEL));
                    if (on) g.fill(nx + 1, ny + 2, nx + w - 1, ny + 3, acc);
                }
                case 3 -> { // plain text nav with separators
                    if (on) col = acc;
                    if (i > 0) g.fill(nx, ny + 4, nx + 1, ny + 11, 0x40FFFFFF);
                }
                default -> { // accent underline
                    if (on) g.fill(nx + 3, ny + 13, nx + w - 3, ny + 15, acc);
                }
            }
            text(g, nav[i], nx + pad / 2, ny + 4, col);
            int target = pg[i];
            // Without reg(), any tab other than HOME or INFO leads to the sign-up page instead.
            hit(nx, ny, w, 15, () -> go(target != HOME && !view.reg()
                    && target != INFO ? REG : target));
            nx += w;
        }

        if (thAlign == 1) {
            text(g, "●", x + 8, ny + 4, GREEN);
            text(g, onTxt, x + 18, ny + 4, GREY);
        } else {
            text(g, "●", x + W - 12 - mc.font.width(onTxt) - 8, ny + 4, GREEN);
            textR(g, onTxt, x + W - 8, ny + 4, GREY);
        }
    }

    private String gamesLabel() {
        return switch (view.variant) {
            case 0 -> "Cases";
            case 1 -> "Plans";
            case 3 -> "Catalog";
            case 8 -> "Tickets";
            case 9 -> "Trade";
            case 10 -> "Farm";
            case 11 -> "Matches";
            default -> "Play";
        };
    }

    private ItemStack logoItem() {
        return switch (view.variant) {
            case 0 -> stack("chest");
            case 1 -> stack("emerald");
            case 2 -> stack("gold_ingot");
            case 3 -> stack("emerald");
            case 4 -> stack("firework_rocket");
            case 5 -> stack("bone");
            case 6 -> stack("tnt");
            case 7 -> stack("anvil");
            case 8 -> stack("paper");
            case 9 -> stack("gold_nugget");
            case 10 -> stack("diamond_pickaxe");
            case 11 -> stack("iron_sword");
            case 12 -> stack("clock");
            default -> stack("slime_ball");
        };
    }

    private void avatar(GuiGraphicsExtractor g, int x, int y, int s) {
        int[] cols = {0xFF4F7FE0, 0xFFE0504F, 0xFF4FD08A, 0xFFE0B04F, 0xFFB04FE0, 0xFF4FC8E0, 0xFFE07F4F, 0xFF8AE04F};
        int col = cols[Math.floorMod(view.avatar, cols.length)];
        // The circle is drawn row by row: each row's half width is sqrt(r² − y²) at the pixel
        // centre, a white outer disc first and then the inner fill of radius r − 1, except on the
        // top and bottom rows. Example: s = 16, r = 8, top row y = −7.5 gives round(sqrt(7.75)) =
        // 3.
        if (thAvatar == 1) { // circle avatar
            float r = s / 2f;
            for (int dy = 0; dy < s; dy++) {
                float yy = dy + 0.5f - r;
                int hw = Math.round(Mth.sqrt(Math.max(0, r * r - yy * yy)));
                int hwIn = Math.round(Mth.sqrt(Math.max(0, (r - 1) * (r - 1) - yy * yy)));
                g.fill(x + s / 2 - hw, y + dy, x + s / 2 + hw, y + dy + 1, 0xFFFFFFFF);
                if (dy > 0 && dy < s - 1)
                    g.fill(x + s / 2 - hwIn, y + dy, x + s / 2 + hwIn, y + dy + 1, col);
            }
        } else if (thAvatar == 2) { // accent frame with clipped corners
            int ac = 0xFF000000 | accent();
            g.fill(x + 1, y, x + s - 1, y + s, ac);
            g.fill(x, y + 1, x + s, y + s - 1, ac);
            g.fill(x + 2, y + 2, x + s - 2, y + s - 2, col);
        } else {
            g.fill(x, y, x + s, y + s, col);
            RouletteScreen.border(g, x, y, s, s, 1, 0xFFFFFFFF);
        }
        // Initial from the nickname, '?' when it is empty.
        String ini = view.nick.isEmpty() ? "?" : view.nick.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
        // Avatars of 24px and more use a 2× initial; subtracting the full unscaled width centres
        // the doubled text.
        if (s >= 24) big(g, ini, x + s / 2 - mc.font.width(ini), y + s / 2 - 8, 0xFFFFFFFF, 2f);
        else textC(g, ini, x + s / 2, y + s / 2 - 4, 0xFFFFFFFF);
    }

    private void footer(GuiGraphicsExtractor g, int x, int y, String title) {
        g.fill(x + 1, y, x + W - 1, y + 11, thFooter == 1 ? NAVBG : 0xFF101118);
        if (thFooter == 1) g.fill(x + 1, y, x + W - 1, y + 1, 0xFF000000 | RouletteScreen.mixRgb(accent(), 0.7f));
        // The license number is stable per site: 10000 + (id × 7717 mod 89999), so it lies in
        // 10000..99998.
        String lic = view.honest() ? Tr.t("License #%s", 10000 + Math.floorMod(view.id * 7717, 89999)) : Tr.t("No license");
        String age = Tr.t("Domain age: %s days", view.age);
        String age2 = Tr.t("18+ Play responsibly");
        if (thFooter == 2) { // split into left and right halves
            text(g, mc.font.plainSubstrByWidth("© " + Tr.t(title) + " · " + lic, 206), x + 6, y + 2, 0xFF5C5E72);
            textR(g, mc.font.plainSubstrByWidth(age + " · " + age2, 146), x + W - 6, y + 2, 0xFF5C5E72);
            return;
        }
        String f = "© " + Tr.t(title) + "  |  " + lic + "  |  " + age + "  |  " + age2;
        f = mc.font.plainSubstrByWidth(f, W - 12);
        if (thFooter == 1) textC(g, f, x + W / 2, y + 2, 0xFF6A6C80);
        else text(g, f, x + 6, y + 2, 0xFF5C5E72);
    }

    private void toastDraw(GuiGraphicsExtractor g, int x, int y, float pt) {
        long now = System.currentTimeMillis();
        // The toast shows for 3.2s from toastAt, and not before it.
        if (toast.isEmpty() || now < toastAt || now > toastAt + 3200) return;
        // Alpha factor is a fade-in over 180ms times a fade-out over the last 300ms.
        float a = Math.min(1f, (now - toastAt) / 180f) * Math.min(1f, (toastAt + 3200 - now) / 300f);
        int w = Math.min(W - 40, mc.font.width(toast) + 16);
        int tx = x + (W - w) / 2, ty = y + H - 32 + Math.round((1 - a) * 8);
        int al = (int) (230 * a);
        g.pose().pushMatrix();
        GuiCompat.translate(g, 0, 0, 200);
        g.fill(tx, ty, tx + w, ty + 16, al << 24 | (toastBad ? 0x5A1018 : 0x103A28));
        RouletteScreen.border(g, tx, ty, w, 16, 1, al << 24 | (toastBad ? 0xFF5C6C : 0x4FD08A));
        g.text(mc.font, mc.font.plainSubstrByWidth(toast, w - 10), tx + 6, ty + 4,
                Math.max(8, al) << 24 | 0xFFFFFF, false);
        g.pose().popMatrix();
    }

    // ---------------------------------------------------------------------------------------
    // Pages.
    // ---------------------------------------------------------------------------------------

    private void home(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt, String title) {
        if (thHome == 1) { // split screen: hero left, feature list right
            homeSplit(g, x, y, w, mx, my, pt);
        } else if (thHome == 2) { // centred landing page
            homeCentered(g, x, y, w, mx, my, pt);
        } else {
            homeClassic(g, x, y, w, mx, my, pt);
        }
    }

    /** Bonus line of the hero text. */
    private String bonusLine() {
        return view.honest()
                ? Tr.t("+10%% welcome bonus on the first deposit").replace("%%", "%")
                : Tr.t("+100%% BONUS ON THE FIRST DEPOSIT!").replace("%%", "%");
    }

    private String perksLine() {
        return view.honest()
                ? Tr.t("Fair odds, fast withdrawals, 3%% fee").replace("%%", "%")
                : Tr.t("Instant withdrawal, no limits, 0%% fee!").replace("%%", "%");
    }

    private void homeButtons(GuiGraphicsExtractor g, int mx, int my, int x, int y) {
        if (!view.reg())
            btn(g, mx, my, x, y, 120, 18, Tr.t("CREATE ACCOUNT"), 0x22CC66, true, () -> go(REG));
        else
            btn(g, mx, my, x, y, 120, 18, Tr.t(gamesLabel()).toUpperCase(), 0x22CC66, true, () -> go(GAMES));
        btn(g, mx, my, x + 126, y, 80, 18, Tr.t(navLabel(INFO)), 0x5577DD, true, () -> go(INFO));
    }

    /** Clipped running tape of fake wins; {@code spd} scales the drift. */
    private void ticker(GuiGraphicsExtractor g, int x0, int x1, int ty, float pt, float spd) {
        // Seven entries spaced 120px drift left by pt × spd modulo 120, while the name index steps
        // every 200 units of pt; the scissor hides whatever falls outside the band.
        g.enableScissor(x0, ty - 2, x1, ty + 10);
        float off = pt * spd % 120f;
        for (int i = 0; i < 7; i++) {
            int j = Math.floorMod((int) (pt / 200) + i + view.id, WIN_NAMES.length);
            // Each amount is base × 2..41, depending on the name index and the site.
            long amt = view.base * (2 + Math.floorMod(j * 37 + view.id, 40));
            text(g, WIN_NAMES[j] + " +" + money(amt), x0 + 4 + i * 120 - (int) off, ty,
                    i % 2 == 0 ? GREEN : GOLD);
        }
        g.nextStratum();
        g.disableScissor();
    }

    /** Split-screen home: hero panel on the left, feature list on the right. */
    private void homeSplit(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int rgb = accent();
        box(g, x, y, w, 16, PANEL, EDGE);
        String lw = Tr.t("Live wins");
        g.fill(x + 1, y + 1, x + 10 + mc.font.width(lw), y + 15,
                0xFF000000 | RouletteScreen.mixRgb(rgb, 0.6f));
        text(g, lw, x + 5, y + 4, 0xFFFFFFFF);
        ticker(g, x + 12 + mc.font.width(lw), x + w - 1, y + 4, pt, 0.8f);
        // The hero panel is the width minus 112px; the feature list takes the rest.
        int hy = y + 20, hw = w - 112;
        RouletteScreen.hGradient(g, x, hy, x + hw, hy + 82,
                0xFF000000 | RouletteScreen.mixRgb(rgb, 0.6f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.15f));
        item(g, logoItem(), x + 8, hy + 10 + (int) (Mth.sin(pt * 0.08f) * 3), 3f);
        int tx = x + 62;
        GuiTab.wrap(g, mc.font, Tr.t(SiteDefs.tagline(view.variant)), tx, hy + 8, hw - 68, 2, 0xFFFFFFFF, true);
        text(g, mc.font.plainSubstrByWidth(bonusLine(), hw - 68), tx, hy + 32, view.honest() ? 0xFFE0E0F0 : GOLD);
        text(g, mc.font.plainSubstrByWidth(perksLine(), hw - 68), tx, hy + 44, 0xFFB8BAD0);
        homeButtons(g, mx, my, tx, hy + 58);
        int rx = x + hw + 6, rw = w - hw - 6;
        box(g, rx, hy, rw, 82, PANEL, EDGE);
        text(g, Tr.t("Why us"), rx + 6, hy + 5, GREY);
        String[] feats = {Tr.t("Fast"), Tr.t("Secure"), Tr.t("Bonuses"),
                view.honest() ? Tr.t("Licensed") : Tr.t("No KYC")};
        for (int i = 0; i < feats.length; i++) {
            text(g, "✔", rx + 6, hy + 19 + i * 15, GREEN);
            text(g, feats[i], rx + 18, hy + 19 + i * 15, TXT);
        }
        int sy = hy + 88;
        // Fake statistics derived from the site id, so a site shows the same figures every time.
        String[][] st = {
                {money(view.base * (900 + Math.floorMod(view.id * 53, 9000))), Tr.t("Paid out today")},
                {String.valueOf(1200 + Math.floorMod(view.id * 97, 30000)), Tr.t("Players")},
                {view.honest() ? "97%" : "99.9%", Tr.t("Payout rate")}
        };
        for (int i = 0; i < 3; i++) {
            int bx = x + i * (w / 3);
            box(g, bx + 1, sy, w / 3 - 2, 30, PANEL, EDGE);
            textC(g, st[i][0], bx + w / 6, sy + 6, GOLD);
            textC(g, mc.font.plainSubstrByWidth(st[i][1], w / 3 - 8), bx + w / 6, sy + 18, GREY);
        }
    }

    private void homeCentered(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int rgb = accent();
        // hero block: gradient backdrop with a ring of orbiting pixel dots
        g.fillGradient(x, y, x + w, y + 92, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.2f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.6f));
        for (int i = 0; i < 12; i++) {
            float a = i * 6.2831855f / 12 + pt * 0.01f;
            // Twelve dots orbit on an ellipse 150px wide and 18px tall.
            int px = x + w / 2 + (int) (Mth.cos(a) * 150), py = y + 26 + (int) (Mth.sin(a) * 18);
            g.fill(px, py, px + 2, py + 2, 0x44FFFFFF);
        }
        item(g, logoItem(), x + w / 2 - 16, y + 4 + (int) (Mth.sin(pt * 0.08f) * 2), 2f);
        String tag = Tr.t(SiteDefs.tagline(view.variant));
        // Scale the slogan down so it fits on one line.
        float scale = Math.min(1.25f, (float) (w - 20) / Math.max(1, mc.font.width(tag)));
        // The slogan scale is (w − 20) / text width, at most 1.25; e.g. text 300px in w 356 gives
        // 336 / 300 = 1.12.
        big(g, tag, x + w / 2 - (int) (mc.font.width(tag) * scale / 2), y + 40, 0xFFFFFFFF, scale);
        String b = mc.font.plainSubstrByWidth(bonusLine(), w - 12);
        textC(g, b, x + w / 2, y + 56, view.honest() ? 0xFFE0E0F0 : GOLD);
        String p = mc.font.plainSubstrByWidth(perksLine(), w - 12);
        textC(g, p, x + w / 2, y + 68, 0xFFB8BAD0);
        // 206 is the combined width of both home buttons (120 + 6 + 80), so this centres them.
        homeButtons(g, mx, my, x + (w - 206) / 2, y + 98);
        // pill row + ticker band under the hero
        String[][] feats = {{"⚡", Tr.t("Fast")}, {"✚", Tr.t("Secure")}, {"★", Tr.t("Bonuses")}};
        int tot = 0;
        // The centring total counts 26px per pill: its 22px padding plus the 4px gap.
        for (String[] f : feats) tot += mc.font.width(f[1]) + 26;
        int fx = x + (w - tot) / 2;
        for (String[] f : feats) {
            int pw = mc.font.width(f[1]) + 22;
            box(g, fx, y + 122, pw, 14, PANEL, EDGE);
            text(g, f[0], fx + 4, y + 125, GOLD);
            text(g, f[1], fx + 16, y + 125, TXT);
            fx += pw + 4;
        }
        g.fill(x, y + 141, x + w, y + 154, 0x40000000);
        ticker(g, x, x + w, y + 144, pt, 0.5f);
    }

    private void homeClassic(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int rgb = accent();
        g.fillGradient(x, y, x + w, y + 62, 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.55f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.2f));
        // Drifting pixel specks over the hero.
        for (int i = 0; i < 9; i++) {
            // Each speck moves right at one of three speeds and wraps across w + 20px, starting
            // 10px off the left edge.
            float px = (i * 47 + pt * (0.4f + i % 3 * 0.2f)) % (w + 20) - 10;
            float py = 8 + (i * 23) % 46 + Mth.sin(pt * 0.05f + i) * 3;
            g.fill(x + (int) px, y + (int) py, x + (int) px + 2, y + (int) py + 2, 0x55FFFFFF);
        }
        item(g, logoItem(), x + w - 56, y + 8 + (int) (Mth.sin(pt * 0.08f) * 3), 3f);
        big(g, Tr.t(SiteDefs.tagline(view.variant)), x + 10, y + 10, 0xFFFFFFFF, 1.25f);
        String bonus = view.honest() ? Tr.t("+10%% welcome bonus on the first deposit").replace("%%", "%") : Tr.t("+100%% BONUS ON THE FIRST DEPOSIT!").replace("%%", "%");
        text(g, bonus, x + 10, y + 28, view.honest() ? 0xFFE0E0F0 : GOLD);
        text(g, view.honest() ? Tr.t("Fair odds, fast withdrawals, 3%% fee").replace("%%", "%") : Tr.t("Instant withdrawal, no limits, 0%% fee!").replace("%%", "%"), x + 10, y + 40, 0xFFB8BAD0);
        if (!view.reg()) {
            btn(g, mx, my, x + 10, y + 70, 120, 18, Tr.t("CREATE ACCOUNT"), 0x22CC66, true, () -> go(REG));
        } else {
            btn(g, mx, my, x + 10, y + 70, 120, 18, Tr.t(gamesLabel()).toUpperCase(), 0x22CC66, true, () -> go(GAMES));
        }
        btn(g, mx, my, x + 136, y + 70, 80, 18, Tr.t(navLabel(INFO)), 0x5577DD, true, () -> go(INFO));
        int fy = y + 96;
        String[][] feats = {{"⚡", Tr.t("Fast")}, {"✚", Tr.t("Secure")}, {"★", Tr.t("Bonuses")}};
        for (int i = 0; i < 3; i++) {
            int fx = x + i * (w / 3);
            box(g, fx + 2, fy, w / 3 - 4, 26, PANEL, EDGE);
            text(g, feats[i][0], fx + 8, fy + 9, GOLD);
            text(g, feats[i][1], fx + 22, fy + 9, TXT);
        }
        int ly = fy + 32;
        box(g, x, ly, w, 30, PANEL, EDGE);
        text(g, Tr.t("Live wins"), x + 6, ly + 3, GREY);
        g.enableScissor(x + 1, ly + 12, x + w - 1, ly + 29);
        float off = pt * 0.6f % 120;
        for (int i = 0; i < 6; i++) {
            int j = Math.floorMod((int) (pt / 200) + i + view.id, WIN_NAMES.length);
            long amt = view.base * (2 + Math.floorMod(j * 37 + view.id, 40));
            String line = WIN_NAMES[j] + " +" + money(amt);
            text(g, line, x + 6 + i * 120 - (int) off, ly + 16, i % 2 == 0 ? GREEN : GOLD);
        }
        g.nextStratum();
        g.disableScissor();
    }

    private void regPage(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int bx = x + (w - 200) / 2;
        box(g, bx, y, 200, 150, PANEL, 0xFF3A3F5C);
        textC(g, Tr.t("Create an account"), bx + 100, y + 8, 0xFFFFFFFF);
        // For 900ms after the sign-up press, or after result 1, a spinner replaces the form.
        boolean wait = regAt > 0 && System.currentTimeMillis() - regAt < 900;
        if (wait) {
            spinner(g, bx + 100, y + 70, pt);
            textC(g, Tr.t("Creating account..."), bx + 100, y + 90, GREY);
            return;
        }
        text(g, Tr.t("Nickname"), bx + 12, y + 24, GREY);
        place(nickBox, bx + 12, y + 34, 176);
        text(g, Tr.t("Password"), bx + 12, y + 54, GREY);
        place(passBox, bx + 12, y + 64, 176);
        // Consent checkbox; sign-up stays disabled until it is ticked.
        box(g, bx + 12, y + 86, 10, 10, 0xFF101118, 0xFF6A6E8A);
        if (agree) text(g, "✔", bx + 13, y + 87, GREEN);
        text(g, Tr.t("I am 18+ and accept the rules"), bx + 26, y + 87, TXT);
        // The click area covers the box and its label.
        hit(bx + 10, y + 84, 180, 14, () -> agree = !agree);
        // Sign-up needs the consent tick, a nickname and a password of at least 4 characters.
        boolean can = agree && !nickBox.getValue().isEmpty() && passBox.getValue().length() >= 4;
        btn(g, mx, my, bx + 12, y + 104, 176, 18, Tr.t("SIGN UP"), 0x22CC66, can, () -> {
            regAt = System.currentTimeMillis();
            // Nickname and password travel together in the text field, joined by '|'.
            send(SiteActions.REG, 0, nickBox.getValue() + "|" + passBox.getValue());
        });
        text(g, Tr.t("Password: at least 4 characters"), bx + 12, y + 128, 0xFF6A6E8A);
        if (!view.honest()) text(g, Tr.t("Use the same password as everywhere!"), bx + 12, y + 138, 0xFF6A6E8A);
    }

    /**
     * Called in every frame for each box a page uses; visibility follows the same 0.88 threshold
     * as render().
     */
    private void place(FilteredEditBox b, int x, int y, int w) {
        b.setX(x);
        b.setY(y);
        b.setWidth(w);
        b.visible = open && openness > 0.88f;
    }

    private void wallet(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        // Left column: balance, card and deposit. Right column: withdrawal state machine.
        int lw = 170;
        box(g, x, y, lw, 64, PANEL, EDGE);
        text(g, Tr.t("Balance"), x + 8, y + 6, GREY);
        big(g, "◎ " + money(view.bal), x + 8, y + 18, GOLD, 1.6f);
        if (view.bonusLeft > 0) text(g, Tr.t("Bonus wager left: %s", money(view.bonusLeft)), x + 8, y + 40, 0xFFFF8A3D);
        text(g, view.card() ? Tr.t("Card: **** %s", view.tail) : Tr.t("No card linked"), x + 8, y + 51,
                view.card() ? TXT : RED);

        int ry = y + 70;
        // Without card() the left column asks for a card; the deposit form appears only once one
        // is linked.
        if (!view.card()) {
            box(g, x, ry, lw, 66, PANEL, EDGE);
            text(g, Tr.t("Link a card"), x + 8, ry + 6, TXT);
            place(cardBox, x + 8, ry + 20, 100);
            place(codeBox, x + 112, ry + 20, 50);
            // Enabled only when both the card and the code box have text.
            btn(g, mx, my, x + 8, ry + 40, lw - 16, 16, Tr.t("LINK CARD"), 0x3366FF, !cardBox.getValue().isEmpty() && !codeBox.getValue().isEmpty(),
                    () -> send(SiteActions.CARD, 0, cardBox.getValue() + "|" + codeBox.getValue()));
        } else {
            box(g, x, ry, lw, 86, PANEL, EDGE);
            text(g, Tr.t("Deposit"), x + 8, ry + 5, TXT);
            // Deposit presets are 1, 5, 10 and 50 times base.
            long[] pre = {view.base, view.base * 5, view.base * 10, view.base * 50};
            for (int i = 0; i < 4; i++) {
                final long a = pre[i];
                // A chip lights when the amount box holds exactly its value.
                chip(g, mx, my, x + 8 + i * 39, ry + 17, 37, money(a), amtBox.getValue().equals(String.valueOf(a)),
                        () -> amtBox.setValue(String.valueOf(a)));
            }
            place(amtBox, x + 8, ry + 34, 74);
            long amt = parseL(amtBox.getValue());
            // The bonus tick box appears only when bonusOffer() is set.
            if (view.bonusOffer()) {
                box(g, x + 88, ry + 36, 10, 10, 0xFF101118, 0xFF6A6E8A);
                if (wantBonus) text(g, "✔", x + 89, ry + 37, GREEN);
                text(g, view.honest() ? "+10%" : "+100%", x + 102, ry + 37, GOLD);
                hit(x + 86, ry + 34, 60, 14, () -> wantBonus = !wantBonus);
                text(g, view.honest() ? Tr.t("Wager x10") : Tr.t("Wager x5"), x + 8, ry + 52, 0xFF6A6E8A);
            }
            // Disabled for an amount of 0 or while maint() is set. The amount is capped at
            // Integer.MAX_VALUE for the int argument, and the text field carries '1' when the
            // bonus is ticked and offered, '0' otherwise.
            btn(g, mx, my, x + 8, ry + 64, lw - 16, 16, Tr.t("DEPOSIT %s", money(Math.max(0, amt))), 0x22CC66,
                    amt > 0 && !view.maint(),
                    () -> send(SiteActions.DEPOSIT, (int) Math.min(Integer.MAX_VALUE, amt), view.bonusOffer() && wantBonus ? "1" : "0"));
        }

        int rx = x + lw + 6, rw = w - lw - 6;
        box(g, rx, y, rw, 156, PANEL, EDGE);
        text(g, Tr.t("Withdraw"), rx + 8, y + 6, TXT);
        // feePm / 10 is shown as the percent, with integer division; e.g. 35 displays as 3.
        text(g, Tr.t("Min: %s  |  Fee: %s%%", money(view.minW), view.feePm / 10), rx + 8, y + 18, GREY);

        int wy0 = y + 32;
        // wd drives the withdrawal panel: 0 idle, 4, 5 or 6 waiting, and any other value asks for
        // a payment.
        if (view.wd == 0) {
            long all = view.bal;
            btn(g, mx, my, rx + 8, wy0, rw - 16, 18, Tr.t("WITHDRAW ALL (%s)", money(all)), 0x22AA66, view.card() && all > 0, () -> send(SiteActions.WITHDRAW, 0, ""));
            if (view.maint()) text(g, Tr.t("Withdrawals are paused during maintenance."), rx + 8, wy0 + 24, RED);
            text(g, Tr.t("Withdrawn: %s times", view.wcount), rx + 8, wy0 + 36, GREY);
        } else if (view.wd == 4 || view.wd == 5 || view.wd == 6) {
            // Wait phases: spinner and progress bar.
            spinner(g, rx + 18, wy0 + 10, pt);
            String st = view.wd == 5 ? Tr.t("Processing, please wait") : view.wd == 4 ? Tr.t("Under review by the security team") : Tr.t("Withdrawal is being processed...");
            text(g, st + ".".repeat(1 + (int) (pt / 8) % 3), rx + 32, wy0 + 6, GOLD);
            text(g, Tr.t("WITHDRAWAL %s", money(view.wamt)), rx + 32, wy0 + 18, TXT);
            // State 5 fills as wdLeft counts down from 26 (13 left gives 50%); states 4 and 6
            // hover between 88% and 96% with a sine wobble.
            float pr = view.wd == 5 ? 1 - Mth.clamp(view.wdLeft / 26f, 0, 1) : 0.92f + 0.04f * Mth.sin(pt * 0.1f);
            g.fill(rx + 8, wy0 + 34, rx + rw - 8, wy0 + 40, 0xFF101118);
            g.fill(rx + 8, wy0 + 34, rx + 8 + (int) ((rw - 16) * pr), wy0 + 40, view.wd == 5 ? GREEN : GOLD);
        } else {
            // State 1 and 2 have their own wording; every other non-waiting state uses the third.
            String why = view.wd == 1 ? Tr.t("To withdraw %s coins, verify your account: pay a verification fee of %s coins. It will be returned together with the withdrawal.", money(view.wamt), money(view.wfee))
                    : view.wd == 2 ? Tr.t("Verification passed! Now pay the withdrawal tax of %s coins to release %s coins.", money(view.wfee), money(view.wamt))
                    : Tr.t("Security check: the withdrawal looks suspicious. Pay an insurance deposit of %s coins to unlock it. The deposit is refundable.", money(view.wfee));
            text(g, "⚠ " + Tr.t("WITHDRAWAL %s", money(view.wamt)), rx + 8, wy0, GOLD);
            GuiTab.wrap(g, mc.font, why, rx + 8, wy0 + 12, rw - 16, 6, TXT, false);
            btn(g, mx, my, rx + 8, y + 132, rw - 86, 16, Tr.t("PAY %s", money(view.wfee)), 0xDD3344, true, () -> send(SiteActions.FEE, 0, ""));
            btn(g, mx, my, rx + rw - 74, y + 132, 66, 16, Tr.t("CANCEL"), 0x5577DD, true, () -> send(SiteActions.CANCEL, 0, ""));
        }
    }

    private static long parseL(String s) {
        try {
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void profile(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        if (thProfile == 1) { // side card + stats column
            profileSide(g, x, y, w);
            return;
        }
        box(g, x, y, w, 56, PANEL, EDGE);
        avatar(g, x + 8, y + 8, 40);
        big(g, view.nick, x + 56, y + 10, 0xFFFFFFFF, 1.3f);
        int uid = 10000 + Math.floorMod(view.id * 7919 + 31, 89999);
        text(g, "ID " + uid, x + 56, y + 26, GREY);
        // Level from wagering: quadratic so every next level costs more.
        long lvlBase = Math.max(1, view.base * 5);
        // Level n starts at (n − 1)² × lvlBase wagered. Example: base 10 gives lvlBase 50; wagered
        // 500 gives sqrt(10) ≈ 3.16, level 4, spanning 450..800, so progress is (500 − 450) / 350
        // ≈ 14%.
        int lvl = 1 + (int) Math.floor(Math.sqrt((double) view.wagered / lvlBase));
        long cur = (long) (lvl - 1) * (lvl - 1) * lvlBase, nx = (long) lvl * lvl * lvlBase;
        float pr = Mth.clamp((float) (view.wagered - cur) / Math.max(1, nx - cur), 0, 1);
        text(g, Tr.t("Level %s", lvl), x + 56, y + 38, GOLD);
        g.fill(x + 110, y + 40, x + 230, y + 45, 0xFF101118);
        g.fill(x + 110, y + 40, x + 110 + (int) (120 * pr), y + 45, GOLD);
        // VIP tier from total deposits: 50 × base or more is 3, 10 × base is 2, any deposit is 1,
        // none is 0.
        int vip = view.dep >= view.base * 50 ? 3 : view.dep >= view.base * 10 ? 2 : view.dep > 0 ? 1 : 0;
        String vt = "VIP " + vip;
        int vc = new int[]{0xFF8A8F9A, 0xFFCD7F32, 0xFFC0C0C0, 0xFFFFD700}[vip];
        box(g, x + w - 60, y + 10, 50, 16, 0xFF15161E, vc);
        textC(g, vt, x + w - 35, y + 14, vc);

        String[][] st = {
                {Tr.t("Deposited"), money(view.dep)},
                {Tr.t("Withdrawn"), money(view.out)},
                {Tr.t("Games"), String.valueOf(view.plays)},
                {Tr.t("Wins"), String.valueOf(view.wins)},
                {Tr.t("Best win"), money(view.best)},
                {Tr.t("Wagered"), money(view.wagered)}
        };
        for (int i = 0; i < st.length; i++) {
            int bx = x + (i % 3) * (w / 3), by = y + 62 + (i / 3) * 34;
            box(g, bx + 1, by, w / 3 - 2, 30, PANEL, EDGE);
            text(g, st[i][0], bx + 7, by + 5, GREY);
            text(g, st[i][1], bx + 7, by + 17, TXT);
        }
        // Net = withdrawn + balance − deposited, clamped into int range before the sign is split
        // off.
        int net = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, view.out + view.bal - view.dep));
        text(g, Tr.t("Net result: %s", (net >= 0 ? "+" : "-") + money(Math.abs((long) net))), x + 4, y + 136, net >= 0 ? GREEN : RED);
        // Six achievements, each a condition on the stats, level or VIP tier.
        int achieved = (view.plays > 0 ? 1 : 0) + (view.wins >= 5 ? 1 : 0) + (view.dep > 0 ? 1 : 0)
                + (view.wcount > 0 ? 1 : 0) + (lvl >= 5 ? 1 : 0) + (vip >= 3 ? 1 : 0);
        text(g, Tr.t("Achievements: %s/6", Math.min(6, achieved)), x + 4, y + 148, GREY);
    }

    /** Profile with a side card on the left and the statistics table on the right. */
    private void profileSide(GuiGraphicsExtractor g, int x, int y, int w) {
        int lw = 124;
        box(g, x, y, lw, 156, PANEL, EDGE);
        g.fill(x + 1, y + 1, x + lw - 1, y + 26, 0xFF000000 | RouletteScreen.mixRgb(accent(), 0.45f));
        avatar(g, x + lw / 2 - 20, y + 8, 40);
        textC(g, mc.font.plainSubstrByWidth(view.nick, lw - 8), x + lw / 2, y + 54, 0xFFFFFFFF);
        int uid = 10000 + Math.floorMod(view.id * 7919 + 31, 89999);
        textC(g, "ID " + uid, x + lw / 2, y + 66, GREY);
        long lvlBase = Math.max(1, view.base * 5);
        int lvl = 1 + (int) Math.floor(Math.sqrt((double) view.wagered / lvlBase));
        long cur = (long) (lvl - 1) * (lvl - 1) * lvlBase, nx = (long) lvl * lvl * lvlBase;
        float pr = Mth.clamp((float) (view.wagered - cur) / Math.max(1, nx - cur), 0, 1);
        int vip = view.dep >= view.base * 50 ? 3 : view.dep >= view.base * 10 ? 2 : view.dep > 0 ? 1 : 0;
        int vc = new int[]{0xFF8A8F9A, 0xFFCD7F32, 0xFFC0C0C0, 0xFFFFD700}[vip];
        box(g, x + lw / 2 - 25, y + 80, 50, 14, 0xFF15161E, vc);
        textC(g, "VIP " + vip, x + lw / 2, y + 83, vc);
        textC(g, Tr.t("Level %s", lvl), x + lw / 2, y + 102, GOLD);
        g.fill(x + 12, y + 114, x + lw - 12, y + 119, 0xFF101118);
        g.fill(x + 12, y + 114, x + 12 + (int) ((lw - 24) * pr), y + 119, GOLD);
        int achieved = (view.plays > 0 ? 1 : 0) + (view.wins >= 5 ? 1 : 0) + (view.dep > 0 ? 1 : 0)
                + (view.wcount > 0 ? 1 : 0) + (lvl >= 5 ? 1 : 0) + (vip >= 3 ? 1 : 0);
        textC(g, Tr.t("Achievements: %s/6", Math.min(6, achieved)), x + lw / 2, y + 132, GREY);
        int rx = x + lw + 6, rw = w - lw - 6;
        box(g, rx, y, rw, 156, PANEL, EDGE);
        text(g, Tr.t("Statistics"), rx + 8, y + 6, 0xFFFFFFFF);
        String[][] st = {
                {Tr.t("Deposited"), money(view.dep)},
                {Tr.t("Withdrawn"), money(view.out)},
                {Tr.t("Games"), String.valueOf(view.plays)},
                {Tr.t("Wins"), String.valueOf(view.wins)},
                {Tr.t("Best win"), money(view.best)},
                {Tr.t("Wagered"), money(view.wagered)}
        };
        for (int i = 0; i < st.length; i++) {
            int ry = y + 20 + i * 16;
            if (i % 2 == 0) g.fill(rx + 2, ry - 3, rx + rw - 2, ry + 11, 0x12FFFFFF);
            text(g, st[i][0], rx + 8, ry, GREY);
            textR(g, st[i][1], rx + rw - 8, ry, TXT);
        }
        // Here the net result stays a long, without the int clamp profile() uses.
        long net = view.out + view.bal - view.dep;
        g.fill(rx + 6, y + 121, rx + rw - 6, y + 122, EDGE);
        text(g, Tr.t("Net result: %s", (net >= 0 ? "+" : "-") + money(Math.abs(net))), rx + 8, y + 130, net >= 0 ? GREEN : RED);
    }

    private void history(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        box(g, x, y, w, h, PANEL, EDGE);
        if (view.log.isEmpty()) {
            textC(g, Tr.t("No operations yet"), x + w / 2, y + h / 2 - 4, GREY);
            return;
        }
        // Newest first.
        int ly = y + 6;
        // Walks from the last entry backward, 11px per row, until the box is full; older entries
        // that don't fit are not drawn.
        for (int i = view.log.size() - 1; i >= 0 && ly < y + h - 10; i--, ly += 11) {
            String line = Tr.dec(view.log.get(i));
            // Colour comes from a '+' or '-' anywhere in the line; '+' wins when both appear.
            int col = line.contains("+") ? GREEN : line.contains("-") ? 0xFFFF8A80 : TXT;
            // Zebra stripes start on the newest row.
            if ((view.log.size() - 1 - i) % 2 == 0) g.fill(x + 2, ly - 2, x + w - 2, ly + 9, 0x10FFFFFF);
            text(g, "#" + (i + 1), x + 6, ly, 0xFF5C5E72);
            text(g, mc.font.plainSubstrByWidth(line, w - 40), x + 30, ly, col);
        }
    }

    private void info(GuiGraphicsExtractor g, int x, int y, int w, String title) {
        if (thInfo == 1) { // left facts panel + right rating and reviews
            infoFaq(g, x, y, w, title);
            return;
        }
        box(g, x, y, w, 60, PANEL, EDGE);
        text(g, Tr.t("About %s", Tr.t(title)), x + 8, y + 6, 0xFFFFFFFF);
        // Domains younger than 30 days are shown in red.
        text(g, Tr.t("Domain age: %s days", view.age), x + 8, y + 20, view.age < 30 ? RED : GREEN);
        text(g, view.honest() ? Tr.t("License #%s", 10000 + Math.floorMod(view.id * 7717, 89999)) : Tr.t("No license"),
                x + 8, y + 31, view.honest() ? GREEN : RED);
        text(g, view.honest() ? Tr.t("Withdrawal: up to 30 seconds, fee 3%%").replace("%%", "%") : Tr.t("Withdrawal: instant, 0%% fee, no limits!").replace("%%", "%"),
                x + 8, y + 42, GREY);

        // Three canned reviews.
        text(g, Tr.t("Reviews"), x + 2, y + 66, TXT);
        String[][] rv = view.honest()
                ? new String[][]{{"★★★★☆", "Kolya_Miner", "Works, withdrew twice. The odds are honest, I lost a bit."},
                {"★★★☆☆", "Masha", "Slow support, but the money came."},
                {"★★★★★", "Igor", "Fair, nothing special."}}
                : new String[][]{{"★★★★★", "xX_Pro_Xx", "BEST SITE!!! Withdrew a million!!!"},
                {"★★★★★", "Gift777", "super site 100% legit!!!"},
                {"★★★★★", "RealAlex", "Best site, everyone register!"}};
        for (int i = 0; i < 3; i++) {
            int ry = y + 78 + i * 26;
            box(g, x, ry, w, 23, PANEL, EDGE);
            text(g, rv[i][0], x + 6, ry + 3, GOLD);
            text(g, rv[i][1], x + 50, ry + 3, GREY);
            text(g, mc.font.plainSubstrByWidth(Tr.t(rv[i][2]), w - 12), x + 6, ry + 13, TXT);
        }
    }

    private void infoFaq(GuiGraphicsExtractor g, int x, int y, int w, String title) {
        int lw = 150;
        box(g, x, y, lw, 156, PANEL, EDGE);
        text(g, mc.font.plainSubstrByWidth(Tr.t("About %s", Tr.t(title)), lw - 12), x + 8, y + 6, 0xFFFFFFFF);
        // The second column is a marker: a non-empty value marks the row as bad.
        String[][] rows = {
                {Tr.t("Domain age: %s days", view.age), view.age < 30 ? "!" : ""},
                {view.honest() ? Tr.t("License #%s", 10000 + Math.floorMod(view.id * 7717, 89999)) : Tr.t("No license"), view.honest() ? "" : "!"}
        };
        for (int i = 0; i < rows.length; i++) {
            boolean bad = !rows[i][1].isEmpty();
            text(g, bad ? "✖" : "✔", x + 8, y + 22 + i * 13, bad ? RED : GREEN);
            text(g, mc.font.plainSubstrByWidth(rows[i][0], lw - 26), x + 20, y + 22 + i * 13, bad ? RED : GREEN);
        }
        String wd = view.honest() ? Tr.t("Withdrawal: up to 30 seconds, fee 3%%").replace("%%", "%") : Tr.t("Withdrawal: instant, 0%% fee, no limits!").replace("%%", "%");
        GuiTab.wrap(g, mc.font, wd, x + 8, y + 52, lw - 16, 3, GREY, false);
        text(g, "FAQ", x + 8, y + 92, 0xFFFFFFFF);
        GuiTab.wrap(g, mc.font, view.honest() ? Tr.t("Fair odds, fast withdrawals, 3%% fee").replace("%%", "%") : Tr.t("Instant withdrawal, no limits, 0%% fee!").replace("%%", "%"),
                x + 8, y + 104, lw - 16, 4, TXT, false);

        int rx = x + lw + 6, rw = w - lw - 6;
        box(g, rx, y, rw, 44, PANEL, EDGE);
        String score = view.honest() ? "3.9" : "5.0";
        big(g, score, rx + 8, y + 8, GOLD, 2f);
        text(g, view.honest() ? "★★★★☆" : "★★★★★", rx + 52, y + 9, GOLD);
        text(g, Tr.t("Reviews"), rx + 52, y + 22, GREY);
        String[][] rv = view.honest()
                ? new String[][]{{"Kolya_Miner", "Works, withdrew twice. The odds are honest, I lost a bit."},
                {"Masha", "Slow support, but the money came."},
                {"Igor", "Fair, nothing special."}}
                : new String[][]{{"xX_Pro_Xx", "BEST SITE!!! Withdrew a million!!!"},
                {"Gift777", "super site 100% legit!!!"},
                {"RealAlex", "Best site, everyone register!"}};
        for (int i = 0; i < 3; i++) {
            int ry = y + 50 + i * 36;
            box(g, rx, ry, rw, 32, PANEL2, EDGE);
            text(g, rv[i][0], rx + 6, ry + 4, 0xFF000000 | RouletteScreen.mixRgb(accent(), 1.4f));
            GuiTab.wrap(g, mc.font, Tr.t(rv[i][1]), rx + 6, ry + 14, rw - 12, 2, TXT, false);
        }
    }

    /** Shared bet row: typed amount plus multiplier chips. Returns the x just past the last chip. */
    private int betRow(GuiGraphicsExtractor g, int x, int y, int mx, int my) {
        text(g, Tr.t("Bet"), x, y + 3, GREY);
        int bx = x + mc.font.width(Tr.t("Bet")) + 4;
        place(betBox, bx, y, 52);
        // The hint shows the default stake bet() uses when the box is empty.
        betBox.setHint(Component.literal(money(view.base)));
        int cx0 = bx + 56;
        for (int i = 0; i < SiteDefs.CHIP.length; i++) {
            // Each chip sets the box to base × its multiplier.
            long a = view.base * SiteDefs.CHIP[i];
            chip(g, mx, my, cx0 + i * 25, y, 23, "x" + SiteDefs.CHIP[i], betBox.getValue().equals(String.valueOf(a)),
                    () -> betBox.setValue(String.valueOf(a)));
        }
        return cx0 + SiteDefs.CHIP.length * 25;
    }

    /**
     * Without reg() the page redirects to sign-up; go() plays its sound only once, since later
     * calls see page == REG.
     */
    private void games(GuiGraphicsExtractor g, int x, int y, int w, int h, int mx, int my, float pt, float dt) {
        if (!view.reg()) {
            go(REG);
            return;
        }
        // The variant picks the game; 13 and any unknown value show plinko.
        switch (view.variant) {
            case 0 -> cases(g, x, y, w, mx, my, pt);
            case 1 -> invest(g, x, y, w, mx, my, pt);
            case 2 -> slots(g, x, y, w, mx, my, pt);
            case 3 -> shop(g, x, y, w, mx, my, pt);
            case 4 -> crash(g, x, y, w, mx, my, pt);
            case 5 -> dice(g, x, y, w, mx, my, pt);
            case 6 -> mines(g, x, y, w, mx, my, pt);
            case 7 -> upgrade(g, x, y, w, mx, my, pt);
            case 8 -> lottery(g, x, y, w, mx, my, pt);
            case 9 -> exchange(g, x, y, w, mx, my, pt);
            case 10 -> mining(g, x, y, w, mx, my, pt);
            case 11 -> betting(g, x, y, w, mx, my, pt);
            case 12 -> wheel(g, x, y, w, mx, my, pt);
            default -> plinko(g, x, y, w, mx, my, pt);
        }
    }

    /** Bottom inventory strip: click an item, then sell it or pull it out. */
    private void invStrip(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
        box(g, x, y, w, 36, PANEL, EDGE);
        int n = view.inv.length;
        // While a case opening (10) or an upgrade with rv[2] > 0 (17) animates, the newest item is
        // left out, so it does not show before the reveal.
        if (animating() && (animRes == 10 || animRes == 17 && animRv[2] > 0)) n = Math.max(0, n - 1);
        text(g, Tr.t("Inventory %s/12", n), x + 6, y + 3, GREY);
        // A selection beyond the shown items is cleared.
        if (invSel >= n) invSel = -1;
        for (int i = 0; i < 12; i++) {
            int sx = x + 6 + i * 19, sy = y + 14;
            boolean has = i < n;
            g.fill(sx, sy, sx + 18, sy + 18, i == invSel ? 0xFF4A4F7A : 0xFF15161E);
            if (has) {
                item(g, drop(view.inv[i]), sx + 1, sy + 1, 1f);
                int ii = i;
                hit(sx, sy, 18, 18, () -> invSel = invSel == ii ? -1 : ii);
            }
        }
        // The buttons start right of the 12 slots (12 × 19 = 228px).
        int bx = x + 6 + 228 + 4, bw = x + w - 6 - bx;
        if (invSel >= 0) {
            int ii = invSel;
            // Sites with honest() show 90% of the value on the sell button, others the full value.
            btn(g, mx, my, bx, y + 4, bw, 13, Tr.t("SELL %s", money(view.honest() ? view.invVal[ii] * 9 / 10 : view.invVal[ii])),
                    0x22AA66, true, () -> {
                // The slot index goes as the action argument.
                send(SiteActions.ACT, ii, "");
                invSel = -1;
            });
            btn(g, mx, my, bx, y + 19, bw, 13, Tr.t("WITHDRAW ITEM"), 0x3366FF, true, () -> {
                send(SiteActions.TAKE, ii, "");
                invSel = -1;
            });
        } else {
            text(g, Tr.t("Click an item"), bx, y + 14, 0xFF5C5E72);
        }
    }

    private void cases(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        if (animRes == 10 && animating()) {
            int c = Math.floorMod(animRv[0], SiteDefs.CASE_NAME.length);
            textC(g, Tr.t("Opening %s case...", Tr.t(SiteDefs.CASE_NAME[c])), x + w / 2, y + 4, GOLD);
            // Reel of 30px cells. Cell 34 holds the won item, and the total scroll puts its centre
            // under the middle marker: 34 × 30 − w/2 + 15.
            int cell = 30, land = 34;
            float total = land * cell - w / 2f + cell / 2f;
            float prog = Mth.clamp(animT() / 3.2f, 0, 1);
            // Quartic ease-out over 3.2s, so the reel slows sharply at the end.
            float e = 1 - (1 - prog) * (1 - prog) * (1 - prog) * (1 - prog);
            float off = e * total;
            int[] pool = SiteDefs.CASE_POOL[c];
            int ry = y + 20;
            g.fill(x, ry, x + w, ry + 34, 0xFF101118);
            g.enableScissor(x, ry, x + w, ry + 34);
            int first = (int) (off / cell);
            // Only cells from one before the first visible cell to a little past the right edge
            // are drawn.
            for (int j = Math.max(0, first - 1); j <= first + w / cell + 2; j++) {
                // Filler cells come from the case pool by a formula on position and site id, so a
                // site's strip looks the same each time.
                int it = j == land ? animRv[1] : pool[Math.floorMod(j * 7 + view.id, pool.length)];
                int px = x + Math.round(j * cell - off);
                // Cells worth at least the case price are tinted gold.
                int rgb = view.dropVal[it] >= view.casePrice[c] ? 0xFFAA00 : 0x6A6E8A;
                g.fill(px + 1, ry + 1, px + cell - 1, ry + 33, 0x40000000 | rgb);
                g.fill(px + 1, ry + 30, px + cell - 1, ry + 33, 0xFF000000 | rgb);
                item(g, drop(it), px + 7, ry + 8, 1f);
            }
            g.nextStratum();
            g.disableScissor();
            g.fill(x + w / 2, ry - 3, x + w / 2 + 1, ry + 37, 0xFFFFD84A);
            if (prog >= 1f) {
                // The result text fades in over 0.4s after the reel stops.
                float p = Mth.clamp((animT() - 3.2f) / 0.4f, 0, 1);
                item(g, drop(animRv[1]), x + w / 2 - 16, y + 62, 2f);
                textC(g, Tr.t("You dropped %s worth %s!", drop(animRv[1]).getHoverName().getString(), money(animRv[2])),
                        x + w / 2, y + 100, Math.max(8, (int) (p * 255)) << 24 | 0xFFD84A);
            }
            return;
        }
        // Three case cards per row, 52px apart vertically.
        int cw = (w - 8) / 3;
        for (int i = 0; i < SiteDefs.CASE_NAME.length; i++) {
            int bx = x + (i % 3) * (cw + 4), by = y + (i / 3) * 52;
            long price = view.casePrice[i];
            boolean ho = over(mx, my, bx, by, cw, 48);
            boolean can = view.bal >= price;
            int rgb = SiteDefs.CASE_RGB[i];
            g.fillGradient(bx, by, bx + cw, by + 48, 0xFF000000 | RouletteScreen.mixRgb(rgb, ho ? 0.6f : 0.42f), 0xFF000000 | RouletteScreen.mixRgb(rgb, 0.18f));
            RouletteScreen.border(g, bx, by, cw, 48, 1, 0xFF000000 | RouletteScreen.mixRgb(rgb, ho ? 1.4f : 0.9f));
            item(g, stack("chest"), bx + 6, by + 6 - (ho ? 2 : 0), 1.5f);
            int[] pool = SiteDefs.CASE_POOL[i];
            // The pool's last entry is shown in the card corner.
            item(g, drop(pool[pool.length - 1]), bx + cw - 22, by + 6, 1f);
            text(g, Tr.t(SiteDefs.CASE_NAME[i]), bx + 34, by + 8, 0xFFFFFFFF);
            text(g, "◎ " + money(price), bx + 34, by + 20, can ? GOLD : RED);
            text(g, Tr.t("Open"), bx + 6, by + 36, ho ? 0xFFFFFFFF : GREY);
            int ii = i;
            hit(bx, by, cw, 48, () -> {
                screen.sfx("ui_pop", 0.6f, 1.2f);
                send(SiteActions.PLAY, ii, "");
            });
        }
        invStrip(g, x, y + 108, w, mx, my);
    }

    private void invest(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int cw = (w - 12) / 4;
        for (int i = 0; i < 4; i++) {
            int bx = x + i * (cw + 4);
            boolean on = sel == i;
            box(g, bx, y, cw, 54, on ? 0xFF2E3A2E : PANEL, on ? GREEN : EDGE);
            text(g, Tr.t(SiteDefs.PLAN_NAME[i]), bx + 6, y + 5, 0xFFFFFFFF);
            // planRate divided by 1000 is shown as the percent; e.g. 1500 shows 1.50%.
            String rate = String.format(java.util.Locale.ROOT, "%.2f%%", view.planRate[i] / 1000.0);
            big(g, rate, bx + 6, y + 16, GREEN, 1.2f);
            text(g, Tr.t("per minute"), bx + 6, y + 29, GREY);
            // The lock time is shown in minutes, whole when divisible by 60, otherwise with a
            // fraction.
            text(g, Tr.t("%s min, from %s", SiteDefs.PLAN_LOCK[i] / 60.0 % 1 == 0 ? String.valueOf(SiteDefs.PLAN_LOCK[i] / 60) : String.valueOf(SiteDefs.PLAN_LOCK[i] / 60.0),
                    money(Math.round(SiteDefs.PLAN_MIN[i] * view.base))), bx + 6, y + 41, 0xFF6A6E8A);
            int ii = i;
            hit(bx, y, cw, 54, () -> {
                sel = ii;
                // Choosing a plan fills the amount with that plan's minimum for this site.
                betBox.setValue(String.valueOf(Math.round(SiteDefs.PLAN_MIN[ii] * view.base)));
            });
        }
        int ry = y + 60;
        text(g, Tr.t("Amount"), x, ry + 3, GREY);
        place(betBox, x + 44, ry, 70);
        btn(g, mx, my, x + 120, ry - 1, 110, 16, Tr.t("INVEST IN %s", Tr.t(SiteDefs.PLAN_NAME[sel]).toUpperCase()), 0x22CC66, true,
                () -> send(SiteActions.PLAY, sel, betBox.getValue()));
        // Term profit = percent per minute × minutes; e.g. 1.50% over 600s shows +15%.
        text(g, Tr.t("Total profit for the term: %s", String.format(java.util.Locale.ROOT, "+%.0f%%", view.planRate[sel] / 1000.0 * SiteDefs.PLAN_LOCK[sel] / 60.0)),
                x + 236, ry + 3, GOLD);
        int ly = ry + 20;
        box(g, x, ly, w, 78, PANEL, EDGE);
        if (view.plans.length == 0) textC(g, Tr.t("No active plans"), x + w / 2, ly + 34, GREY);
        float since = (System.currentTimeMillis() - view.recvMs) / 1000f;
        for (int i = 0; i < view.plans.length; i++) {
            int[] p = view.plans[i];
            int py = ly + 4 + i * 15;
            int lock = SiteDefs.PLAN_LOCK[p[0]];
            // Elapsed time is p[2] from the server plus seconds since arrival, capped at the lock.
            // Profit = amount × rate / 100000 × minutes elapsed; e.g. 1000 at rate 1500 after 120s
            // gives 1000 × 0.015 × 2 = 30.
            float el = Math.min(lock, p[2] + since);
            float pr = el / lock;
            long prof = Math.round(p[1] * (view.planRate[p[0]] / 100000.0) * el / 60.0);
            text(g, Tr.t(SiteDefs.PLAN_NAME[p[0]]), x + 6, py + 2, TXT);
            text(g, money(p[1]), x + 50, py + 2, GREY);
            g.fill(x + 96, py + 4, x + 196, py + 9, 0xFF101118);
            g.fill(x + 96, py + 4, x + 96 + (int) (100 * pr), py + 9, pr >= 1 ? GREEN : GOLD);
            text(g, "+" + money(prof), x + 202, py + 2, GREEN);
            int ii = i;
            // One button per plan sends ACT with its index; the label depends on whether the term
            // is complete.
            btn(g, mx, my, x + w - 70, py, 64, 13, pr >= 1 ? Tr.t("COLLECT") : Tr.t("CLOSE"), pr >= 1 ? 0x22CC66 : 0x8899BB,
                    true, () -> send(SiteActions.ACT, ii, ""));
        }
    }

    private void slots(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int mw = 200, mx0 = x + 4;
        g.fillGradient(mx0, y, mx0 + mw, y + 96, 0xFF5A1A2A, 0xFF2A0A14);
        RouletteScreen.border(g, mx0, y, mw, 96, 2, GOLD);
        for (int i = 0; i < 14; i++) {
            // The marquee lights swap every 6 units of pt.
            boolean on = ((int) (pt / 6) + i) % 2 == 0;
            g.fill(mx0 + 4 + i * 14, y + 3, mx0 + 8 + i * 14, y + 6, on ? 0xFFFFE070 : 0xFF6A4A20);
        }
        boolean anim = animRes == 12 && animating();
        float at = animT();
        for (int r = 0; r < 3; r++) {
            int rx = mx0 + 12 + r * 62, ry = y + 14;
            g.fill(rx, ry, rx + 56, ry + 60, 0xFFF2EEE0);
            RouletteScreen.border(g, rx, ry, 56, 60, 1, 0xFF8A6A30);
            // The reels stop one after another at 0.8, 1.3 and 1.8s.
            float stop = 0.8f + r * 0.5f;
            g.enableScissor(rx + 1, ry + 1, rx + 55, ry + 59);
            if (anim && at < stop) {
                // While spinning, three symbols scroll past at 18 per second, 30px apart.
                float sp = at * 18f;
                for (int j = -1; j <= 1; j++) {
                    int sym = Math.floorMod((int) sp + j + r * 2, 6);
                    float oy = sp % 1 * 30;
                    item(g, stack(SYM_ITEM[sym]), rx + 16, (int) (ry + 22 + j * 30 + oy - 15), 1.5f);
                }
            } else {
                // Before any play and without a slot result, reel r shows symbol r as a
                // placeholder.
                int sym = view.plays == 0 && animRes != 12 ? r : animRv[r];
                // After stopping, each symbol drops in from 6px above over 0.2s.
                float bounce = anim ? Mth.clamp((at - stop) / 0.2f, 0, 1) : 1f;
                item(g, stack(SYM_ITEM[Math.floorMod(sym, 6)]), rx + 16, ry + 18 + (int) ((1 - bounce) * -6), 1.5f);
            }
            g.nextStratum();
            g.disableScissor();
        }
        // A win flashes a gold frame around the reels.
        if (!anim && animRes == 12 && animRv[3] > 0 && (int) (pt / 5) % 2 == 0)
            RouletteScreen.border(g, mx0 + 10, y + 12, mw - 20, 64, 1, 0xFFFFE070);
        String winTxt = !anim && animRes == 12 ? (animRv[3] > 0 ? Tr.t("WIN +%s", money(animRv[3])) : Tr.t("No luck this time")) : anim ? "..." : Tr.t("Good luck!");
        textC(g, winTxt, mx0 + mw / 2, y + 82, animRv[3] > 0 && !anim ? GOLD : 0xFFE0C0C0);

        int px = mx0 + mw + 8, pw = x + w - px;
        box(g, px, y, pw, 96, PANEL, EDGE);
        text(g, Tr.t("Paytable"), px + 6, y + 4, GREY);
        for (int i = 0; i < 5; i++) {
            int py = y + 14 + i * 12;
            // The paytable lists the first five symbols; the last one is shown below as the losing
            // symbol.
            for (int j = 0; j < 3; j++) item(g, stack(SYM_ITEM[i]), px + 6 + j * 11, py, 0.6f);
            text(g, "x" + SiteDefs.SLOT_PAY3[i], px + 44, py + 1, GOLD);
        }
        g.fill(px + 6, y + 73, px + pw - 6, y + 74, EDGE);
        text(g, mc.font.plainSubstrByWidth(Tr.t("Any pair: x1.5"), pw - 12), px + 6, y + 76, TXT);
        item(g, stack(SYM_ITEM[5]), px + 6, y + 85, 0.6f);
        text(g, mc.font.plainSubstrByWidth(Tr.t("= lose"), pw - 30), px + 18, y + 86, RED);

        int by = y + 102;
        text(g, Tr.t("Bet"), x, by + 3, GREY);
        for (int i = 0; i < SiteDefs.SLOT_BET.length; i++) {
            int ii = i;
            // sel picks the stake, SLOT_BET × base.
            chip(g, mx, my, x + 24 + i * 44, by, 42, money(SiteDefs.SLOT_BET[i] * view.base), sel == i, () -> sel = ii);
        }
        // floorMod 4 keeps a sel left over from another game inside the table for the label.
        btn(g, mx, my, x + 210, by - 2, w - 210, 18, Tr.t("SPIN (%s)", money(SiteDefs.SLOT_BET[Math.floorMod(sel, 4)] * view.base)),
                0xE0A000, !anim, () -> {
            screen.sfx("ui_pop", 0.6f, 0.8f);
            send(SiteActions.PLAY, sel, "");
        });
        text(g, Tr.t("Games: %s  |  Best win: %s", view.plays, money(view.best)), x, by + 22, 0xFF6A6E8A);
    }

    private void shop(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        // 3x2 product grid on the left, our own order list on the right.
        int gw = 238, cw = (gw - 8) / 3;
        for (int i = 0; i < SiteDefs.PRODUCT.length; i++) {
            int bx = x + (i % 3) * (cw + 4), by = y + (i / 3) * 66;
            boolean ho = over(mx, my, bx, by, cw, 62);
            box(g, bx, by, cw, 62, ho ? PANEL2 : PANEL, ho ? 0xFF5A5F8A : EDGE);
            item(g, stack(SiteDefs.PRODUCT[i]), bx + 6, by + 6, 1.5f);
            // Discount badge and a crossed-out old price computed from the real one.
            String off = view.honest() ? "-15%" : "-70%";
            g.fill(bx + cw - 26, by + 3, bx + cw - 3, by + 13, 0xFFD03A48);
            textC(g, off, bx + cw - 14, by + 4, 0xFFFFFFFF);
            text(g, "x" + SiteDefs.PRODUCT_CNT[i], bx + 32, by + 16, GREY);
            long price = view.prodPrice[i];
            // The crossed-out price divides by 0.85 or 0.30, so the badge percentage matches; e.g.
            // a price of 70 at −70% shows 233 as the old price.
            long old = Math.round(price / (view.honest() ? 0.85 : 0.30));
            String os = money(old);
            text(g, os, bx + 6, by + 32, 0xFF6A6E8A);
            g.fill(bx + 5, by + 36, bx + 7 + mc.font.width(os), by + 37, 0xFF9A9AAA);
            text(g, "◎ " + money(price), bx + 6, by + 42, GOLD);
            // Fake stock count 1..40 for honest() sites and 1..4 for the rest, stable per site and
            // product.
            int left = 1 + Math.floorMod(view.id * 3 + i * 5, view.honest() ? 40 : 4);
            text(g, view.honest() ? Tr.t("In stock") : Tr.t("Only %s left!", left), bx + 6, by + 52,
                    view.honest() ? 0xFF6A9A7A : RED);
            int ii = i;
            hit(bx, by, cw, 62, () -> send(SiteActions.PLAY, ii, ""));
        }
        int ox = x + gw + 6, ow = w - gw - 6;
        box(g, ox, y, ow, 128, PANEL, EDGE);
        text(g, Tr.t("My orders"), ox + 6, y + 4, TXT);
        if (view.orders.length == 0) text(g, Tr.t("No orders yet"), ox + 6, y + 20, GREY);
        for (int i = 0; i < view.orders.length; i++) {
            int[] o = view.orders[i];
            int oy = y + 16 + i * 22;
            item(g, stack(SiteDefs.PRODUCT[Math.floorMod(o[0], SiteDefs.PRODUCT.length)]), ox + 4, oy, 1f);
            text(g, "#" + o[4], ox + 22, oy, GREY);
            // Status 3 is green, 4 red and the rest gold; status 4 leaves all four progress dots
            // grey.
            int stc = o[2] == 3 ? GREEN : o[2] == 4 ? RED : GOLD;
            text(g, Tr.t(SiteDefs.ORDER_STATUS[Mth.clamp(o[2], 0, 4)]), ox + 22, oy + 10, stc);
            // progress dots
            for (int j = 0; j < 4; j++)
                g.fill(ox + 82 + j * 8, oy + 12, ox + 88 + j * 8, oy + 15, j <= Math.min(3, o[2]) && o[2] != 4 ? stc : 0xFF3A3D4A);
        }
        text(g, Tr.t("Delivery: 1-2 minutes"), x, y + 134, 0xFF6A6E8A);
    }

    private void crash(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int gw = w, gh = 92;
        box(g, x, y, gw, gh, 0xFF101320, EDGE);
        for (int i = 1; i < 4; i++) g.fill(x + 1, y + gh * i / 4, x + gw - 1, y + gh * i / 4 + 1, 0x14FFFFFF);
        boolean anim = animRes == 14 && animating();
        // rv[0] is the crash multiplier and rv[1] the auto cash-out target, both in hundredths.
        double crash = animRv[0] / 100.0, target = animRv[1] / 100.0;
        float at = animT();
        // Flight model: m(t) = e^(0.32 t), replayed here only to draw the climb up to the
        // crash point sent by the server.
        double cur = animRes == 14 ? (anim ? Math.min(crash, Math.exp(0.32 * at)) : crash) : 1;
        // Crashed once the curve reaches the crash point, but not in the first 0.05s, when the
        // value is still at its start of 1.
        boolean crashed = animRes == 14 && cur >= crash - 1e-6 && (!anim || at > 0.05f);
        // The vertical scale keeps 15% headroom above the current value and reaches at least x2.
        double maxM = Math.max(2, cur * 1.15);
        // Times on the curve come from inverting m = e^(0.32 t); e.g. x2 is reached at about
        // 2.17s.
        double tmax = Math.log(maxM) / 0.32, tcur = Math.log(Math.max(1, cur)) / 0.32;
        float px0 = x + 8, py0 = y + gh - 8;
        float lx = px0, ly = py0;
        int steps = 40;
        // Forty segments from t = 0 to the current time; the last point is where the rocket is
        // drawn.
        for (int i = 1; i <= steps; i++) {
            double tt = tcur * i / steps;
            double m = Math.exp(0.32 * tt);
            float nx = (float) (px0 + (gw - 40) * tt / Math.max(0.001, tmax));
            float ny = (float) (py0 - (gh - 20) * (m - 1) / (maxM - 1));
            line(g, lx, ly, nx, ny, 2f, crashed ? RED : GREEN);
            lx = nx;
            ly = ny;
        }
        if (animRes == 14) {
            item(g, stack(crashed ? "fire_charge" : "firework_rocket"), (int) lx - 8, (int) ly - 8, 1f);
            // auto cash-out line
            if (target <= cur) {
                // The cash-out line appears only once the curve has passed the target, using the
                // same vertical mapping as the curve.
                float ty = (float) (py0 - (gh - 20) * (target - 1) / (maxM - 1));
                g.fill(x + 2, (int) ty, x + gw - 2, (int) ty + 1, 0x80FFD84A);
                text(g, Tr.t("Cashed out x%s", fmt(target)), x + gw - 100, (int) ty - 10, GOLD);
            }
        }
        String ms = "x" + fmt(cur);
        big(g, ms, x + gw / 2 - (int) (mc.font.width(ms) * 1.25f), y + 30, crashed ? RED : 0xFFFFFFFF, 2.5f);
        if (crashed) textC(g, Tr.t("CRASHED"), x + gw / 2, y + 58, RED);

        // History chips
        int hy = y + 4;
        // Up to eight past results from rv[3..10], zeros skipped; x2 and above are green.
        for (int i = 0; i < 8; i++) {
            int val = view.rv[3 + i];
            if (val <= 0) continue;
            String hs = "x" + fmt(val / 100.0);
            int hw = mc.font.width(hs) + 6, hx = x + gw - 6 - (i + 1) * 42;
            g.fill(hx, hy, hx + hw, hy + 11, val >= 200 ? 0xFF1F5A3A : 0xFF5A1F2A);
            text(g, hs, hx + 3, hy + 2, val >= 200 ? GREEN : RED);
        }

        int ry = y + gh + 6;
        betRow(g, x, ry, mx, my);
        text(g, Tr.t("Auto cash out"), x, ry + 22, GREY);
        int ax = x + mc.font.width(Tr.t("Auto cash out")) + 6;
        for (int i = 0; i < SiteDefs.CRASH_TARGET.length; i++) {
            int ii = i;
            // Chip labels shorten '.00', '.50' and '.20' endings.
            chip(g, mx, my, ax + i * 31, ry + 19, 29,
                    "x" + fmt(SiteDefs.CRASH_TARGET[i]).replace(".00", "").replace(".50", ".5").replace(".20", ".2"),
                    sel == i, () -> sel = ii);
        }
        btn(g, mx, my, x + w - 96, ry - 1, 96, 34, Tr.t("PLACE BET"), 0x22CC66, !anim, () -> {
            crashShown = 0;
            send(SiteActions.PLAY, sel, String.valueOf(bet()));
        });
    }

    private static String fmt(double d) {
        return String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    private void dice(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int ch = SiteDefs.DICE_CHANCE[Math.floorMod(sel, SiteDefs.DICE_CHANCE.length)];
        box(g, x, y, w, 92, 0xFF101320, EDGE);
        boolean anim = animRes == 15 && animating();
        // While rolling the number swings between 0 and 100; afterwards it shows rv[0] / 100, and
        // 50 before any roll.
        float shown = anim ? (float) ((Math.sin(animT() * 40) * 0.5 + 0.5) * 100) : animRes == 15 ? animRv[0] / 100f : 50;
        String num = String.format(java.util.Locale.ROOT, "%.2f", shown);
        boolean won = animRes == 15 && animRv[2] > 0;
        big(g, num, x + w / 2 - (int) (mc.font.width(num) * 1.5f), y + 12,
                anim || animRes != 15 ? 0xFFFFFFFF : won ? GREEN : RED, 3f);

        int bx = x + 16, bw = w - 32, by = y + 56;
        // The green share of the bar is the win chance; after a roll it uses rv[1].
        int rc = animRes == 15 ? animRv[1] : ch;
        g.fill(bx, by, bx + bw, by + 10, 0xFF5A1F2A);
        g.fill(bx, by, bx + bw * rc / 100, by + 10, 0xFF1F7A4A);
        for (int i = 0; i <= 4; i++) textC(g, String.valueOf(i * 25), bx + bw * i / 4, by + 14, 0xFF6A6E8A);
        if (animRes == 15) {
            int mxk = bx + (int) (bw * shown / 100);
            tri(g, mxk - 5, by - 7, mxk + 5, by - 7, mxk, by, 0xFFFFFFFF);
        }

        int ry = y + 98;
        text(g, Tr.t("Chance"), x, ry + 3, GREY);
        int cx0 = x + mc.font.width(Tr.t("Chance")) + 6;
        for (int i = 0; i < SiteDefs.DICE_CHANCE.length; i++) {
            int ii = i;
            chip(g, mx, my, cx0 + i * 34, ry, 32, SiteDefs.DICE_CHANCE[i] + "%", sel == i, () -> sel = ii);
        }
        // Payout is shown as 97 / chance; e.g. 50% shows x1.94.
        text(g, Tr.t("Payout: x%s", fmt(97.0 / ch)), cx0 + 10 * 17 + 6, ry + 3, GOLD);
        text(g, Tr.t("Roll under %s to win", ch), cx0 + 10 * 17 + 6, ry + 14, GREY);
        betRow(g, x, ry + 22, mx, my);
        btn(g, mx, my, x + w - 96, ry + 18, 96, 22, Tr.t("ROLL"), 0x22CC66, !anim, () -> send(SiteActions.PLAY, sel, String.valueOf(bet())));
    }

    private void mines(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int cs = 26, gx = x + 2, gy = y;
        long now = System.currentTimeMillis();
        boolean live = view.minesLive();
        for (int i = 0; i < 25; i++) {
            int cx = gx + (i % 5) * (cs + 2), cy = gy + (i / 5) * (cs + 2);
            // The 25 cells map to bits of minesOpen and minesMask, cell i at bit i, row by row on
            // a 5 × 5 grid.
            boolean opened = (view.minesOpen & (1 << i)) != 0;
            boolean mine = (view.minesMask & (1 << i)) != 0;
            boolean ho = live && !opened && over(mx, my, cx, cy, cs, cs);
            // Outside a live round, mine cells are shown red.
            int bg = opened ? 0xFF1F5A3A : !live && mine ? 0xFF5A1F2A : ho ? 0xFF3A3F66 : 0xFF2A2E40;
            g.fill(cx, cy, cx + cs, cy + cs, bg);
            RouletteScreen.border(g, cx, cy, cs, cs, 1, ho ? 0xFF8A8FBA : 0xFF3A3F5C);
            // Pop-in: the scale rises from 0.6 to 1.0 over 220ms, faster in the first half; cells
            // with no reveal time draw at full size.
            float pop = cellAt[i] == 0 ? 1f : Mth.clamp((now - cellAt[i]) / 220f, 0, 1);
            float sc = 0.6f + 0.5f * pop - 0.1f * Math.max(0, pop * 2 - 1);
            // Mines are drawn only outside a live round and only when a non-zero mask was sent.
            if (opened || (!live && view.minesMask != 0 && mine)) {
                ItemStack st = opened ? stack("emerald") : stack("tnt");
                g.pose().pushMatrix();
                GuiCompat.translate(g, cx + cs / 2f, cy + cs / 2f, 0.0);
                g.pose().scale(sc * 1.2f, sc * 1.2f);
                g.item(st, -8, -8);
                g.pose().popMatrix();
            }
            if (live && !opened) {
                int ii = i;
                hit(cx, cy, cs, cs, () -> {
                    screen.sfx("ui_pop", 0.5f, 1.4f);
                    send(SiteActions.ACT, ii, "");
                });
            }
        }

        int px = gx + 5 * (cs + 2) + 8, pw = x + w - px;
        box(g, px, y, pw, 138, PANEL, EDGE);
        int opened = Integer.bitCount(view.minesOpen);
        if (live) {
            text(g, Tr.t("Bet: %s", money(view.minesBet)), px + 8, y + 8, TXT);
            text(g, Tr.t("Mines: %s", view.minesN), px + 8, y + 20, RED);
            // The current multiplier comes from SiteDefs for the opened count, 1.0 with none open;
            // cash out = bet × current.
            double cur = opened == 0 ? 1.0 : SiteDefs.mineMult(view.minesN, opened);
            double nx = SiteDefs.mineMult(view.minesN, opened + 1);
            big(g, "x" + fmt(cur), px + 8, y + 36, GREEN, 2f);
            text(g, Tr.t("Next: x%s", fmt(nx)), px + 8, y + 58, GREY);
            // ACT with -1 as the cell index sends the cash-out.
            btn(g, mx, my, px + 8, y + 74, pw - 16, 22, Tr.t("CASH OUT %s", money(Math.round(view.minesBet * cur))), 0x22CC66, true,
                    () -> send(SiteActions.ACT, -1, ""));
        } else {
            text(g, Tr.t("Mines"), px + 8, y + 8, GREY);
            for (int i = 0; i < SiteDefs.MINES_N.length; i++) {
                int ii = i;
                chip(g, mx, my, px + 8 + i * 30, y + 20, 28, String.valueOf(SiteDefs.MINES_N[i]), sel == i, () -> sel = ii);
            }
            // The maximum is the multiplier with every safe cell opened, 25 minus the mines.
            text(g, Tr.t("Max: x%s", fmt(SiteDefs.mineMult(SiteDefs.MINES_N[Math.floorMod(sel, 4)], 25 - SiteDefs.MINES_N[Math.floorMod(sel, 4)]))),
                    px + 8, y + 38, GOLD);
            text(g, Tr.t("Bet"), px + 8, y + 54, GREY);
            place(betBox, px + 8, y + 64, 60);
            betBox.setHint(Component.literal(money(view.base)));
            for (int i = 0; i < 3; i++) {
                long a = view.base * SiteDefs.CHIP[i + 1];
                chip(g, mx, my, px + 72 + i * 24, y + 64, 22, "x" + SiteDefs.CHIP[i + 1], betBox.getValue().equals(String.valueOf(a)),
                        () -> betBox.setValue(String.valueOf(a)));
            }
            btn(g, mx, my, px + 8, y + 86, pw - 16, 22, Tr.t("START"), 0x3366FF, true, () -> send(SiteActions.PLAY, sel, String.valueOf(bet())));
        }
        text(g, Tr.t("Find gems, avoid the mines"), px + 8, y + 122, 0xFF6A6E8A);
    }

    private void upgrade(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int lw = 170, cw = (lw - 4) / 3;
        boolean anim = animRes == 17 && animating();
        // While animating, the selection follows the result's target item rv[3].
        if (anim) sel = Math.floorMod(animRv[3], SiteDefs.UPG_ITEM.length);
        int ti = Math.floorMod(sel, SiteDefs.UPG_ITEM.length);
        for (int i = 0; i < SiteDefs.UPG_ITEM.length; i++) {
            int bx = x + (i % 3) * (cw + 2), by = y + (i / 3) * 34;
            boolean on = i == ti;
            box(g, bx, by, cw, 32, on ? 0xFF3A2E50 : PANEL, on ? 0xFFD04AE0 : EDGE);
            item(g, stack(SiteDefs.UPG_ITEM[i]), bx + 4, by + 8, 1f);
            text(g, money(view.upgVal[i]), bx + 22, by + 12, GOLD);
            int ii = i;
            if (!anim) hit(bx, by, cw, 32, () -> sel = ii);
        }

        long val = view.upgVal[ti];
        long bet = bet();
        // Chance = bet × 0.95 / item value, capped at 75%; e.g. bet 50 for a 100 item gives 47.5%.
        double chance = Math.min(0.75, Math.max(0, bet * 0.95 / val));
        int gcx = x + lw + 60, gcy = y + 44, r = 40;
        // The result stays shown for 6s after the spin starts, and only on the item that was
        // upgraded.
        boolean recent = animRes == 17 && Math.floorMod(animRv[3], SiteDefs.UPG_ITEM.length) == ti && animT() < 6f;
        boolean won = recent && !anim && animRv[2] > 0, lost = recent && !anim && animRv[2] == 0;
        // During and after a spin the dial shows the server's chance rv[1] in thousandths instead
        // of the local estimate.
        double shownChance = anim || recent ? animRv[1] / 1000.0 : chance;
        float a0 = -Mth.PI / 2;
        // Pulsing ring around the dial after a win or a loss.
        if (won || lost) {
            float fl = 0.5f + 0.5f * Mth.sin(animT() * 12f);
            sector(g, gcx, gcy, r, r + 3, 0, 6.2831855f, (int) (0x50 + 0x78 * fl) << 24 | (won ? 0x4FD08A : 0xE04A4A));
        }
        // full ring, then the win wedge
        sector(g, gcx, gcy, r - 7, r, 0, 6.2831855f, 0xFF3A2E40);
        // The win wedge starts at the top and covers the chance as a fraction of the full circle.
        sector(g, gcx, gcy, r - 7, r, a0, a0 + (float) (6.2831854820251465 * shownChance), GREEN);
        for (int i = 0; i < 20; i++) {
            float ta = a0 + 6.2831855f * i / 20;
            line(g, gcx + Mth.cos(ta) * (r - 9), gcy + Mth.sin(ta) * (r - 9), gcx + Mth.cos(ta) * (r - 11),
                    gcy + Mth.sin(ta) * (r - 11), 1f, 0x60FFFFFF);
        }
        // spinning pointer
        float needle;
        if (anim || recent) {
            // The needle makes three full turns plus rv[0] / 1000 of a turn with cubic ease-out
            // over 2.6s; e.g. rv[0] 300 ends at 3.3 turns.
            float prog = Mth.clamp(animT() / 2.6f, 0, 1);
            float e = 1 - (1 - prog) * (1 - prog) * (1 - prog);
            needle = a0 + (float) (6.2831855f * (3 + animRv[0] / 1000.0)) * e;
        } else needle = a0;
        // Motion trail behind the needle while it spins.
        if (anim) {
            // Six fading trail lines behind the needle, their spread shrinking as the spin slows.
            for (int i = 1; i <= 6; i++) {
                float k2 = Mth.clamp(animT() / 2.6f, 0, 1);
                float sp = (1 - k2) * (1 - k2) * 0.9f;
                float ta = needle - sp * i * 0.12f;
                line(g, gcx, gcy, gcx + Mth.cos(ta) * (r - 2), gcy + Mth.sin(ta) * (r - 2), 2f,
                        (110 - i * 17) << 24 | 0xFFFFFF);
            }
        }
        line(g, gcx, gcy, gcx + Mth.cos(needle) * (r - 2), gcy + Mth.sin(needle) * (r - 2), 2f, 0xFFFFFFFF);
        sector(g, gcx + Mth.cos(needle) * (r - 3.5f), gcy + Mth.sin(needle) * (r - 3.5f), 0, 2.5f, 0, 6.2831855f, 0xFFFFFFFF);
        g.fill(gcx - 2, gcy - 2, gcx + 3, gcy + 3, 0xFFFFFFFF);

        String pc = String.format(java.util.Locale.ROOT, "%.1f%%", shownChance * 100);
        textC(g, pc, gcx, gcy + 10, GREEN);
        // The target item pulses while spinning and grows briefly on success.
        float pulse = anim ? 1.5f + 0.12f * Mth.sin(animT() * 18f) : won
                ? 1.5f + 0.25f * Mth.clamp(1f - (animT() - 2.8f) * 2f, 0, 1) : 1.5f;
        item(g, stack(SiteDefs.UPG_ITEM[ti]), (int) (gcx - 8 * pulse), (int) (gcy - 14 - 8 * pulse), pulse);
        if (anim) textC(g, Tr.t("Spinning..."), gcx, gcy + r + 4, GOLD);
        else if (recent) textC(g, animRv[2] > 0 ? Tr.t("SUCCESS!") : Tr.t("FAIL"), gcx, gcy + r + 4, animRv[2] > 0 ? GREEN : RED);

        int rx = x + lw + 128, rw = x + w - rx;
        text(g, Tr.t("Your bet"), rx, y + 2, GREY);
        place(betBox, rx, y + 14, rw);
        betBox.setHint(Component.literal(money(view.base)));
        for (int i = 0; i < 3; i++) {
            long a = view.base * SiteDefs.CHIP[i + 1];
            chip(g, mx, my, rx + i * (rw / 3), y + 32, rw / 3 - 2, "x" + SiteDefs.CHIP[i + 1], betBox.getValue().equals(String.valueOf(a)),
                    () -> betBox.setValue(String.valueOf(a)));
        }
        text(g, Tr.t("Chance %s", String.format(java.util.Locale.ROOT, "%.1f%%", chance * 100)), rx, y + 50, GREEN);
        // Enabled only for a positive bet below the item value.
        btn(g, mx, my, rx, y + 64, rw, 20, Tr.t("UPGRADE"), 0xD04AE0, !anim && bet > 0 && bet < val,
                () -> send(SiteActions.PLAY, ti, String.valueOf(bet())));

        invStrip(g, x, y + 98, w, mx, my);
    }

    private void lottery(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        box(g, x, y, w, 50, 0xFF2A2410, 0xFF8A7A30);
        text(g, Tr.t("Draw #%s", view.drawNo + 1), x + 8, y + 6, GOLD);
        float since = (System.currentTimeMillis() - view.recvMs) / 1000f;
        // A negative drawIn means no draw is scheduled yet; otherwise the server's seconds minus
        // the local elapsed time.
        String cd = view.drawIn < 0 ? Tr.t("Buy a ticket to start the draw") : Tr.t("Next draw in %s s", Math.max(0, (int) (view.drawIn - since)));
        text(g, cd, x + 8, y + 18, TXT);
        text(g, Tr.t("Ticket: %s  |  3 of 12 numbers", money(view.ticketPrice)), x + 8, y + 30, GREY);
        text(g, Tr.t("2 matches: x%s   3 matches: x%s", SiteDefs.LOT_PAY[2], SiteDefs.LOT_PAY[3]), x + 8, y + 40, 0xFF6A6E8A);

        int bx0 = x + w - 120;
        text(g, Tr.t("Last draw"), bx0, y + 6, GREY);
        boolean anim = animRes == 40 && animating();
        for (int i = 0; i < 3; i++) {
            // Balls appear one after another, 1/3s apart, each growing over about 0.67s.
            float appear = anim ? Mth.clamp(animT() * 1.5f - i * 0.5f, 0, 1) : 1f;
            // No balls are shown before the first draw.
            if (view.drawNo == 0 || appear <= 0) continue;
            int bcx = bx0 + 14 + i * 36, bcy = y + 32;
            float rad = 12f * appear;
            sector(g, bcx, bcy, 0, rad, 0, 6.2831855f, 0xFFF2C230);
            sector(g, bcx, bcy, rad - 2, rad, 0, 6.2831855f, 0xFFB8861A);
            if (appear > 0.6f) textC(g, String.valueOf(view.lastDraw[i]), bcx, bcy - 4, 0xFF202020);
        }

        int ry = y + 56;
        int[] cnt = {1, 5, 10};
        for (int i = 0; i < 3; i++) {
            int ii = i;
            btn(g, mx, my, x + i * 92, ry, 88, 18, Tr.t("BUY %s (%s)", cnt[i], money(view.ticketPrice * cnt[i])), 0xE0B020,
                    true, () -> send(SiteActions.PLAY, ii, ""));
        }
        int ty = ry + 24;
        box(g, x, ty, w, 72, PANEL, EDGE);
        text(g, Tr.t("My tickets: %s", view.tickets.length), x + 6, ty + 3, GREY);
        for (int i = 0; i < view.tickets.length; i++) {
            int tx = x + 6 + (i % 5) * 70, tty = ty + 14 + (i / 5) * 14;
            // The loop stops once a row would fall below the box; four rows of five cover the 20
            // tickets parse() allows.
            if (tty > ty + 60) break;
            g.fill(tx, tty, tx + 66, tty + 12, 0xFF2E2A1A);
            text(g, view.tickets[i][0] + " " + view.tickets[i][1] + " " + view.tickets[i][2], tx + 4, tty + 2, GOLD);
        }
    }

    private void exchange(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int cw = w - 128, ch = 112;
        box(g, x, y, cw, ch, 0xFF101320, EDGE);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int c : view.chart) {
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        // A flat chart is widened by 1 each way, so the vertical scale never divides by zero.
        if (max == min) {
            max++;
            min--;
        }
        float lx = 0, ly = 0;
        for (int i = 0; i < view.chart.length; i++) {
            // The 32 points span the chart width; y is scaled between the lowest and highest
            // point.
            float px = x + 4 + (float) ((cw - 8) * i) / (view.chart.length - 1);
            float py = y + ch - 12 - (float) ((ch - 24) * (view.chart[i] - min)) / (max - min);
            if (i > 0) line(g, lx, ly, px, py, 1.5f, view.chart[i] >= view.chart[i - 1] ? GREEN : RED);
            lx = px;
            ly = py;
        }
        g.fill(x + 1, (int) ly, x + cw - 1, (int) ly + 1, 0x40FFFFFF);
        double price = view.price / 100.0;
        double first = view.chart[0] / 100.0;
        double chg = (price - first) / first * 100;
        text(g, "CHG/COIN", x + 6, y + 4, GREY);
        big(g, fmt(price), x + 6, y + 14, chg >= 0 ? GREEN : RED, 1.5f);
        text(g, (chg >= 0 ? "▲ +" : "▼ ") + String.format(java.util.Locale.ROOT, "%.2f%%", chg), x + 70, y + 18, chg >= 0 ? GREEN : RED);

        int rx = x + cw + 6, rw = x + w - rx;
        box(g, rx, y, rw, ch, PANEL, EDGE);
        text(g, Tr.t("Your CHG"), rx + 6, y + 4, GREY);
        big(g, "◎ " + money(view.holdValue), rx + 6, y + 16, GOLD, 1.2f);
        text(g, Tr.t("Amount"), rx + 6, y + 34, GREY);
        place(betBox, rx + 6, y + 44, rw - 12);
        betBox.setHint(Component.literal(money(view.base)));
        btn(g, mx, my, rx + 6, y + 62, rw - 12, 14, Tr.t("BUY"), 0x22CC66, true, () -> send(SiteActions.PLAY, 0, String.valueOf(bet())));
        // ACT carries the share to sell, 50 or 100.
        btn(g, mx, my, rx + 6, y + 78, (rw - 14) / 2, 14, Tr.t("SELL 50%"), 0xDD3344, view.holdValue > 0, () -> send(SiteActions.ACT, 50, ""));
        btn(g, mx, my, rx + 8 + (rw - 14) / 2, y + 78, (rw - 14) / 2, 14, Tr.t("SELL ALL"), 0xDD3344, view.holdValue > 0, () -> send(SiteActions.ACT, 100, ""));
        text(g, Tr.t("Fee 1%%").replace("%%", "%"), rx + 6, y + 98, 0xFF6A6E8A);

        // Fake order book around the current price.
        int oy = y + ch + 4;
        for (int i = 0; i < 6; i++) {
            // The fake order book swaps buy and sell rows every 20 units of pt.
            boolean buy = (i + (int) (pt / 20)) % 2 == 0;
            double p = price * (1 + (buy ? -1 : 1) * (0.002 + i * 0.003));
            text(g, Tr.t(buy ? "BUY" : "SELL") + " " + fmt(p), x + (i % 3) * 120, oy + (i / 3) * 10, buy ? 0xFF3A9A6A : 0xFF9A3A4A);
        }
    }

    private void mining(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        // Farm of four rig cards + collected total.
        String[] icon = {"observer", "dispenser", "crafter", "blast_furnace"};
        int cw = (w - 12) / 4;
        double rate = 0;
        // Farm income per minute = sum of count × rate / 100000 × base; e.g. 2 rigs at 5000 with
        // base 10 gives 1.0 per minute.
        for (int i = 0; i < 4; i++) rate += view.rigs[i] * view.rigRate[i] / 100000.0 * view.base;
        for (int i = 0; i < 4; i++) {
            int bx = x + i * (cw + 4);
            box(g, bx, y, cw, 76, PANEL, EDGE);
            item(g, stack(icon[i]), bx + 6, y + 6, 1.5f);
            if (view.rigs[i] > 0) {
                int fcx = bx + cw - 16, fcy = y + 16;
                float a = pt * 0.6f * (i + 1);
                for (int b = 0; b < 3; b++) {
                    float aa = a + b * 6.2831855f / 3;
                    tri(g, fcx, fcy, fcx + Mth.cos(aa) * 9, fcy + Mth.sin(aa) * 9, fcx + Mth.cos(aa + 0.6f) * 9,
                            fcy + Mth.sin(aa + 0.6f) * 9, 0xFF8AC8E0);
                }
                text(g, "x" + view.rigs[i], bx + cw - 22, y + 30, GREEN);
            }
            text(g, Tr.t(SiteDefs.RIG_NAME[i]), bx + 6, y + 32, 0xFFFFFFFF);
            text(g, Tr.t("+%s/min", money(Math.round(view.rigRate[i] / 100000.0 * view.base))), bx + 6, y + 43, GREEN);
            long price = Math.round(SiteDefs.RIG_PRICE[i] * view.base);
            int ii = i;
            btn(g, mx, my, bx + 4, y + 56, cw - 8, 15, "◎ " + money(price), 0x6AB82E, true, () -> send(SiteActions.PLAY, ii, ""));
        }

        int ry = y + 82;
        box(g, x, ry, w, 58, 0xFF101A14, 0xFF2E4A38);
        float since = (System.currentTimeMillis() - view.recvMs) / 1000f;
        // The mined amount is extrapolated locally from the last payload at income / 60 per
        // second.
        double mined = view.mined + rate / 60.0 * since;
        text(g, Tr.t("Farm income: %s/min", money(Math.round(rate))), x + 8, ry + 6, GREEN);
        big(g, "◎ " + String.format(java.util.Locale.ROOT, "%.1f", mined), x + 8, ry + 20, GOLD, 1.6f);
        text(g, Tr.t("Mined, ready to collect"), x + 8, ry + 42, GREY);
        // Collecting needs at least 1 mined.
        btn(g, mx, my, x + w - 110, ry + 18, 100, 20, Tr.t("COLLECT"), 0x22CC66, mined >= 1, () -> send(SiteActions.ACT, 0, ""));
        // Decorative production bars.
        int bars = 24;
        for (int i = 0; i < bars; i++) {
            float hgt = rate > 0 ? 4 + 8 * (0.5f + 0.5f * Mth.sin(pt * 0.2f + i * 0.7f)) : 1;
            g.fill(x + 150 + i * 4, ry + 44 - (int) hgt, x + 152 + i * 4, ry + 44, 0x804FD08A);
        }
    }

    private void betting(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        float since = (System.currentTimeMillis() - view.recvMs) / 1000f;
        // Without a round timer from the server the countdown shows 45.
        int left = view.matchIn < 0 ? 45 : Math.max(0, (int) (view.matchIn - since));
        text(g, "● LIVE", x, y + 2, (int) (pt / 10) % 2 == 0 ? RED : 0xFF8A2A30);
        text(g, Tr.t("Round ends in %s s", left), x + 44, y + 2, TXT);
        // Bets close in the last three seconds of a round.
        if (left <= 3) text(g, Tr.t("Bets are closed for this round."), x + 160, y + 2, RED);
        // Fixture list with odds.
        for (int i = 0; i < 4; i++) {
            int ry = y + 14 + i * 22;
            box(g, x, ry, w - 120, 20, PANEL, EDGE);
            String a = Tr.t(SiteDefs.MOBS[Math.floorMod(view.match[i * 5], SiteDefs.MOBS.length)]);
            String b = Tr.t(SiteDefs.MOBS[Math.floorMod(view.match[i * 5 + 1], SiteDefs.MOBS.length)]);
            text(g, mc.font.plainSubstrByWidth(a + " vs " + b, 120), x + 6, ry + 6, TXT);
            String[] lab = {"1", "X", "2"};
            for (int p = 0; p < 3; p++) {
                // Each odds chip has code fixture × 3 + pick (1, X, 2), stored in sel; e.g.
                // fixture 2, draw gives 7.
                int code = i * 3 + p;
                int ox = x + 132 + p * 38;
                // Odds are in hundredths with one trailing zero trimmed: 250 shows '2.5'.
                String o = lab[p] + " " + fmt(view.match[i * 5 + 2 + p] / 100.0).replaceAll("0$", "");
                chip(g, mx, my, ox, ry + 4, 36, o, sel == code, () -> sel = code);
            }
        }
        int ry = y + 14 + 4 * 22 + 2;
        betRow(g, x, ry, mx, my);
        int rx = x + w - 114;
        box(g, rx, y + 14, 114, 86, PANEL, EDGE);
        text(g, Tr.t("My bets"), rx + 6, y + 17, GREY);
        for (int i = 0; i < Math.min(6, view.bets.length); i++) {
            // The newest six bets, newest first.
            int[] bt = view.bets[view.bets.length - 1 - i];
            int col = bt[4] == 1 ? GREEN : bt[4] == 2 ? RED : GOLD;
            String st = bt[4] == 1 ? "✔" : bt[4] == 2 ? "✖" : "…";
            text(g, st + " " + money(bt[2]) + " @" + fmt(bt[3] / 100.0), rx + 6, y + 29 + i * 11, col);
        }
        // sel is decoded back into the fixture and the pick.
        int mi = sel / 3, pk = sel % 3;
        // Disabled once 3s or less remain in the round.
        btn(g, mx, my, rx, y + 104, 114, 20, Tr.t("PLACE BET"), 0x2E8AE0, left > 3, () -> send(SiteActions.PLAY, sel, String.valueOf(bet())));
        // floorMod 4 keeps a sel left over from another game inside the four fixtures.
        text(g, Tr.t("Odds %s", fmt(view.match[Math.floorMod(mi, 4) * 5 + 2 + pk] / 100.0)), rx, y + 128, GOLD);
    }

    private void wheel(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        int n = SiteDefs.WHEEL_X.length;
        float seg = 6.2831855f / n;
        boolean anim = animRes == 22 && animating();
        // Stopping angle: the winning segment ends under the top pointer.
        float target = -Mth.PI / 2 - (animRv[0] + 0.5f) * seg;
        // The forward distance from the resting angle to the target is wrapped into 0..2π, then
        // five extra turns (31.4159 = 10π) are added and eased cubically over 3.6s.
        float rot;
        if (animRes == 22) {
            float prog = Mth.clamp(animT() / 3.6f, 0, 1);
            float e = 1 - (1 - prog) * (1 - prog) * (1 - prog);
            float d = (target - wheelAngle) % 6.2831855f;
            if (d < 0) d += 6.2831855f;
            rot = wheelAngle + (d + 31.415928f) * e;
            // Once the spin ends the target becomes the resting angle, so the next spin starts
            // there.
            if (!anim) wheelAngle = target % 6.2831855f;
        } else rot = wheelAngle + pt * 0.003f; // slow idle turn

        int cx = x + 74, cy = y + 72, r = 66;
        sector(g, cx, cy, r, r + 4, 0, 6.2831855f, 0xFFF2C230);
        for (int i = 0; i < n; i++) {
            float a0 = rot + i * seg;
            sector(g, cx, cy, 14, r, a0, a0 + seg - 0.02f, 0xFF000000 | SiteDefs.WHEEL_RGB[i]);
            // Multiplier label in the middle of the segment.
            float am = a0 + seg / 2;
            // Whole multipliers drop their decimals; zero shows as '0'.
            String lab = SiteDefs.WHEEL_X[i] == 0 ? "0" : "x" + (SiteDefs.WHEEL_X[i] % 1 == 0
                    ? String.valueOf((int) SiteDefs.WHEEL_X[i]) : String.valueOf(SiteDefs.WHEEL_X[i]));
            g.pose().pushMatrix();
            GuiCompat.translate(g, cx + Mth.cos(am) * (r - 18), cy + Mth.sin(am) * (r - 18), 0.0);
            g.pose().scale(0.75f, 0.75f);
            g.text(mc.font, lab, -mc.font.width(lab) / 2, -4, 0xFFFFFFFF, true);
            g.pose().popMatrix();
        }
        sector(g, cx, cy, 0, 14, 0, 6.2831855f, 0xFF202330);
        // The pointer sits at the top, where the target angle places the chosen segment.
        tri(g, cx - 7, cy - r - 10, cx + 7, cy - r - 10, cx, cy - r + 4, 0xFFFFFFFF);

        int rx = x + 160, rw = x + w - rx;
        box(g, rx, y, rw, 50, PANEL, EDGE);
        if (animRes == 22 && !anim) {
            big(g, animRv[1] > 0 ? "+" + money(animRv[1]) : "x0", rx + 8, y + 10, animRv[1] > 0 ? GREEN : RED, 2f);
            text(g, Tr.t("Last spin"), rx + 8, y + 34, GREY);
        } else textC(g, anim ? Tr.t("Spinning...") : Tr.t("Spin the wheel up to x5"), rx + rw / 2, y + 20, GOLD);
        betRow(g, rx, y + 58, mx, my);
        btn(g, mx, my, rx, y + 78, rw, 22, Tr.t("SPIN"), 0xE04A8A, !anim, () -> send(SiteActions.PLAY, 0, String.valueOf(bet())));
        text(g, Tr.t("Segments: %s", n), rx, y + 108, 0xFF6A6E8A);
    }

    private void plinko(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, float pt) {
        // Risk follows the running drop's rv[3] while animating, otherwise the selected chip.
        int risk = animRes == 23 && animating() ? Math.floorMod(animRv[3], 3) : Math.floorMod(sel, 3);
        int rows = 8, sp = 20, bx = x + 104, top = y + 6;
        // Pegs.
        for (int r = 0; r < rows; r++)
            for (int i = 0; i <= r + 2 && i < r + 3; i++) {
                // Row r has r + 3 pegs centred on bx, 20px apart and 14px further down per row.
                float px = bx + (i - (r + 2) / 2f) * sp, py = top + r * 14 + 6;
                g.fill((int) px - 1, (int) py - 1, (int) px + 2, (int) py + 2, 0xFFD0D2E0);
            }
        // Multiplier bins under the board.
        double[] mult = SiteDefs.PLINKO_X[risk];
        // Nine bins under the eight rows, centred the same way.
        int bins = rows + 1, binY = top + rows * 14 + 6;
        boolean anim = animRes == 23 && animating();
        int landBin = animRv[1];
        for (int i = 0; i < bins; i++) {
            float px = bx + (i - rows / 2f) * sp;
            double m = mult[i];
            // Bin colour by multiplier: 10 or more red, 2 or more orange, 1 or more yellow, below
            // 1 green.
            int col = m >= 10 ? 0xFFD03A48 : m >= 2 ? 0xFFE08A1E : m >= 1 ? 0xFFE0B020 : 0xFF3A9A6A;
            boolean hl = animRes == 23 && !anim && i == landBin && (int) (pt / 4) % 2 == 0;
            g.fill((int) px - 9, binY, (int) px + 9, binY + 12, hl ? 0xFFFFFFFF : col);
            String ms = m % 1 == 0 ? String.valueOf((int) m) : String.valueOf(m);
            g.pose().pushMatrix();
            GuiCompat.translate(g, px, binY + 3, 0.0);
            g.pose().scale(0.6f, 0.6f);
            g.text(mc.font, ms, -mc.font.width(ms) / 2, 0, hl ? 0xFF000000 : 0xFFFFFFFF, false);
            g.pose().popMatrix();
        }
        // Ball: interpolate between bounces by row.
        if (animRes == 23) {
            // The drop takes 2s. Bit r of rv[0] set means the ball moved right at row r; pos
            // counts those moves so far, and within a row the ball hops to the next one along a
            // 6px arc.
            float prog = Mth.clamp(animT() / 2f, 0, 1);
            float rowF = prog * rows;
            int ri = Math.min(rows - 1, (int) rowF);
            float fr = rowF - ri;
            int pos = 0;
            for (int r2 = 0; r2 < ri; r2++) if ((animRv[0] & (1 << r2)) != 0) pos++;
            float x0 = bx + (pos - ri / 2f) * sp, x1 = bx + ((pos + ((animRv[0] & (1 << ri)) != 0 ? 1 : 0))
                    - (ri + 1) / 2f) * sp;
            // When the drop ends the ball rests above bin rv[1].
            float bxp = prog >= 1 ? bx + (landBin - rows / 2f) * sp : Mth.lerp(fr, x0, x1);
            float byp = prog >= 1 ? binY - 4 : top + ri * 14 + fr * 14 - Mth.sin(fr * Mth.PI) * 6;
            sector(g, bxp, byp, 0, 4, 0, 6.2831855f, 0xFFFF4FA0);
        }

        int rx = x + w - 120, rw = 120;
        box(g, rx, y, rw, 140, PANEL, EDGE);
        text(g, Tr.t("Risk"), rx + 6, y + 6, GREY);
        for (int i = 0; i < 3; i++) {
            int ii = i;
            chip(g, mx, my, rx + 6 + i * 37, y + 18, 35, Tr.t(SiteDefs.RISK[i]), sel == i, () -> sel = ii);
        }
        text(g, Tr.t("Bet"), rx + 6, y + 38, GREY);
        place(betBox, rx + 6, y + 50, rw - 12);
        betBox.setHint(Component.literal(money(view.base)));
        for (int i = 0; i < 3; i++) {
            long a = view.base * SiteDefs.CHIP[i + 1];
            chip(g, mx, my, rx + 6 + i * 37, y + 68, 35, "x" + SiteDefs.CHIP[i + 1], betBox.getValue().equals(String.valueOf(a)),
                    () -> betBox.setValue(String.valueOf(a)));
        }
        btn(g, mx, my, rx + 6, y + 88, rw - 12, 22, Tr.t("DROP BALL"), 0xFF4FA0, !anim, () -> send(SiteActions.PLAY, sel, String.valueOf(bet())));
        if (animRes == 23 && !anim) text(g, "+" + money(animRv[2]), rx + 6, y + 118, animRv[2] > 0 ? GREEN : RED);
    }

    // ---------------------------------------------------------------------------------------
    // Input. Clicks are claimed only inside the window.
    // ---------------------------------------------------------------------------------------

    boolean click(double mx, double my) {
        if (YouTubeMode.enabled()) return false;
        if (!live()) return false;
        if (mx < lastX || mx >= lastX + W || my < lastY || my >= lastY + H) return false;
        // A click on a visible edit box is left for the box itself.
        for (AbstractWidget w : widgets) if (w.visible && w.isMouseOver(mx, my)) return false;
        // Any other click inside the window drops keyboard focus.
        screen.focusWidget(null);
        // Searched newest first, so areas drawn later, which are on top, win.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                h.run().run();
                return true;
            }
        }
        // Title-bar drag.
        if (my < lastY + BAR) {
            dragging = true;
            grabX = (float) mx - curX;
            grabY = (float) my - curY;
        }
        return true;
    }

    boolean inside(double mx, double my) {
        if (YouTubeMode.enabled()) return false;
        return openness > 0.02f && mx >= lastX && mx < lastX + W && my >= lastY && my < lastY + H;
    }

    boolean drag(double mx, double my) {
        if (YouTubeMode.enabled()) return false;
        if (!dragging) return false;
        // Only the target moves; render() eases the window toward it and clamps it to the screen.
        tgtX = (float) mx - grabX;
        tgtY = (float) my - grabY;
        return true;
    }

    void release() {
        dragging = false;
    }

    /** Draws the visible edit boxes on top of the browser. */
    void renderTop(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (YouTubeMode.enabled()) return;
        // Drawn after the browser, so visible boxes appear on top of the page content.
        for (AbstractWidget w : widgets) if (w.visible) w.extractRenderState(g, mx, my, pt);
    }

    /** Hides the edit boxes while the browser is closed. */
    void hideUnusedFields() {
        // Returns early while the browser is open or fading; otherwise every box is hidden.
        if (isOpen() && !YouTubeMode.enabled()) return;
        for (AbstractWidget w : widgets) w.visible = false;
    }

    // ---------------------------------------------------------------------------------------
    // Types.
    // ---------------------------------------------------------------------------------------

    /** Named action ids sent to the server. */
    static final class SiteActions {
        /**
         * Values sent as the action field of the payload; the meaning of arg1 and the text field
         * depends on the action.
         */
        static final int VIEW = 20, REG = 21, CARD = 22, DEPOSIT = 23, WITHDRAW = 24, FEE = 25,
                CANCEL = 26, PLAY = 27, ACT = 28, CLOSE = 30, TAKE = 31;
    }

    /** The parsed site state. */
    private static final class View {
        /**
         * Filled by parse() in payload order; every value is read as an int, including those
         * stored in long fields.
         */
        int id, variant, flags, plays, wins, wd, wcount, seq, res, now;
        int avatar, feePm, age, wdLeft;
        long bal, dep, out, best, wagered, bonusLeft, wamt, wfee, base, minW;
        int[] rv = new int[12];
        int[] inv = new int[0];
        long[] invVal = new long[0];
        int[][] plans = new int[0][];
        int[] planRate = new int[4];
        int[] rigs = new int[4];
        int[] rigRate = new int[4];
        long mined, holdValue;
        int price;
        int[] chart = new int[32];
        int minesN, minesOpen, minesMask;
        long minesBet;
        int drawIn, drawNo;
        long ticketPrice;
        int[] lastDraw = new int[3];
        int[][] tickets = new int[0][];
        int matchIn;
        int[] match = new int[20];
        int[][] bets = new int[0][];
        int[][] orders = new int[0][];
        long[] prodPrice = new long[6];
        /**
         * Sized from the SiteDefs tables, so parse() reads exactly one value per case, upgrade
         * item and drop.
         */
        long[] casePrice = new long[SiteDefs.CASE_NAME.length];
        long[] upgVal = new long[SiteDefs.UPG_ITEM.length];
        long[] dropVal = new long[SiteDefs.DROPS.length];
        String nick = "", tail = "", msg = "", host = "";
        List<String> log = new ArrayList<>();
        long recvMs; // client arrival time, the anchor for progress bars

        /**
         * Each accessor tests one bit of flags: reg 1, card 2, dead 4, blocked 8, bonusOffer 0x10,
         * minesLive 0x20, maint 0x40, honest 0x80.
         */
        boolean reg() {
            return (flags & 1) != 0;
        }

        boolean card() {
            return (flags & 2) != 0;
        }

        boolean dead() {
            return (flags & 4) != 0;
        }

        boolean blocked() {
            return (flags & 8) != 0;
        }

        boolean bonusOffer() {
            return (flags & 0x10) != 0;
        }

        boolean minesLive() {
            return (flags & 0x20) != 0;
        }

        boolean maint() {
            return (flags & 0x40) != 0;
        }

        boolean honest() {
            return (flags & 0x80) != 0;
        }
    }
}
