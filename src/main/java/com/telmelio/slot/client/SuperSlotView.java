/*
 * Runs the client side of a six-reel cascading slot: input becomes SlotActionPayload requests, and
 * each SlotResultPayload is decoded into cascade steps that a phase state machine plays back.
 * advance() moves that machine forward by elapsed seconds. It is called from render() on drawn
 * frames, or from tick() in 0.05 s steps otherwise, and the render methods only read the state it
 * leaves. A spin goes WAIT, SPIN, SETTLE, then WINS, POP and DROP for each winning cascade step,
 * optionally BIGWIN and a free-spin intro or outro, then END and back to IDLE. Overlays capture
 * clicks while open, and bet, free-spin and statistics fields live here, refreshed by onInfo and
 * onResult.
 */
package com.telmelio.slot.client;

import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;
import com.telmelio.slot.SlotActionPayload;
import com.telmelio.slot.SlotConfig;
import com.telmelio.slot.SlotInfoPayload;
import com.telmelio.slot.SlotResultPayload;
import com.telmelio.slot.SlotServer;
import com.telmelio.slot.SlotSymbol;
import com.telmelio.slot.SlotTuning;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Клиентская часть Super Slot: анимация, ввод, звуки, частицы.
 *
 * <p>Результат спина целиком приходит от сервера в {@link SlotResultPayload}: сетка по шагам каскада,
 * множители и выплаты. Здесь он только показывается.</p>
 */
public final class SuperSlotView {
    /**
     * Every per-reel array in this class is sized by this count: heights, grids, stop times,
     * strips, hot flags and fall sources. decode() also reads exactly this many heights for each
     * step.
     */
    private static final int REELS = 6;
    /**
     * Ordinals are compared by value against the symbol numbers in the server grid data, so the
     * client enum order must match what the server encodes.
     */
    private static final int WILD = SlotSymbol.WILD.ordinal();
    private static final int SCATTER = SlotSymbol.SCATTER.ordinal();

    /** Положение и размеры сетки на экране. */
    private static final int GX = 15, GY = 46, GH = 135;
    /**
     * Each reel column is RW pixels wide with an RG gap between columns. Reel r therefore starts
     * at GX + r * 62.
     */
    private static final int RW = 60;
    private static final int RG = 2;
    /**
     * Total grid width without the trailing gap: 6 * (60 + 2) - 2 = 370 pixels. Hit boxes,
     * overlays and labels that span the grid all reuse it.
     */
    private static final int GW = REELS * (RW + RG) - RG;

    /**
     * Vertical offsets added to the host's py(): the header strip, the info line under the grid,
     * and the bet row with its height.
     */
    private static final int HEAD_Y = 32;
    private static final int INFO_Y = 185;
    private static final int ROW_Y = 204;
    private static final int ROW_H = 18;

    /**
     * Autoplay counts offered in the AUTO overlay, top to bottom. A negative entry selects endless
     * autoplay. The array length also sizes the overlay panel and its hit boxes, so entries can be
     * added without touching that geometry.
     */
    private static final int[] AUTO_OPTIONS = {10, 25, 50, 100, -1};

    /** Пороги больших выигрышей в кратном ставки. */
    private static final float[] BIG_TIERS = {15f, 40f, 100f};

    /**
     * Callbacks this view needs from its owner. Screen positions here are built from px(), py(),
     * cx() and btnY(), and coins() bounds bets. hold() is called when a request is sent, and
     * release() when the round settles, is rejected or times out.
     */
    public interface Host {
        int px();

        int py();

        int cx();

        int btnY();

        long coins();

        void hold();

        void release();

        void fx(int color, int strength);
    }

    /**
     * Spin lifecycle. IDLE is the only phase in which a new spin, bet change or overlay action is
     * accepted. busy() and idle() both test for it.
     */
    private enum Phase {
        IDLE,
        WAIT,
        SPIN,
        SETTLE,
        WINS,
        POP,
        DROP,
        BIGWIN,
        FS_INTRO,
        FS_OUTRO,
        END
    }

    /**
     * At most one overlay is open at a time. While one is open, clicks go to clickOverlay and the
     * spin keys close or confirm it instead of spinning.
     */
    private enum Overlay {
        NONE,
        PAYS,
        PICKER,
        AUTO,
        BUY
    }

    /** Шаг каскада из ответа сервера. */
    private static final class Step {
        /**
         * Symbols per reel for this step. decode() clamps each value to 1..7, and it sets the
         * length of the matching grid and hot rows.
         */
        final int[] heights = new int[REELS];
        /**
         * grid[reel][row] holds symbol ordinals, row 0 at the top.
         */
        final int[][] grid = new int[REELS][];
        /**
         * Position on tuning.cascadeMult for this step. The header ladder and the mult pop-up read
         * it.
         */
        int multIndex;
        /**
         * Each win is a triple {symbol, reel count, ways}, in server order. pays holds the payout
         * at the same list index.
         */
        final List<int[]> wins = new ArrayList<>();
        final List<Long> pays = new ArrayList<>();
        /**
         * Sum of pays for this step. It drives the +amount pop-up and, through winUpTo, the
         * running win counter.
         */
        long pay;
        /** Какие клетки платят: hot[reel][row]. */
        boolean[][] hot;
    }

    /**
     * Owning screen; never replaced after construction.
     */
    private final Host host;
    private final Minecraft mc = Minecraft.getInstance();
    private final Random rnd = new Random();
    private final SlotParticles fx = new SlotParticles();

    /**
     * Limits and tables used for validation and display. They are replaced whenever onInfo parses
     * a config successfully.
     */
    private SlotTuning tuning = new SlotTuning();
    /**
     * False once the server reports the slot as disabled. canSpin and canBuy then refuse, and
     * startSpin shows the disabled message.
     */
    private boolean serverEnabled = true;

    /* ---------------- состояние ---------------- */
    private Phase phase = Phase.IDLE;
    private Overlay overlay = Overlay.NONE;
    /**
     * Open animation progress of the current overlay, from 0 to 1. It is reset on open and rises
     * at 7 per second in advance(), so it reaches 1 after about 0.14 s.
     */
    private float overlayK;

    /**
     * phaseT is seconds since the current phase began. time only grows and drives pulsing effects.
     * spinClock keeps counting from WAIT through SPIN, so reel stop times are measured from the
     * request, not the reply.
     */
    private float phaseT, time, spinClock;
    /**
     * Timestamp of the last render or tick. render derives its frame delta from it.
     */
    private long lastNano = System.nanoTime();
    /**
     * drawn records whether render ran since the previous tick(). tick uses it to decide whether
     * it must advance the animation itself.
     */
    private boolean visible, drawn;

    /* ---------------- ввод ---------------- */
    private long bet = 10_000L;
    /**
     * Mute starts from the shared sound volume, so a zero volume set elsewhere shows up as the
     * muted state.
     */
    private boolean itemMode, turbo, muted = SlotSounds.volume <= 0.001f;
    /**
     * itemSlot is an inventory index from 0 to 35, or -1 when nothing is picked. itemCount is
     * clamped by setCount to the stack size.
     */
    private int itemSlot = -1, itemCount = 1;
    private FilteredEditBox betBox;
    /**
     * Focus state of the bet box at the previous updateBox call. A true-to-false change is how
     * losing focus by any route commits the typed amount.
     */
    private boolean boxFocused;

    /**
     * Spins still queued for autoplay. nextAuto decrements it before each spin, and it is ignored
     * while autoInfinite is set.
     */
    private int autoLeft;
    private boolean autoInfinite;
    private int paysPage;

    /* ---------------- последний ответ сервера ---------------- */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Index into steps of the cascade step currently on screen. It only grows during one result
     * and is reset to 0 by onResult.
     */
    private int stepIdx;
    /**
     * lastBet and lastPayout come from the server result. shownWin is the animated counter that
     * climbs toward them.
     */
    private long lastBet, lastPayout, shownWin;

    /** Выигрыш бонуса, набранный до этого спина. */
    private long bonusBeforeSpin;
    /** Выигрыш бонуса, показанный на экране. */
    private long bonusShown;
    /**
     * Free-spin bookkeeping mirrored from the server. freeLeft above zero locks bet editing and
     * makes startSpin send a free spin.
     */
    private int freeLeft, freeAwarded, freePlayed, freeCount, multIndex;
    /**
     * Multiplier step reported with the result. It is copied into multIndex only when a free spin
     * finishes, so the ladder carries over between bonus spins.
     */
    private int serverMult;
    private long freeTotal, freeBet;
    /**
     * Result flags decoded from bits of p.flags(), plus two per-spin input flags: slam, when the
     * player asked to stop early, and anticipating, when a near-trigger slowdown is active.
     */
    private boolean jackpot, freeSpin, bought, capped, slam, anticipating;

    /**
     * Index into BIG_TIERS reached by the last payout, 3 for a jackpot, or -1 when no big-win
     * screen applies.
     */
    private int bigTier = -1;
    /**
     * Effect timers. advance() counts each of them down every frame, and they only render while
     * positive.
     */
    private float bannerT, multPulse, shake, flash;
    private int flashRgb;
    /**
     * Countdowns between repeated reel-loop and coin-tick sounds, so sound rate does not depend on
     * frame rate.
     */
    private float tickAcc, coinTickAcc;

    /* ---------------- ошибки ---------------- */
    private String error = "";
    /**
     * Seconds the error toast stays up. renderTop fades it out during its last second.
     */
    private float errorT;

    /* ---------------- видимая сетка ---------------- */
    private int[] showH = new int[REELS];
    /**
     * Grid drawn while idle or when no step is active. It starts random and is overwritten from a
     * step by showStep, so the last result stays on screen after a spin.
     */
    private int[][] showG = new int[REELS][];
    /**
     * Value of spinClock at which each reel lands. The value 99 means no stop is scheduled yet.
     */
    private final float[] stopAt = new float[REELS];
    private final boolean[] reelDone = new boolean[REELS];
    /**
     * Twelve random symbols per reel used for the blur and for the run-in above the real cells
     * during deceleration. Both the constructor and onResult refill them.
     */
    private final int[][] strip = new int[REELS][12];
    /**
     * Number of scatters landed so far in this spin. It is reset in send() and raised by landReel.
     */
    private final int[] landedScatters = new int[1];

    /**
     * Built by prepareFall for the DROP phase: for each cell of the next step, its source row in
     * the previous step, or a negative row above the top edge.
     */
    private int[][] fallFrom;

    /* ---------------- статистика ---------------- */
    private int statSpins, statBonuses, statBestCascade;
    private long statWagered, statWon, statBest;
    private double statBestX;
    /**
     * Newest-first list of {bet, payout, free-spin flag} for non-bought spins. finishSpin trims it
     * to nine entries.
     */
    private final Deque<long[]> history = new ArrayDeque<>();

    /**
     * Fills the idle grid and every reel strip with random symbols, so something is drawn before
     * any server reply arrives.
     */
    public SuperSlotView(Host host) {
        this.host = host;
        randomGrid();
        for (int r = 0; r < REELS; r++) {
            for (int i = 0; i < strip[r].length; i++) {
                strip[r][i] = rollVisual(r);
            }
        }
    }

    /**
     * Placeholder grid: each reel gets 3 to 6 rows of paying symbols only, so no wild or scatter
     * glow shows before the first real result.
     */
    private void randomGrid() {
        for (int r = 0; r < REELS; r++) {
            showH[r] = 3 + rnd.nextInt(4);
            showG[r] = new int[showH[r]];
            for (int i = 0; i < showH[r]; i++) {
                showG[r][i] = rnd.nextInt(SlotSymbol.PAYING);
            }
        }
    }

    /* ======================================================================
     *  Виджеты
     * ====================================================================== */

    public void initWidgets(Consumer<AbstractWidget> add) {
        // Re-creating the widgets keeps whatever is typed in the existing box. The first call
        // falls back to the current bet.
        String keep = betBox != null ? betBox.getValue() : Long.toString(bet);
        betBox = new FilteredEditBox(mc.font, 0, 0, 74, 16, Component.literal(Tr.t("Bet")));
        betBox.setMaxLength(22);
        // Allows digits, spaces, separators and magnitude suffix letters in Latin and Cyrillic.
        // SlotDraw.parse turns the text into an amount.
        betBox.setFilter(v -> v.matches("[0-9 .,kKmMbBtTкКмМбБтТ]*"));
        betBox.setValue(keep);
        betBox.setResponder(this::onBoxEdit);
        betBox.setTextColor(0xFFFFD84A);
        betBox.setHint(Component.literal(Tr.t("amount")));
        betBox.visible = false;
        add.accept(betBox);
    }

    /**
     * The box is always hidden here. updateBox decides its visibility on the next render, so
     * hiding the view cannot leave a stray field on screen.
     */
    public void setVisible(boolean v) {
        this.visible = v;
        if (betBox != null) {
            betBox.visible = false;
        }
        if (v) {
            SlotClient.bind(this);
        } else {
            SlotClient.unbind(this);
            if (betBox != null) {
                betBox.setFocused(false);
            }
        }
    }

    /**
     * Binds to SlotClient, then sends action code 3 with empty arguments.
     */
    public void enter() {
        SlotClient.bind(this);
        ClientPacketDistributor.sendToServer(new SlotActionPayload(3, 0L, 0, 0));
    }

    /**
     * True from the moment a request is sent until the round returns to IDLE, including intros,
     * big wins and the END pause.
     */
    public boolean busy() {
        return phase != Phase.IDLE;
    }

    public String miniLabel() {
        return phase == Phase.IDLE ? Tr.t("Super Slot") : Tr.t("Super Slot spinning...");
    }

    /**
     * Escape first closes an open overlay, then commits and unfocuses the bet box. It returns
     * false only when neither applied, so the caller can handle the key.
     */
    public boolean escape() {
        if (overlay != Overlay.NONE) {
            closeOverlay();
            return true;
        }
        if (betBox != null && betBox.isFocused()) {
            commitBox();
            betBox.setFocused(false);
            return true;
        }
        return false;
    }

    public boolean boxFocused() {
        return betBox != null && betBox.isFocused();
    }

