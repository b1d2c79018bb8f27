/*
 * Client-side casino card tab that shows a lobby for picking 21, poker or durak with a stake, then
 * the live table and a result overlay, all driven by state the server sends. Each tick while
 * shown, sync() re-reads the cached state from ClientExtra under the FEATURE key through read(),
 * then toggles lobby widgets and rebuilds the five action slots for the active game. Every press
 * becomes an ExtraActionPayload carrying FEATURE, an action code, an argument and, for lobby
 * actions, the stake text. The server answers with a new state, and render() draws from the fields
 * read() filled. init() must run before sync() does anything, because sync() bails out while the
 * action buttons are still null.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * «Карты» в казино: лобби (правила, ставка, поиск игрока или игра с мобом) и сам стол —
 * 21, покер или дурак. Состояние приходит с сервера и опрашивается раз в 20 тиков.
 *
 * Клик по своей карте уходит на сервер сразу, итог приходит новым состоянием.
 */
final class CardsTab extends GuiTab {
    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Set by setVisible; hidden tabs neither poll nor show any widget, since every visibility flag
     * in sync() is ANDed with it.
     */
    private boolean shown;
    /**
     * Tick counter for polling; only its value modulo 20 matters.
     */
    private int poll;

    // --- выбор игры (лобби) ---
    private static final String[] GAMES = {"21 (Ochko)", "Poker", "Durak"};
    /**
     * Lobby selection index into GAMES and the rules array; read() overwrites it with the server's
     * game while a search is running.
     */
    private int game;

    // --- постоянные виджеты лобби ---
    private FilteredEditBox stakeBox;
    private RouletteScreen.FancyButton[] gameBtn = new RouletteScreen.FancyButton[3];
    private RouletteScreen.FancyButton searchBtn;
    private RouletteScreen.FancyButton mobBtn;
    /** Все постоянные виджеты лобби — для скрытия на время стола. */
    private final List<AbstractWidget> lobbyW = new ArrayList<>();

    // --- считанное состояние ---
    private int phase;       // 0 lobby / 1 game / 2 result
    /**
     * Only the value 1 is treated as searching for labels, lobby text and copying the game; any
     * non-zero value still skips stake validation and locks the lobby controls.
     */
    private int searching;   // 0 нет / 1 ищем
    private int sGame;       // активная игра (0 21, 1 покер, 2 дурак)
    private int searchSecs;
    /**
     * me, turn, winner and mob are seat indices 0 or 1, so 1 - me is the opponent; a negative
     * winner is shown as a draw.
     */
    private int me, turn, secs, winner, mob;
    /**
     * Seat names indexed by seat; the mob's seat name is passed through Tr.t in nm().
     */
    private String[] names = {"", ""};
    private String stake = "0", net = "0", result = "";

    // --- руки сторон ---
    private final List<List<Integer>> hands = List.of(new ArrayList<>(), new ArrayList<>());

    // --- 21 ---
    private int banker, canHit, canStand;

    // --- покер ---
    private int dealer, street, canRaise;
    /**
     * -1 means no combo to show; otherwise an index into COMBO.
     */
    private int comboMe = -1, comboOp = -1;
    private final List<Integer> board = new ArrayList<>();
    /**
     * Poker money values stay as server strings and are parsed with num() only for display, so a
     * malformed value shows as 0.
     */
    private String stMe = "0", stOp = "0", betMe = "0", betOp = "0", pot = "0", toCall = "0";
    private static final String[] COMBO = {"High card", "Pair", "Two pair", "Three of a kind",
            "Straight", "Flush", "Full house", "Four of a kind", "Straight flush", "Royal flush"};
    /**
     * Indexed by card & 3; indices 1 and 2 are drawn red.
     */
    private static final String[] SUIT = {"♠", "♥", "♦", "♣"};

    // --- дурак ---
    private int trumpCard = -1, deckN, attacker, oppN, limit;
    /**
     * Durak table as attack/defence pairs; a negative second element means the attack is not yet
     * beaten.
     */
    private final List<int[]> table = new ArrayList<>();

