/*
 * Runs a client-side revolver duel against mobs as a three-state screen: a board of six challenge
 * cards, a stake editor, then a scripted fight. The board arrives through onBoard and is
 * re-requested every 30 ticks outside a fight. go() sends the chosen card index, coins and item
 * slots, holds the coins and waits. onResult either returns to the board or loads the fight
 * outcome (loaded chamber, who is aimed at first, winner, reward), and tick() replays it shot by
 * shot on a fixed timeline that render draws. While the players flag is set, nearly every entry
 * point hands off to the player-versus-player view instead.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.network.DuelBoardPayload;
import com.telmelio.telmelio.common.network.DuelRequestPayload;
import com.telmelio.telmelio.common.network.DuelResultPayload;
import com.telmelio.telmelio.common.network.DuelStartPayload;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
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

/**
 * Onglet duel : liste des défis (BOARD), choix de la mise (SETUP) puis
 * combat au revolver 6 chambres (FIGHT). Bascule aussi vers les duels
 * entre joueurs.
 */
final class DuelTab extends GuiTab {
    /**
     * BOARD goes to SETUP when a present card is clicked, and SETUP goes to FIGHT only after a
     * successful result. back(), a refused result, or a departed challenger return to BOARD.
     */
    private enum State { BOARD, SETUP, FIGHT }

    /**
     * Indexed directly by DuelMob.type(), like MOB_RGB and MOB_TEX, so the three arrays must keep
     * the same length and order.
     */
    static final String[] MOB_NAME = {"Zombie", "Skeleton", "Creeper", "Spider",
            "Villager", "Piglin", "Enderman", "Witch", "Pillager", "Blaze",
            "Slime", "Drowned", "Wither Skeleton", "Iron Golem"};
    static final int[] MOB_RGB = {0x55AA55, 0xCCCCCC, 0x55FF55, 0xAA3344,
            0xC8A070, 0xFF99AA, 0xCC55FF, 0x9966DD, 0x99998A, 0xFFAA22,
            0x77EE66, 0x55BBBB, 0x888899, 0xDDCCBB};
    private static final int MOBS = MOB_NAME.length;
    /**
     * Filled in the static block below with one texture per mob index (mob_0.png up to
     * mob_<MOBS-1>.png). It is used as the fallback sprite when MobView.draw returns false.
     */
    private static final Identifier[] MOB_TEX = new Identifier[MOBS];
    private static final Identifier PLAYER_TEX =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/mob_player.png");
    private static final Identifier CROWN_TEX =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/crown.png");
    static {
        for (int i = 0; i < MOBS; i++)
            MOB_TEX[i] = Identifier.fromNamespaceAndPath("telmelio", "textures/gui/mob_" + i + ".png");
    }

    /**
     * The board is a 3 by 2 grid of these cards, spaced GAP pixels apart (see cardX and cardY).
     */
    private static final int CARD_W = 116;
    private static final int CARD_H = 84;
    private static final int GAP = 10;
    /**
     * Pixel size of one inventory cell in the stake grid. COLS cells make one row, and invCellAt
     * and rowY share this layout.
     */
    private static final int CELL = 20;
    private static final int COLS = 9;
    /**
     * Shot k (counting from 0) goes off at tick SPIN_TICKS + (k + 1) * SHOT_INTERVAL, so the first
     * shot is at 80 and the second at 130.
     */
    private static final int SPIN_TICKS = 30;
    private static final int SHOT_INTERVAL = 50;
    private static final int END_HOLD = 20;
    private static final int GOLD = 0xFFFFD84A;

    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    private List<DuelBoardPayload.DuelMob> board = new ArrayList<>();
    private State state = State.BOARD;
    private int sel;                                 // index carte (board) ou défi (SETUP)
    private DuelBoardPayload.DuelMob selMob;
    /**
     * Counts ticks outside a fight, and the board is re-requested each time it reaches a multiple
     * of 30.
     */
    private int pollTick;
    /**
     * Per-card hover highlight from 0 to 1, smoothed every frame in renderBoard. It only rises for
     * a present card under the cursor.
     */
    private final float[] hoverAmt = new float[6];
    /* animation du cadavre : il s'effondre */
    private static final float DEATH_TICKS = 22f;
    /**
     * cylAng is counted in chambers (1 = 60 degrees) and smoothed toward shotsDone. recoil is set
     * on each shot and decays in drawCylinder. hitA fades the red hit flash in once the fight is
     * over.
     */
    private float cylAng, recoil, hitA;
    /**
     * Fight tick at which the fatal shot went off. It is the origin of the death animation, and
     * skip() moves it back to finish that animation at once.
     */
    private float overAt;
    /**
     * Barrel direction from -1 (toward the player on the left) to +1 (toward the mob on the
     * right). It is smoothed each frame in drawRevolver.
     */
    private float gunDir = 1f;
    /**
     * Makes sure deathPoof is triggered only once per fight, when the collapse reaches 1.
     */
    private boolean poofed;
    /**
     * Shot index whose aim sound has already played, so the sound plays once per shot. -1 means
     * none yet.
     */
    private int lastAimShot = -1;
    /**
     * The hover sound plays only when the hovered card changes, not on every frame.
     */
    private int lastHover = -1;

    private String msg = "";
    /**
     * Countdown for msg. note() sets it to 80 and tick() clears msg when it reaches 0.
     */
    private int msgTicks;

    /* setup */
    private int coinAmt;
    /**
     * Inventory slot (0-35) to chosen count, in insertion order. click() caps it at six entries,
     * and counts are re-clamped to the live stack size wherever they are used.
     */
    private final LinkedHashMap<Integer, Integer> stakeItems = new LinkedHashMap<>(); // slot -> count
    /**
     * True from go() until onResult or a 60-tick timeout. While it is set the stake is frozen and
     * the back and fight buttons are disabled.
     */
    private boolean waiting;
    private int waitTick;