    /**
     * Returns true only for keys it consumed. Nothing is handled while the view is hidden.
     */
    public boolean key(int keyCode) {
        if (!visible) {
            return false;
        }
        if (boxFocused()) {
            // While the box has focus, only two codes are taken, to commit and drop focus. Every
            // other key returns false so the box still receives it.
            if (keyCode == 40 || keyCode == 88) {
                commitBox();
                betBox.setFocused(false);
                return true;
            }
            return false;
        }
        if (keyCode == 44 || keyCode == 40 || keyCode == 88) {
            // In the BUY overlay, code 44 cancels while the other two confirm. In other overlays
            // all three close, and with no overlay they act like the spin button.
            if (overlay == Overlay.BUY && keyCode != 44) {
                confirmBuy();
            } else if (overlay != Overlay.NONE) {
                closeOverlay();
            } else {
                spinPressed();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in priority order: bet box focus, skipping cinematics, overlays, then the
     * controls. Only button value 1 reaches the controls, and every hit box mirrors a rectangle
     * drawn by renderButtons or renderBetRow.
     */
    public boolean click(double mx, double my, int button) {
        int px = host.px(), py = host.py(), cx = host.cx();
        boolean onBox = betBox != null && betBox.visible && betBox.isMouseOver(mx, my);
        // Clicking anywhere off the box commits its text before the click is processed, so a spin
        // started by the same click uses the typed bet.
        if (!onBox && betBox != null && betBox.isFocused()) {
            commitBox();
            betBox.setFocused(false);
        }
        if (onBox) {
            return false; // пусть поле само возьмет фокус
        }
        // Большой выигрыш и заставки бонуса пропускаются кликом.
        if (phase == Phase.BIGWIN) {
            // During BIGWIN any click is consumed: the first jumps to the full amount, a later one
            // continues.
            skipBigWin();
            return true;
        }
        // Setting phaseT to 99 makes the next advance() exceed the 2.8 s limit and move on. The
        // same trick serves the outro's 4.2 s limit below.
        if (phase == Phase.FS_INTRO && phaseT > 0.5f) {
            phaseT = 99f;
            return true;
        }
        if (phase == Phase.FS_OUTRO && phaseT > 0.8f) {
            phaseT = 99f;
            return true;
        }
        if (overlay != Overlay.NONE) {
            return clickOverlay(mx, my, button);
        }
        // Cinematic skips above accept any button value, but the panel controls below react only
        // to value 1.
        if (button != 1) {
            return false;
        }

        // Ряд кнопок.
        int by = py + host.btnY();
        if (SlotDraw.inside(mx, my, cx - 175, by, 96, 28)) {
            spinPressed();
            return true;
        }
        if (SlotDraw.inside(mx, my, cx - 76, by, 46, 28)) {
            // The same button starts or stops autoplay: with nothing queued it opens the count
            // picker, otherwise it clears the queue at once.
            if (autoLeft == 0 && !autoInfinite) {
                openOverlay(Overlay.AUTO);
            } else {
                autoLeft = 0;
                autoInfinite = false;
                SlotSounds.click(0.8f);
            }
            return true;
        }
        if (SlotDraw.inside(mx, my, cx - 27, by, 42, 28)) {
            turbo = !turbo;
            SlotSounds.click(turbo ? 1.3f : 0.9f);
            return true;
        }
        if (SlotDraw.inside(mx, my, cx + 18, by, 44, 28)) {
            openOverlay(Overlay.PAYS);
            return true;
        }

        int y = py + ROW_Y;
        // Переключатель режима ставки.
        if (SlotDraw.inside(mx, my, px + GX, y, 40, ROW_H)) {
            // The click is consumed even when the toggle is refused during a spin or with free
            // spins left, so it never falls through to the grid.
            if (idle() && freeLeft <= 0) {
                itemMode = !itemMode;
                SlotSounds.click(itemMode ? 1.2f : 0.9f);
            }
            return true;
        }
        if (itemMode) {
            int x = px + GX + 44;
            // Both the item slot square and the CHOOSE button open the picker, and only while
            // idle.
            if (SlotDraw.inside(mx, my, x, y, 18, ROW_H) || SlotDraw.inside(mx, my, x + 166, y, 56, ROW_H)) {
                if (idle()) {
                    openOverlay(Overlay.PICKER);
                }
                return true;
            }
            // Количество предметов.
            if (SlotDraw.inside(mx, my, x + 22, y, 16, ROW_H)) {
                setCount(itemCount - 1);
                return true;
            }
            if (SlotDraw.inside(mx, my, x + 68, y, 16, ROW_H)) {
                setCount(itemCount + 1);
                return true;
            }
            if (SlotDraw.inside(mx, my, x + 88, y, 28, ROW_H)) {
                // Passing the maximum int lets setCount clamp it down to the whole stack.
                setCount(Integer.MAX_VALUE);
                return true;
            }
        } else {
            int x = px + GX + 44;
            if (SlotDraw.inside(mx, my, x, y, 16, ROW_H)) {
                setBet(stepBet(bet, -1));
                return true;
            }
            if (SlotDraw.inside(mx, my, x + 96, y, 16, ROW_H)) {
                setBet(stepBet(bet, 1));
                return true;
            }
            if (SlotDraw.inside(mx, my, x + 116, y, 18, ROW_H)) {
                // Halving and doubling go through setBet, so the result is still clamped to minBet
                // and the affordable maximum.
                setBet(bet / 2L);
                return true;
            }
            if (SlotDraw.inside(mx, my, x + 136, y, 18, ROW_H)) {
                setBet(bet * 2L);
                return true;
            }
            if (SlotDraw.inside(mx, my, x + 156, y, 30, ROW_H)) {
                // MAX asks for the lower of balance and tuning.maxBet. setBet still raises it to
                // minBet when the balance is smaller.
                setBet(Math.min(host.coins(), tuning.maxBet));
                return true;
            }
        }
        // Купить бонус и звук.
        if (SlotDraw.inside(mx, my, px + GX + GW - 104, y, 82, ROW_H)) {
            // When buying is refused, the message tells apart an unfinished bonus from a lack of
            // funds or a frozen card.
            if (canBuy()) {
                openOverlay(Overlay.BUY);
            } else if (idle()) {
                fail(freeLeft > 0 ? Tr.t("Finish the free spins first") : noMoney());
            }
            return true;
        }
        if (SlotDraw.inside(mx, my, px + GX + GW - 18, y, 18, ROW_H)) {
            muted = !muted;
            // Muting writes straight to the shared SlotSounds.volume, and unmuting restores full
            // volume, not any earlier level.
            SlotSounds.volume = muted ? 0f : 1f;
            if (!muted) {
                SlotSounds.click(1.1f);
            }
            return true;
        }

        // Клик по полю останавливает барабаны.
        if (SlotDraw.inside(mx, my, px + GX, py + GY, GW, GH) && (phase == Phase.SPIN || phase == Phase.WAIT)) {
            // Clicking the reels while they spin, or before the result arrives, shortens the
            // remaining spin.
            slamStop();
            return true;
        }
        return false;
    }

    /**
     * Wheel changes bet or item count only while idle, without an overlay, and with the pointer
     * over the bet row (2 px of slack above and below). A positive dy steps up.
     */
    public boolean scroll(double mx, double my, double dy) {
        if (!idle() || overlay != Overlay.NONE) {
            return false;
        }
        int px = host.px(), py = host.py();
        if (!SlotDraw.inside(mx, my, px + GX, py + ROW_Y - 2, GW, ROW_H + 4)) {
            return false;
        }
        if (itemMode) {
            setCount(itemCount + (dy > 0 ? 1 : -1));
        } else {
            setBet(stepBet(bet, dy > 0 ? 1 : -1));
        }
        return true;
    }

    /**
     * Returns null when no hint applies. Hints are suppressed under overlays and the big-win
     * screen.
     */
    public List<Component> tooltip(int mx, int my) {
        if (overlay != Overlay.NONE || phase == Phase.BIGWIN) {
            return null;
        }
        int px = host.px(), py = host.py(), cx = host.cx();
        int by = py + host.btnY();
        int y = py + ROW_Y;
        if (SlotDraw.inside(mx, my, cx - 27, by, 42, 28)) {
            return List.of(Component.literal(Tr.t("Turbo: faster reels and cascades")));
        }
        if (SlotDraw.inside(mx, my, cx - 76, by, 46, 28)) {
            return List.of(Component.literal(Tr.t("Autoplay: stops on free spins")));
        }
        // The buy hint appears only when buying is configured, with a nonzero cost factor.
        if (SlotDraw.inside(mx, my, px + GX + GW - 104, y, 82, ROW_H) && tuning.buyBonusCost > 0) {
            return List.of(Component.literal(
                    Tr.t("Buy %s free spins for %s", tuning.freeSpinsFor(3), SlotDraw.fmt(buyCost()))));
        }
        if (SlotDraw.inside(mx, my, px + GX, y, 40, ROW_H)) {
            return List.of(Component.literal(Tr.t("Switch between coin and item bets")));
        }
        if (!itemMode && betBox != null && betBox.visible && betBox.isMouseOver(mx, my)) {
            return List.of(Component.literal(Tr.t("Type any amount: 15000, 2.5k, 10m, 1b")));
        }
        return null;
    }

    /* ======================================================================
     *  Управление спином
     * ====================================================================== */

    private boolean idle() {
        return phase == Phase.IDLE;
    }

    /**
     * The one spin key or button covers every phase: it stops reels, skips a big win, hurries
     * cascade phases, cancels autoplay, or starts a spin.
     */
    private void spinPressed() {
        if (phase == Phase.SPIN || phase == Phase.WAIT) {
            slamStop();
        } else if (phase == Phase.BIGWIN) {
            skipBigWin();
        } else if (phase == Phase.WINS || phase == Phase.POP || phase == Phase.DROP) {
            // Adding 0.3 s to the phase clock pulls the next phase change closer. Turbo phases are
            // already halved, so they are left alone.
            if (!turbo) {
                phaseT += 0.3f;
            }
        } else {
            // With autoplay running, the spin button only cancels it. The next press then starts a
            // manual spin.
            if (autoLeft != 0 || autoInfinite) {
                autoLeft = 0;
                autoInfinite = false;
                SlotSounds.click(0.8f);
            } else {
                startSpin();
            }
        }
    }

    /**
     * Before the result exists, only the flag is set. onResult sees it and calls this method again
     * once stop times exist.
     */
    private void slamStop() {
        if (phase == Phase.WAIT) {
            slam = true; // результат придет, и спин начнется мгновенно
            return;
        }
        // The slam applies once per spin: every reel still turning is pulled to land almost at
        // once, in order.
        if (phase == Phase.SPIN && !slam) {
            slam = true;
            int k = 0;
            float decel = decel();
            for (int r = 0; r < REELS; r++) {
                if (!reelDone[r]) {
                    // New stop is now, plus 60% of the deceleration, plus 35 ms per remaining
                    // reel. Without turbo: 0.18 s, 0.215 s and so on. A stop that is already
                    // sooner is kept.
                    float t = spinClock + decel * 0.6f + (k++) * 0.035f;
                    if (t < stopAt[r]) {
                        stopAt[r] = t;
                    }
                }
            }
        }
    }

    /**
     * Ignored outside IDLE and during free spins, where the bonus bet is fixed. Otherwise the
     * value is clamped and echoed into the box.
     */
    private void setBet(long v) {
        if (!idle() || freeLeft > 0) {
            return;
        }
        // Upper bound is the lower of maxBet and balance, but never below minBet. With minBet 10,
        // maxBet 1,000,000 and 5 coins, the bound is 10, so bet becomes 10.
        long max = Math.max(tuning.minBet, Math.min(tuning.maxBet,
                Math.max(tuning.minBet, host.coins())));
        bet = Mth.clamp(v, tuning.minBet, max);
        if (betBox != null) {
            betBox.setValue(Long.toString(bet));
        }
        // Click pitch rises with the bet's magnitude: 10,000 gives log10 4, and 4 / 24 ≈ 0.17, so
        // the pitch is ≈ 1.17. The boost is capped at 0.5.
        SlotSounds.click(1f + Mth.clamp((float) Math.log10(Math.max(1, bet)) / 24f, 0f, 0.5f));
    }

    /** Следующая "красивая" ставка вверх или вниз: 1, 2, 5, 10, 20, 50... */
    private static long stepBet(long v, int dir) {
        // Searches the sequence b * 10^k for b in {1, 2, 5}. Up returns the smallest value above
        // v, down the largest below it. For v = 10,000 that is 20,000 up and 5,000 down; for v = 7
        // it is 10 up and 5 down.
        long[] base = {1, 2, 5};
        long best = dir > 0 ? Long.MAX_VALUE : 1;
        // p stops after 10^18. Multiplying that by 10 would overflow to a negative number, which
        // the p > 0 test also catches. The largest candidate is 5 * 10^18, still below
        // Long.MAX_VALUE.
        for (long p = 1; p <= 1_000_000_000_000_000_000L && p > 0; p *= 10) {
            for (long b : base) {
                long c = b * p;
                if (dir > 0 && c > v && (c < best)) {
                    best = c;
                }
                if (dir < 0 && c < v && c > best) {
                    best = c;
                }
            }
        }
        // Going up past the last candidate leaves v unchanged. Going down from 1 or less returns
        // the starting value 1.
        return best == Long.MAX_VALUE ? v : best;
    }

    /**
     * Updates the bet live while typing. Only a positive parse is accepted, clamped to the
     * configured limits but not to the balance; canSpin checks the balance later.
     */
    private void onBoxEdit(String v) {
        long p = SlotDraw.parse(v);
        if (p > 0) {
            bet = Mth.clamp(p, tuning.minBet, tuning.maxBet);
        }
    }

    /**
     * Same clamp as live editing, then the box is rewritten with the canonical number, so text
     * such as 2.5k shows as digits after commit.
     */
    private void commitBox() {
        if (betBox == null) {
            return;
        }
        long p = SlotDraw.parse(betBox.getValue());
        if (p > 0) {
            bet = Mth.clamp(p, tuning.minBet, tuning.maxBet);
        }
        betBox.setValue(Long.toString(bet));
    }

    /**
     * Count ranges from 1 to the current stack size. An empty slot allows only 1.
     */
    private void setCount(int c) {
        if (!idle()) {
            return;
        }
        ItemStack st = itemStack();
        // Reads the live stack each time, so the limit follows inventory changes.
        int max = st.isEmpty() ? 1 : st.getCount();
        itemCount = Mth.clamp(c, 1, max);
        SlotSounds.click(0.9f + 0.4f * itemCount / Math.max(1, max));
    }

    /**
     * Only slots 0 to 35 are read. The picker offers the hotbar and main inventory, nothing else.
     */
    private ItemStack itemStack() {
        return (mc.player != null && itemSlot >= 0 && itemSlot < 36)
                ? mc.player.getInventory().getItem(itemSlot) : ItemStack.EMPTY;
    }

    private long itemStake() {
        ItemStack st = itemStack();
        // Stake is unit value times the lower of the chosen count and what is still in the stack.
        // If the stack shrank since picking, the stake shrinks too.
        return st.isEmpty() ? 0 : SlotServer.unitValue(st) * Math.min(itemCount, st.getCount());
    }

    private long buyCost() {
        // The bonus price is the coin bet times the configured factor, rounded. A bet of 10,000
        // with factor 100 costs 1,000,000.
        return Math.round(bet * tuning.buyBonusCost);
    }

    private boolean canBuy() {
        // All conditions must hold: idle, enabled, buying configured, no free spins left, coin
        // mode, card not frozen, and the price within the balance.
        return idle() && serverEnabled && tuning.buyBonusCost > 0 && freeLeft <= 0 && !itemMode
                && !cardLocked() && buyCost() <= host.coins();
    }

    private static boolean cardLocked() {
        return GodClient.cardLocked();
    }

    private String noMoney() {
        return cardLocked() ? Tr.t("Your card is frozen") : Tr.t("Not enough coins");
    }

    /**
     * Free spins bypass every stake and balance check. In item mode only the stake range is
     * checked, because the item is paid instead of coins.
     */
    private boolean canSpin() {
        if (!idle() || !serverEnabled) {
            return false;
        }
        if (freeLeft > 0) {
            return true;
        }
        if (!itemMode && cardLocked()) {
            return false;
        }
        if (itemMode) {
            long s = itemStake();
            return s >= tuning.minBet && s <= tuning.maxBet;
        }
        return bet >= tuning.minBet && bet <= host.coins();
    }

    /**
     * Public so the owner can start a spin. Any refusal also stops autoplay and shows a reason; an
     * empty item choice also opens the picker.
     */
    public void startSpin() {
        if (!idle()) {
            return;
        }
        if (overlay != Overlay.NONE) {
            closeOverlay();
        }
        if (betBox != null && betBox.isFocused()) {
            commitBox();
            betBox.setFocused(false);
        }
        if (!canSpin()) {
            autoLeft = 0;
            autoInfinite = false;
            if (!serverEnabled) {
                fail(Tr.t("Super Slot is disabled in the config"));
            } else if (itemMode && itemStack().isEmpty()) {
                fail(Tr.t("Choose an item to bet"));
                openOverlay(Overlay.PICKER);
            } else if (itemMode) {
                fail(Tr.t("This item has no value"));
            } else {
                fail(noMoney());
            }
            return;
        }
        SlotActionPayload action;
        // A free spin sends action 0 with zero bet, so the server uses the stored bonus bet. The
        // other two forms carry the coin bet or the slot and count.
        if (freeLeft > 0) {
            action = new SlotActionPayload(0, 0L, 0, 0);
        } else if (itemMode) {
            action = new SlotActionPayload(1, 0L, itemSlot, itemCount);
        } else {
            action = new SlotActionPayload(0, bet, 0, 0);
        }
        send(action);
    }

    /**
     * Puts the view into WAIT before any reply: request sent, host held, per-spin flags cleared.
     * onResult only accepts a result in that phase.
     */
    private void send(SlotActionPayload a) {
        ClientPacketDistributor.sendToServer(a);
        host.hold();
        phase = Phase.WAIT;
        phaseT = 0;
        spinClock = 0;
        slam = false;
        anticipating = false;
        landedScatters[0] = 0;
        error = "";
        for (int r = 0; r < REELS; r++) {
            reelDone[r] = false;
            // Parking stop times at 99 keeps SPIN logic from landing reels before onResult
            // schedules real stops.
            stopAt[r] = 99f;
        }
        SlotSounds.spinStart();
    }

    /**
     * Shows the message for 2.6 s and plays the error sound; the phase is not touched.
     */
    private void fail(String msg) {
        error = msg;
        errorT = 2.6f;
        SlotSounds.error();
    }

    /* ======================================================================
     *  Оверлеи
     * ====================================================================== */

    private void openOverlay(Overlay o) {
        // Opening PAYS while it is open toggles it closed. Any other overlay simply replaces the
        // current one and restarts its open animation.
        if (o == Overlay.PAYS && overlay == Overlay.PAYS) {
            closeOverlay();
            return;
        }
        overlay = o;
        overlayK = 0;
        if (betBox != null) {
            betBox.setFocused(false);
        }
        SlotSounds.click(1.15f);
    }

    private void closeOverlay() {
        overlay = Overlay.NONE;
        SlotSounds.click(0.85f);
    }

    /**
     * Every click while an overlay is open is consumed, except in the default case. Clicks outside
     * the PAYS, AUTO or BUY panels close them.
     */
    private boolean clickOverlay(double mx, double my, int button) {
        int px = host.px(), py = host.py(), cx = host.cx();
        switch (overlay) {
            case PAYS -> {
                int x = px + GX, y = py + GY - 4, w = GW;
                if (SlotDraw.inside(mx, my, x + w - 18, y + 3, 14, 12)) {
                    closeOverlay();
                    return true;
                }
                // Three tabs, 64 px apart, matching the buttons drawn by renderPays.
                for (int i = 0; i < 3; i++) {
                    if (SlotDraw.inside(mx, my, x + 6 + i * 64, y + 3, 60, 13)) {
                        paysPage = i;
                        SlotSounds.click(1f + i * 0.1f);
                        return true;
                    }
                }
                // The 182 px height matches the panel drawn by renderPays.
                if (!SlotDraw.inside(mx, my, x, y, w, 182)) {
                    closeOverlay();
                }
                return true;
            }
            case PICKER -> {
                // -2 means outside the panel and closes it. -1 is a gap inside and does nothing.
                int slot = pickerSlot(mx, my);
                if (slot == -2) {
                    closeOverlay();
                    return true;
                }
                if (slot >= 0 && mc.player != null) {
                    ItemStack st = mc.player.getInventory().getItem(slot);
                    if (!st.isEmpty() && SlotServer.unitValue(st) > 0) {
                        itemSlot = slot;
                        // ПКМ: сразу весь стек, ЛКМ: один предмет.
                        itemCount = button == 3 ? st.getCount() : 1;
                        itemMode = true;
                        overlay = Overlay.NONE;
                        SlotSounds.click(1.3f);
                    } else {
                        SlotSounds.error();
                    }
                }
                return true;
            }
            case AUTO -> {
                int by = py + host.btnY();
                int x = cx - 76;
                // Options stack upward from just above the button row, 16 px each. With five
                // options the top one starts 84 px above it.
                int y0 = by - 4 - AUTO_OPTIONS.length * 16;
                for (int i = 0; i < AUTO_OPTIONS.length; i++) {
                    if (SlotDraw.inside(mx, my, x - 6, y0 + i * 16, 58, 15)) {
                        overlay = Overlay.NONE;
                        // Picking the negative entry sets endless mode with a zero count. A
                        // positive entry sets the count and clears endless mode.
                        autoInfinite = AUTO_OPTIONS[i] < 0;
                        autoLeft = Math.max(0, AUTO_OPTIONS[i]);
                        SlotSounds.click(1.25f);
                        if (idle()) {
                            // If idle, the first autoplay spin starts right away and already
                            // consumes one count, so picking 10 runs 10 spins in total.
                            nextAuto();
                        }
                        return true;
                    }
                }
                closeOverlay();
                return true;
            }
            case BUY -> {
                int w = 200, h = 92;
                // Panel centred over the grid, with the BUY button at the bottom left and CANCEL
                // at the bottom right, as drawn in renderBuy.
                int x = cx - w / 2, y = py + GY + (GH - h) / 2;
                if (SlotDraw.inside(mx, my, x + 14, y + h - 26, 80, 18)) {
                    confirmBuy();
                    return true;
                }
                if (SlotDraw.inside(mx, my, x + w - 94, y + h - 26, 80, 18)
                        || !SlotDraw.inside(mx, my, x, y, w, h)) {
                    closeOverlay();
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * The overlay closes before the re-check, so a refusal only shows an error. A successful buy
     * sends action 2 with the current coin bet.
     */
    private void confirmBuy() {
        overlay = Overlay.NONE;
        if (!canBuy()) {
            fail(noMoney());
            return;
        }
        SlotSounds.buy();
        send(new SlotActionPayload(2, bet, 0, 0));
    }

    private int pickerX() {
        return host.cx() - 100;
    }

    private int pickerY() {
        return host.py() + GY + 2;
    }

    /**
     * Maps a pointer to an inventory index in a 200 x 128 panel. Three main rows give 9 to 35, the
     * hotbar row 4 px below them gives 0 to 8. Each cell is 20 px.
     */
    private int pickerSlot(double mx, double my) {
        int x0 = pickerX(), y0 = pickerY();
        if (!SlotDraw.inside(mx, my, x0, y0, 200, 128)) {
            return -2;
        }
        int gx = x0 + 10, gy = y0 + 18;
        // Columns span nine cells of 20 px from 10 px inside the panel. Anything left or right of
        // them is a gap.
        if (mx < gx || mx >= gx + 9 * 20) {
            return -1;
        }
        int c = (int) ((mx - gx) / 20);
        if (my >= gy && my < gy + 3 * 20) {
            // Example: column 2 of the second main row gives 9 + 1 * 9 + 2 = 20.
            return 9 + (int) ((my - gy) / 20) * 9 + c;
        }
        // The hotbar row maps straight to slots 0 to 8, matching the layout in renderPicker.
        int hy = gy + 3 * 20 + 4;
        if (my >= hy && my < hy + 20) {
            return c;
        }
        return -1;
    }

    /* ======================================================================
     *  Ответ сервера
     * ====================================================================== */

    public void onInfo(SlotInfoPayload p) {
        // Reads the config JSON. Any exception ends the update silently, and if it happens after
        // tuning was replaced, the new tuning stays while the later fields keep their old values.
        try {
            JsonObject o = JsonParser.parseString(p.json()).getAsJsonObject();
            tuning = SlotConfig.fromJson(o);
            // A missing enabled key counts as enabled.
            serverEnabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
            // Free-spin fields are adopted only while idle, so a config refresh cannot disturb a
            // round being played back.
            if (idle()) {
                freeLeft = o.has("freeLeft") ? o.get("freeLeft").getAsInt() : 0;
                freeBet = o.has("freeBet") ? o.get("freeBet").getAsLong() : 0;
                freeTotal = o.has("freeTotal") ? o.get("freeTotal").getAsLong() : 0;
                freePlayed = o.has("freePlayed") ? o.get("freePlayed").getAsInt() : 0;
                freeCount = o.has("freeCount") ? o.get("freeCount").getAsInt() : 0;
                // The saved multiplier step matters only inside an unfinished bonus; otherwise it
                // resets to the first step.
                multIndex = freeLeft > 0 && o.has("multIndex") ? o.get("multIndex").getAsInt() : 0;
                bonusShown = freeTotal;
            }
        } catch (Exception ignored) {
        }
    }

    public void onResult(SlotResultPayload p) {
        // A nonzero status is a rejection. The view leaves WAIT only if it was waiting, so a late
        // rejection cannot break a spin already on screen, and autoplay always stops.
        if (p.status() != 0) {
            if (phase == Phase.WAIT) {
                phase = Phase.IDLE;
                host.release();
            }
            autoLeft = 0;
            autoInfinite = false;
            // Status codes map to user messages; any code not listed falls back to a generic
            // rejection.
            String msg = switch (p.status()) {
                case 2 -> Tr.t("Super Slot is disabled in the config");
                case 3 -> noMoney();
                case 4 -> Tr.t("This item can't be bet");
                case 5 ->
                    Tr.t("Bet must be between %s and %s", SlotDraw.fmt(tuning.minBet),
                            SlotDraw.compact(tuning.maxBet));
                case 6 -> Tr.t("Too fast, try again");
                default -> Tr.t("Spin rejected");
            };
            fail(msg);
            return;
        }
        // A success outside WAIT, for example after the 6 s timeout already returned to IDLE, is
        // dropped without touching state.
        if (phase != Phase.WAIT) {
            return; // пришедший вне момента ожидания результат игнорируем
        }
        decode(p);
        // A payload that decodes to no steps ends the round quietly, with no message.
        if (steps.isEmpty()) {
            phase = Phase.IDLE;
            host.release();
            return;
        }
        lastBet = p.bet();
        lastPayout = p.payout();
        freeAwarded = p.freeSpinsAwarded();
        jackpot = (p.flags() & 1) != 0;
        freeSpin = (p.flags() & 2) != 0;
        bought = (p.flags() & 8) != 0;
        capped = (p.flags() & 4) != 0;
        freeLeft = p.freeSpinsLeft();
        freeTotal = p.freeTotal();
        // During a free spin, the bonus total shown so far is rolled back to its value before this
        // spin so the WINS phase can count up again. Total 5,000 with payout 1,200 starts the
        // counter at 3,800.
        bonusBeforeSpin = freeSpin ? Math.max(0, freeTotal - lastPayout) : 0;
        if (freeSpin) {
            bonusShown = bonusBeforeSpin;
        }
        freePlayed = p.freePlayed();
        freeCount = p.freeCount();
        serverMult = p.multIndex();

        // When a bonus starts, either bought or triggered by a paid spin, its bet is fixed: the
        // current coin bet for a buy, the bet the server charged otherwise.
        if (bought || (!freeSpin && freeAwarded > 0)) {
            freeBet = bought ? bet : lastBet;
            bonusShown = 0;
        }
        // Paid spins always start the ladder at the bottom. Free spins keep the step carried from
        // the previous spin.
        if (!freeSpin) {
            multIndex = 0;
        }
        shownWin = 0;
        stepIdx = 0;
        bigTier = -1;

        statSpins++;
        // Wagered counts only paid spins. A bought spin's wager is the server's bet, not the bonus
        // price.
        if (!freeSpin) {
            statWagered += lastBet;
        }
        if (bought || (!freeSpin && freeAwarded > 0)) {
            statBonuses++;
        }

        phase = Phase.SPIN;
        phaseT = 0;
        // Барабаны встают по очереди.
        float base = Math.max(spinClock + 0.12f, turbo ? 0.28f : 0.5f);
        // First stop is at least 0.12 s after now and never before 0.5 s (0.28 s in turbo), then
        // one reel every 0.17 s (0.07 s). With spinClock 0.2 the reels stop at 0.5, 0.67, up to
        // 1.35.
        float gap = turbo ? 0.07f : 0.17f;
        for (int r = 0; r < REELS; r++) {
            reelDone[r] = false;
            stopAt[r] = base + r * gap;
            for (int i = 0; i < strip[r].length; i++) {
                strip[r][i] = rollVisual(r); // свежая лента под каждый спин
            }
        }
        // The flag is cleared first because slamStop ignores a spin that is already slammed.
        if (slam) {
            slam = false;
            slamStop(); // игрок жал во время ожидания: запас хода убираем
        }
    }

    /**
     * Layout: step count, then for each step six heights, the cells reel by reel, the multiplier
     * index, a win count and three ints per win. Payouts come in order from the separate pays
     * list, 0 once it runs out. Truncated data throws and empties steps.
     */
    private void decode(SlotResultPayload p) {
        steps.clear();
        List<Integer> d = p.data();
        List<Long> pays = p.pays();
        if (d.isEmpty()) {
            return;
        }
        try {
            int i = 0;
            int payIdx = 0;
            // The step loop also stops when the data runs out. A short final step still throws
            // inside it and is caught below.
            int n = d.get(i++);
            for (int s = 0; s < n && i < d.size(); s++) {
                Step st = new Step();
                for (int r = 0; r < REELS; r++) {
                    // Heights are clamped to 1..7 before use, so the grid and hot rows are never
                    // zero-length and no more than 7 cells are read per reel.
                    st.heights[r] = Mth.clamp(d.get(i++), 1, 7);
                }
                for (int r = 0; r < REELS; r++) {
                    st.grid[r] = new int[st.heights[r]];
                    for (int k = 0; k < st.heights[r]; k++) {
                        st.grid[r][k] = d.get(i++);
                    }
                }
                // Read without range checks. tuning.mult and the ladder receive whatever the
                // server sends.
                st.multIndex = d.get(i++);
                int w = d.get(i++);
                for (int k = 0; k < w; k++) {
                    // Java evaluates arguments left to right, so the triple is symbol, reel count,
                    // ways, in stream order.
                    st.wins.add(new int[]{d.get(i++), d.get(i++), d.get(i++)});
                    long pay = payIdx < pays.size() ? pays.get(payIdx++) : 0;
                    st.pays.add(pay);
                    st.pay += pay;
                }
                // A cell burns when, on any reel inside a win's reel count, it shows that win's
                // symbol or a wild. A win {4, 3, n} lights every 4 and every wild on reels 0 to 2.
                st.hot = new boolean[REELS][];
                for (int r = 0; r < REELS; r++) {
                    st.hot[r] = new boolean[st.heights[r]];
                    for (int[] win : st.wins) {
                        if (r >= win[1]) {
                            continue;
                        }
                        for (int k = 0; k < st.heights[r]; k++) {
                            if (st.grid[r][k] == win[0] || st.grid[r][k] == WILD) {
                                st.hot[r][k] = true;
                            }
                        }
                    }
                }
                steps.add(st);
            }
        } catch (IndexOutOfBoundsException e) {
            // Partial steps are discarded, so playback never uses a half-decoded result; onResult
            // then treats the spin as empty.
            steps.clear();
        }
    }

    /* ======================================================================
     *  Анимация
     * ====================================================================== */

    public void tick() {
        // No frame is drawn while the casino screen is minimized: the round then goes on a tick (0.05 s) at a time.
        if (visible && !drawn) {
            // Resetting the timestamp keeps the next real frame from adding the hidden interval
            // again on top of the ticked time.
            lastNano = System.nanoTime();
            advance(0.05f);
        }
        // Cleared every tick, so the next tick advances again unless a render runs in between.
        drawn = false;
    }

    /**
     * Turbo halves every phase duration scaled by this factor.
     */
    private float tf() {
        return turbo ? 0.5f : 1f;
    }

    /**
     * Seconds each reel spends decelerating before its stop time. The blur-to-decel switch in
     * renderReel and slamStop both use it.
     */
    private float decel() {
        return turbo ? 0.20f : 0.30f;
    }

    /**
     * Single place where time moves the state machine. Every timer decays here before the phase
     * switch runs, so a phase change sees this frame's decay already applied.
     */
    private void advance(float dt) {
        phaseT += dt;
        if (bannerT > 0) {
            bannerT -= dt;
        }
        if (errorT > 0) {
            errorT -= dt;
        }
        if (multPulse > 0) {
            multPulse -= dt * 2f;
        }
        if (shake > 0) {
            shake = Math.max(0, shake - dt * 2.5f);
        }
        if (flash > 0) {
            flash = Math.max(0, flash - dt * 1.8f);
        }
        // Keeps counting even with no overlay open; openOverlay resets it.
        overlayK = Math.min(1f, overlayK + dt * 7f);

        switch (phase) {
            case WAIT -> {
                spinClock += dt;
                loopSound(dt);
                // Gives up after 6 s without a reply. Releasing the host here means a result
                // arriving later is ignored in onResult.
                if (phaseT > 6f) {
                    phase = Phase.IDLE;
                    host.release();
                    fail(Tr.t("No answer from the server"));
                }
            }
            case SPIN -> {
                spinClock += dt;
                boolean spinning = false;
                // Lands every reel whose stop time has passed. Several reels can land in the same
                // frame after a slam or a long frame.
                for (int r = 0; r < REELS; r++) {
                    if (!reelDone[r]) {
                        spinning = true;
                        if (spinClock >= stopAt[r]) {
                            landReel(r);
                        }
                    }
                }
                if (spinning) {
                    loopSound(dt);
                }
                // Все встали: первый шаг каскада на месте, ждем вердикт про скаттеры.
                float last = 0;
                // The latest stop time decides when the whole grid is settled, because
                // anticipation can push later reels past earlier ones.
                for (float s : stopAt) {
                    last = Math.max(last, s);
                }
                // The extra 0.16 s lets the last reel finish the bounce drawn by renderBounce
                // before the grid switches to the static step.
                if (!spinning && spinClock > last + 0.16f) {
                    showStep(0);
                    phase = Phase.SETTLE;
                    phaseT = 0;
                    // The free-spin sound plays here for a natural trigger only; a bought bonus
                    // plays it later in afterBigWin.
                    if (scatters(step(0)) >= tuning.scatterTrigger && !bought) {
                        SlotSounds.freeSpins();
                    }
                }
            }
            case SETTLE -> {
                // A triggering scatter count holds the grid for 0.9 s so the glowing scatters can
                // be seen, otherwise only 0.12 s. Both are halved in turbo.
                float hold = scatters(step(0)) >= tuning.scatterTrigger ? 0.9f : 0.12f;
                if (phaseT > hold * tf()) {
                    enterWins();
                }
            }
            case WINS -> {
                Step st = step(stepIdx);
                long target = winUpTo(stepIdx);
                // Eases shownWin toward the cumulative step total with a weight that grows from 0
                // to 1 over half a second (0.25 s in turbo).
                shownWin = (long) Mth.lerp(Math.min(1f, phaseT / (0.5f * tf())), shownWin, target);
                if (freeSpin) {
                    // The bonus counter follows the same climb but never adds more than this
                    // spin's total payout.
                    bonusShown = bonusBeforeSpin + Math.min(lastPayout, shownWin);
                }
                // After 0.95 s (0.475 s turbo) the total snaps to its target and the winning cells
                // start popping.
                if (st == null || phaseT > 0.95f * tf()) {
                    shownWin = target;
                    phase = Phase.POP;
                    phaseT = 0;
                    SlotSounds.pop(stepIdx);
                    burstHot(st, 1.2f);
                }
            }
            case POP -> {
                // Winning cells shrink away for 0.2 s. Then either the next step tumbles in or, on
                // the last step, the spin settles.
                if (phaseT > 0.20f * tf()) {
                    if (stepIdx + 1 < steps.size()) {
                        // Fall sources are computed from the step being removed, before stepIdx
                        // moves, because renderDrop draws the upcoming step during DROP.
                        prepareFall(step(stepIdx), step(stepIdx + 1));
                        phase = Phase.DROP;
                        phaseT = 0;
                        SlotSounds.tumble(stepIdx);
                    } else {
                        finishSpin();
                    }
                }
            }
            case DROP -> {
                // After the 0.5 s drop the next step becomes current, and enterWins either shows
                // its wins or settles the spin.
                if (phaseT > 0.50f * tf()) {
                    stepIdx++;
                    showStep(stepIdx);
                    Step st = step(stepIdx);
                    // The ladder only moves up within a spin, and each rise pulses the pill and
                    // plays a sound.
                    if (st != null && st.multIndex > multIndex) {
                        multIndex = st.multIndex;
                        multPulse = 1f;
                        SlotSounds.multUp(multIndex);
                    }
                    // Records the cascade depth as the index of the deepest step shown, so a
                    // single-step spin counts as 0.
                    statBestCascade = Math.max(statBestCascade, stepIdx);
                    enterWins();
                }
            }
            case BIGWIN -> {
                // The amount climbs over the tier duration while coins tick and particles fall.
                // The screen stays for 1.3 s more unless clicked.
                float dur = bigDuration();
                float k = Math.min(1f, phaseT / dur);
                long target = lastPayout;
                // Scaling k by 1.05 makes the amount reach full value slightly before the end of
                // the duration.
                shownWin = (long) (target * SlotDraw.easeOut(k * 1.05f));
                if (k < 1f) {
                    coinTickAcc -= dt;
                    // One coin tick every 75 ms, pitch rising from 0.9 to 1.7 as the count-up
                    // proceeds.
                    if (coinTickAcc <= 0) {
                        SlotSounds.coinTick(0.9f + k * 0.8f);
                        coinTickAcc = 0.075f;
                    }
                    // dt * 14 per frame averages about fourteen coin bursts per second,
                    // independent of frame rate.
                    if (rnd.nextFloat() < dt * 14f) {
                        fx.coinRain(host.px() + GX, host.px() + GX + GW, host.py() + GY - 6, 2);
                    }
                    if (jackpot && rnd.nextFloat() < dt * 3f) {
                        fx.firework(host.px() + GX + 30 + rnd.nextFloat() * (GW - 60), host.py() + GY + 20 + rnd.nextFloat() * 60);
                    }
                } else {
                    shownWin = target;
                }
                // After the count-up plus 1.3 s, the round moves on as if clicked.
                if (phaseT > dur + 1.3f) {
                    afterBigWin();
                }
            }
            case FS_INTRO -> {
                if (rnd.nextFloat() < dt * 10f) {
                    fx.burst(host.cx() + (rnd.nextFloat() - 0.5f) * 240f, host.py() + GY + rnd.nextFloat() * GH,
                            0xC070FF, 3, 50f);
                }
                // The intro lasts 2.8 s at most, then END starts the first free spin because
                // freeLeft is positive.
                if (phaseT > 2.8f) {
                    phase = Phase.END;
                    phaseT = 0;
                }
            }
            case FS_OUTRO -> {
                // The bonus total counts up over 1.6 s, never below what was already shown.
                float k = Math.min(1f, phaseT / 1.6f);
                bonusShown = Math.max(bonusShown, (long) (freeTotal * SlotDraw.easeOut(k)));
                if (k < 1f) {
                    coinTickAcc -= dt;
                    if (coinTickAcc <= 0) {
                        SlotSounds.coinTick(0.9f + k * 0.8f);
                        coinTickAcc = 0.08f;
                    }
                }
                if (rnd.nextFloat() < dt * 8f) {
                    fx.coinRain(host.px() + GX, host.px() + GX + GW, host.py() + GY - 6, 1);
                }
                // After 4.2 s the local bonus counters are cleared, while bonusShown keeps the
                // final total for the header.
                if (phaseT > 4.2f) {
                    bonusShown = freeTotal;
                    freeTotal = 0;
                    freePlayed = 0;
                    freeCount = 0;
                    multIndex = 0;
                    phase = Phase.END;
                    phaseT = 0;
                }
            }
            case END -> {
                // A 0.3 s pause, or 0.9 s while the +free-spins banner shows, scaled by turbo,
                // before the next action.
                if (phaseT > (bannerT > 0 ? 0.9f : 0.3f) * tf()) {
                    phase = Phase.IDLE;
                    phaseT = 0;
                    // Pending free spins start by themselves; autoplay resumes only when none are
                    // left.
                    if (freeLeft > 0) {
                        startSpin(); // бесплатные спины идут сами
                    } else {
                        nextAuto();
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Does nothing during a round or with free spins left. Otherwise it consumes one count, unless
     * endless, and starts a spin.
     */
    private void nextAuto() {
        if (!idle() || freeLeft > 0) {
            return;
        }
        if (autoInfinite || autoLeft > 0) {
            if (!autoInfinite) {
                autoLeft--;
            }
            startSpin();
        }
    }

    /**
     * Repeats the reel sound every 0.12 s, or 0.09 s in turbo, while time passes in WAIT or while
     * reels are still turning.
     */
    private void loopSound(float dt) {
        tickAcc -= dt;
        if (tickAcc <= 0) {
            SlotSounds.reelLoop(turbo ? 1.25f : 0.95f + rnd.nextFloat() * 0.10f);
            tickAcc = turbo ? 0.09f : 0.12f;
        }
    }

    /**
     * Called once per reel when its stop time passes. It fires per-reel sound and effects from the
     * first step, which is the grid the reels land on.
     */
    private void landReel(int r) {
        reelDone[r] = true;
        SlotSounds.reelStop(r);
        Step st = step(0);
        if (st == null) {
            return;
        }
        boolean wild = false;
        // Each scatter cell counts separately, so two scatters on one reel raise the count by two
        // and play two landing sounds.
        for (int v : st.grid[r]) {
            if (v == SCATTER) {
                landedScatters[0]++;
                SlotSounds.scatterLand(landedScatters[0]);
                // The burst is placed at the first scatter on the reel.
                float[] c = cellCenter(r, index(st.grid[r], SCATTER), st.heights[r]);
                fx.burst(c[0], c[1], 0xC070FF, 10, 60f);
            }
            if (v == WILD) {
                wild = true;
            }
        }
        if (wild) {
            SlotSounds.wildLand();
        }
        // До бонуса не хватает одного скаттера: оставшиеся барабаны крутятся дольше.
        if (!anticipating && !slam && r < REELS - 1 && landedScatters[0] >= tuning.scatterTrigger - 1) {
            // Runs at most once per spin, and never on the last reel or after a slam. It starts as
            // soon as one scatter short of the trigger has landed.
            anticipating = true;
            SlotSounds.anticipation();
            int k = 1;
            for (int j = r + 1; j < REELS; j++) {
                if (!reelDone[j]) {
                    // Reel k places after the current one stops no earlier than now + 0.75 s * k
                    // (0.35 s in turbo). Two scatters landed on reel 1 push reels 2, 3 and 4 to at
                    // least now + 0.75, 1.5 and 2.25 s.
                    stopAt[j] = Math.max(stopAt[j], spinClock + (turbo ? 0.35f : 0.75f) * (k++));
                }
            }
        }
    }

    /**
     * Returns the first matching index, or 0 when the value is absent.
     */
    private static int index(int[] arr, int v) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == v) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Entry point for each step's wins. A step without wins goes straight to finishSpin, so a
     * cascade always ends on a step that paid nothing.
     */
    private void enterWins() {
        Step st = step(stepIdx);
        if (st == null || st.wins.isEmpty()) {
            finishSpin();
            return;
        }
        phase = Phase.WINS;
        phaseT = 0;
        // The win sound scales with this step's pay in multiples of the bet. A zero bet counts as
        // 0.
        double x = lastBet > 0 ? (double) st.pay / lastBet : 0;
        SlotSounds.win(x, stepIdx);
        burstHot(st, 0.5f);
    }

    /**
     * One particle burst per burning cell, coloured by its symbol. Power scales particle count and
     * speed: 0.5 when wins appear, 1.2 when they pop.
     */
    private void burstHot(Step st, float power) {
        if (st == null) {
            return;
        }
        for (int r = 0; r < REELS; r++) {
            for (int i = 0; i < st.heights[r]; i++) {
                if (st.hot[r][i]) {
                    float[] c = cellCenter(r, i, st.heights[r]);
                    fx.burst(c[0], c[1], SlotDraw.RGB[st.grid[r][i] % SlotDraw.RGB.length],
                            (int) (6 * power), 45f * power);
                }
            }
        }
    }

    /**
     * Settles the payout and statistics. It then either opens the big-win screen or continues
     * through afterBigWin.
     */
    private void finishSpin() {
        shownWin = lastPayout;
        if (freeSpin) {
            multIndex = serverMult;
        }
        statWon += lastPayout;
        statBest = Math.max(statBest, lastPayout);
        double x = lastBet > 0 ? (double) lastPayout / lastBet : 0;
        // Bought bonuses are kept out of best multiple and history, because the bet stored for
        // them is not what was paid.
        if (!bought) {
            statBestX = Math.max(statBestX, x);
        }
        if (!bought) {
            history.addFirst(new long[]{lastBet, lastPayout, freeSpin ? 1 : 0});
            while (history.size() > 9) {
                history.removeLast();
            }
        }
        if (freeSpin) {
            bonusShown = freeTotal;
        }

        // Keeps the highest threshold reached. A payout of 50 times the bet passes 15 and 40,
        // giving tier 1; below 15 times it stays -1.
        int tier = -1;
        for (int i = 0; i < BIG_TIERS.length; i++) {
            if (x >= BIG_TIERS[i]) {
                tier = i;
            }
        }
        // A jackpot always uses the top tier, whatever the multiple.
        if (jackpot) {
            tier = 3;
        }
        // Для купленного бонуса большой выигрыш не показывается.
        if (!bought && tier >= 0) {
            // The phase switches to BIGWIN before returning, so afterBigWin runs later from
            // advance or a click.
            bigTier = tier;
            phase = Phase.BIGWIN;
            phaseT = 0;
            shownWin = 0;
            coinTickAcc = 0;
            if (jackpot) {
                SlotSounds.jackpot();
                host.fx(0xFFD84A, 16);
                flash(0xFFFFFF, 1f);
                shake = 1.2f;
            } else {
                SlotSounds.bigWin(tier);
                host.fx(0x55FFAA, 4 + tier * 3);
                flash(0xFFD84A, 0.5f);
                shake = 0.3f + tier * 0.2f;
            }
            SlotSounds.coinShower();
            fx.fountain(host.cx(), host.py() + GY + GH, 20 + tier * 10);
            return;
        }
        afterBigWin();
    }

    /**
     * Tier 0 lasts 2.4 s, tier 1 3.1 s, tier 2 3.8 s, the jackpot 4.2 s. Turbo scales each by 0.6.
     */
    private float bigDuration() {
        return (bigTier >= 3 ? 4.2f : 2.4f + bigTier * 0.7f) * (turbo ? 0.6f : 1f);
    }

    /**
     * The first skip jumps to the full amount. A skip after the count-up leaves the screen.
     */
    private void skipBigWin() {
        if (phaseT < bigDuration()) {
            phaseT = bigDuration(); // сумма вспыхивает разом
        } else {
            afterBigWin();
        }
    }

    /**
     * Releases the host and chooses what follows the spin: the free-spin intro, a banner, the
     * bonus outro, or END.
     */
    private void afterBigWin() {
        shownWin = lastPayout;
        host.release();
        // A fresh bonus opens the intro only when it was bought or won on a paid spin. Extra spins
        // won during the bonus just show the banner.
        if (freeAwarded > 0 && (bought || !freeSpin)) {
            phase = Phase.FS_INTRO;
            phaseT = 0;
            autoLeft = 0;
            autoInfinite = false;
            multIndex = 0; // бонус начинается с первой ступени множителя
            if (bought) {
                SlotSounds.freeSpins();
            }
            flash(0xC070FF, 0.6f);
            return;
        }
        if (freeAwarded > 0) {
            bannerT = 1.6f;
            SlotSounds.freeSpins();
        }
        // The last free spin, with nothing left, leads to the outro showing the bonus total.
        if (freeSpin && freeLeft <= 0) {
            phase = Phase.FS_OUTRO;
            phaseT = 0;
            bonusShown = freeTotal;
            SlotSounds.freeSpinsEnd();
            fx.fountain(host.cx(), host.py() + GY + GH, 30);
            return;
        }
        phase = Phase.END;
        phaseT = 0;
    }

    /**
     * A new flash only replaces a weaker one. The colour is always taken from the latest call.
     */
    private void flash(int rgb, float k) {
        flashRgb = rgb;
        flash = Math.max(flash, k);
    }

    /**
     * Running total of pays through step idx, capped at the server payout when it is positive.
     * Pays of 100 and 250 with a payout of 300 give 300 at step 1.
     */
    private long winUpTo(int idx) {
        long sum = 0;
        for (int i = 0; i <= idx && i < steps.size(); i++) {
            sum += steps.get(i).pay;
        }
        return Math.min(sum, lastPayout > 0 ? lastPayout : sum);
    }

    /**
     * Out-of-range indices return null. Callers such as advance and the renderers rely on this at
     * the end of a cascade.
     */
    private Step step(int i) {
        return i >= 0 && i < steps.size() ? steps.get(i) : null;
    }

    /**
     * Copies instead of sharing, so the idle grid is independent of the step arrays.
     */
    private void showStep(int i) {
        Step st = step(i);
        if (st == null) {
            return;
        }
        showH = st.heights.clone();
        for (int r = 0; r < REELS; r++) {
            showG[r] = st.grid[r].clone();
        }
    }

    /**
     * Counts every scatter cell on the grid. A null step counts as none.
     */
    private int scatters(Step st) {
        if (st == null) {
            return 0;
        }
        int n = 0;
        for (int[] reel : st.grid) {
            for (int v : reel) {
                if (v == SCATTER) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Откуда каждая ячейка нового шага упала: индекс в старом шаге или отрицательный
     * (выше верхнего края).
     */
    private void prepareFall(Step prev, Step next) {
        // Rebuilt for every cascade. It reads prev.hot, so decode must have marked the winning
        // cells.
        fallFrom = new int[REELS][];
        for (int r = 0; r < REELS; r++) {
            int h = next.heights[r];
            fallFrom[r] = new int[h];
            // Клетки, которые не горели и выжили.
            List<Integer> kept = new ArrayList<>();
            for (int i = 0; i < prev.heights[r]; i++) {
                if (!prev.hot[r][i]) {
                    kept.add(i);
                }
            }
            // Fresh cells fill the top rows. With five rows burning at 1 and 3, kept is [0, 2, 4];
            // a next height of 6 gives 3 fresh cells and sources [-4, -3, -2, 0, 2, 4].
            int fresh = h - kept.size();
            for (int i = 0; i < h; i++) {
                // Новые клетки падают из-за верхнего края, уцелевшие сдвигаются вниз.
                fallFrom[r][i] = i < fresh ? (i - fresh - 1) : kept.get(i - fresh);
            }
        }
    }

    /** Случайный символ для ленты вращения. */
    private int rollVisual(int reel) {
        // Strip odds per symbol roll: 4 in 100 wild, but never on the first reel; scatter at 3 in
        // 100, or 7 in 100 on the first reel; otherwise a paying symbol.
        int v = rnd.nextInt(100);
        if (v < 4 && reel > 0) {
            return WILD;
        }
        if (v < 7) {
            return SCATTER;
        }
        return rnd.nextInt(SlotSymbol.PAYING);
    }

    /* ======================================================================
     *  Геометрия
     * ====================================================================== */

    private float cellH(int h) {
        // Rows always share the full 135 px height. A reel of 5 rows gets 27 px cells; 7 rows get
        // about 19.3 px.
        return GH / (float) Math.max(1, h);
    }

    private float[] cellCenter(int r, int i, int h) {
        float c = cellH(h);
        // Returns the centre of a cell in screen coordinates, for particle bursts.
        return new float[]{host.px() + GX + r * (RW + RG) + RW / 2f, host.py() + GY + c * (i + 0.5f)};
    }

    private static float iconSize(float cell) {
        // Icons take 74% of the cell height, capped at 34 px.
        return Math.min(cell * 0.74f, 34f);
    }

    /* ======================================================================
     *  Отрисовка
     * ====================================================================== */

    public void render(GuiGraphicsExtractor g, int mx, int my, float t, float pt) {
        // Measures real frame time, caps it at 0.1 s so a stall cannot skip phases, and advances
        // state before drawing.
        long now = System.nanoTime();
        float dt = Math.min(0.1f, (now - lastNano) / 1e9f);
        lastNano = now;
        if (!visible) {
            if (betBox != null) {
                betBox.visible = false;
            }
            return;
        }
        // Marks the frame as drawn so the next tick does not advance the same time again.
        drawn = true;
        time += dt;
        advance(dt);
        fx.update(dt);

        Font font = mc.font;
        int px = host.px(), py = host.py();
        // The box is repositioned and re-synced before drawing, so its text matches this frame's
        // state.
        updateBox(px, py);

        g.pose().pushMatrix();
        if (shake > 0) {
            // Shake jitters the header and grid by up to ±3 px per unit of strength; the rows
            // below stay still.
            GuiCompat.translate(g, (rnd.nextFloat() - 0.5f) * shake * 6f, (rnd.nextFloat() - 0.5f) * shake * 6f, 0);
        }
        // Заголовок и поле трясутся вместе.
        renderHeader(g, font, px, py);
        renderGrid(g, font, px, py);
        g.pose().popMatrix();

        renderInfo(g, font, px, py);
        renderBetRow(g, font, mx, my, px, py);
        renderButtons(g, font, mx, my, py);
    }

    /**
     * Keeps the bet box in place and in sync: shown only in coin mode without overlays or
     * cinematics, editable only when bets may change, and committed on focus loss.
     */
    private void updateBox(int px, int py) {
        if (betBox == null) {
            return;
        }
        betBox.setX(px + GX + 44 + 19);
        betBox.setY(py + ROW_Y + 1);
        // Hidden states fall back to the plain amount drawn in renderBetRow.
        betBox.visible = visible && !itemMode && overlay == Overlay.NONE
                && phase != Phase.BIGWIN && phase != Phase.FS_INTRO && phase != Phase.FS_OUTRO;
        betBox.setEditable(idle() && freeLeft <= 0);
        boolean f = betBox.isFocused();
        // Commits when focus left during the last frame, including focus taken by another widget.
        if (boxFocused && !f) {
            commitBox();
        }
        boxFocused = f;
        // During free spins the box shows the fixed bonus bet. Outside them it re-syncs to bet
        // whenever the parsed text differs.
        if (!f && freeLeft > 0 && freeBet > 0) {
            String fb = Long.toString(freeBet);
            if (!fb.equals(betBox.getValue())) {
                betBox.setValue(fb);
            }
        } else if (!f && freeLeft <= 0 && SlotDraw.parse(betBox.getValue()) != bet) {
            betBox.setValue(Long.toString(bet));
        }
    }

    /** Сейчас идет бонус: остались фриспины, крутится бесплатный спин или показывается заставка бонуса. */
    private boolean inBonus() {
        // The bonus look also covers the spin that used the last free spin, until that spin
        // reaches END.
        return freeLeft > 0
                || (freeSpin && phase != Phase.IDLE && phase != Phase.END)
                || phase == Phase.FS_INTRO || phase == Phase.FS_OUTRO;
    }

    /* ---------------- заголовок ---------------- */

    private void renderHeader(GuiGraphicsExtractor g, Font font, int px, int py) {
        // Draws the title strip, the ways count, the free-spin counter in a bonus, and the
        // multiplier ladder, which is right-aligned to the grid edge.
        int y = py + HEAD_Y;
        int x = px + GX;
        // Плашка MEGAWAYS.
        g.fillGradient(x, y - 1, x + 58, y + 9, 0xFF3A1A5E, 0xFF1A0C30);
        SlotDraw.frame(g, x, y - 1, 58, 10, 0xAAC070FF);
        String mw = "MEGAWAYS";
        float cx = x + 29;
        // Буквы переливаются цветом со временем.
        float wsum = font.width(mw) * 0.75f;
        // Letters are drawn one by one at 0.75 scale, so their widths are summed at that scale to
        // centre the word.
        float xx = cx - wsum / 2f;
        for (int i = 0; i < mw.length(); i++) {
            String ch = String.valueOf(mw.charAt(i));
            // Hue starts near violet, shifts 0.04 per letter and drifts 0.08 per second, wrapping
            // at 1.
            int rgb = Mth.hsvToRgb((0.75f + i * 0.04f + time * 0.08f) % 1f, 0.55f, 1f);
            SlotDraw.text(g, font, ch, xx, y + 1f, 0.75f, 0xFF000000 | rgb, true);
            xx += font.width(ch) * 0.75f;
        }

        // "N WAYS": число путей по текущей сетке, пока барабаны крутятся, число мелькает.
        String ways;
        // While reels turn, landed reels contribute their real heights and the rest a random 2 to
        // 7 each frame, so the number settles reel by reel.
        if (phase == Phase.WAIT || (phase == Phase.SPIN && !allDone())) {
            int w = 1;
            Step st = step(0);
            for (int r = 0; r < REELS; r++) {
                w *= (phase == Phase.SPIN && reelDone[r] && st != null) ? st.heights[r] : (2 + rnd.nextInt(6));
            }
            ways = SlotDraw.fmt(w);
        } else {
            ways = SlotDraw.fmt(waysNow());
        }
        int[] lad = tuning.cascadeMult;
        int pillW = 22;
        // Ladder starts far enough left that its last pill ends at the grid's right edge: each
        // pill is 22 px plus a 2 px gap.
        int x0 = px + GX + GW - lad.length * (pillW + 2) + 2;
        // В бонусе между ними сидит счетчик фриспинов: левый блок ужимается.
        boolean bonus = inBonus();
        int left = x + 63;
        int right = x0 - 6;
        String wl = Tr.t("WAYS");
        int waysW = font.width(ways) + 3 + font.width(wl);
        // In a bonus the ways label gets 45% of the space, at least 40 px, and the free-spin
        // counter takes the rest.
        int waysMax = bonus ? Math.max(40, (right - left) * 45 / 100) : (right - left);
        // Text that is too wide is scaled down. A 100 px label in 60 px of space draws at 0.6 and
        // shifts down to stay vertically centred.
        float sc = waysW > waysMax ? (float) waysMax / waysW : 1f;
        float ty = y + (1f - sc) * 4f;
        SlotDraw.text(g, font, ways, left, ty, sc, 0xFFFFFFFF, true);
        SlotDraw.text(g, font, wl, left + (font.width(ways) + 3) * sc, ty, sc, 0xFF9FB4FF, true);

        if (bonus) {
            // Shows spins played out of the total, never a played count above the total.
            int shown = Math.min(freeCount, freePlayed);
            String fs = Tr.t("FREE SPINS %s / %s", Math.max(0, shown), Math.max(freeCount, shown));
            int fsLeft = left + Math.round(waysW * sc) + 8;
            SlotDraw.fitC(g, font, fs, (fsLeft + right) / 2f, y, Math.max(10, right - fsLeft), 0xFFE0B0FF);
        }

        // Лестница множителей каскада, текущая ступень подсвечена.
        int cur = currentMultIndex();
        for (int i = 0; i < lad.length; i++) {
            int bx = x0 + i * (pillW + 2);
            boolean on = i == cur;
            boolean passed = i < cur;
            // Current step colour: red on the last step, orange from the third step on, cyan below
            // that. Passed steps are greyed.
            int col = on ? (cur >= lad.length - 1 ? 0xFF5577 : cur >= 2 ? 0xFFAA33 : 0x55DDFF)
                    : (passed ? 0x3A3A58 : 0x1E1E30);
            float pulse = on ? Math.max(0, multPulse) : 0f;
            g.fill(bx, y - 1, bx + pillW, y + 9, 0xFF000000 | col);
            g.fill(bx, y - 1, bx + pillW, y, 0x40FFFFFF);
            if (on) {
                // The glow breathes with a sine wave, and a fresh rise adds the decaying pulse on
                // top.
                SlotDraw.glow(g, bx, y - 1, pillW, 10, col, 0.6f + 0.4f * Mth.sin(time * 6f) + pulse);
            }
            String s = "x" + lad[i];
            SlotDraw.textC(g, font, s, bx + pillW / 2f, y + 0.5f + (pulse > 0 ? -pulse * 2f : 0f),
                    on ? 1f + pulse * 0.3f : 0.8f, on ? 0xFFFFFFFF : (passed ? 0xFF8888AA : 0xFF5A5A78));
        }
    }

    /** Текущая ступень множителя: во время каскада из шага, иначе сохраненная (только в бонусе). */
    private int currentMultIndex() {
        // Before a cascade starts, the ladder shows the carried step only inside a bonus. During a
        // cascade it follows the current step.
        if (phase == Phase.IDLE || phase == Phase.WAIT || phase == Phase.SPIN) {
            return freeLeft > 0 || inBonus() ? multIndex : 0;
        }
        Step st = step(stepIdx);
        return st != null ? st.multIndex : multIndex;
    }

    /**
     * True only when every reel has landed.
     */
    private boolean allDone() {
        for (boolean b : reelDone) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ways are the product of row counts; six reels of seven rows give 117,649. Zero heights count
     * as 1.
     */
    private int waysNow() {
        int w = 1;
        for (int h : showH) {
            w *= Math.max(1, h);
        }
        return w;
    }

    /* ---------------- поле ---------------- */

    private void renderGrid(GuiGraphicsExtractor g, Font font, int px, int py) {
        // The frame turns violet in a bonus. Its glow swells during a big win and while waiting
        // for an anticipated scatter.
        int x0 = px + GX, y0 = py + GY;
        boolean bonus = inBonus();
        int frame = bonus ? 0xC070FF : 0xFFC43A;
        // Темная подложка; рамка золотая, в бонусе фиолетовая.
        g.fillGradient(x0 - 4, y0 - 4, x0 + GW + 4, y0 + GH + 4,
                bonus ? 0xF0200C34 : 0xF00E0E1C, bonus ? 0xF0120620 : 0xF0080812);
        float gk = 0.35f + 0.25f * Mth.sin(time * 2f)
                + (phase == Phase.BIGWIN ? 0.6f : 0f)
                + (anticipating && phase == Phase.SPIN ? 0.5f : 0f);
        SlotDraw.glow(g, x0 - 4, y0 - 4, GW + 8, GH + 8, frame, gk);
        SlotDraw.frame(g, x0 - 4, y0 - 4, GW + 8, GH + 8, 0xFF000000 | SlotDraw.darken(frame, 0.85f));
        SlotDraw.frame(g, x0 - 3, y0 - 3, GW + 6, GH + 6, 0x60000000);

        for (int r = 0; r < REELS; r++) {
            renderReel(g, r, x0 + r * (RW + RG), y0);
        }

        // Всплывающая сумма выигрыша текущего шага.
        if ((phase == Phase.WINS || phase == Phase.POP) && step(stepIdx) != null && step(stepIdx).pay > 0) {
            // The pop-up shows this step's pay and, when above 1, its multiplier. It grows in with
            // an overshoot during the first 0.25 s.
            Step st = step(stepIdx);
            float k = SlotDraw.easeOutBack(Math.min(1f, phaseT / 0.25f));
            String s = "+" + SlotDraw.fmt(st.pay);
            float sc = 1.6f * k;
            g.pose().pushMatrix();
            GuiCompat.translate(g, 0, 0, 320);
            int w = (int) (font.width(s) * sc) + 14;
            int cy = y0 + GH / 2;
            if (sc > 0.1f) {
                // The box is offset 8 px left of the text centre.
                g.fill(px + GW / 2 + GX - w / 2 - 8, cy - 11, px + GW / 2 + GX + w / 2 - 8, cy + 11, 0xC0000000);
                SlotDraw.frame(g, px + GW / 2 + GX - w / 2 - 8, cy - 11, w, 22, 0x80FFD84A);
                SlotDraw.textC(g, font, s, px + GX + GW / 2, cy - 4f * sc, sc, 0xFFFFD84A);
                int m = tuning.mult(st.multIndex);
                if (m > 1) {
                    SlotDraw.textC(g, font, "x" + m, px + GX + GW / 2 + w / 2f + 10, cy - 6, 1.2f, 0xFFFF7755);
                }
            }
            g.pose().popMatrix();
        }
    }

    /**
     * Chooses one of five drawing modes per reel from the phase and its stop time, clipped to the
     * reel rectangle.
     */
    private void renderReel(GuiGraphicsExtractor g, int r, int x, int y) {
        // Фон барабана.
        g.fillGradient(x, y, x + RW, y + GH, 0xFF15152A, 0xFF0E0E1C);
        g.enableScissor(x, y, x + RW, y + GH);

        boolean resultKnown = phase == Phase.SPIN && step(0) != null;
        // Blur lasts until the deceleration window opens: decel() seconds before the stop. In WAIT
        // the result is unknown, so only the blur is possible.
        if (phase == Phase.WAIT || (resultKnown && !reelDone[r] && spinClock < stopAt[r] - decel())) {
            renderBlur(g, r, x, y);
        } else if (resultKnown && !reelDone[r]) {
            // Only reached with a known result and the reel still turning, so renderDecel can
            // assume step 0 exists.
            renderDecel(g, r, x, y);
        } else if (phase == Phase.SPIN && reelDone[r]) {
            renderBounce(g, r, x, y);
        } else if (phase == Phase.DROP) {
            renderDrop(g, r, x, y);
        } else {
            renderStill(g, r, x, y);
        }

        g.disableScissor();

        // Подсветка барабанов, пока ждем недостающий скаттер.
        if (anticipating && phase == Phase.SPIN && !reelDone[r]) {
            // Anticipation frames pulse at 12 rad/s, only on reels still turning.
            float k = 0.6f + 0.4f * Mth.sin(time * 12f);
            g.pose().pushMatrix();
            GuiCompat.translate(g, 0, 0, 210);
            SlotDraw.frame(g, x, y, RW, GH, SlotDraw.alpha(0xC070FF, k));
            SlotDraw.frame(g, x + 1, y + 1, RW - 2, GH - 2, SlotDraw.alpha(0xC070FF, k * 0.5f));
            g.pose().popMatrix();
        }

        // Тени сверху и снизу барабана.
        g.fill(x, y, x + RW, y + 6, 0x30000000);
        // The top and bottom shading is drawn outside the scissor, over whichever mode was used.
        g.fill(x, y + GH - 6, x + RW, y + GH, 0x30000000);
    }

    /** Кручение: бесконечная лента из случайных символов. */
    private void renderBlur(GuiGraphicsExtractor g, int r, int x, int y) {
        // Uses a fixed 27 px cell regardless of the real row count, because the result may not be
        // known yet.
        float cell = 27f;
        // Speed ramps from a quarter of full to full within about 0.13 s: 1100 px/s normally, 1500
        // px/s in turbo.
        float speed = (turbo ? 1500f : 1100f) * Math.min(1f, (spinClock + 0.05f) / 0.18f);
        // На старте лента чуть подается назад, а не бьет с места.
        float pos = spinClock * speed + r * 13f;
        // During the first 0.12 s a sine of up to 8 px is subtracted, so the strip dips back
        // before running.
        if (spinClock < 0.12f) {
            pos -= Mth.sin(spinClock / 0.12f * (float) Math.PI) * 8f;
        }
        // off is the sub-cell scroll, base the number of whole cells passed. Each reel is offset
        // by 13 px and three strip entries so the reels do not move in step.
        float off = pos % cell;
        int base = (int) (pos / cell);
        for (int i = -1; i <= 5; i++) {
            // Negative base makes symbols move downward. floorMod keeps the index in 0..11 for any
            // sign.
            int idx = Math.floorMod(-base + i + r * 3, strip[r].length);
            float cy = y + i * cell + off;
            int sym = strip[r][idx];
            SlotDraw.tile(g, sym, x + 2, (int) (cy + 1), x + RW - 2, (int) (cy + cell - 1));
            SlotDraw.item(g, SlotDraw.ICONS[sym], x + RW / 2f, cy + cell / 2f, iconSize(cell) * 0.9f);
        }
        // Размытие: затемнение краев и полосы.
        g.pose().pushMatrix();
        GuiCompat.translate(g, 0, 0, 200);
        g.fillGradient(x, y, x + RW, y + GH / 2, 0x90101020, 0x40101020);
        g.fillGradient(x, y + GH / 2, x + RW, y + GH, 0x40101020, 0x90101020);
        for (int i = 0; i < 4; i++) {
            int lx = x + 8 + i * 14 + (int) ((time * 37 + r * 5) % 6);
            g.fill(lx, y, lx + 1, y + GH, 0x18FFFFFF);
        }
        g.pose().popMatrix();
    }

    /** Замедление: настоящие клетки сетки выезжают из-под верха с плавным торможением. */
    private void renderDecel(GuiGraphicsExtractor g, int r, int x, int y) {
        // The real cells ride in under the twelve strip cells above them. All thirteen-plus rows
        // slide down together and settle exactly at the stop time.
        Step st = step(0);
        int h = st.heights[r];
        float cell = cellH(h);
        int extra = strip[r].length; // клеток "ленты" над сеткой, они проскакивают
        float d = decel();
        // u goes from 0 to 1 across the last decel() seconds before this reel's stop time.
        float u = Mth.clamp((spinClock - (stopAt[r] - d)) / d, 0f, 1f);
        // At u = 0 the grid sits twelve cells above the top. The easing brakes the slide so it
        // reaches zero offset at u = 1.
        float offset = (1f - SlotDraw.easeOut(u)) * extra * cell;
        for (int j = 0; j < extra + h; j++) {
            float top = y + (j - extra) * cell + offset;
            // Rows fully outside the reel are skipped instead of drawn and clipped.
            if (top > y + GH || top + cell < y) {
                continue;
            }
            int sym = j < extra ? strip[r][j] : st.grid[r][j - extra];
            drawCell(g, sym, x, top, cell, 1f, false, false);
        }
        // The dark blur overlay fades out over the first 60% of the slide, from alpha 112 down to
        // 0.
        if (u < 0.6f) {
            g.pose().pushMatrix();
            GuiCompat.translate(g, 0, 0, 200);
            int a = (int) (112 * (1f - u / 0.6f));
            g.fill(x, y, x + RW, y + GH, (a << 24) | 0x101020);
            g.pose().popMatrix();
        }
    }

    /** Остановившийся барабан с пружинкой после остановки. */
    private void renderBounce(GuiGraphicsExtractor g, int r, int x, int y) {
        // After landing, rows dip down and spring back once within 0.16 s, by at most about 22% of
        // a cell. Scatters glow right away.
        Step st = step(0);
        if (st == null) {
            renderStill(g, r, x, y);
            return;
        }
        int h = st.heights[r];
        float cell = cellH(h);
        float v = Mth.clamp((spinClock - stopAt[r]) / 0.16f, 0f, 1f);
        float off = Mth.sin(v * (float) Math.PI) * (1f - v) * cell * 0.22f;
        for (int i = 0; i < h; i++) {
            drawCell(g, st.grid[r][i], x, y + i * cell + off, cell, 1f, false, st.grid[r][i] == SCATTER);
        }
    }

    /** Обычная отрисовка: показанная сетка и подсветка выигрышных клеток. */
    private void renderStill(GuiGraphicsExtractor g, int r, int x, int y) {
        // With no active step, in IDLE, END or when steps are empty, the kept grid in showH and
        // showG is drawn.
        Step st = (phase == Phase.IDLE || phase == Phase.END) ? null : step(stepIdx);
        int h = st != null ? st.heights[r] : showH[r];
        int[] col = st != null ? st.grid[r] : showG[r];
        boolean[] hot = (st != null && (phase == Phase.WINS || phase == Phase.POP)) ? st.hot[r] : null;
        float cell = cellH(h);
        // Scatters glow while a trigger is being shown, during the intro, or through a whole
        // bought-bonus round.
        boolean scatterShow = (phase == Phase.SETTLE && scatters(step(0)) >= tuning.scatterTrigger)
                || phase == Phase.FS_INTRO || (bought && phase != Phase.IDLE);

        for (int i = 0; i < h && i < col.length; i++) {
            boolean isHot = hot != null && hot[i];
            float size = 1f;
            if (isHot && phase == Phase.WINS) {
                size = 1f + 0.1f * Mth.sin(time * 10f);
            }
            if (isHot && phase == Phase.POP) {
                // Клетка раздувается и быстро исчезает.
                float k = Mth.clamp(phaseT / (0.20f * tf()), 0f, 1f);
                // Grows to 1.28 times at 35% of the pop, then shrinks linearly to nothing at the
                // end, with no jump between the two parts.
                size = k < 0.35f ? 1f + k * 0.8f : Math.max(0f, 1.28f * (1f - (k - 0.35f) / 0.65f));
            }
            // During WINS every non-winning cell is darkened so the winning cells stand out.
            boolean dim = hot != null && !isHot && phase == Phase.WINS;
            boolean glowScatter = col[i] == SCATTER && (scatterShow || phase == Phase.IDLE);
            drawCell(g, col[i], x, y + i * cell, cell, size, isHot && phase == Phase.WINS, glowScatter);
            if (dim) {
                g.pose().pushMatrix();
                GuiCompat.translate(g, 0, 0, 200);
                g.fill(x, (int) (y + i * cell), x + RW, (int) (y + (i + 1) * cell), 0x8A000008);
                g.pose().popMatrix();
            }
        }
    }

    /** Падение после каскада: новые клетки падают сверху со смещением по колонке. */
    private void renderDrop(GuiGraphicsExtractor g, int r, int x, int y) {
        // Draws the upcoming step with each cell moving from its fallFrom row to its new row.
        // Without fall data it falls back to the still view.
        Step next = step(stepIdx + 1);
        if (next == null || fallFrom == null) {
            renderStill(g, r, x, y);
            return;
        }
        int h = next.heights[r];
        float cell = cellH(h);
        float dur = 0.36f * tf();
        // Bottom-up order draws higher cells over lower ones while they overlap in flight.
        for (int i = h - 1; i >= 0; i--) {
            int from = fallFrom[r][i];
            if (from == i) {
                drawCell(g, next.grid[r][i], x, y + i * cell, cell, 1f, false, false);
                continue;
            }
            // Свежие клетки начинают падать чуть позже, уцелевшие сдвигаются вниз лесенкой.
            boolean fresh = from < 0;
            // Each reel starts 35 ms after the previous one. Fresh cells wait an extra 60 ms plus
            // 25 ms per row from the bottom; kept cells only 12 ms per row. Everything is halved
            // in turbo.
            float delay = (r * 0.035f + (fresh ? (0.06f + (h - i) * 0.025f) : (h - i) * 0.012f)) * tf();
            float k = SlotDraw.fall((phaseT - delay) / dur);
            // Interpolates the row from source to target, then converts it to pixels. A source of
            // -4 starts four cells above the top.
            float yy = y + (from + (i - from) * k) * cell;
            drawCell(g, next.grid[r][i], x, yy, cell, 1f, false, false);
        }
    }

    /** Одна клетка сетки: фон символа, подсветка, значок, свечение. */
    private void drawCell(GuiGraphicsExtractor g, int sym, int x, float top, float cell, float size,
            boolean hot, boolean glowScatter) {
        // Symbol values are clamped when indexing the colour and icon tables, so an out-of-range
        // server symbol still draws.
        int y0 = (int) top + 1;
        int y1 = (int) (top + cell) - 1;
        SlotDraw.tile(g, sym, x + 2, y0, x + RW - 2, y1);
        int rgb = SlotDraw.RGB[Mth.clamp(sym, 0, SlotDraw.RGB.length - 1)];
        if (hot) {
            float k = 0.55f + 0.45f * Mth.sin(time * 10f);
            g.fillGradient(x + 2, y0, x + RW - 2, y1,
                    SlotDraw.alpha(rgb, 0.10f + 0.14f * k), SlotDraw.alpha(rgb, 0.03f));
        }
        // Wilds always shimmer slowly. A glowing scatter pulses faster and brighter and its icon
        // swells by up to 8%.
        if (glowScatter || sym == WILD) {
            float k = 0.5f + 0.5f * Mth.sin(time * (sym == WILD ? 4f : 7f));
            g.fill(x + 2, y0, x + RW - 2, y1, SlotDraw.alpha(rgb, (glowScatter ? 0.25f : 0.1f) + 0.15f * k));
        }
        float ic = iconSize(cell) * size;
        if (glowScatter) {
            ic *= 1f + 0.08f * Mth.sin(time * 7f);
        }
        SlotDraw.item(g, SlotDraw.ICONS[Mth.clamp(sym, 0, SlotDraw.ICONS.length - 1)], x + RW / 2f, top + cell / 2f, ic);
        if (hot) {
            float k = 0.6f + 0.4f * Mth.sin(time * 10f);
            g.pose().pushMatrix();
            GuiCompat.translate(g, 0, 0, 210);
            int hr = SlotDraw.lighten(rgb, 40);
            SlotDraw.frame(g, x + 2, y0, RW - 4, y1 - y0, SlotDraw.alpha(hr, 0.6f + 0.4f * k));
            SlotDraw.frame(g, x + 3, y0 + 1, RW - 6, y1 - y0 - 2, SlotDraw.alpha(hr, 0.45f * k));
            SlotDraw.glow(g, x + 2, y0, RW - 4, y1 - y0, hr, k);
            g.pose().popMatrix();
        }
        // The orbiting spark is skipped on cells shorter than 22 px, where its 12 x 7 px orbit
        // would leave the cell.
        if (sym == WILD && cell >= 22f) {
            // Искра обходит вайлд по кругу.
            float a = time * 3f;
            float cx = x + RW / 2f + Mth.cos(a) * 12f;
            float cy = top + cell / 2f + Mth.sin(a) * 7f;
            g.pose().pushMatrix();
            GuiCompat.translate(g, 0, 0, 205);
            g.fill((int) cx - 1, (int) cy, (int) cx + 2, (int) cy + 1, 0xCCFFFFFF);
            g.fill((int) cx, (int) cy - 1, (int) cx + 1, (int) cy + 2, 0xCCFFFFFF);
            g.pose().popMatrix();
        }
    }

    /* ---------------- инфо-строки, ряд кнопок ---------------- */

    private void renderInfo(GuiGraphicsExtractor g, Font font, int px, int py) {
        // Left shows the bet, centre the win or a hint, right the current win line, bonus total,
        // autoplay or turbo, in that priority order.
        int y = py + INFO_Y + 2;
        int x0 = px + GX;
        // Слева ставка.
        int betCol = 0xFFCFCFE8;
        String betLabel;
        // Inside a bonus the fixed bonus bet is shown instead of the editable one.
        if (inBonus() && freeBet > 0) {
            betLabel = Tr.t("BET") + " " + SlotDraw.compact(freeBet);
            betCol = 0xFFE0B0FF;
        } else if (itemMode) {
            betLabel = Tr.t("BET") + " " + SlotDraw.compact(itemStake());
        } else {
            betLabel = Tr.t("BET") + " " + SlotDraw.compact(bet);
        }
        SlotDraw.fit(g, font, betLabel, x0, y, 92, betCol);

        // Выигрыш по центру.
        long win = (phase == Phase.IDLE || phase == Phase.END)
                ? ((lastPayout > 0 && !bought) ? lastPayout : 0L) : shownWin;
        // Between rounds the last payout stays visible, except for a bought bonus spin; during a
        // round the animated counter is used.
        int cx = px + GX + GW / 2;
        if (win > 0) {
            String s = Tr.t("WIN") + " " + SlotDraw.fmt(win);
            float sc = phase == Phase.WINS ? 1.15f + 0.05f * Mth.sin(time * 12f) : 1.1f;
            SlotDraw.textC(g, font, s, cx, y - 1, sc, 0xFFFFD84A);
        } else if (phase == Phase.IDLE && lastBet > 0 && !bought && freeLeft <= 0
                && history.peekFirst() != null) {
            // No win is shown only after at least one recorded spin; bought spins are never
            // recorded.
            SlotDraw.textC(g, font, Tr.t("No win"), cx, y, 1f, 0xFF8A8AA6);
        } else if (phase == Phase.IDLE && freeLeft > 0) {
            SlotDraw.textC(g, font, Tr.t("%s free spins left", freeLeft), cx, y, 1f, 0xFFE0B0FF);
        } else if (phase == Phase.IDLE && history.isEmpty()) {
            SlotDraw.textC(g, font, Tr.t("Press SPIN or Space"), cx, y, 1f, 0xFF8A8AA6);
        }

        // Справа: текущая выигрышная комбинация, выигрыш бонуса, автоигра или турбо.
        int right = x0 + GW;
        String rs = null;
        int rc = 0xFFBBBBCC;
        Step st = step(stepIdx);
        if (phase == Phase.WINS && st != null && !st.wins.isEmpty()) {
            // Cycles through the step's wins across 0.9 s, each shown at least 0.2 s. Three wins
            // without turbo get 0.3 s each.
            int idx = Math.min(st.wins.size() - 1,
                    (int) (phaseT / Math.max(0.2f, 0.9f * tf() / st.wins.size())));
            int[] w = st.wins.get(idx);
            String txt = Tr.t("%s reels / %s ways", w[1], w[2]);
            // Сначала ширина текста, потом иконка слева от него.
            int tw = Math.min(90, font.width(txt));
            // The icon uses the win's symbol value as an index without clamping.
            SlotDraw.item(g, SlotDraw.ICONS[w[0]], right - tw - 8, y + 3.5f, 10f);
            SlotDraw.fit(g, font, txt, right - tw, y, tw, 0xFFFFFFFF);
        } else if (inBonus()) {
            rs = Tr.t("BONUS") + " " + SlotDraw.compact(bonusShown);
            rc = 0xFFE0B0FF;
        } else if (autoLeft > 0 || autoInfinite) {
            rs = Tr.t("AUTO") + " " + (autoInfinite ? "\u221e" : autoLeft);
            rc = 0xFF55DDFF;
        } else if (turbo) {
            rs = Tr.t("TURBO");
            rc = 0xFFFFAA33;
        }
        if (rs != null) {
            // Right-aligned to the grid edge.
            g.text(font, rs, right - font.width(rs), y, rc, true);
        }

        // Тонкий разделитель над рядом ставки.
        g.fill(x0, py + INFO_Y + 14, x0 + GW, py + INFO_Y + 15, 0x22FFFFFF);
    }

    /**
     * Controls are drawn enabled only when idle with no free spins, the same condition that setBet
     * and updateBox use.
     */
    private void renderBetRow(GuiGraphicsExtractor g, Font font, int mx, int my, int px, int py) {
        int y = py + ROW_Y;
        boolean can = idle() && freeLeft <= 0;

        int x = px + GX;
        // Переключатель режима монеты/предмет.
        SlotDraw.button(g, font, mx, my, x, y, 40, ROW_H,
                itemMode ? Tr.t("ITEM") : Tr.t("COINS"),
                itemMode ? 0x9B5BFF : 0x5577DD, can, true);

        x += 44;
        if (itemMode) {
            ItemStack st = itemStack();
            boolean hv = SlotDraw.inside(mx, my, x, y, 18, ROW_H);
            g.fill(x, y, x + 18, y + ROW_H, 0xFF0C0C16);
            g.fill(x + 1, y + 1, x + 18 - 1, y + ROW_H - 1, hv ? 0xFF3A3060 : 0xFF241E40);
            if (!st.isEmpty()) {
                g.item(st, x + 1, y + 1);
                String c = "x" + Math.min(itemCount, st.getCount());
                SlotDraw.textC(g, font, c, x + 18 + 35, y + 5, 1f, 0xFFFFFFFF);
            } else {
                SlotDraw.textC(g, font, "?", x + 9, y + 5, 1f, 0xFF9B8BCC);
                SlotDraw.textC(g, font, "-", x + 18 + 35, y + 5, 1f, 0xFF777799);
            }
            // Кнопки −/+ и "всё".
            SlotDraw.button(g, font, mx, my, x + 22, y, 16, ROW_H, "-", 0x5577DD, can && !st.isEmpty(), true);
            SlotDraw.button(g, font, mx, my, x + 68, y, 16, ROW_H, "+", 0x5577DD, can && !st.isEmpty(), true);
            SlotDraw.button(g, font, mx, my, x + 88, y, 28, ROW_H, Tr.t("ALL"),
                    0xFFAA00, can && !st.isEmpty(), true);
            String val = st.isEmpty() ? Tr.t("no item") : "= " + SlotDraw.compact(itemStake());
            SlotDraw.fit(g, font, val, x + 120, y + 5, 44, st.isEmpty() ? 0xFF777799 : 0xFFFFD84A);
            SlotDraw.button(g, font, mx, my, x + 166, y, 56, ROW_H, Tr.t("CHOOSE"), 0x9B5BFF, can, true);
        } else {
            // Строка ставки: −, поле, +, половина, ×2, МАКС.
            SlotDraw.button(g, font, mx, my, x, y, 16, ROW_H, "-", 0x5577DD, can, true);
            // Когда поле скрыто, сумма рисуется на его месте.
            if (betBox != null && !betBox.visible) {
                // The box is hidden during cinematics and overlays, so the bet is painted in its
                // place.
                g.fill(x + 19, y + 1, x + 93, y + ROW_H - 1, 0xFF000000);
                SlotDraw.fit(g, font, SlotDraw.fmt(bet), x + 22, y + 5, 68, 0xFFFFD84A);
            }
            SlotDraw.button(g, font, mx, my, x + 96, y, 16, ROW_H, "+", 0x5577DD, can, true);
            SlotDraw.button(g, font, mx, my, x + 116, y, 18, ROW_H, "\u00bd", 0x5577DD, can, true);
            SlotDraw.button(g, font, mx, my, x + 136, y, 18, ROW_H, "x2", 0x5577DD, can, true);
            SlotDraw.button(g, font, mx, my, x + 156, y, 30, ROW_H, Tr.t("MAX"), 0xFFAA00, can, true);
        }

        // Покупка бонуса: когда доступна, кнопка пульсирует.
        int bx = px + GX + GW - 104;
        // The buy button glows only when canBuy allows the purchase.
        boolean buyOn = canBuy();
        String buy = tuning.buyBonusCost > 0
                ? Tr.t("BUY BONUS") + " " + SlotDraw.compact(buyCost())
                : Tr.t("BUY BONUS");
        SlotDraw.button(g, font, mx, my, bx, y, 82, ROW_H, buy, 0xD04CA0, buyOn, true);
        if (buyOn) {
            SlotDraw.glow(g, bx, y, 82, ROW_H, 0xFF66CC, 0.3f + 0.3f * Mth.sin(time * 3f));
        }

        // Звук.
        SlotDraw.button(g, font, mx, my, px + GX + GW - 18, y, 18, ROW_H,
                muted ? "\u00a7c\u266a" : "\u266a", 0x444466, true, !muted);
    }

    /**
     * The main button's label and colour follow the same phase checks as spinPressed, so the label
     * always names what a press will do.
     */
    private void renderButtons(GuiGraphicsExtractor g, Font font, int mx, int my, int py) {
        int by = py + host.btnY();
        int cx = host.cx();

        // SPIN/STOP.
        String spin;
        int col = 0x22CC66;
        boolean en = true;
        // Only the plain SPIN state can appear disabled, when canSpin refuses. Every other state
        // always accepts a press.
        if (phase == Phase.SPIN || phase == Phase.WAIT) {
            spin = Tr.t("STOP");
            col = 0xCC4444;
        } else if (!idle()) {
            spin = Tr.t("SKIP");
            col = 0x3A8A5A;
        } else if (autoLeft > 0 || autoInfinite) {
            spin = Tr.t("STOP AUTO");
            col = 0xCC7722;
        } else if (freeLeft > 0) {
            spin = Tr.t("FREE SPIN (%s)", freeLeft);
            col = 0x9B5BFF;
        } else {
            spin = Tr.t("SPIN");
            // The glow marks a spin that would be accepted right now.
            en = canSpin() || !idle();
        }
        SlotDraw.button(g, font, mx, my, cx - 175, by, 96, 28, spin, col, en || idle(), en);
        if (idle() && canSpin()) {
            SlotDraw.glow(g, cx - 175, by, 96, 28, col, 0.35f + 0.25f * Mth.sin(time * 3f));
        }

        // Авто, турбо и таблица выплат.
        boolean autoOn = autoLeft > 0 || autoInfinite;
        SlotDraw.button(g, font, mx, my, cx - 76, by, 46, 28,
                autoOn ? (autoInfinite ? "\u221e" : String.valueOf(autoLeft)) : Tr.t("AUTO"),
                0x2E9ACC, true, autoOn || overlay == Overlay.AUTO);
        SlotDraw.button(g, font, mx, my, cx - 27, by, 42, 28, Tr.t("TURBO"),
                0xFFAA22, true, turbo);
        SlotDraw.button(g, font, mx, my, cx + 18, by, 44, 28, Tr.t("PAYS"),
                0x33AACC, true, overlay == Overlay.PAYS);
    }

    /**
     * Drawn after the screen's widgets: cinematics, banner, overlays, particles, flash, error and
     * picker tooltip, each layered higher along the z axis.
     */
    public void renderTop(GuiGraphicsExtractor g, int mx, int my) {
        if (!visible) {
            return;
        }
        Font font = mc.font;
        int px = host.px(), py = host.py();
        g.pose().pushMatrix();
        // Lifts the whole layer above the grid, whose effects sit around z 200 to 320.
        GuiCompat.translate(g, 0, 0, 400);

        // Заставки поверх сетки.
        switch (phase) {
            case BIGWIN -> renderBigWin(g, font, px, py);
            case FS_INTRO -> renderFsIntro(g, font, px, py);
            case FS_OUTRO -> renderFsOutro(g, font, px, py);
            default -> {
            }
        }
        // "+N FREE SPINS" над полем.
        if (bannerT > 0) {
            // The banner fades in during its first 0.2 s, with the text scaling in with an
            // overshoot.
            float k = Math.min(1f, (1.6f - bannerT) * 5f);
            String s = Tr.t("+%s FREE SPINS", freeAwarded);
            int cy = py + GY + GH / 2;
            g.fill(px + GX, cy - 14, px + GX + GW, cy + 14, SlotDraw.alpha(0x1A0830, 0.85f * k));
            SlotDraw.textC(g, font, s, px + GX + GW / 2, cy - 7, 2f * SlotDraw.easeOutBack(k), 0xFFE0B0FF);
        }

        // Оверлеи.
        switch (overlay) {
            case PAYS -> renderPays(g, font, mx, my, px, py);
            case PICKER -> renderPicker(g, font, mx, my);
            case AUTO -> renderAuto(g, font, mx, my, py);
            case BUY -> renderBuy(g, font, mx, my, py);
            default -> {
            }
        }

        // Частицы поверх всего.
        GuiCompat.translate(g, 0, 0, 100);
        // An extra 100 on top of the 400 already applied keeps particles over overlays.
        fx.render(g);

        // Вспышка экрана.
        if (flash > 0) {
            // The flash covers the panel area inside a 4 px border, at up to 55% opacity.
            g.fill(px + 4, py + 4, px + 396, py + 268, SlotDraw.alpha(flashRgb, flash * 0.55f));
        }
        // Ошибка.
        if (errorT > 0 && !error.isEmpty()) {
            // Full opacity until the last second, then a linear fade.
            float a = Math.min(1f, errorT);
            int w = font.width(error) + 16;
            int cx = px + GX + GW / 2;
            int y = py + GY + GH - 22;
            g.fill(cx - w / 2, y, cx + w / 2, y + 16, SlotDraw.alpha(0x3A0A12, 0.92f * a));
            SlotDraw.frame(g, cx - w / 2, y, w, 16, SlotDraw.alpha(0xFF5566, a));
            g.centeredText(font, error, cx, y + 4, SlotDraw.alpha(0xFF8888, a));
        }

        g.pose().popMatrix();

        // The picker tooltip is set after the pose is popped.
        if (overlay == Overlay.PICKER) {
            pickerTooltip(g, font, mx, my);
        }
    }

    /**
     * Darkens the grid and its 4 px border with the given opacity.
     */
    private void dimGrid(GuiGraphicsExtractor g, int px, int py, float a) {
        g.fill(px + GX - 4, py + GY - 4, px + GX + GW + 4, py + GY + GH + 4, SlotDraw.alpha(0x05030C, a));
    }

    /**
     * Fades the grid in over 0.35 s and draws twelve rotating rays, the tier title, the climbing
     * amount and its bet multiple.
     */
    private void renderBigWin(GuiGraphicsExtractor g, Font font, int px, int py) {
        float k = Math.min(1f, phaseT / 0.35f);
        dimGrid(g, px, py, 0.72f * k);
        String[] names = {Tr.t("BIG WIN"), Tr.t("MEGA WIN"), Tr.t("EPIC WIN"), Tr.t("JACKPOT")};
        // The clamp keeps the title index valid even when bigTier is -1.
        String title = names[Mth.clamp(bigTier, 0, 3)];
        int cx = px + GX + GW / 2, cy = py + GY + GH / 2;
        // Вращающиеся лучи.
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            // Rays turn at 0.6 rad/s and are spaced evenly around the centre.
            float a = time * 0.6f + i * (float) (Math.PI * 2) / rays;
            float len = 120f * k;
            // Dots every 6 px from 10 px out to 120 px at full size, squashed vertically to 55%
            // and fading toward the tip.
            for (int s = 10; s < len; s += 6) {
                int x = (int) (cx + Mth.cos(a) * s);
                int y = (int) (cy - 8 + Mth.sin(a) * s * 0.55f);
                g.fill(x, y, x + 2, y + 2, SlotDraw.alpha(bigTier >= 3 ? 0xFFD84A : 0xFFE680, 0.25f * (1f - s / len)));
            }
        }
        // Title scale springs up to 3.2 and then wobbles slightly.
        float sc = 3.2f * SlotDraw.easeOutBack(k) + 0.08f * Mth.sin(time * 8f);
        SlotDraw.rainbow(g, font, title, cx, cy - 28 - 4f * sc, sc, time, bigTier >= 3 ? 0.9f : 0.45f);
        String amount = SlotDraw.fmt(shownWin);
        float as = 2.2f * k;
        SlotDraw.textC(g, font, amount, cx, cy + 6, as, 0xFFFFD84A);
        if (lastBet > 0) {
            SlotDraw.textC(g, font, SlotDraw.mult((double) shownWin / lastBet), cx, cy + 30, 1.2f * k, 0xFFFFFFFF);
        }
        if (phaseT > bigDuration()) {
            SlotDraw.textC(g, font, Tr.t("click to continue"), cx, py + GY + GH - 12, 0.8f, 0x99FFFFFF);
        }
    }

    private void renderFsIntro(GuiGraphicsExtractor g, Font font, int px, int py) {
        float k = Math.min(1f, phaseT / 0.4f);
        dimGrid(g, px, py, 0.78f * k);
        int cx = px + GX + GW / 2, cy = py + GY + GH / 2;
        SlotDraw.item(g, SlotDraw.ICONS[SCATTER], cx, cy - 40, 30f * SlotDraw.easeOutBack(k) * (1f + 0.06f * Mth.sin(time * 6f)));
        SlotDraw.rainbow(g, font, Tr.t("FREE SPINS"), cx, cy - 16, 2.6f * SlotDraw.easeOutBack(k), time, 0.5f);
        // Prefers the server's total count for the bonus and falls back to the awarded count when
        // it is not set yet.
        SlotDraw.textC(g, font, String.valueOf(freeCount > 0 ? freeCount : freeAwarded), cx, cy + 8, 2.6f * k, 0xFFE0B0FF);
        SlotDraw.textC(g, font, Tr.t("More wilds, the multiplier never resets"), cx, cy + 34, 0.9f * k, 0xFFCCCCDD);
        if (phaseT > 0.5f) {
            SlotDraw.textC(g, font, Tr.t("click to start"), cx, py + GY + GH - 12, 0.8f, 0x99FFFFFF);
        }
    }

    /**
     * Shows the bonus total counting up and its multiple of the bonus bet.
     */
    private void renderFsOutro(GuiGraphicsExtractor g, Font font, int px, int py) {
        float k = Math.min(1f, phaseT / 0.4f);
        dimGrid(g, px, py, 0.8f * k);
        int cx = px + GX + GW / 2, cy = py + GY + GH / 2;
        SlotDraw.rainbow(g, font, Tr.t("BONUS COMPLETE"), cx, cy - 34, 2.2f * SlotDraw.easeOutBack(k), time, 0.5f);
        SlotDraw.textC(g, font, Tr.t("TOTAL WIN"), cx, cy - 8, 1.0f * k, 0xFFCCCCDD);
        SlotDraw.textC(g, font, SlotDraw.fmt(bonusShown), cx, cy + 4, 2.4f * k, 0xFFFFD84A);
        if (freeBet > 0) {
            SlotDraw.textC(g, font, SlotDraw.mult((double) bonusShown / freeBet) + "  \u00b7  "
                    + Tr.t("%s spins", freeCount), cx, cy + 28, 1.0f * k, 0xFFFFFFFF);
        }
        if (phaseT > 0.8f) {
            SlotDraw.textC(g, font, Tr.t("click to continue"), cx, py + GY + GH - 12, 0.8f, 0x99FFFFFF);
        }
    }

    /* ---- оверлеи ---- */

    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int accent) {
        // Shared panel look: dark gradient, accent border and a faint inner frame.
        g.fillGradient(x, y, x + w, y + h, 0xFF141430, 0xFF0C0C1C);
        SlotDraw.frame(g, x, y, w, h, 0xFF000000 | accent);
        SlotDraw.frame(g, x + 1, y + 1, w - 2, h - 2, 0x30FFFFFF);
    }

    /**
     * Three tabs: paytable for the current bet, rules text built from tuning, and local statistics
     * with recent history.
     */
    private void renderPays(GuiGraphicsExtractor g, Font font, int mx, int my, int px, int py) {
        int x = px + GX, y = py + GY - 4, w = GW, h = 182;
        float e = SlotDraw.easeOut(overlayK);
        g.pose().pushMatrix();
        // Панель слегка въезжает снизу.
        GuiCompat.translate(g, 0, (1f - e) * 10f, 0);
        // The panel slides up 10 px while opening.
        panel(g, x, y, w, h, 0x33AACC);
        String[] tabs = {Tr.t("PAYTABLE"), Tr.t("RULES"), Tr.t("STATS")};
        for (int i = 0; i < 3; i++) {
            SlotDraw.button(g, font, mx, my, x + 6 + i * 64, y + 3, 60, 13, tabs[i],
                    0x33AACC, true, paysPage == i);
        }
        SlotDraw.button(g, font, mx, my, x + w - 18, y + 3, 14, 12, "x", 0xAA4455, true, true);
        int cy = y + 22;
        // Values follow the bet that would actually be used: the bonus bet in a bonus, the item
        // stake in item mode (at least 1), otherwise the coin bet.
        long b = inBonus() && freeBet > 0 ? freeBet : (itemMode ? Math.max(1, itemStake()) : bet);

        if (paysPage == 0) {
            SlotDraw.fit(g, font, Tr.t("Win of one way at bet %s (3 / 4 / 5 / 6 reels)",
                    SlotDraw.compact(b)), x + 8, cy, w - 16, 0xFF9FB4FF);
            cy += 12;
            // Символы от самого дорогого к дешевому.
            for (int s = SlotSymbol.PAYING - 1; s >= 0; s--) {
                // Symbols are laid out from most to least valuable in two columns of 182 px, with
                // rows 21 px apart.
                int idx = SlotSymbol.PAYING - 1 - s;
                int col = idx % 2;
                int row = idx / 2;
                int sx = x + 8 + col * 182;
                int sy = cy + row * 21;
                g.fill(sx, sy, sx + 176, sy + 19, 0x40000000);
                SlotDraw.tile(g, s, sx + 1, sy + 1, sx + 19, sy + 18);
                SlotDraw.item(g, SlotDraw.ICONS[s], sx + 10, sy + 9.5f, 14f);
                for (int n = 3; n <= 6; n++) {
                    // Each cell shows the bet times the configured factor for 3 to 6 reels,
                    // rounded and never negative.
                    long v = Math.max(0, Math.round(b * tuning.wayPay(s, n)));
                    int c = n == 6 ? 0xFFFFD84A : n == 5 ? 0xFFFFE9A0 : 0xFFDDDDEE;
                    SlotDraw.fitC(g, font, SlotDraw.compact(v), sx + 22 + (n - 3) * 39 + 19, sy + 6, 37, c);
                }
            }
            // Moves past four rows of symbols before the wild and scatter notes.
            cy += 4 * 21 + 3;
            SlotDraw.item(g, SlotDraw.ICONS[WILD], x + 16, cy + 6, 13f);
            SlotDraw.fit(g, font, Tr.t("Wild substitutes every symbol, never on reel 1"),
                    x + 26, cy + 2, w - 34, 0xFFFFF3A0);
            SlotDraw.item(g, SlotDraw.ICONS[SCATTER], x + 16, cy + 21, 13f);
            String fsl = Tr.t("Scatter: 3 = %s, 4 = %s, 5 = %s, 6 = %s free spins",
                    tuning.freeSpinsFor(3), tuning.freeSpinsFor(4), tuning.freeSpinsFor(5), tuning.freeSpinsFor(6));
            SlotDraw.fit(g, font, fsl, x + 26, cy + 17, w - 34, 0xFFE0B0FF);
        } else if (paysPage == 1) {
            // Renders the ladder as x1 > x2 > …, from tuning, so the rules text follows the
            // config.
            StringBuilder lad = new StringBuilder();
            for (int i = 0; i < tuning.cascadeMult.length; i++) {
                lad.append(i > 0 ? " > " : "").append("x").append(tuning.cascadeMult[i]);
            }
            String[] lines = {
                Tr.t("Every spin each reel gets 2 to 7 symbols: up to 117 649 ways."),
                Tr.t("Ways pay from the leftmost reel: 3+ adjacent reels with the symbol."),
                Tr.t("Winning symbols explode and new ones tumble down (cascade)."),
                Tr.t("Cascade multipliers apply to combinations, not to your whole bet: %s.", lad.toString()),
                Tr.t("3+ scatters anywhere start free spins, %s more during the bonus.", tuning.freeSpinsRetrigger),
                Tr.t("Free spins: more wilds and the multiplier never resets."),
                Tr.t("Buy bonus: %s free spins for %sx bet.", tuning.freeSpinsFor(3), trim(tuning.buyBonusCost)),
                Tr.t("6 Netherite in a row = JACKPOT. Max win %sx bet.", trim(tuning.maxWinX)),
                Tr.t("Space: spin / stop. Click the reels to stop them early.")
            };
            for (String l : lines) {
                // Long lines wrap to the panel width. Each wrapped piece takes 10 px, with 1 px
                // more between bullets.
                for (FormattedCharSequence part : font.split(Component.literal("\u2022 " + l), w - 16)) {
                    g.text(font, part, x + 8, cy, 0xFFDDDDEE, true);
                    cy += 10;
                }
                cy += 1;
            }
        } else {
            // Статистика и история из локальных счетчиков.
            long net = statWon - statWagered;
            // Profit is won minus wagered, and free spins add wins without wagers.
            String[][] rows = {
                {Tr.t("Spins"), String.valueOf(statSpins)},
                {Tr.t("Wagered"), SlotDraw.fmt(statWagered)},
                {Tr.t("Won"), SlotDraw.fmt(statWon)},
                {Tr.t("Profit"), (net >= 0 ? "+" : "") + SlotDraw.fmt(net)},
                {Tr.t("Best win"), SlotDraw.fmt(statBest) + (statBestX > 0 ? "  (" + SlotDraw.mult(statBestX) + ")" : "")},
                {Tr.t("Bonuses"), String.valueOf(statBonuses)},
                {Tr.t("Longest cascade"), String.valueOf(statBestCascade)}
            };
            for (String[] r : rows) {
                g.text(font, r[0], x + 8, cy, 0xFF9FB4FF, true);
                // Only the profit row is coloured, green when zero or positive and red otherwise.
                int c = r[0].equals(Tr.t("Profit")) ? (net >= 0 ? 0xFF55FF88 : 0xFFFF6666) : 0xFFFFFFFF;
                g.text(font, r[1], x + 150 - font.width(r[1]), cy, c, true);
                cy += 11;
            }
            // История последних спинов справа.
            int hx = x + 170, hy = y + 22;
            // History runs newest first; free-spin entries get a star.
            g.text(font, Tr.t("Last spins"), hx, hy, 0xFF9FB4FF, true);
            hy += 11;
            if (history.isEmpty()) {
                g.text(font, "-", hx, hy, 0xFF8A8AA6, true);
            }
            for (long[] hEntry : history) {
                // The multiple is coloured gold from 10 times, green from 1 time, grey below that.
                double xm = hEntry[0] > 0 ? (double) hEntry[1] / hEntry[0] : 0;
                String l = SlotDraw.compact(hEntry[0]) + " \u2192 " + (hEntry[1] > 0 ? SlotDraw.compact(hEntry[1]) : "0");
                g.text(font, (hEntry[2] == 1 ? "\u00a7d\u2605 \u00a7r" : "") + l, hx, hy, 0xFFDDDDEE, true);
                if (hEntry[1] > 0) {
                    String m = SlotDraw.mult(xm);
                    g.text(font, m, x + w - 8 - font.width(m), hy,
                            xm >= 10 ? 0xFFFFD84A : xm >= 1 ? 0xFF55FF88 : 0xFFBBBBCC, true);
                }
                hy += 11;
            }
        }
        g.pose().popMatrix();
    }

    /**
     * Whole numbers print without a decimal: 2.0 becomes "2", while 2.5 stays "2.5".
     */
    private static String trim(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : String.valueOf(v);
    }

    /**
     * Closes itself if there is no player. Slots use the same layout as pickerSlot: main inventory
     * rows first, then the hotbar below them.
     */
    private void renderPicker(GuiGraphicsExtractor g, Font font, int mx, int my) {
        if (mc.player == null) {
            overlay = Overlay.NONE;
            return;
        }
        int x0 = pickerX(), y0 = pickerY();
        float e = SlotDraw.easeOut(overlayK);
        g.fill(host.px() + 4, host.py() + 30, host.px() + 396, host.py() + 268, SlotDraw.alpha(0x000000, 0.45f * e));
        panel(g, x0, y0, 200, 128, 0x9B5BFF);
        SlotDraw.fitC(g, font, Tr.t("Choose an item to bet"), x0 + 100, y0 + 5, 190, 0xFFE0B0FF);
        Inventory inv = mc.player.getInventory();
        int hover = pickerSlot(mx, my);
        for (int slot = 0; slot < 36; slot++) {
            // Hotbar slots 0 to 8 go in the bottom row; slots 9 to 35 fill three rows above it,
            // nine per row.
            int col = slot < 9 ? slot : (slot - 9) % 9;
            int x = x0 + 10 + col * 20;
            int y = slot < 9 ? y0 + 18 + 3 * 20 + 4 : y0 + 18 + ((slot - 9) / 9) * 20;
            ItemStack st = inv.getItem(slot);
            boolean good = !st.isEmpty() && SlotServer.unitValue(st) > 0;
            int bg = st.isEmpty() ? 0x33000000 : (good ? 0x553A2A70 : 0x40303040);
            if (slot == hover && good) {
                bg = 0xAAFFD84A;
            }
            // The selected slot's highlight overrides the hover highlight.
            if (slot == itemSlot) {
                bg = 0xAA9B5BFF;
            }
            g.fill(x, y, x + 18, y + 18, bg);
            if (!st.isEmpty()) {
                g.item(st, x + 1, y + 1);
                g.itemDecorations(font, st, x + 1, y + 1);
                if (!good) {
                    g.pose().pushMatrix();
                    GuiCompat.translate(g, 0, 0, 220);
                    g.fill(x, y, x + 18, y + 18, 0xAA101018);
                    g.pose().popMatrix();
                }
            }
        }
        boolean any = false;
        // Stops at the first non-empty slot. The empty-inventory note appears only when all 36 are
        // empty.
        for (int slot = 0; slot < 36 && !any; slot++) {
            any = !inv.getItem(slot).isEmpty();
        }
        if (!any) {
            SlotDraw.fitC(g, font, Tr.t("Your inventory is empty"), x0 + 100, y0 + 55, 190, 0xFFFF8888);
        }
        SlotDraw.fitC(g, font, Tr.t("LMB: one item  \u00b7  RMB: whole stack"),
                x0 + 100, y0 + 112, 190, 0xFF8888AA);
    }

    /**
     * Adds the unit value and, for stacks, the total to the item tooltip. Items worth nothing get
     * a red note.
     */
    private void pickerTooltip(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int slot = pickerSlot(mx, my);
        if (slot < 0 || mc.player == null) {
            return;
        }
        ItemStack st = mc.player.getInventory().getItem(slot);
        if (st.isEmpty()) {
            return;
        }
        // The value comes from SlotServer.unitValue, the same call used for the stake and for
        // picker eligibility.
        long unit = SlotServer.unitValue(st);
        List<Component> lines = new ArrayList<>(Screen.getTooltipFromItem(mc, st));
        if (unit > 0) {
            lines.add(Component.literal("\u00a76" + Tr.t("Value: %s each", SlotDraw.fmt(unit))));
            if (st.getCount() > 1) {
                lines.add(Component.literal("\u00a7e" + Tr.t("Stack: %s", SlotDraw.fmt(unit * st.getCount()))));
            }
        } else {
            lines.add(Component.literal("\u00a7c" + Tr.t("Has no value")));
        }
        // Подсказка поверх остальных слоев.
        g.pose().pushMatrix();
        GuiCompat.translate(g, 0, 0, 600);
        g.setComponentTooltipForNextFrame(font, lines, mx, my);
        g.pose().popMatrix();
    }

    /**
     * Geometry matches the AUTO case in clickOverlay: one 58 x 15 button per option, 16 px apart.
     */
    private void renderAuto(GuiGraphicsExtractor g, Font font, int mx, int my, int py) {
        int by = py + host.btnY();
        int x = host.cx() - 76 - 6;
        int y0 = by - 4 - AUTO_OPTIONS.length * 16;
        panel(g, x - 2, y0 - 14, 62, AUTO_OPTIONS.length * 16 + 15, 0x2E9ACC);
        SlotDraw.fitC(g, font, Tr.t("AUTOPLAY"), x + 29, y0 - 11, 56, 0xFF9FD8FF);
        for (int i = 0; i < AUTO_OPTIONS.length; i++) {
            String l = AUTO_OPTIONS[i] < 0 ? "\u221e" : String.valueOf(AUTO_OPTIONS[i]);
            SlotDraw.button(g, font, mx, my, x, y0 + i * 16, 58, 15, l, 0x2E9ACC, true, true);
        }
    }

    /**
     * The panel pops in by scaling from 85% to full size around its own centre, while the grid
     * darkens twice as fast.
     */
    private void renderBuy(GuiGraphicsExtractor g, Font font, int mx, int my, int py) {
        int w = 200, h = 92;
        int x = host.cx() - w / 2, y = py + GY + (GH - h) / 2;
        float e = SlotDraw.easeOutBack(overlayK);
        dimGrid(g, host.px(), py, 0.6f * Math.min(1f, overlayK * 2f));
        g.pose().pushMatrix();
        // Translate, scale, translate back: scaling happens about the panel centre, not the screen
        // origin.
        GuiCompat.translate(g, host.cx(), y + h / 2f, 0);
        g.pose().scale(0.85f + 0.15f * e, 0.85f + 0.15f * e);
        GuiCompat.translate(g, -host.cx(), -(y + h / 2f), 0);
        panel(g, x, y, w, h, 0xD04CA0);
        SlotDraw.item(g, SlotDraw.ICONS[SCATTER], x + 20, y + 22, 22f);
        SlotDraw.item(g, SlotDraw.ICONS[SCATTER], x + w - 20, y + 22, 22f);
        SlotDraw.textC(g, font, Tr.t("BUY FREE SPINS"), x + w / 2f, y + 10, 1.3f, 0xFFFF9EE0);
        SlotDraw.fitC(g, font, Tr.t("%s free spins at bet %s", tuning.freeSpinsFor(3), SlotDraw.fmt(bet)),
                x + w / 2f, y + 30, w - 50, 0xFFDDDDEE);
        SlotDraw.textC(g, font, Tr.t("Price: %s", SlotDraw.fmt(buyCost())), x + w / 2f, y + 46, 1.1f, 0xFFFFD84A);
        // BUY is drawn disabled when canBuy refuses. confirmBuy still re-checks it and reports
        // why.
        SlotDraw.button(g, font, mx, my, x + 14, y + h - 26, 80, 18, Tr.t("BUY"), 0x22CC66, canBuy(), true);
        SlotDraw.button(g, font, mx, my, x + w - 94, y + h - 26, 80, 18, Tr.t("CANCEL"), 0xAA4455, true, true);
        g.pose().popMatrix();
    }
}
