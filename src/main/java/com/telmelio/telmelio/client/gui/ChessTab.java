package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Chess;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Chess for staked coins and items (ChessServer, feature 12). Phase 0 is the lobby (board mobs, players searching,
 * invites), 1 the stake deal, 2 the game and 3 its result; the server owns the phase, and the state is read from
 * ClientExtra.get(12) in the order ChessServer.send writes it.
 */
final class ChessTab extends GuiTab {
    /**
     * SQ is the board square size; BX and BY are the board origin within the panel; CW and CH are
     * the size of a mob card.
     */
    private static final int SQ = 22, BX = 16, BY = 36, CW = 120, CH = 60;
    /**
     * Indexed by the absolute piece code 1 to 6. Positive codes are side 0, which is drawn white.
     */
    private static final String PIECES = " PNBRQK";
    /**
     * Indexed by the server's note code; 0 means no note, and codes outside the table are ignored.
     */
    private static final String[] NOTES = {"", "Your invite was declined", "The other player left",
            "The stake is not available any more", "That player is busy", "Invite sent", "You have a chess invite!",
            "Your coins are locked", "That mob has left"};
    /**
     * Indexed by the mob's mood code. Mood 12 shows only while the mob is on the move.
     */
    private static final String[] MOODS = {"", "Fancy a game of chess?", "That stake is too low for me.",
            "Deal! Ready when you are.", "Mine now!", "Hey, I needed that!", "Check!", "I win! Thanks for the stake.",
            "Well played...", "No draw. Play on!", "Fine, a draw.", "That is more than I can match.", "Hmm, let me think..."};
    /**
     * Indexed by the end status, clamped into the table before use.
     */
    private static final String[] ENDS = {"", "Checkmate", "Stalemate", "Fifty-move rule", "Threefold repetition",
            "Insufficient material", "Resignation", "Time", "Player left", "Draw agreed"};

    private record Mob(int type, boolean sheikh, int level, int coins, int value, int secs, List<ItemStack> stacks) {}

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();
    private final Mob[] mobs = new Mob[6];
    private final List<String> players = new ArrayList<>(), invites = new ArrayList<>(), moves = new ArrayList<>();
    /**
     * Insertion order keeps the offer spec in the order the stacks were clicked.
     */
    private final LinkedHashMap<Integer, Integer> stake = new LinkedHashMap<>();   // inventory slot -> count
    private final String[] names = {"", ""};
    private final int[] coins = new int[2], values = new int[2];
    private final boolean[] ready = new boolean[2];
    private final long[] clock = new long[2];
    @SuppressWarnings("unchecked")
    private final List<ItemStack>[] offers = new List[]{List.of(), List.of()};
    private Button main, alt;
    private FilteredEditBox coinBox;
    private Chess pos;
    private int[] legal = new int[0];
    /**
     * silent mutes the coin box responder while read() clears it, so the reset is not sent as a
     * new offer.
     */
    private boolean visible, searching, vsMob, sheikh, dirty, silent;
    private int phase, me, mobType, mobLevel, status, winner = -1, reward, mood, fee, lo, hi;
    private int lastFrom = -1, lastTo = -1, drawOffer = -1, total, sel = -1, promoTo = -1;
    /**
     * seen is the last ClientExtra version read, and -1 forces a read. poll counts ticks. debounce
     * is the ticks left before a changed stake is sent.
     */
    private int seen = -1, poll, debounce, noteTime;
    private long stateAt;
    private String note = "";

    ChessTab(RouletteScreen screen) { s = screen; }