    /* fight */
    private int bullet;
    /**
     * mobFirst makes shot 0 (and every even shot) aim at the mob. over turns true on the fatal
     * shot.
     */
    private boolean mobFirst, playerWins, over;
    private int reward, fightTick, shotsDone;
    /**
     * Starts at -999 so the "*click*" text and the muzzle flash stay hidden until a real shot
     * happens.
     */
    private int lastShotTick = -999;     /* dernier tir */
    /**
     * Tells whether the most recent shot fired (true) or clicked empty (false). It drives the
     * flash and the click caption.
     */
    private boolean lastBang;
    /* bulles de dialogue. Côté = qui parle (0 joueur, 1 mob). */
    private String bubble = "";
    /**
     * bubbleT is the remaining display time of the speech bubble. say() sets it to 45, and
     * renderFight fades the bubble over its last 8 ticks.
     */
    private int bubbleSide, bubbleT;
    /**
     * Fight tick of the most recent suspense tick sound.
     */
    private int beatAt = -999;           /* dernier battement du suspense */
    /**
     * Static, so it is shared by every instance and survives the tab being rebuilt. It grows on
     * each win and resets to 0 on any loss.
     */
    private static int streak;            /* victoires d'affilée (session) */
    /* pause supplémentaire avant le tir fatal */
    private static final int FINAL_PAUSE = 0;
    /**
     * Dialogue pools. say() picks one entry at random and passes it through Tr.t, so the entries
     * also act as translation keys.
     */
    private static final String[] L_OPEN = {"Feeling lucky?", "Let's see who blinks first.",
            "Your stake is mine!", "Six chambers, one bullet...", "Pray, little player."};
    private static final String[] L_MOB_OK = {"Ha! Not today.", "Your turn, hehe.", "Lucky me!",
            "Is that sweat on your face?", "Click. Boring."};
    private static final String[] L_ME_OK = {"Phew...", "Still alive!", "Your turn.", "My heart...", "Too close!"};
    private static final String[] L_MOB_WIN = {"GG, thanks for the coins!", "Better luck next time.", "Easy money."};
    private static final String[] L_ME_WIN = {"Gotcha!", "That's my pot!", "Who's next?"};
    /**
     * Side 0 puts the bubble above the player and side 1 above the mob. Each call replaces any
     * bubble still showing.
     */
    private void say(int side, String[] lines) {
        bubble = Tr.t(lines[ThreadLocalRandom.current().nextInt(lines.length)]);
        bubbleSide = side;
        bubbleT = 45;
    }

    /* Duel entre joueurs : même écran, on bascule dedans. */
    private final DuelPvpView pvp;
    /**
     * While true, tick, click, scroll, tooltip, render, busy and enter all delegate to pvp.
     */
    private boolean players;
    private Button playersBtn;

    /** Cache la vue des duels entre joueurs si elle est ouverte. */
    void closePlayers() { if (players) pvp.setVisible(false); }
    /**
     * Shows the duel board again and asks for a fresh board, since it was not polled while the
     * player view was open.
     */
    private void pvpBack() {
        pvp.setVisible(false);
        setVisible(true);
        ClientPacketDistributor.sendToServer(new DuelRequestPayload());
    }