    /**
     * FEATURE keys both the cached state and every outgoing payload; X and Y offset the tab from
     * the screen origin, W is its width and CW by CH is one card's pixel size.
     */
    private static final int FEATURE = 15, X = 16, Y = 40, W = 368, CW = 22, CH = 30;

    // --- действия (5 слотов; пересобираются под игру) ---
    private final RouletteScreen.FancyButton[] act = new RouletteScreen.FancyButton[5];
    /**
     * Action code sent by each slot; 0 means the slot is empty and pressAct ignores it.
     */
    private final int[] actCode = new int[5];
    private final int[] actArg = new int[5];

    // --- оверлей результата (внутри таба, без доп. экрана) ---
    private RouletteScreen.FancyButton backBtn;

    /**
     * The screen supplies the origin (px, py), sounds and focus handling that the whole tab relies
     * on.
     */
    CardsTab(RouletteScreen screen) {
        this.screen = screen;
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        lobbyW.clear();
        // x0/y0 is the tab origin that every widget and drawing position below is offset from.
        int x0 = screen.px + X, y0 = screen.py + Y;

        // выбор игры (3 вкладки) — под заголовком страницы, по всей ширине,
        // чтобы описание ниже было на полную ширину.
        for (int i = 0; i < 3; i++) {
            // Copy of the loop index so each lambda captures its own game number.
            final int g = i;
            // Buttons sit 121 px apart but are 117 px wide, leaving a 4 px gap: i = 2 starts at x0
            // + 246.
            gameBtn[i] = new RouletteScreen.FancyButton(x0 + 4 + i * 121, y0 + 4, 124 - 7, 18,
                    Component.literal(Tr.t(GAMES[i])), 0x3D8F5A, b -> { game = g; screen.click(1.2f); });
            lobbyW.add(gameBtn[i]);
        }

        // ставка — слева внизу.
        stakeBox = new FilteredEditBox(mc.font, x0 + 8, y0 + 122, 112, 16, Component.literal(Tr.t("Stake")));
        stakeBox.setMaxLength(16);
        // Digits only, at most 16 of them, so any accepted non-empty value fits in a long; the
        // empty string still passes the filter and is rejected later in send().
        stakeBox.setFilter(t -> t.matches("\\d{0,16}"));
        stakeBox.setValue("1000");
        stakeBox.setHint(Component.literal(Tr.t("Stake")));

        // «найти игрока» и «сесть с мобом» — справа от ставки.
        searchBtn = new RouletteScreen.FancyButton(x0 + 126, y0 + 121, 116, 18, Component.literal(Tr.t("FIND PLAYER")),
                0x5577DD, b -> send(1, game));
        mobBtn = new RouletteScreen.FancyButton(x0 + 248, y0 + 121, 116, 18, Component.literal(Tr.t("PLAY A MOB")),
                0xD09A20, b -> send(2, game));
        searchBtn.card();
        mobBtn.card();
        // The game buttons were added to lobbyW in the loop above, so this list now holds every
        // lobby widget that sync() shows or hides together.
        Collections.addAll(lobbyW, stakeBox, searchBtn, mobBtn);
        for (AbstractWidget w : lobbyW) add.accept(w);

        // кнопки действий (раскладываются под игру в sync())
        for (int i = 0; i < 5; i++) {
            final int k = i;
            // Slot i starts at x0 + 2 + 73·i and is 70 px wide, so slot 4 ends at x0 + 364, inside
            // W.
            act[i] = new RouletteScreen.FancyButton(x0 + 2 + i * (CW + 51), y0 + 154, CW + 48, 18,
                    Component.literal(""), 0x22AA66, b -> pressAct(k));
            add.accept(act[i]);
        }
        // Action 12 carries no stake or argument; the button is shown only in phase 2 by sync().
        backBtn = new RouletteScreen.FancyButton(x0 + W / 2 - 70, y0 + 154, 140, 18, Component.literal(Tr.t("BACK TO LOBBY")),
                0x8899BB, b -> { ClientPacketDistributor.sendToServer(
                        new ExtraActionPayload(FEATURE, 12, 0, 0, "")); screen.click(1f); });
        add.accept(backBtn);

        // Applies whatever state is already cached so the first frame shows the right widgets.
        sync();
    }