    private static void send(int action, int a, int b, String text) {
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(12, action, a, b, text));
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        // The typed stake survives re-init, such as after a resize.
        String typed = coinBox == null ? "" : coinBox.getValue();
        int by = s.py + s.btnY();
        main = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28, Component.empty(), 0x22AA66, b -> pressMain());
        alt = new RouletteScreen.FancyButton(s.cx - 55, by, 110, 28, Component.empty(), 0x5577DD, b -> pressAlt());
        coinBox = new FilteredEditBox(mc.font, s.px + 56, s.py + 46, 90, 14, Component.literal(Tr.t("Stake")));
        coinBox.setMaxLength(9);
        // Digits only and at most 9 of them, so the value stays below 2^31-1 and parseInt in
        // offer() cannot overflow.
        coinBox.setFilter(v -> v.matches("\\d{0,9}"));
        coinBox.setValue(typed);
        coinBox.setResponder(v -> { if (!silent) changed(); });
        add.accept(main);
        add.accept(alt);
        add.accept(coinBox);
        update();
    }

    private void pressMain() {
        switch (phase) {
            // Action 1 with a=1 starts the search; a=0 stops it.
            case 0 -> send(1, searching ? 0 : 1, 0, "");
            case 1 -> {
                // A changed stake goes first, so the server readies this offer and not the last one.
                if (!ready[me] && dirty) offer();
                // Action 4 sets ready to a, toggling the current state.
                send(4, ready[me] ? 0 : 1, 0, "");
            }
            // Action 6 resigns. Action 9 in a finished game returns to the lobby.
            case 2 -> send(6, 0, 0, "");
            default -> send(9, 0, 0, "");
        }
    }

    /** Leave the deal, or offer a draw (accept it when the opponent offered first). */
    private void pressAlt() {
        // Action 8 accepts the opponent's draw offer; action 7 makes one.
        if (phase == 1) send(9, 0, 0, "");
        else if (phase == 2) send(drawOffer == (me ^ 1) ? 8 : 7, 0, 0, "");
    }

    private void changed() {
        dirty = true;
        // The stake is sent 6 ticks after the last change, so typing or scrolling does not send
        // one offer per step.
        debounce = 6;
    }

    /** Action 3: the coins typed and the staked stacks as "slot:count,...". */
    private void offer() {
        dirty = false;
        StringBuilder spec = new StringBuilder();
        stake.forEach((sl, n) -> spec.append(spec.length() > 0 ? "," : "").append(sl).append(':').append(n));
        // An empty box stakes 0 coins. The spec looks like "12:64,3:5", meaning slot 12 with 64
        // items and slot 3 with 5.
        send(3, coinBox.getValue().isEmpty() ? 0 : Integer.parseInt(coinBox.getValue()), 0, spec.toString());
    }

    private void update() {
        if (main == null) return;
        main.visible = visible;
        alt.visible = visible && (phase == 1 || phase == 2);
        coinBox.visible = visible && phase == 1;
        main.setMessage(Component.literal(Tr.t(switch (phase) {
            case 0 -> searching ? "STOP SEARCH" : "FIND PLAYER";
            case 1 -> ready[me] ? "NOT READY" : "READY";
            case 2 -> "RESIGN";
            default -> "LOBBY";
        })));
        // In the game the button reads ACCEPT DRAW only while the opponent, seat me^1, has an
        // offer open.
        alt.setMessage(Component.literal(Tr.t(phase == 1 ? "LEAVE" : drawOffer == (me ^ 1) ? "ACCEPT DRAW" : "OFFER DRAW")));
        // While this player's own draw offer is pending, the button is disabled so it cannot be
        // offered twice.
        alt.active = phase != 2 || drawOffer != me;
    }

    @Override
    void setVisible(boolean v) {
        // Leaving the tab stops the search and clears a finished game; a deal or game keeps the tab (busy).
        if (visible && !v) {
            if (coinBox != null) coinBox.setFocused(false);
            // A search left running would keep matching this player after the tab is gone.
            if (phase == 0 && searching) send(1, 0, 0, "");
            else if (phase == 3) send(9, 0, 0, "");
        }
        visible = v;
        update();
    }

    @Override
    void enter() {
        // seen = -1 makes the next tick read the stored state even if its version has not changed.
        // Action 0 asks the server for fresh state.
        seen = -1;
        sel = promoTo = -1;
        send(0, 0, 0, "");
    }

    @Override
    boolean busy() { return phase == 1 || phase == 2; }

    @Override
    void tick() {
        int v = ClientExtra.version(12);
        if (v != seen) {
            seen = v;
            ExtraStatePayload p = ClientExtra.get(12);
            if (p != null) read(p);
        }
        // State is requested every 20 ticks, so clocks and lobby timers resync about once a
        // second.
        if (++poll % 20 == 0) send(0, 0, 0, "");
        if (noteTime > 0) noteTime--;
        // The debounced offer is sent only in the deal phase. A change still pending when the
        // phase moves on is not sent.
        if (dirty && phase == 1 && --debounce <= 0) offer();
        update();
    }

    private static List<ItemStack> take(Iterator<ItemStack> it, int n) {
        List<ItemStack> l = new ArrayList<>();
        // next() throws when fewer stacks arrive than announced; read() catches the throw.
        for (int i = 0; i < n; i++) l.add(it.next());
        return l;
    }

    private void read(ExtraStatePayload p) {
        Iterator<Integer> in = p.ints().iterator();
        Iterator<String> tx = p.strs().iterator();
        Iterator<ItemStack> st = p.stacks().iterator();
        int old = phase, oldTotal = total;
        // A short or malformed payload throws. Fields read before the failure keep their new
        // values, the rest keep the old ones, and a note is shown.
        try {
            phase = in.next();
            searching = in.next() == 1;
            int n = in.next();
            if (n > 0 && n < NOTES.length) {
                note = Tr.t(NOTES[n]);
                noteTime = 100;
            }
            // Each of the 6 cards is a 0 for empty, or else type, sheikh flag, level, coins,
            // value, seconds left and a stack count. Java evaluates the arguments left to right,
            // so the next() calls follow the wire order.
            for (int i = 0; i < 6; i++)
                mobs[i] = in.next() == 0 ? null : new Mob(in.next(), in.next() == 1, in.next(), in.next(), in.next(),
                        in.next(), take(st, in.next()));
            int np = in.next(), ni = in.next();
            players.clear();
            invites.clear();
            for (int i = 0; i < np; i++) players.add(tx.next());
            for (int i = 0; i < ni; i++) invites.add(tx.next());
            if (phase > 0) {
                me = in.next();
                vsMob = in.next() == 1;
                mobType = in.next();
                sheikh = in.next() == 1;
                mobLevel = in.next();
                status = in.next();
                winner = in.next();
                reward = in.next();
                mood = in.next();
                // This value is read only to keep the remaining fields in step.
                in.next();                                   // mood sequence
                fee = in.next();
                lo = in.next();
                hi = in.next();
                for (int c = 0; c < 2; c++) {
                    coins[c] = in.next();
                    values[c] = in.next();
                    ready[c] = in.next() == 1;
                    // For each seat 0 and 1 in turn: coins, value, ready flag, then the count of
                    // offered stacks.
                    offers[c] = take(st, in.next());
                }
                names[0] = tx.next();
                names[1] = tx.next();
            }
            if (phase >= 2) {
                Chess c = new Chess();
                for (int i = 0; i < 64; i++) c.b[i] = in.next();
                c.side = in.next();
                c.castle = in.next();
                c.ep = in.next();
                c.half = in.next();
                pos = c;
                // Legal moves exist only in the game phase on this player's turn. An empty array
                // blocks both picking and moving.
                legal = phase == 2 && c.side == me ? c.legal() : new int[0];
                lastFrom = in.next();
                lastTo = in.next();
                clock[0] = in.next();
                clock[1] = in.next();
                drawOffer = in.next();
                total = in.next();
                moves.clear();
                // A count then that many strings. This may be only the tail of the game, since
                // total is the full half-move count.
                for (int i = in.next(); i > 0; i--) moves.add(tx.next());
            }
        } catch (RuntimeException e) {
            note = Tr.t("Waiting for server");
            noteTime = 60;
        }
        // stateAt is the base for the local countdown of mob cards and the running clock between
        // updates.
        stateAt = System.currentTimeMillis();
        // A new deal starts from an empty stake; a new position drops the piece picked on the old one.
        if (phase == 1 && old != 1) {
            stake.clear();
            dirty = false;
            silent = true;
            if (coinBox != null) coinBox.setValue("");
            silent = false;
        }
        if (phase != 2 || total != oldTotal) sel = promoTo = -1;
    }

    /* ─── Input ───────────────────────────────────────────────────────── */

    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= s.px + x && mx < s.px + x + w && my >= s.py + y && my < s.py + y + h;
    }

    private static int cardX(int i) { return 12 + (i % 2) * (CW + 4); }
    private static int cardY(int i) { return 34 + (i / 2) * (CH + 4); }

    /** Inventory grid of the deal: cells 0-26 are slots 9-35, cells 27-35 the hotbar; -1 outside. */
    private int slotAt(double mx, double my) {
        // The deal inventory is a 9 by 4 grid of 20 px cells at panel offset 16,66.
        double x = mx - s.px - 16, y = my - s.py - 66;
        if (x < 0 || x >= 180 || y < 0 || y >= 80) return -1;
        int cell = (int) (y / 20) * 9 + (int) (x / 20);
        // Cell 0 is slot 9 and cell 27 is slot 0, so the hotbar sits in the bottom row as in the
        // inventory.
        return cell < 27 ? cell + 9 : cell - 27;
    }

    /** Screen column/row to square: white sees rank 1 at the bottom, black sees rank 8 there. */
    private int sqAt(int c, int r) { return me == 0 ? (7 - r) * 8 + c : r * 8 + 7 - c; }

    private int square(double mx, double my) {
        // Math.floor instead of an int cast keeps points left of or above the board negative; a
        // cast would turn -0.5 into 0.
        int c = (int) Math.floor((mx - s.px - BX) / SQ), r = (int) Math.floor((my - s.py - BY) / SQ);
        return c < 0 || c > 7 || r < 0 || r > 7 ? -1 : sqAt(c, r);
    }

    private int legalMove(int from, int to) {
        for (int m : legal) if (Chess.from(m) == from && Chess.to(m) == to) return m;
        return -1;
    }

    @Override
    boolean click(double mx, double my) {
        if (phase == 0) {
            for (int i = 0; i < 6; i++)
                if (mobs[i] != null && in(mx, my, cardX(i), cardY(i), CW, CH)) {
                    // Action 2 challenges the mob on card b.
                    send(2, 0, i, "");
                    s.click(1.1f);
                    return true;
                }
            for (int i = 0; i < Math.min(7, players.size()); i++)
                if (in(mx, my, 262, 47 + i * 12, 126, 12)) { send(10, 0, 0, players.get(i)); return true; }
            for (int i = 0; i < Math.min(3, invites.size()); i++) {
                // Action 11 accepts and action 12 declines the invite from that name.
                if (in(mx, my, 262, 167 + i * 21, 60, 10)) { send(11, 0, 0, invites.get(i)); return true; }
                if (in(mx, my, 326, 167 + i * 21, 62, 10)) { send(12, 0, 0, invites.get(i)); return true; }
            }
        } else if (phase == 1 && mc.player != null) {
            int sl = slotAt(mx, my);
            if (sl < 0) return false;
            ItemStack st = mc.player.getInventory().getItem(sl);
            // Only items that ItemValues.canUpgrade accepts can be staked. Empty slots are
            // ignored.
            if (!st.isEmpty() && ItemValues.canUpgrade(st.getItem())) {
                // A click toggles the slot: staked stacks are removed, and new ones are added with
                // their full count while fewer than 6 are staked.
                if (stake.remove(sl) == null && stake.size() < 6) stake.put(sl, st.getCount());
                changed();
                s.setFocused(null);
                s.click(1.1f);
            }
            // Any click inside the grid is consumed, even when it changes nothing.
            return true;
        } else if (phase == 2 && pos != null) {
            if (promoTo >= 0) {
                // Action 5 sends from, to and the promotion letter. Any click closes the picker,
                // and only a click on a choice sends a move.
                for (int i = 0; i < 4; i++)
                    if (in(mx, my, BX + 44 + i * SQ, BY + 77, SQ, SQ)) send(5, sel, promoTo, "qrbn".substring(i, i + 1));
                sel = promoTo = -1;
                return true;
            }
            int q = square(mx, my);
            if (q < 0) return false;
            // Nonzero bits above the low 12 mark a promotion, so the picker opens first. A click
            // that is not a legal move selects one of this player's pieces (its sign matches the
            // side) or clears the selection.
            int m = legalMove(sel, q);
            if (m >= 0 && m >> 12 != 0) promoTo = q;                      // ask which piece first
            else if (m >= 0) {
                send(5, sel, q, "");
                sel = -1;
            } else sel = legal.length > 0 && pos.b[q] * (me == 0 ? 1 : -1) > 0 ? q : -1;
            s.click(1.1f);
            return true;
        }
        return false;
    }

    @Override
    boolean scroll(double mx, double my, double dy) {
        int sl = phase == 1 && mc.player != null ? slotAt(mx, my) : -1;
        // sl is -1 outside the deal, and an unstaked cell is not in the map, so both are ignored.
        if (!stake.containsKey(sl)) return false;
        int max = Math.max(1, mc.player.getInventory().getItem(sl).getCount());
        // The step is 10 with shift held, clamped to 1 up to the stack's current count. Example: 5
        // of 64 goes to 15.
        stake.put(sl, Math.max(1, Math.min(max, stake.get(sl) + (int) Math.signum(dy) * (GuiCompat.shift() ? 10 : 1))));
        changed();
        return true;
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        int sl = phase == 1 && mc.player != null ? slotAt(mx, my) : -1;
        ItemStack st = sl < 0 ? ItemStack.EMPTY : mc.player.getInventory().getItem(sl);
        return st.isEmpty() ? null : List.of(st.getHoverName(),
                Component.literal(Tr.t("Click: add / remove. Wheel: change amount")));
    }

    /* ─── Rendering ───────────────────────────────────────────────────── */

    private void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        g.fill(s.px + x, s.py + y, s.px + x + w, s.py + y + h, 0xAA14142C);
        RouletteScreen.border(g, s.px + x, s.py + y, w, h, 1, color);
    }

    private void label(GuiGraphicsExtractor g, String str, int x, int y, int w, int col) {
        fit(g, mc.font, str, s.px + x, s.py + y, w, col, false);
    }

    private void items(GuiGraphicsExtractor g, List<ItemStack> l, int x, int y) {
        for (int i = 0; i < l.size(); i++) {
            g.item(l.get(i), s.px + x + i * 18, s.py + y);
            g.itemDecorations(mc.font, l.get(i), s.px + x + i * 18, s.py + y);
        }
    }

    private static String mobName(boolean sheikh, int type, int level) {
        return (sheikh ? Tr.t("Sheikh ") : "") + Tr.t(DuelTab.MOB_NAME[type]) + " " + Tr.t("Lv%s", level);
    }

    private String seat(int c) { return vsMob && c != me ? mobName(sheikh, mobType, mobLevel) : names[c]; }

    private static String time(long ms) {
        // Minutes and zero-padded seconds: 125000 ms shows as 2:05.
        return String.format(Locale.ROOT, "%d:%02d", ms / 60_000, ms / 1000 % 60);
    }

    @Override
    void render(GuiGraphicsExtractor g, int mx, int my, float t, float pt) {
        if (phase == 0) renderLobby(g);
        else if (phase == 1) renderDeal(g);
        else if (pos != null) renderGame(g, mx, my);
        if (noteTime > 0) fitC(g, mc.font, note, s.cx, s.py + 226, 368, 0xFFFFAA66);
    }

    private void renderLobby(GuiGraphicsExtractor g) {
        // Whole seconds since the last state; mob timers count down locally from it and never show
        // below 0.
        long gone = (System.currentTimeMillis() - stateAt) / 1000;
        for (int i = 0; i < 6; i++) {
            Mob m = mobs[i];
            int x = cardX(i), y = cardY(i);
            box(g, x, y, CW, CH, m == null ? 0xFF333355 : 0xFF000000 | (m.sheikh ? 0xFFD84A : DuelTab.MOB_RGB[m.type]));
            if (m == null) {
                fitC(g, mc.font, Tr.t("waiting..."), s.px + x + CW / 2, s.py + y + 26, CW - 6, 0xFF555577);
                continue;
            }
            label(g, mobName(m.sheikh, m.type, m.level), x + 4, y + 4, CW - 8, m.sheikh ? 0xFFFFD84A : 0xFFFFFFFF);
            RouletteScreen.coinIcon(g, s.px + x + 4, s.py + y + 15, 9);
            label(g, ClientCoins.fmt(m.coins), x + 16, y + 16, CW - 20, 0xFFFFD84A);
            items(g, m.stacks, x + 4, y + 26);
            label(g, Tr.t("worth %s", ClientCoins.fmt(m.value)), x + 4, y + 47, 76, 0xFF8888AA);
            label(g, Math.max(0, m.secs - gone) + "s", x + CW - 26, y + 47, 24, 0xFF9999CC);
        }
        box(g, 258, 34, 130, 106, 0xFF5577AA);
        box(g, 258, 144, 130, 78, 0xFF8855AA);
        label(g, Tr.t("Players searching"), 262, 37, 122, 0xFFAAAAEE);
        for (int i = 0; i < Math.min(7, players.size()); i++)
            label(g, players.get(i) + "  >", 262, 49 + i * 12, 122, 0xFF88DDFF);
        if (players.isEmpty()) wrap(g, mc.font, Tr.t("No one is searching right now"), s.px + 262, s.py + 52, 122, 3, 0xFF9999BB, false);
        label(g, Tr.t("Invitations"), 262, 147, 122, 0xFFAAAAEE);
        for (int i = 0; i < Math.min(3, invites.size()); i++) {
            label(g, invites.get(i), 262, 158 + i * 21, 122, 0xFFFFDD88);
            label(g, Tr.t("ACCEPT"), 262, 168 + i * 21, 60, 0xFF55FF88);
            label(g, Tr.t("DECLINE"), 326, 168 + i * 21, 60, 0xFFFF7777);
        }
        if (noteTime <= 0) fitC(g, mc.font, searching ? Tr.t("Searching for a player... a mob may challenge you")
                : Tr.t("Pick a mob to play, or find a player"), s.cx, s.py + 226, 368, 0xFF9999CC);
    }

    private void renderDeal(GuiGraphicsExtractor g) {
        fitC(g, mc.font, vsMob ? Tr.t("%s plays for a stake of %s - %s", seat(me ^ 1), lo, hi)
                : Tr.t("Agree on the stake. Both players must be ready"), s.cx, s.py + 33, 368, 0xFFCCCCEE);
        label(g, Tr.t("Coins"), 16, 49, 38, 0xFFFFD84A);
        if (mc.player != null) for (int i = 0; i < 36; i++) {
            int sl = i < 27 ? i + 9 : i - 27, x = s.px + 16 + i % 9 * 20, y = s.py + 66 + i / 9 * 20;
            ItemStack st = mc.player.getInventory().getItem(sl);
            g.fill(x, y, x + 19, y + 19, stake.containsKey(sl) ? 0x9944AA66 : 0xFF25253B);
            g.item(st, x + 1, y + 1);
            g.itemDecorations(mc.font, st, x + 1, y + 1);
            if (stake.containsKey(sl)) g.text(mc.font, "x" + stake.get(sl), x, y + 11, 0xFFFFFF55, true);
        }
        wrap(g, mc.font, Tr.t("Click items to stake (6 stacks max), scroll for the count"),
                s.px + 16, s.py + 150, 180, 2, 0xFF9999BB, false);
        for (int k = 0; k < 2; k++) {
            int c = k == 0 ? me : me ^ 1, y = 46 + k * 74;
            box(g, 208, y, 180, 68, ready[c] ? 0xFF55CC88 : 0xFF555577);
            label(g, seat(c) + (ready[c] ? "  [" + Tr.t("READY") + "]" : ""), 212, y + 4, 172, 0xFFDDDDFF);
            label(g, Tr.t("Coins") + ": " + ClientCoins.fmt(coins[c]), 212, y + 16, 172, 0xFFFFD84A);
            items(g, offers[c], 212, y + 28);
            label(g, Tr.t("Total worth %s coins", ClientCoins.fmt(values[c])), 212, y + 56, 172, 0xFFAAAACC);
        }
        label(g, Tr.t("Fee on winnings: %s%%", fee), 16, 174, 180, 0xFFAAAAAA);
        if (vsMob && mood > 0 && mood < MOODS.length) label(g, "\"" + Tr.t(MOODS[mood]) + "\"", 16, 188, 180, 0xFFFFDD88);
    }

    private void renderGame(GuiGraphicsExtractor g, int mx, int my) {
        // Holds the code of the king of the side to move, so only that king is drawn red.
        int hover = square(mx, my), kingInCheck = pos.inCheck() ? pos.side == 0 ? 6 : -6 : 0;
        for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) {
            int q = sqAt(c, r), p = pos.b[q], x = s.px + BX + c * SQ, y = s.py + BY + r * SQ;
            // Square 0 is a1, where file plus rank is even, so a1 is dark.
            int col = ((q & 7) + (q >> 3)) % 2 == 0 ? 0xFF7A5A3C : 0xFFB8A07A;   // a1 is dark
            if (q == lastFrom || q == lastTo) col = RouletteScreen.lerp(col, 0xFFE8D84A, 0.45f);
            if (q == sel) col = 0xFF5FAF5F;
            if (p != 0 && p == kingInCheck) col = 0xFFD04848;
            g.fill(x, y, x + SQ, y + SQ, col);
            if (q == hover && phase == 2) RouletteScreen.border(g, x, y, SQ, SQ, 1, 0xFFFFFFFF);
            if (sel >= 0 && legalMove(sel, q) >= 0) g.fill(x + 9, y + 9, x + 13, y + 13, 0x99000000);
            if (p == 0) continue;
            g.pose().pushMatrix();
            GuiCompat.translate(g, x + 7, y + 5, 0);
            g.pose().scale(1.5f, 1.5f);
            // Side 0 pieces are white with a shadow; side 1 pieces are near black without one.
            g.text(mc.font, PIECES.substring(Math.abs(p), Math.abs(p) + 1), 0, 0, p > 0 ? 0xFFFFFFFF : 0xFF111111, p > 0);
            g.pose().popMatrix();
        }
        for (int i = 0; i < 8; i++) {
            // Files and ranks run the other way when this player is black, matching sqAt.
            g.text(mc.font, String.valueOf("abcdefgh".charAt(me == 0 ? i : 7 - i)), s.px + BX + i * SQ + 9, s.py + BY + 8 * SQ + 2, 0xFF9999BB, false);
            g.text(mc.font, String.valueOf(me == 0 ? 8 - i : i + 1), s.px + BX - 8, s.py + BY + i * SQ + 7, 0xFF9999BB, false);
        }
        if (promoTo >= 0) {
            box(g, BX + 42, BY + 63, 4 * SQ + 4, SQ + 16, 0xFFFFD84A);
            label(g, Tr.t("Promote to"), BX + 46, BY + 66, 4 * SQ - 4, 0xFFFFD84A);
            for (int i = 0; i < 4; i++) g.text(mc.font, "QRBN".substring(i, i + 1), s.px + BX + 52 + i * SQ, s.py + BY + 84, 0xFFFFFFFF, true);
        }
        // Right column: the opponent on top, the moves, this player at the bottom.
        long spent = phase == 2 ? System.currentTimeMillis() - stateAt : 0;
        for (int k = 0; k < 2; k++) {
            int c = k == 0 ? me ^ 1 : me, y = k == 0 ? 34 : 190;
            boolean turn = phase == 2 && pos.side == c;
            box(g, 206, y, 182, 16, turn ? 0xFFFFD84A : 0xFF555577);
            label(g, (c == 0 ? "\u25CB " : "\u25CF ") + seat(c), 210, y + 4, 140, 0xFFDDDDFF);
            // The side to move shows its clock minus the time since the last state, never below
            // 0:00.
            label(g, time(Math.max(0, clock[c] - (turn ? spent : 0))), 354, y + 4, 32, turn ? 0xFFFFD84A : 0xFFAAAAAA);
        }
        String head;
        int headCol = 0xFFFFD84A;
        if (phase == 3) {
            head = winner < 0 ? Tr.t("DRAW") : winner == me ? Tr.t("YOU WON!  +%s", ClientCoins.fmt(reward))
                    : Tr.t("YOU LOST  %s", ClientCoins.fmt(reward));
            headCol = winner < 0 ? 0xFFCCCCEE : winner == me ? 0xFF55FF88 : 0xFFFF6666;
            label(g, Tr.t(ENDS[Math.max(0, Math.min(ENDS.length - 1, status))]), 210, 64, 178, 0xFFAAAACC);
        } else head = pos.side == me ? Tr.t("Your move") : Tr.t("%s to move", seat(me ^ 1));
        label(g, head, 210, 54, 178, headCol);
        if (phase == 2 && drawOffer >= 0) label(g, Tr.t(drawOffer == me ? "Draw offered" : "They offer a draw"), 210, 64, 178, 0xFF88DDFF);
        // Mood 12 shows only in the game while the mob is the side to move.
        if (vsMob && mood > 0 && mood < MOODS.length && (mood != 12 || phase == 2 && pos.side != me))
            label(g, "\"" + Tr.t(MOODS[mood]) + "\"", 210, 176, 178, 0xFFFFDD88);
        List<String> lines = new ArrayList<>();
        // first is the half-move index of the first listed move. Example: total 25 with 9 listed
        // gives 16, white's move 9, so "9. ".
        int first = total - moves.size();
        for (int i = 0; i < moves.size(); i++) {
            int m = first + i;
            // If the list starts on a black move, its line opens with "n... "; otherwise a black
            // move joins the line of the white move before it.
            if (m % 2 == 0 || lines.isEmpty()) lines.add((m / 2 + 1) + (m % 2 == 0 ? ". " : "... ") + moves.get(i));
            else lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "  " + moves.get(i));
        }
        // Only the last 9 lines fit in the column.
        for (int i = Math.max(0, lines.size() - 9), y = 76; i < lines.size(); i++, y += 11)
            label(g, lines.get(i), 214, y, 170, 0xFFCCCCDD);
    }
}