    /**
     * The duel widgets that setVisible toggles as a group. playersBtn and the pvp widgets are
     * registered with the screen but kept out of this list.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button fightBtn, backBtn;
    private Button q75, qMatch, q125;
    private Button clearBtn;
    private FilteredEditBox coinBox;

    /**
     * Seeds six placeholder entries so the board code, which reads cards 0-5, has something to
     * index before the first board payload arrives.
     */
    DuelTab(RouletteScreen screen) {
        this.screen = screen;
        this.pvp = new DuelPvpView(screen, () -> { players = false; pvpBack(); });
        for (int i = 0; i < 6; i++) board.add(new DuelBoardPayload.DuelMob(false, 0, false, 0, List.of(), 0));
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        int px = screen.px;
        int py = screen.py;
        int by = screen.py + screen.btnY();
        fightBtn = new RouletteScreen.FancyButton(screen.cx - 175, by, 110, 28,
                Component.literal(Tr.t("FIGHT!")), 0xDD3344, b -> go()).card();
        backBtn = new RouletteScreen.FancyButton(screen.cx - 55, by, 110, 28,
                Component.literal(Tr.t("BACK")), 0x5577DD, b -> back());
        // Its label becomes 75% or 100% in openSetup. It fills the stake to the selected mob's
        // minimum fraction, minQ/4, so a coins-only mob worth 200 gives 150.
        q75 = new RouletteScreen.FancyButton(px + 232, py + 48, 40, 16,
                Component.literal(Tr.t("MIN")), 0x5577DD,
                b -> fillTo(selMob == null ? 0.75 : minQ(selMob) / 4.0));
        qMatch = new RouletteScreen.FancyButton(px + 274, py + 48, 50, 16,
                Component.literal(Tr.t("MATCH")), 0x5577DD, b -> fillTo(1.0));
        q125 = new RouletteScreen.FancyButton(px + 326, py + 48, 42, 16,
                Component.literal("125%"), 0x5577DD, b -> fillTo(1.25));
        // Empties both the item selection and the coin amount, including the text box, in one
        // click.
        clearBtn = new RouletteScreen.FancyButton(px + 324, py + 31, 44, 13,
                Component.literal(Tr.t("CLEAR")), 0xAA4455, b -> {
            stakeItems.clear();
            coinAmt = 0;
            coinBox.setValue("");
            screen.click(0.9f);
        });
        coinBox = new FilteredEditBox(mc.font, px + 156, py + 49, 72, 14, Component.literal(Tr.t("Stake")));
        // The filter only lets through up to nine digits. The responder parses through long and
        // clamps to Integer.MAX_VALUE, and any failed parse counts as 0 (so "" or no digits gives
        // 0, and "123" gives 123).
        coinBox.setMaxLength(9);
        coinBox.setFilter(v -> v.matches("\\d{0,9}"));
        coinBox.setValue(coinAmt > 0 ? Integer.toString(coinAmt) : "");
        coinBox.setResponder(v -> {
            try { coinAmt = v.isEmpty() ? 0 : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(v)); }
            catch (NumberFormatException e) { coinAmt = 0; }
        });
        for (var w : new AbstractWidget[]{fightBtn, backBtn, q75, qMatch, q125, clearBtn, coinBox}) {
            widgets.add(w); add.accept(w);
        }
        // Takes the same spot as the fight and back buttons. setVisible shows it only on the board
        // outside the player view. Setting players before setVisible(true) hides the duel widgets
        // and shows pvp.
        playersBtn = new RouletteScreen.FancyButton(screen.cx - 175, by, 230, 28,
                Component.literal(Tr.t("PLAYER DUELS")), 0x22AA66, b -> {
            players = true;
            setVisible(true);
            pvp.enter();
        });
        add.accept(playersBtn);
        // pvp registers its own widgets into the same screen, so both sets always exist and only
        // their visibility changes.
        pvp.init(add);
        setVisible(false);
    }

    @Override
    void setVisible(boolean v) {
        pvp.setVisible(v && players);
        if (playersBtn != null) playersBtn.visible = v && !players && state == State.BOARD;
        if (players) {
            for (var w : widgets) w.visible = false;
            return;
        }
        if (widgets.isEmpty()) return;
        boolean setup = v && state == State.SETUP;
        fightBtn.visible = setup;
        backBtn.visible = v && state != State.BOARD;
        coinBox.visible = setup;
        q75.visible = setup;
        qMatch.visible = setup;
        q125.visible = setup;
        clearBtn.visible = setup;
        applyActive();
    }

    /**
     * FIGHT needs SETUP, no pending reply and a stake in range. BACK works in SETUP when not
     * waiting, or in FIGHT once it is over. tick() calls this every tick in SETUP so the buttons
     * follow balance and inventory changes.
     */
    private void applyActive() {
        if (fightBtn == null) return;
        int mine = myValue();
        fightBtn.active = state == State.SETUP && !waiting && inRange(mine);
        backBtn.active = (state == State.SETUP && !waiting) || (state == State.FIGHT && over);
        clearBtn.active = !waiting && (coinAmt > 0 || !stakeItems.isEmpty());
        q75.active = !waiting;
        qMatch.active = !waiting;
        q125.active = !waiting;
    }

    @Override
    void enter() {
        if (players) { pvp.enter(); return; }
        state = State.BOARD;
        waiting = false;
        msg = "";
        ClientPacketDistributor.sendToServer(new DuelRequestPayload());
    }

    @Override
    boolean busy() { return players ? pvp.busy() : (waiting || (state == State.FIGHT && !over)); }

    /** SHIFT = 10x pour les mises. */
    private static int step() { return GuiCompat.shift() ? 10 : 1; }

    /* ─── Valeur de la mise ───────────────────────────────────────────── */

    private ItemStack stackAt(int slot) {
        return slot >= 0 && slot < 36 && mc.player != null ? mc.player.getInventory().getItem(slot) : ItemStack.EMPTY;
    }

    /** cellule 0-35 → slot inventaire : les 3 premières rangées = sac (9-35), la 4e = hotbar (0-8). */
    private static int slotOf(int cell) { return cell < 27 ? 9 + cell : cell - 27; }

    /**
     * Prices each chosen slot by its current contents. Slots emptied since they were picked are
     * skipped, and a count larger than the stack now is clamped (64 chosen with 10 left is priced
     * as 10). The long sum is clamped to int range.
     */
    private int itemsValue() {
        long v = 0;
        for (var e : stakeItems.entrySet()) {
            ItemStack st = stackAt(e.getKey());
            if (!st.isEmpty()) v += ItemValues
                    .sellPrice(st, Mth.clamp(e.getValue(), 1, st.getCount()));
        }
        return (int) Math.min(Integer.MAX_VALUE, v);
    }

    /**
     * The sum is done in long, so a large coin amount plus items can't wrap around before the
     * clamp.
     */
    private int myValue() { return (int) Math.min(Integer.MAX_VALUE, coinAmt + (long) itemsValue()); }

    /** Mise minimum en quarts : 3 (75%) si le mob ne mise pas d'items, 4 (100%) sinon. */
    private static int minQ(DuelBoardPayload.DuelMob m) { return m.stacks().isEmpty() ? 3 : 4; }

    /**
     * Same rounding as the tooltip range. For a coins-only mob worth 101, lo = ceil(303 / 4) = 76
     * and hi = floor(126.25) = 126.
     */
    private int lo() { return selMob == null ? 0 : (int) Math.ceil(selMob.value() * minQ(selMob) / 4.0); }
    private int hi() { return selMob == null ? 0 : (int) Math.floor(selMob.value() * 1.25); }

    /**
     * Checks the same bounds as lo/hi but in exact integer arithmetic, in long. With value 101 and
     * minQ 3, mine 76 passes (304 >= 303) and 75 fails (300 < 303). At the top, 126 passes (504 <=
     * 505) and 127 fails (508 > 505). A stake of 0 and coins above the balance are always
     * rejected.
     */
    private boolean inRange(int mine) {
        if (selMob == null || mine < 1) return false;
        if (coinAmt > ClientCoins.get()) return false;
        return mine * 4L >= selMob.value() * (long) minQ(selMob)
                && mine * 4L <= selMob.value() * 5L;
    }

    /** Remplit la mise en coins pour atteindre f × valeur du mob. */
    private void fillTo(double f) {
        if (selMob == null) return;
        long want = (long) (f > 1 ? Math.floor(selMob.value() * f) : Math.ceil(selMob.value() * f));
        coinAmt = (int) Math.max(0, Math.min(Integer.MAX_VALUE, want - itemsValue()));
        coinBox.setValue(coinAmt > 0 ? Integer.toString(coinAmt) : "");
        screen.click(1.1f);
    }

    /* ─── Navigation ──────────────────────────────────────────────────── */

    private void openSetup(int slot) {
        DuelBoardPayload.DuelMob m = board.get(slot);
        if (!m.present()) return;
        sel = slot;
        selMob = m;
        q75.setMessage(Component.literal(minQ(m) == 3 ? "75%" : "100%"));
        state = State.SETUP;
        stakeItems.clear();
        coinAmt = 0;
        msg = "";
        screen.click(1.2f);
        setVisible(true);
        coinBox.setValue("");
        fillTo(1.0);
    }

    /**
     * Refused while a start request is pending or shots are still to come. A fresh board is
     * requested because the cards may have changed meanwhile.
     */
    private void back() {
        if (waiting) return;
        if (state == State.FIGHT && !over) return;
        state = State.BOARD;
        msg = "";
        screen.click(0.9f);
        ClientPacketDistributor.sendToServer(new DuelRequestPayload());
        setVisible(true);
    }

    /**
     * Checks the stake again because the button state may lag a tick behind. slots and counts are
     * parallel lists, without emptied slots and with counts clamped to the live stacks. Coins are
     * held locally until onResult, the timeout in tick(), or the fatal shot releases them.
     */
    private void go() {
        int mine = myValue();
        if (state != State.SETUP || waiting || !inRange(mine)) return;
        List<Integer> slots = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (var e : stakeItems.entrySet()) {
            ItemStack st = stackAt(e.getKey());
            if (st.isEmpty()) continue;
            slots.add(e.getKey());
            counts.add(Mth.clamp(e.getValue(), 1, st.getCount()));
        }
        ClientPacketDistributor.sendToServer(new DuelStartPayload(sel, coinAmt, slots, counts));
        ClientCoins.hold();
        waiting = true;
        waitTick = 0;
        applyActive();
    }

    /**
     * While a stake is being set up (and not yet sent), the chosen card must still hold a mob of
     * the same type and value. Otherwise the setup is abandoned. Once go() has sent, the reply
     * decides instead.
     */
    void onBoard(DuelBoardPayload p) {
        board = new ArrayList<>(p.mobs());
        if (state == State.SETUP && !waiting) {
            var now = sel < board.size() ? board.get(sel) : null;
            if (now == null || !now.present() || now.type() != selMob.type()
                    || now.value() != selMob.value()) {
                state = State.BOARD;
                note(Tr.t("The challenger left"));
                setVisible(true);
            }
        }
    }

    /**
     * Any non-zero status is a refusal: held coins are released and the board is refreshed. On
     * success every fight and animation field is reset, because a previous fight leaves them in
     * their end state. The barrel starts pointing at the first target.
     */
    void onResult(DuelResultPayload p) {
        waiting = false;
        if (p.status() != 0) {
            ClientCoins.release();
            note(Tr.t("Duel refused"));
            state = State.BOARD;
            ClientPacketDistributor.sendToServer(new DuelRequestPayload());
            setVisible(true);
            return;
        }
        bullet = p.bullet();
        mobFirst = p.mobFirst();
        playerWins = p.playerWins();
        reward = p.reward();
        state = State.FIGHT;
        over = false;
        fightTick = 0;
        hitA = 0f;
        cylAng = 0f;
        recoil = 0f;
        lastAimShot = -1;
        poofed = false;
        gunDir = mobFirst ? 1f : -1f;
        shotsDone = 0;
        lastShotTick = -999;
        screen.sfx("duel_spin", 1f);
        setVisible(true);
    }

    /**
     * The message stays for 80 ticks, about four seconds at 20 ticks per second.
     */
    private void note(String m) { msg = m; msgTicks = 80; }

    /**
     * Targets alternate. With mobFirst, shots 0, 2 and 4 aim at the mob and 1, 3 and 5 at the
     * player. Without it, the odd shots aim at the mob.
     */
    private boolean targetIsMob(int shot) { return (shot % 2 == 0) == mobFirst; }

    @Override
    void tick() {
        if (players) { pvp.tick(); return; }
        if (msgTicks > 0 && --msgTicks == 0) msg = "";
        if (waiting && ++waitTick > 60) {
            waiting = false;    // réponse perdue : on n'enferme pas l'écran
            ClientCoins.release();
            applyActive();
        }
        if (state != State.FIGHT) {
            if (++pollTick % 30 == 0)
                ClientPacketDistributor.sendToServer(new DuelRequestPayload());
            if (state == State.SETUP) applyActive();
            return;
        }
        // fightTick keeps counting after the fatal shot so the collapse, which is timed from
        // overAt, and the bubble fade can finish.
        fightTick++;
        if (bubbleT > 0) bubbleT--;
        if (over) return;                 // combat terminé
        if (fightTick == 30) say(1, L_OPEN);  // le mob ouvre le bal
        /* SUSPENSE : tic de cylindre de plus en plus rapide à chaque tir. */
        if (fightTick > 30) {
            // The beat speeds up as shots pass: the period is 22 ticks before any shot, 16 after
            // two, and never below 8. The volume also rises by 0.07 per shot.
            int period = Math.max(8, 22 - shotsDone * 3);
            if (fightTick % period == 0) {
                beatAt = fightTick;
                screen.sfx("case_tick", 0.25f + shotsDone * 0.07f, 0.5f);
            }
        }
        // Time of the next shot. With shotsDone 0 it is 30 + 50 = 80, and the cocking sound plays
        // 12 ticks earlier, at 68.
        int next = SPIN_TICKS + (shotsDone + 1) * SHOT_INTERVAL + (shotsDone == bullet ? FINAL_PAUSE : 0);
        if (fightTick == next - 12)
            screen.sfx("duel_cock", 0.8f);
        if (fightTick >= next) {
            lastShotTick = fightTick;
            // Empty chamber: the survivor (the side that was aimed at) speaks, and shotsDone moves
            // the next shot SHOT_INTERVAL ticks later.
            if (shotsDone < bullet) {
                lastBang = false;
                screen.sfx("duel_click", 1f);
                recoil = 0.4f;
                if (targetIsMob(shotsDone)) say(1, L_MOB_OK); else say(0, L_ME_OK);
                shotsDone++;
            } else {
                // Fatal shot. The hit lands on the player card (px+92) or the mob card (px+316).
                // The streak is updated, held coins are released, and the back button is enabled
                // again.
                lastBang = true;
                screen.sfx("duel_bang", 1f);
                recoil = 1f;
                over = true;
                overAt = fightTick;
                poofed = false;
                float tx = targetIsMob(bullet)
                        ? screen.px + 316 : screen.px + 92;
                screen.duelHit(playerWins, tx, screen.py + 110);
                streak = playerWins ? streak + 1 : 0;
                if (playerWins) say(0, L_ME_WIN); else say(1, L_MOB_WIN);
                ClientCoins.release();
                shotsDone++;
                applyActive();
            }
        }
    }

    @Override
    boolean skippable() { return state == State.FIGHT && (!over || fightTick - overAt < DEATH_TICKS); }

    @Override
    void skip() {
        if (state != State.FIGHT) return;
        if (!over) {
            shotsDone = bullet;
            fightTick = SPIN_TICKS + (bullet + 1) * SHOT_INTERVAL + FINAL_PAUSE - 1;
            cylAng = shotsDone;
        } else {
            overAt = fightTick - DEATH_TICKS - 1f;  // le cadavre s'effondre d'emblée
        }
    }

    /* ─── Géométrie ───────────────────────────────────────────────────── */

    private int cardX(int i) { return screen.px + 16 + (i % 3) * (CARD_W + GAP); }
    private int cardY(int i) { return screen.py + 40 + (i / 3) * (CARD_H + GAP); }

    /**
     * Bounds are half-open, so the point on a card's right or bottom edge misses it. Returns -1
     * between cards.
     */
    private int cardAt(double mx, double my) {
        for (int i = 0; i < 6; i++) {
            int x = cardX(i), y = cardY(i);
            if (mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H) return i;
        }
        return -1;
    }

    /** cellule de l'inventaire (0-35) sous (mx,my), ou -1. */
    private int invCellAt(double mx, double my) {
        int gx = screen.px + 156;
        int gy = screen.py + 74;
        if (mx < gx || my < gy) return -1;
        int c = (int) ((mx - gx) / CELL);
        if (c >= COLS) return -1;
        int r;
        double ry = my - gy;
        if (ry < 3 * CELL) r = (int) (ry / CELL);
        else if (ry >= 3 * CELL + 6 && ry < 3 * CELL + 26) r = 3;        // séparateur
        else return -1;
        return r * COLS + c;
    }

    /**
     * Adds the same 6-pixel gap before the hotbar row as invCellAt.
     */
    private int rowY(int r) { return screen.py + 74 + r * CELL + (r == 3 ? 6 : 0); }

    /* ─── Entrées ─────────────────────────────────────────────────────── */

    @Override
    boolean click(double mx, double my) {
        if (players) return pvp.click(mx, my);
        if (state == State.BOARD) {
            int i = cardAt(mx, my);
            if (i < 0) return false;
            openSetup(i);
            return true;
        }
        if (state != State.SETUP || waiting) return false;
        int cell = invCellAt(mx, my);
        if (cell < 0) return false;
        int slot = slotOf(cell);
        ItemStack st = stackAt(slot);
        if (!st.isEmpty() && ItemValues.canUpgrade(st.getItem())) {
            if (stakeItems.containsKey(slot)) stakeItems.remove(slot);
            else if (stakeItems.size() < 6) stakeItems.put(slot, st.getCount());
            screen.setFocused(null);
            screen.click(1.2f);
            applyActive();
        }
        return true;
    }

    @Override
    boolean scroll(double mx, double my, double dy) {
        if (players) return pvp.scroll(mx, my, dy);
        if (state != State.SETUP) return false;
        int cell = invCellAt(mx, my);
        if (cell < 0) return false;
        int slot = slotOf(cell);
        ItemStack st = stackAt(slot);
        if (stakeItems.containsKey(slot) && !st.isEmpty()) {
            stakeItems.put(slot, Mth.clamp(stakeItems.get(slot) + (int) Math.signum(dy) * step(), 1, st.getCount()));
            return true;
        }
        return false;
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        if (players) return pvp.tooltip(mx, my);
        if (state == State.BOARD) {
            int i = cardAt(mx, my);
            if (i < 0 || !board.get(i).present()) return null;
            var m = board.get(i);
            List<Component> l = new ArrayList<>(6);
            l.add(Component.literal((m.sheikh() ? Tr.t("Sheikh ") : "")
                            + Tr.t(MOB_NAME[m.type()]) + Tr.t(" wants to duel"))
                    .withStyle(st -> st.withColor(m.sheikh() ? 0xFFD84A : MOB_RGB[m.type()])));
            if (m.amount() > 0) l.add(Component.literal(m.amount() + Tr.t(" coins"))
                    .withStyle(st -> st.withColor(0xFFD84A)));
            for (var s : m.stacks())
                l.add(Component.literal("x" + s.getCount() + " ").append(s.getHoverName())
                        .withStyle(st -> st.withColor(0xFFFFFF)));
            l.add(Component.literal(Tr.t("Total worth %s coins", m.value()))
                    .withStyle(st -> st.withColor(0xFFD84A)));
            l.add(Component.literal(Tr.t("Your stake: %s - %s",
                            (int) Math.ceil(m.value() * minQ(m) / 4.0), (int) Math.floor(m.value() * 1.25)))
                    .withStyle(st -> st.withColor(0xAAAAAA)));
            return l;
        }
        if (state == State.SETUP) {
            int cell = invCellAt(mx, my);
            ItemStack st = cell < 0 ? ItemStack.EMPTY : stackAt(slotOf(cell));
            if (st.isEmpty()) return null;
            List<Component> l = new ArrayList<>(3);
            l.add(st.getHoverName());
            l.add(Component.literal(Tr.t("Click: add / remove. Wheel: change amount"))
                    .withStyle(x -> x.withColor(0x9999CC)));
            l.add(Component.literal(Tr.t("Value %s (whole stack)",
                            ItemValues.sellPrice(st, st.getCount())))
                    .withStyle(x -> x.withColor(0xFFD84A)));
            return l;
        }
        return null;
    }

    /* ─── Rendu ───────────────────────────────────────────────────────── */

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        if (players) { pvp.render(gfx, mx, my, t, pt); return; }
        switch (state) {
            case BOARD -> renderBoard(gfx, mx, my, t);
            case SETUP -> renderSetup(gfx, mx, my, t);
            case FIGHT -> renderFight(gfx, t, pt);
        }
    }

    /** Ligne de mise : [coins jaunes] [items]. Centrée autour de cx. */
    private void stakeLine(GuiGraphicsExtractor gfx, Font font, DuelBoardPayload.DuelMob m,
                           int cx, int y, float scale) {
        int iw = Math.round(16f * scale) + 2;
        String ctxt = m.amount() > 0 ? Integer.toString(m.amount()) : "";
        int cw = ctxt.isEmpty() ? 0 : 12 + font.width(ctxt) + 4;
        int total = cw + iw * m.stacks().size();
        int x = cx - total / 2;
        if (!ctxt.isEmpty()) {
            RouletteScreen.coinIcon(gfx, x, y - 1, 10);
            gfx.text(font, ctxt, x + 12, y, GOLD, true);
            x += cw;
        }
        for (ItemStack st : m.stacks()) {
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, x, y - 4, 0);
            gfx.pose().scale(scale, scale);
            gfx.item(st, 0, 0);
            gfx.itemDecorations(font, st, 0, 0);
            gfx.pose().popMatrix();
            x += iw;
        }
    }

    /** Couronne dorée au-dessus d'un mob gradé. */
    static void crown(GuiGraphicsExtractor gfx, int cx, int y, int w) {
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, 0, 0, 300);
        GuiCompat.blit(gfx, CROWN_TEX, cx - w / 2, y, w, w / 2, 0, 0, 16, 8, 16, 8);
        gfx.pose().popMatrix();
    }

    /**
     * Hover smoothing and the hover sound (pitched by card index) update before drawing. Card
     * panels are drawn in one managed pass, then sprites and text in a second loop so they lie
     * over every panel.
     */
    private void renderBoard(GuiGraphicsExtractor gfx, int mx, int my, float t) {
        Font font = mc.font;
        int hover = cardAt(mx, my);
        for (int i = 0; i < 6; i++)
            hoverAmt[i] = screen.smooth(hoverAmt[i], board.get(i).present() && i == hover ? 1f : 0f, 14f);
        if (hover != lastHover) {
            lastHover = hover;
            if (hover >= 0 && board.get(hover).present())
                screen.sfx("ui_hover", 0.35f, 1f + 0.03f * hover);
        }

        GuiCompat.managed(gfx, () -> {
            for (int i = 0; i < 6; i++) {
                var m = board.get(i);
                int x = cardX(i), y = cardY(i);
                float h = hoverAmt[i];
                boolean hot = h > 0.03f;
                int rgb = m.present() ? (m.sheikh() ? 0xFFD84A : MOB_RGB[m.type()]) : 0x333355;
                gfx.fillGradient(x, y, x + CARD_W, y + CARD_H,
                        RouletteScreen.lerp(0xFF161638, 0xFF26264F, h), RouletteScreen.lerp(0xFF241F50, 0xFF35306E, h));
                gfx.fill(x + 2, y + 2, x + CARD_W - 2, y + 3, 0x22FFFFFF);// reflet
                if (m.sheikh()) RouletteScreen.drawGlow(gfx, x, y, CARD_W, CARD_H, 0xFFD84A,
                        0.35f + 0.25f * Mth.sin(t * 0.12f));              // l'aura d'un Sheikh
                if (hot) RouletteScreen.drawGlow(gfx, x, y, CARD_W, CARD_H, rgb, 0.9f * h);
                RouletteScreen.border(gfx, x, y, CARD_W, CARD_H, 2, 0xFF000000 | rgb);
            }
        });
        for (int i = 0; i < 6; i++) {
            var m = board.get(i);
            int x = cardX(i), y = cardY(i);
            if (!m.present()) {                            // case vide en attente d'un défi
                // One to three dots cycle over time, shifted by the card index so the cards don't
                // blink together.
                int dots = 1 + (int) ((t / 10f + i) % 3);
                gfx.centeredText(font, Tr.t("waiting") + ".".repeat(dots), x + CARD_W / 2, y + CARD_H / 2 - 4, 0xFF555577);
                continue;
            }
            // sin*2 - 2 ranges from -4 to 0, so a fully hovered sprite rises up to 4 pixels and an
            // unhovered one does not move.
            int bob = Math.round((Mth.sin(t * 0.3f) * 2f - 2f) * hoverAmt[i]); // le sprite "tape" un peu
            // When MobView can't draw the model, the flat texture is used instead, with its own
            // slow bob.
            if (!MobView.draw(gfx, m.type(), x + CARD_W / 2 - 21, y + 3 + bob, 42, 42,
                    mx, my - 20, t, false, -1f))
                GuiCompat.blit(gfx, MOB_TEX[m.type()], x + CARD_W / 2 - 21, y + 3 + bob +
                                Math.round(Mth.sin(t * 0.07f + i) * 0.8f), 42, 42,
                        0, 0, 32, 32, 32, 32);
            if (m.sheikh()) crown(gfx, x + CARD_W / 2, y + 5 + bob, 16);
            fitC(gfx, font, (m.sheikh() ? Tr.t("Sheikh ") : "") + Tr.t(MOB_NAME[m.type()]), x + CARD_W / 2, y + 47, CARD_W - 6, 0xFF000000 | (m.sheikh() ? 0xFFD84A : MOB_RGB[m.type()]));
            stakeLine(gfx, font, m, x + CARD_W / 2, y + 61, 0.75f);   // ses coins / ses items
            fitC(gfx, font, Tr.t("worth %s", m.value()), x + CARD_W / 2, y + 72, CARD_W - 6, m.sheikh() ? 0xFFFFE070 : 0xFF8888AA);
        }
        fitC(gfx, font, msg.isEmpty() ? Tr.t("Pick a challenger. Stake 75-125% of theirs (items: 100%+)") : msg, screen.cx, screen.py + 222, 380,
                msg.isEmpty() ? 0xFF9999CC : 0xFFFFAA55);
    }

    /**
     * Draws the chosen mob and its terms on the left, then the stake grid, the totals and a status
     * line on the right. It returns early without a selected mob.
     */
    private void renderSetup(GuiGraphicsExtractor gfx, int mx, int my, float t) {
        Font font = mc.font;
        int px = screen.px, py = screen.py;
        if (selMob == null) return;
        int rgb = MOB_RGB[selMob.type()];

        // gauche : le mob défié + ses exigences
        GuiCompat.managed(gfx, () -> {
            RouletteScreen.drawGlow(gfx, px + 36, py + 44, 64, 64, rgb,
                    0.5f + 0.4f * Mth.sin(t * 0.15f));
            RouletteScreen.border(gfx, px + 36, py + 44, 64, 64, 2, 0xFF000000 | rgb);
        });
        if (!MobView.draw(gfx, selMob.type(), px + 36, py + 44, 64, 64, mx, my - 30, t, false, -1f))
            GuiCompat.blit(gfx, MOB_TEX[selMob.type()], px + 36, py + 44 + Math.round(Mth.sin(t * 0.07f) * 1.2f),
                    64, 64, 0, 0, 32, 32, 32, 32);
        if (selMob.sheikh()) crown(gfx, px + 68, py + 28, 40);
        fitC(gfx, font, (selMob.sheikh() ? Tr.t("Sheikh ") : "") + Tr.t(MOB_NAME[selMob.type()]), px + 68, py + 112, 132, 0xFF000000 | rgb);
        fitC(gfx, font, Tr.t("THEIR STAKE"), px + 68, py + 124, 132, 0xFF9999CC);
        stakeLine(gfx, font, selMob, px + 68, py + 140, 1.0f);
        fitC(gfx, font, Tr.t("worth %s", selMob.value()), px + 68, py + 153, 132, 0xFF9999CC);
        fitC(gfx, font, Tr.t("Allowed %s - %s", lo(), hi()), px + 68, py + 168, 132, 0xFF55FFAA);
        fitC(gfx, font, Tr.t("Win pays 75% of it"), px + 68, py + 181, 132, 0xFF777799);

        // haut droite : TA mise — 36 cellules, liseré blanc = ajoutée à la mise
        fit(gfx, font, Tr.t("YOUR STAKE: coins + items"), px + 156, py + 36, 212, 0xFF9999CC, false);
        int hover = invCellAt(mx, my);
        int gx = px + 156;
        GuiCompat.managed(gfx, () -> {
            // Cell fill shows empty, stakeable (red tint) or not stakeable (grey). A staked slot
            // gets a 2-pixel white border, which takes priority over the 1-pixel hover border.
            for (int cell = 0; cell < 36; cell++) {
                int slot = slotOf(cell);
                ItemStack st = stackAt(slot);
                int x = gx + (cell % COLS) * CELL, y = rowY(cell / COLS);
                boolean ok = !st.isEmpty() && ItemValues.canUpgrade(st.getItem());
                gfx.fill(x, y, x + CELL - 1, y + CELL - 1, st.isEmpty() ? 0x33000000 : ok ? 0x55DD3344 : 0x55555555);
                if (stakeItems.containsKey(slot)) RouletteScreen.border(gfx, x, y, CELL - 1, CELL - 1, 2, 0xFFFFFFFF);
                else if (cell == hover) RouletteScreen.border(gfx, x, y, CELL - 1, CELL - 1, 1, 0xFFFFE08A);
            }
        });
        // Items are drawn in a second loop, after the managed pass, so they cover the cell
        // backgrounds.
        for (int cell = 0; cell < 36; cell++) {
            int slot = slotOf(cell);
            ItemStack st = stackAt(slot);
            if (st.isEmpty()) continue;
            int x = gx + (cell % COLS) * CELL + 2, y = rowY(cell / COLS) + 2;
            gfx.item(st, x, y);
            Integer n = stakeItems.get(slot);
            if (n != null) gfx.text(font, "x" + n, x, y + 9, 0xFFFFDD44, true);
        }

        // sous la grille : coins, valeur des items, statut
        fit(gfx, font,
                Tr.t("Items %s/6  (%s)   Balance %s", stakeItems.size(), itemsValue(), ClientCoins.fmt(ClientCoins.get())),
                px + 156, py + 168, 228, GOLD, false);
        // Repeats the inRange checks in the same order, so the first failing rule names the
        // problem: empty stake, then balance, then too low, then too high.
        int mine = myValue();
        boolean ok = inRange(mine);
        String status;
        if (mine < 1) status = Tr.t("Pick coins and/or items");
        else if (coinAmt > ClientCoins.get()) status = Tr.t("Not enough coins");
        else if (mine * 4L < selMob.value() * (long) minQ(selMob))
            status = Tr.t("Too low: your %s, minimum %s", mine, lo());
        else if (mine * 4L > selMob.value() * 5L)
            status = Tr.t("Too high: your %s, maximum %s", mine, hi());
        else status = Tr.t("Your stake %s  OK", mine);
        fitC(gfx, font, status, px + 268, py + 192, 228, ok ? 0xFF55FF88 : 0xFFFF7777);
        if (waiting) fitC(gfx, font, Tr.t("Loading the revolver..."), px + 268, py + 206, 228, 0xFFFFDD55);
        if (!msg.isEmpty()) fitC(gfx, font, msg, px + 268, py + 220, 228, 0xFFFFAA55);
    }

    /**
     * The fight is drawn from fightTick plus partial tick. Each side gets a glow, a sprite, a hit
     * flash and a crosshair, then come the revolver, the captions, the odds bar and the bubble.
     */
    private void renderFight(GuiGraphicsExtractor gfx, float t, float pt) {
        Font font = mc.font;
        int px = screen.px, py = screen.py;
        float ft = fightTick + pt;
        int mobRgb = MOB_RGB[selMob == null ? 0 : selMob.type()];
        int lx = px + 60, rx = px + 276, py0 = py + 70;

        // In play this is the target of the next shot (the index is capped at 5). After the end it
        // is the target of the fatal shot.
        boolean aimMob = over ? targetIsMob(bullet) : targetIsMob(Math.min(shotsDone, 5));
        // The aim sound plays once per shot index, once the fight is within 5 ticks of the end of
        // the spin.
        if (!over && ft > SPIN_TICKS - 5 && lastAimShot != shotsDone) {
            lastAimShot = shotsDone;                     // déclic sec quand le canon se pose
            screen.sfx("duel_aim", 0.6f);
        }
        if (fightTick == 0) lastAimShot = -1;
        hitA = screen.smooth(hitA, over ? 1f : 0f, 9f);
        boolean hitMob = over && targetIsMob(bullet);

        /* les deux personnages */
        for (int side = 0; side < 2; side++) {
            // Side 0 is the player on the left and side 1 the mob on the right. The side aimed at
            // trembles more with each shot (0.6 + 0.4 * shotsDone pixels), and recoil shakes both
            // sides.
            int x = (side == 0 ? lx : rx) + (!over && ft > SPIN_TICKS - 5 && aimMob == (side == 1)
                    ? Math.round(Mth.sin(t * 2.3f + side) * (0.6f + shotsDone * 0.4f)) : 0)
                    + Math.round(recoil * 2f * Mth.sin(t * 5f));
            boolean isMob = side == 1;
            boolean aimed = !over && ft > SPIN_TICKS - 5 && aimMob == isMob;
            boolean hit = over && hitMob == isMob;
            boolean won = over && hitMob != isMob;
            int rgb = hit ? 0xFF2222 : won ? 0x55FF88 : (isMob ? mobRgb : 0x55AAFF);

            GuiCompat.managed(gfx, () -> {
                RouletteScreen.drawGlow(gfx, x, py0, 64, 64, rgb, 0.5f + 0.4f * Mth.sin(t * 0.2f));
                RouletteScreen.border(gfx, x, py0, 64, 64, 2, 0xFF000000 | rgb);
            });

            float lookX = x + 32, lookY = py0 + 14;
            // -1 tells the drawers there is no collapse. Otherwise it runs from 0 to 1 over
            // DEATH_TICKS.
            float fall = hit ? Mth.clamp((ft - overAt) / DEATH_TICKS, 0f, 1f) : -1f;
            if (hit && fall >= 1f && !poofed) {          // l'effondrement achevé : poof
                poofed = true;
                screen.deathPoof(x + 32, py0 + 44);
            }
            boolean drawn = isMob
                    ? MobView.draw(gfx, selMob.type(), x, py0, 64, 64, lookX, lookY, t, false, fall)
                    : MobView.drawPlayer(gfx, x, py0, 64, 64, lookX, lookY, t, false, fall);
            // The fallback sprite is skipped once the collapse is complete, so the loser vanishes
            // after the poof.
            if (!drawn && !(hit && fall >= 1f))
                GuiCompat.blit(gfx, isMob ? MOB_TEX[selMob.type()] : PLAYER_TEX, x,
                        py0 + Math.round(Mth.sin(t * 0.07f + side) * 1.2f), 64, 64, 0, 0, 32, 32, 32, 32);
            /* au-dessus (z 300), sinon le flash rouge est tracé sous le mob ! */
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, 0, 0, 300);
            // The red flash grows with hitA and fades out as the collapse completes.
            if (hit) gfx.fill(x, py0, x + 64, py0 + 64, ((int) (85f * hitA * (1f - Math.max(0f, fall))) << 24) | 0xFF0000);
            if (aimed) {
                /* mire de duel au clignotement net */
                int c = (((int) (t / 3f)) % 2 == 0) ? 0xFFFF3333 : 0xFFFF9999;
                gfx.fill(x - 4, py0 + 31, x + 68, py0 + 33, c);
                gfx.fill(x + 31, py0 - 4, x + 33, py0 + 68, c);
            }
            gfx.pose().popMatrix();
            gfx.centeredText(font, isMob ? Tr.t(MOB_NAME[selMob.type()]) : Tr.t("YOU"),
                    x + 32, py0 + 70, 0xFF000000 | (isMob ? mobRgb : 0x55AAFF));
        }

        // The laser is on exactly when a crosshair is shown: in play and past tick 25.
        drawRevolver(gfx, screen.cx, py + 100, ft, t, aimMob, lx + 32, rx + 32, py0 + 32, !over && ft > SPIN_TICKS - 5);

        // texte + juice de fin
        String top;
        int topCol = 0xFFFFDD55;
        if (over) {
            top = playerWins ? Tr.t("YOU WON!  +%s coins", reward) : Tr.t("YOU LOST...");
            topCol = playerWins ? 0xFF55FF88 : 0xFFFF5555;
        } else if (ft < SPIN_TICKS) top = Tr.t("Spinning the cylinder...");
        else top = Tr.t("Aiming at %s...   chamber %s/6", aimMob ? Tr.t(MOB_NAME[selMob.type()]) : Tr.t("YOU"), shotsDone + 1);
        // The bar shows 1 over the chambers left, in integer division: 16% before the first shot,
        // 50% after four, 100% after five. Its colour runs from green at 16 to red at 100.
        if (!over && ft >= SPIN_TICKS) {
            // chance que ce tir parte : 1 / chambres restantes
            int left = Math.max(1, 6 - shotsDone);
            int pct = 100 / left;
            int bw = 100, bx0 = screen.cx - bw / 2, byy = py + 148;
            gfx.fill(bx0 - 1, byy - 1, bx0 + bw + 1, byy + 5, 0xFF000000);
            gfx.fill(bx0, byy, bx0 + bw, byy + 4, 0xFF22222C);
            int col = RouletteScreen.lerp(0xFF44DD66, 0xFFFF2222, Mth.clamp((pct - 16) / 84f, 0f, 1f)); // menaçant avec le %
            gfx.fill(bx0, byy, bx0 + bw * pct / 100, byy + 4, col);
            fitC(gfx, font, Tr.t("Shot chance: %s%%", pct), screen.cx, byy + 7, 120, col);
        }
        /* dialogue au-dessus des têtes */
        if (bubbleT > 0 && !bubble.isEmpty() && selMob != null) {
            int bxc = bubbleSide == 0 ? lx + 32 : rx + 32;
            int w = Math.min(150, font.width(bubble) + 10);
            int bx1 = Mth.clamp(bxc - w / 2, px + 4, px + 396 - w);
            int by1 = py0 - 18;
            float ap = Mth.clamp((bubbleT - pt) / 8f, 0f, 1f);
            int a = (int) (230 * ap);
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, 0, 0, 320);
            gfx.fill(bx1, by1, bx1 + w, by1 + 13, (a << 24) | 0x15161F);
            RouletteScreen.border(gfx, bx1, by1, w, 13, 1, (a << 24) | (bubbleSide == 0 ? 0x55AAFF : mobRgb));
            gfx.fill(bxc - 2, by1 + 13, bxc + 2, by1 + 15, (a << 24) | 0x15161F);  // la pointe
            fitC(gfx, font, bubble, bx1 + w / 2, by1 + 3, w - 6, (Math.max(5, a) << 24) | 0xFFFFFF);
            gfx.pose().popMatrix();
        }
        // Shown only after a fight ends and only from two wins in a row.
        if (over && streak >= 2)
            fitC(gfx, font, Tr.t("WIN STREAK x%s", streak), screen.cx, py + 44, 200, 0xFFFF9A2E);
        fitC(gfx, font, top, screen.cx, py + 178, 380, topCol);
        // lastShotTick > 0 excludes the initial -999. The caption lasts 40 ticks after an empty
        // shot.
        if (lastShotTick > 0 && !lastBang && fightTick - lastShotTick < 40)
            fitC(gfx, font, Tr.t("*click*"), screen.cx, py + 192, 380, 0xFF8888AA);
        if (over) fitC(gfx, font, playerWins ? Tr.t("Their stake is yours (minus 25% fee)")
                : Tr.t("Your stake goes to %s", Tr.t(MOB_NAME[selMob.type()])), screen.cx, py + 192, 380, 0xFF9999CC);
    }

    /** Revolver : cylindre à 6 chambres, canon et laser qui suivent la cible. */
    private void drawRevolver(GuiGraphicsExtractor gfx, int cx, int cy, float ft, float t, boolean aimMob,
                              int playerX, int mobX, int faceY, boolean laser) {
        gunDir = screen.smooth(gunDir, aimMob ? 1f : -1f, 9f);
        // tremblement pendant la rotation du cylindre
        float spinShake = ft < SPIN_TICKS ? Mth.sin(t * 1.3f) * 1.2f : 0f;
        int dcx = Math.round(cx + spinShake);

        drawCylinder(gfx, dcx, cy, ft, t);

        /* rayon laser vers la cible */
        if (laser) {
            float pulse = 0.55f + 0.45f * Mth.sin(t * 0.5f);
            int col = ((int) (255 * pulse) << 24) | 0xFF4444;
            int dir = gunDir >= 0 ? 1 : -1;
            // The muzzle sits 34 to 38 pixels from the centre, nearer the cylinder while gunDir
            // passes through 0 during a swing.
            int base = dcx + dir * (int) (34 + 4 * Math.abs(gunDir));
            GuiCompat.managed(gfx, () -> {
                for (int i = 0; i < 6; i++) {
                    int x = base + dir * i;
                    gfx.fill(Math.min(x, x + dir), cy - 6 + i, Math.max(x, x + dir) + 1, cy + 7 - i, col);
                }
                int from = base + dir * 8;
                int to = dir > 0 ? mobX - 36 : playerX + 36;
                for (int x = Math.min(from, to); x < Math.max(from, to); x += 5)
                    gfx.fill(x, cy, x + 2, cy + 1, (col & 0xFFFFFF) | 0x88000000);
            });
        }
        if (lastBang && ft - lastShotTick < 6) {
            float fk = Mth.clamp(1f - (ft - lastShotTick) / 6f, 0f, 1f);
            int a = (int) (200 * fk);
            GuiCompat.managed(gfx, () -> RouletteScreen.drawGlow(gfx, dcx - 22, cy - 22, 44, 44, 0xFFEE88, 1.5f * fk));
            gfx.fill(dcx - 18, cy - 18, dcx + 18, cy + 18, ((a / 3) << 24) | 0xFFEE88);
        }
    }

    /** Le cylindre : 6 chambers en hexagone, rotation easé, chambers grillées. */
    private void drawCylinder(GuiGraphicsExtractor gfx, int cx, int cy, float ft, float t) {
        float spin = ft < SPIN_TICKS ? (1f - ft / SPIN_TICKS) * (1f - ft / SPIN_TICKS) * 12f : 0f;
        cylAng = screen.smooth(cylAng, Math.min(shotsDone, 6), 12f);
        // Snaps to rest on the very first frame so the previous fight's angle does not carry over
        // into the spin.
        if (shotsDone == 0 && ft < 1f) cylAng = 0f;
        // Recoil decays here, on every frame drawn, not in tick().
        recoil = screen.smooth(recoil, 0f, 10f);
        float ang0 = (float) (Math.PI / 3 * (cylAng + spin * 3));

        gfx.pose().pushMatrix();
        // Scales by 1.15 around (cx, cy) so the cylinder grows in place instead of drifting.
        GuiCompat.translate(gfx, cx, cy, 0);
        gfx.pose().scale(1.15f, 1.15f);
        GuiCompat.translate(gfx, -cx, -cy, 0);

        GuiCompat.managed(gfx, () -> {
            // A filled disc of radius 26, one row at a time. Rows with a half-width over 24 form
            // the dark rim.
            for (int dy = -26; dy <= 26; dy++) {          // corps : liseré sombre + fût
                int hw = (int) Math.sqrt(26 * 26 - dy * dy);
                gfx.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1, hw > 24 ? 0xFF111122 : 0xFF3A3F4F);
            }
            // Chamber 0 sits at the top (-pi/2), where the gold notch is, at radius 15. Chambers
            // below shotsDone are drawn as fired, and once the fight is over chamber bullet turns
            // red.
            for (int i = 0; i < 6; i++) {
                double a = ang0 + Math.PI * i / 3 - Math.PI / 2;
                int x = cx + (int) Math.round(Math.cos(a) * 15);
                int y = cy + (int) Math.round(Math.sin(a) * 15);
                boolean fired = i < shotsDone;
                gfx.fill(x - 4, y - 4, x + 5, y + 5, 0xFF000000);
                gfx.fill(x - 3, y - 3, x + 4, y + 4, fired ? ((over && i == bullet) ? 0xFFFF3333 : 0xFF666677) : 0xFF1A1A22);
            }
            gfx.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF777788); // axe
            gfx.fill(cx - 3, cy - 31, cx + 4, cy - 26, GOLD);     // cran de percussion, en haut
        });
        gfx.pose().popMatrix();
    }

}