    /** Действие: 1=искать, 2=против моба. Ставку шлём всегда. */
    private void send(int action, int g) {
        // The stake text is sent as typed even for the cancel case, where it is not checked.
        String s = stakeBox.getValue().trim();
        if (action == 1 && searching != 0) {
            // Кнопка в режиме «отмена поиска» — ставку не валидируем.
        } else {
            // An empty box makes parseLong throw, which plays the error sound and sends nothing; a
            // stake above the client's known coins is refused the same way, e.g. 1500 with 1000
            // coins.
            try {
                long v = Long.parseLong(s);
                if (v > ClientCoins.get()) { screen.sfx("ui_error", 0.7f, 1.0f); return; }
            } catch (Exception e) { screen.sfx("ui_error", 0.6f, 1.0f); return; }
        }
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(FEATURE, action, g, 0, s));
        screen.sfx("ui_pop", 0.7f, 0.9f);
    }

    /** Нажата кнопка действия — шлём её код за столом. */
    private void pressAct(int k) {
        // Hidden or unassigned slots have code 0, so a stray press does nothing.
        if (actCode[k] <= 0) return;
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(FEATURE, actCode[k], actArg[k], 0, ""));
        screen.click(1.1f);
    }

    /**
     * Syncing right away hides or shows the widgets in the same frame the tab switches.
     */
    @Override void setVisible(boolean v) { shown = v; sync(); }
    /**
     * Action 0 is the same state request that tick() repeats; sending it on entry avoids waiting
     * up to 20 ticks for the first state.
     */
    @Override void enter() { ClientPacketDistributor.sendToServer(new ExtraActionPayload(FEATURE, 0, 0, 0, "")); }
    @Override void tick() {
        if (!shown) return;
        // Requests fresh state once every 20 ticks, while sync() below runs every tick against the
        // cached copy.
        if (++poll % 20 == 0) ClientPacketDistributor.sendToServer(new ExtraActionPayload(FEATURE, 0, 0, 0, ""));
        sync();
    }

    /**
     * Parses the flat int and string lists in a fixed order that must match the server: four
     * header ints, then for phase 1 or 2 five seat ints and five strings, then a per-game block.
     */
    private void read() {
        ExtraStatePayload st = ClientExtra.get(FEATURE);
        // Defaults to the lobby so a missing state shows the lobby instead of stale table data.
        phase = 0; searching = 0;
        if (st == null) return;
        List<Integer> ints = st.ints(); List<String> strs = st.strs();
        try {
            int i = 0;
            phase = ints.get(i++); searching = ints.get(i++); sGame = ints.get(i++); searchSecs = ints.get(i++);
            // While searching the lobby tab follows the server's game, so the highlighted tab
            // matches what is being searched.
            if (searching == 1) game = sGame; // поисковый выбор всегда следует за активной игрой
            if (phase == 0) return;
            me = ints.get(i++); turn = ints.get(i++); secs = ints.get(i++); winner = ints.get(i++); mob = ints.get(i++);
            names = new String[]{strs.get(0), strs.get(1)};
            stake = strs.get(2); net = strs.get(3); result = strs.get(4);
            // Hands are cleared and refilled on each read, so a card list never grows across
            // polls.
            for (List<Integer> h : hands) h.clear();
            if (sGame == 0) {
                banker = ints.get(i++);
                // 21 sends both seats' hands as count-then-cards blocks, indexed by seat;
                // face-down cards arrive negative.
                for (int s = 0; s < 2; s++) { int nh = ints.get(i++); for (int j = 0; j < nh; j++) hands.get(s).add(ints.get(i++)); }
                canHit = ints.get(i++); canStand = ints.get(i++);
            } else if (sGame == 1) {
                dealer = ints.get(i++); street = ints.get(i++); board.clear();
                int nb = ints.get(i++); for (int j = 0; j < nb; j++) board.add(ints.get(i++));
                // Poker sends own cards into hands[0] and the opponent's into hands[1], regardless
                // of seat number.
                nb = ints.get(i++); for (int j = 0; j < nb; j++) hands.get(0).add(ints.get(i++));
                nb = ints.get(i++); for (int j = 0; j < nb; j++) hands.get(1).add(ints.get(i++));
                canRaise = ints.get(i++); comboMe = ints.get(i++); comboOp = ints.get(i++);
                // Poker strings continue after the five shared ones at index 5.
                stMe = strs.get(5); stOp = strs.get(6); betMe = strs.get(7); betOp = strs.get(8); pot = strs.get(9); toCall = strs.get(10);
            } else { // дурак
                trumpCard = ints.get(i++); deckN = ints.get(i++); attacker = ints.get(i++);
                // Durak sends only the own hand into hands[0]; the opponent is just a count in
                // oppN.
                int nm = ints.get(i++); for (int j = 0; j < nm; j++) hands.get(0).add(ints.get(i++));
                oppN = ints.get(i++); table.clear(); int np = ints.get(i++);
                // The array initializer evaluates left to right, so the attack card is read before
                // its defence card.
                for (int j = 0; j < np; j++) table.add(new int[]{ints.get(i++), ints.get(i++)});
                limit = ints.get(i++);
            }
        } catch (RuntimeException e) { phase = 0; }
    }

    /** Настраивает слот действия: подпись, код и аргумент; код 0 — слот скрыт. */
    private void setAct(int k, String label, int code, int arg, int rgb) {
        // Visible only on a shown tab, in phase 1, with a real code, so the initial reset in
        // sync() hides every slot.
        act[k].visible = shown && phase == 1 && code > 0;
        act[k].setMessage(Component.literal(label));
        actCode[k] = code; actArg[k] = arg;
    }

    /** Построить кнопки действий по активной игре (фаза 1) или прячем всё. */
    private void sync() {
        // Before init() the buttons do not exist yet.
        if (act[0] == null) return;
        read();
        // лобби-виджеты — только когда стола/итога нет.
        boolean lobby = shown && phase == 0;
        for (AbstractWidget w : lobbyW) w.visible = lobby;
        // если лобби скрыто, пока фокус был в поле ставки — убираем фокус,
        // чтобы скрытое поле не принимало ввод.
        if (!lobby && stakeBox != null && screen.getFocused() == stakeBox) screen.focusWidget(null);
        // The selected game's button is disabled as the marker, and all three lock during a
        // search.
        for (int i = 0; i < 3; i++) gameBtn[i].active = searching == 0 && game != i;
        searchBtn.setMessage(Component.literal(Tr.t(searching == 1 ? "CANCEL SEARCH" : "FIND PLAYER")));
        mobBtn.active = searching == 0;
        stakeBox.setEditable(searching == 0);
        backBtn.visible = shown && phase == 2;
        // Resets every slot first so a game using fewer slots leaves none of the previous game's
        // buttons behind.
        for (int k = 0; k < 5; k++) setAct(k, "", 0, 0, 0);
        if (phase != 1) return;
        boolean isMyTurn = turn == me;
        if (sGame == 0) { // 21.
            setAct(0, Tr.t("HIT"), 3, 0, 0); setAct(1, Tr.t("STAND"), 4, 0, 0);
            // Hit and Stand are enabled purely by server flags, not by whose turn it is.
            act[0].active = canHit == 1; act[1].active = canStand == 1;
        } else if (sGame == 1) { // покер.
            long callNeed = num(toCall);
            setAct(0, Tr.t("FOLD"), 5, 0, 0);
            // A zero amount to call shows CHECK; otherwise e.g. toCall "200" shows "CALL" plus
            // compact(200), and code 6 is sent either way.
            setAct(1, callNeed == 0 ? Tr.t("CHECK") : Tr.t("CALL") + " " + RouletteScreen.compact(callNeed), 6, 0, 0);
            // RAISE and POT share code 7 and differ only by argument 1 or 2.
            setAct(2, Tr.t("RAISE"), 7, 1, 0);
            setAct(3, Tr.t("POT"), 7, 2, 0);
            setAct(4, Tr.t("ALL-IN"), 8, 0, 0);
            // Fold and call need only my turn; raise, pot and all-in also need canRaise == 1.
            for (int k = 0; k < 5; k++) act[k].active = isMyTurn && (k < 2 || canRaise == 1);
        } else { // дурак — «взять/бито»; карты кидаются кликом по руке.
            boolean att = attacker == me;
            // Uncovered means the newest pair has no defence card yet.
            boolean unc = !table.isEmpty() && table.get(table.size() - 1)[1] < 0;
            setAct(0, Tr.t("TAKE"), 10, 0, 0);
            setAct(1, Tr.t("DONE (BITO)"), 11, 0, 0);
            // Take is for the defender facing an unbeaten card; Done is for the attacker once the
            // table is non-empty and fully beaten.
            act[0].active = isMyTurn && !att && unc;
            act[1].active = isMyTurn && att && !table.isEmpty() && !unc;
        }
    }

    /**
     * Any unparsable or empty string counts as 0, so display code never throws.
     */
    private static long num(String s) { try { return Long.parseLong(s); } catch (Exception e) { return 0; } }

    // ---------------- рендер ----------------

    private String nm(int side) { String n = names[side]; return side == mob ? Tr.t(n) : n; }
    /**
     * Ranks 11 to 14 get letters, and the rest print as numbers.
     */
    private static String rankName(int r) { return switch (r) { case 11 -> "J"; case 12 -> "Q"; case 13 -> "K"; case 14 -> "A"; default -> Integer.toString(r); }; }

    /** Рисует карту: тёмная рамка, светлый фон, ранг и масть цветом масти; card < 0 — рубашка. */
    private void card(GuiGraphicsExtractor g, int x, int y, int card, boolean raised) {
        Font f = mc.font;
        // A raised card is drawn 4 px higher, matching the y - 4 hit area in myCardAt.
        if (raised) y -= 4;
        // Внешняя рамка (1px), подсвеченная у приподнятой карты.
        g.fill(x - 1, y - 1, x + CW + 1, y + CH + 1, raised ? 0xFFFFE070 : 0xFF101010);
        if (card < 0) {
            // Рубашка: градиент + светлые полосы.
            g.fillGradient(x, y, x + CW, y + CH, 0xFF8A2030, 0xFF4A1018);
            // Stripes every 5 px from 3 to CH - 3: at y offsets 3, 8, 13, 18, 23.
            for (int k = 3; k < CH - 2; k += 5) g.fill(x + 3, y + k, x + CW - 3, y + k + 1, 0x40FFFFFF);
            return;
        }
        int rank = card >> 2, s = card & 3;
        // Масть и ранг — цветом текста (красный/чёрный) на светлом фоне.
        int suitColor = (s == 1 || s == 2) ? 0xFFD02030 : 0xFF151515;   // черви/бубны — красный
        g.fill(x, y, x + CW, y + CH, 0xFFF4F0E6);                  // светлый фон
        g.text(f, rankName(rank), x + 2, y + 2, suitColor, false);      // ранг сверху слева
        g.centeredText(f, SUIT[s], x + CW / 2, y + CH / 2 - 2, suitColor);  // масть по центру
        g.text(f, SUIT[s], x + CW - 8, y + CH - 9, suitColor, false);   // масть снизу справа
    }

    /** Сдвиг карт в строке при тесной руке, чтобы уложить в ширину. */
    private int spacing(int n, int avail) {
        // Spacing for a row of n cards fitting avail px, clamped between 8 and CW + 4: with avail
        // 348, 6 cards get 26, 20 cards get 326/19 = 17, and 50 cards get 8 even if the row
        // overflows.
        if (n <= 1) return CW + 4;
        return Math.max(8, Math.min(CW + 4, (avail - CW) / (n - 1)));
    }

    /** Рисует ряд карт по центру; карта с индексом hoverIdx приподнята. */
    private void row(GuiGraphicsExtractor g, List<Integer> cards, int cx, int y, int avail, int hoverIdx) {
        int n = cards.size(), sp = spacing(n, avail);
        // Total row width is (n - 1)·sp + CW, halved to centre on cx; an empty row draws nothing.
        int total = (n - 1) * sp + CW, x = cx - total / 2;
        for (int i = 0; i < n; i++) card(g, x + i * sp, y, cards.get(i), i == hoverIdx);
    }

    /** Индекс моей карты под курсором в дурацкой руке (для клика-атаки/подкидывания), иначе -1. */
    private int myCardAt(double mx, double my) {
        // Only durak hands are clickable, so this returns -1 in every other case and click()
        // ignores the press.
        if (phase != 1 || sGame != 2) return -1;
        List<Integer> hand = hands.get(0); int n = hand.size();
        // Must reproduce exactly the geometry render() uses for my row (y0 + 116, W - 20, centred)
        // or clicks would hit the wrong card.
        int sp = spacing(n, W - 20), y = screen.py + Y + 116, cx = screen.px + X + W / 2;
        int x = cx - ((n - 1) * sp + CW) / 2;
        // Scans right to left because later cards are drawn over earlier ones, so the visible top
        // card wins where they overlap.
        for (int i = n - 1; i >= 0; i--) { // сверху — правая
            int lx = x + i * sp;
            if (mx >= lx && mx < lx + CW && my >= y - 4 && my < y + CH) return i;
        }
        return -1;
    }

    @Override
    void render(GuiGraphicsExtractor g, int mx, int my, float ticks, float pt) {
        Font f = mc.font;
        int x0 = screen.px + X, y0 = screen.py + Y, cx = x0 + W / 2;
        // область вкладки — в лобби ниже кнопок выбора игры.
        g.fillGradient(x0, y0 + (phase == 0 ? 26 : 0), x0 + W, y0 + 178, 0xFF0F3A22, 0xFF082414);
        if (phase == 0) { renderLobby(g, f, x0, y0, cx, ticks); return; }

        // --- оппонент ---
        int op = 1 - me; String role = "";
        // Role text depends on the game: banker or player in 21, dealer only in poker, attacker or
        // defender in durak.
        if (sGame == 0) role = op == banker ? Tr.t("banker") : Tr.t("player");
        else if (sGame == 1) role = op == dealer ? Tr.t("dealer") : "";
        else role = op == attacker ? Tr.t("attacks") : Tr.t("defends");
        // ник оппонента — на всю ширину вкладки (длинные ужимаются в масштабе).
        fit(g, f, nm(op) + (role.isEmpty()?"":" · "+role) + (turn == op ? "  ◀" : ""),
                x0 + 6, y0 + 3, W - 12, turn==op ? 0xFFFFE070 : 0xFFCCCCCC, true);
        List<Integer> backs;
        // Durak knows only the opponent's card count, so it builds a row of backs (-1); poker's
        // opponent is always hands[1], while 21 indexes by seat.
        if (sGame == 2) { backs = new ArrayList<>(); for (int i = 0; i < oppN; i++) backs.add(-1); row(g, backs, cx, y0 + 14, W - 20, -1); }
        else row(g, hands.get(sGame == 1 ? 1 : op), cx, y0 + 14, W - 20, -1);

        // --- центр стола ---
        if (sGame == 0) {
            g.centeredText(f, Tr.t("Stake: %s", RouletteScreen.compact(num(stake))), cx, y0 + 62, 0xFFFFD84A);
            int opScore = 0;
            boolean opShown = true;
            // The opponent's score is shown only when none of their cards is face down, so a
            // hidden total is never revealed.
            for (int c : hands.get(op)) if (c < 0) opShown = false;
            if (opShown) opScore = score21(hands.get(op));
            if (opShown && !hands.get(op).isEmpty())
                g.centeredText(f, Tr.t("Opponent: %s pts", opScore), cx, y0 + 76, 0xFFBBBBBB);
            g.centeredText(f, Tr.t("J=2 Q=3 K=4 A=11/1 · two aces = golden point"), cx, y0 + 92, 0xFF88AA88);
        } else if (sGame == 1) {
            // доска — 5 слотов.
            List<Integer> bd = new ArrayList<>(board); while (bd.size() < 5) bd.add(-2);
            int bx = cx - (5 * (CW + 4) - 4) / 2;
            for (int i = 0; i < 5; i++) {
                if (bd.get(i) == -2) g.fill(bx + i * (CW + 4), y0 + 58, bx + i * (CW + 4) + CW, y0 + 58 + CH, 0x30FFFFFF);
                else card(g, bx + i * (CW + 4), y0 + 58, bd.get(i), false);
            }
            g.text(f, Tr.t("Pot: %s", RouletteScreen.compact(num(pot))), x0 + 8, y0 + 62, 0xFFFFD84A, true);
            g.text(f, Tr.t("Bet: %s", RouletteScreen.compact(num(betOp))), x0 + 8, y0 + 74, 0xFFBBBBBB, true);
            String so = Tr.t("Stack: %s", RouletteScreen.compact(num(stOp)));
            g.text(f, so, x0 + W - 8 - f.width(so), y0 + 62, 0xFFBBBBBB, true);
            if (comboOp >= 0) { String co = Tr.t(COMBO[comboOp]); g.text(f, co, x0 + W - 8 - f.width(co), y0 + 74, 0xFFFFAA66, true); }
        } else {
            // дурак — козырь + колода слева, поле в центре.
            if (deckN > 0) { card(g, x0 + 8, y0 + 60, trumpCard, false); if (deckN > 1) card(g, x0 + 18, y0 + 56, -1, false); }
            g.text(f, Tr.t("Deck: %s", deckN), x0 + 6, y0 + 94, 0xFFCCCCCC, true);
            if (trumpCard >= 0) g.text(f, Tr.t("Trump") + " " + SUIT[trumpCard & 3], x0 + 6, y0 + 104,
                    (trumpCard & 3) == 1 || (trumpCard & 3) == 2 ? 0xFFFF6677 : 0xFFFFFFFF, true);
            // Pairs go 46 px apart from x0 + 60, with the defence card offset 8 px right and down
            // over its attack card.
            int np = table.size(), step = 46;
            int tx = x0 + 60;
            for (int i = 0; i < np; i++) {
                int[] pr = table.get(i); int px = tx + i * step;
                card(g, px, y0 + 56, pr[0], false);
                if (pr[1] >= 0) card(g, px + 8, y0 + 64, pr[1], false);
            }
            if (np > 0) g.text(f, np + "/" + limit, x0 + W - 30, y0 + 56, 0xFF99BB99, false);
        }

        // --- ты ---
        List<Integer> mine = hands.get(sGame == 1 ? 0 : sGame == 2 ? 0 : me);
        String you = Tr.t("You");
        if (sGame == 0) you += " · " + (me==banker?Tr.t("banker"):Tr.t("player")) + " · " + Tr.t("%s pts", score21(mine));
        else if (sGame == 1) you += " · " + Tr.t("Stack: %s", RouletteScreen.compact(num(stMe))) + " · " + Tr.t("Bet: %s", RouletteScreen.compact(num(betMe))) + (comboMe>=0 ? " · "+Tr.t(COMBO[comboMe]) : "");
        else you += " · " + (me==attacker ? Tr.t("attacks") : Tr.t("defends"));
        fit(g, f, you, x0 + 6, y0 + 104, W - 12, turn==me ? 0xFFFFE070 : 0xFFDDDDDD, true);
        // Passing the hovered index raises the card under the cursor; outside durak myCardAt
        // returns -1, so nothing rises.
        row(g, mine, cx, y0 + 116, W - 20, myCardAt(mx, my));

        // --- статус / итог ---
        if (phase == 1) {
            String stl = turn == me ? Tr.t("Your turn (%s s)", secs) : Tr.t("Opponent's turn...");
            // The durak hint changes with role and table: an attacker with an empty table is told
            // to attack, otherwise to throw in or finish.
            if (sGame == 2 && turn == me) stl += " · " + Tr.t(me == attacker ? (table.isEmpty() ? "click a card to attack" : "throw in a card of the same rank or press Done") : "click a card to beat it or Take");
            fitC(g, f, stl, cx, y0 + 180, W - 10, turn==me ? 0xFF77FF99 : 0xFFAAAAAA);
        } else {
            String bt = winner < 0 ? Tr.t("DRAW") : winner == me ? Tr.t("VICTORY") : Tr.t("DEFEAT");
            int col = winner < 0 ? 0xFFDDDDDD : winner == me ? 0xFF55FF77 : 0xFFFF5566;
            // A positive net gets a leading plus; zero and negatives print as compact() formats
            // them.
            long nv = num(net);
            // оверлей итога поверх стола.
            g.pose().pushMatrix();
            // The z offset of 200 lifts the overlay above the cards drawn earlier.
            GuiCompat.translate(g, 0, 0, 200);
            g.fill(cx - 120, y0 + 50, cx + 120, y0 + 100, 0xD0000000);
            g.pose().pushMatrix();
            GuiCompat.translate(g, cx, y0 + 55, 0);
            // Only the title is scaled, inside its own push/pop so the text below stays normal
            // size.
            g.pose().scale(1.6f, 1.6f);
            g.centeredText(f, bt, 0, 0, col);
            g.pose().popMatrix();
            fitC(g, f, Tr.t(result), cx, y0 + 74, W - 138, 0xFFCCCCCC);
            g.centeredText(f, (nv > 0 ? "+" : "") + RouletteScreen.compact(nv), cx, y0 + 86, col);
            g.pose().popMatrix();
        }
    }

    /** Лобби: описание правил выбранной игры, комиссия и статус поиска. */
    private void renderLobby(GuiGraphicsExtractor g, Font f, int x0, int y0, int cx, float ticks) {
        String[] rules = {
            "36 cards, J=2 Q=3 K=4 A=11 (or 1). One of you is the banker (by lot). Take cards up to 5 and get as close to 21 as possible. Exactly 21 or two aces (golden point) win at once. The banker must take below 15 and can't take at 17+.",
            "Texas Hold'em heads-up, one hand. Your stake is your stack. 2 hole cards + 5 on the table, blinds 5%/10% of the stake. Fold, check/call, raise, pot or all-in. Best 5-card hand wins the pot.",
            "Podkidnoy durak 1 on 1, 36 cards, 6 each, trump from the bottom card. Lowest trump attacks first. Beat with a higher card of the same suit or a trump. Attacker can throw in cards of ranks already on the table. Whoever is left with cards is the fool.",
        };
        // заголовок игры (соответствует выбранной вкладке)
        g.text(f, Tr.t(GAMES[game]), x0 + 8, y0 + 32, 0xFFFFD84A, true);
        // многострочное описание правил
        wrap(g, f, Tr.t(rules[game]), x0 + 8, y0 + 46, W - 16, 7, 0xFFCCDDCC, false);
        String note = Tr.t("Fee from winnings: 5% vs players, 10% vs mobs");
        g.text(f, note, x0 + 8, y0 + 142, 0xFF88AA88, false);

        // статус поиска
        if (searching == 1) {
            // Cycles one to three dots as ticks grows; ticks 1.7 gives (int)3.4 = 3, 3 % 3 = 0, so
            // one dot.
            String dots = ".".repeat(1 + (int) (ticks * 2) % 3);
            fitC(g, f, Tr.t("Searching for an opponent (%s s)", searchSecs) + dots, cx, y0 + 158, W - 10, 0xFF77CCFF);
            fitC(g, f, Tr.t("If no player comes, a mob will sit down at your table"), cx, y0 + 170, W - 10, 0xFF999999);
        }
    }

    /**
     * Sums card values as J=2, Q=3, K=4, A=11, skipping face-down cards, then turns aces into 1
     * one at a time while over 21: two aces give 22, then 12.
     */
    private static int score21(List<Integer> hand) {
        int sum = 0, aces = 0;
        for (int c : hand) { if (c < 0) continue; int r = c >> 2; if (r <= 10) sum += r; else if (r == 11) sum += 2; else if (r == 12) sum += 3; else if (r == 13) sum += 4; else { sum += 11; aces++; } }
        while (sum > 21 && aces > 0) { sum -= 10; aces--; }
        return sum;
    }

    @Override
    boolean click(double mx, double my) {
        // myCardAt already limits this to durak in phase 1, so every other game falls through and
        // returns false.
        int idx = myCardAt(mx, my);
        if (idx >= 0 && turn == me) {
            // Карта под курсором в дураке: атака, подкидывание или отбивка.
            int card = hands.get(0).get(idx);
            // Action 9 carries the card value itself, and the server decides whether it is an
            // attack, a throw-in or a defence.
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(FEATURE, 9, card, 0, ""));
            screen.sfx("ui_pop", 0.7f, 1.2f); return true;
        }
        return false;
    }

    @Override String miniLabel() {
        // Returns null outside an active game, otherwise a short label for the tab.
        if (phase != 1) return null;
        return Tr.t("Cards: game on");
    }
}
