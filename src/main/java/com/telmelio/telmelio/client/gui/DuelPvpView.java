/*
 * Client-side tab of the roulette screen for player-versus-player duels, run from server snapshots
 * in a phase number: 0 is the lobby of searching players and invitations, 1 is stake negotiation,
 * 2 is the running duel and 3 is the result. Each tick compares the channel-14 state version from
 * ClientExtra and hands a new snapshot to accept, which parses its JSON into the fields. update
 * then shows the widgets for that phase, and render draws the lobby, the stake editor or the duel.
 * Input goes back through send as ExtraActionPayload on channel 14 with the last revision. Stake
 * edits mark the view dirty and are pushed by tick after a six-tick debounce.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.DuelPvpRules;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Arrays of length two hold one entry per duel side, and me, read from the last snapshot, picks
 * the local player's side.
 */
final class DuelPvpView extends GuiTab {
    private final RouletteScreen s;
    private final Runnable mobs;
    private final Minecraft mc = Minecraft.getInstance();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Maps inventory slot to the count offered, in insertion order, so the JSON items list follows
     * click order; click caps it at six entries.
     */
    private final LinkedHashMap<Integer, Integer> stake = new LinkedHashMap<>();
    private Button search;
    private Button ready;
    private Button back;
    private Button clear;
    private Button max;
    private FilteredEditBox coinBox;
    private boolean visible;
    private boolean searching;
    /**
     * Set by changed and cleared when an offer is pushed or the session resets; tick only pushes
     * while this is set.
     */
    private boolean dirty;
    /**
     * Suppresses the coin box responder while accept clears the box, so a session reset does not
     * look like a user edit.
     */
    private boolean silent;
    /**
     * False from enter until the first snapshot parses; it gates the search and ready buttons and
     * pushOffer.
     */
    private boolean got;
    private int phase;
    private int revision;
    private int me;
    private int first;
    private int shots;
    /**
     * age, shots, first and bang come from phase 2 and 3 snapshots; stateAt records when they
     * arrived so revolver can interpolate between snapshots.
     */
    private int age;
    private int winner = -1;
    private int fee;
    private int poll;
    private int debounce;
    private int seenVersion = -1;
    /**
     * -1 means no shot count seen yet in this duel, so the first snapshot sets a baseline without
     * playing a shot sound.
     */
    private int lastShots = -1;
    private int noteTime;
    private long stateAt;
    private boolean bang;
    private String token = "";
    private String note = "";
    private final String[] names = {"", ""};
    private final String[] ids = {"", ""};
    private final long[] coins = new long[2];
    private final long[] values = new long[2];
    private final boolean[] confirmed = new boolean[2];
    private final List<ItemStack>[] offers = new List[]{new ArrayList<>(), new ArrayList<>()};
    private final List<String> players = new ArrayList<>();
    private final List<String> invites = new ArrayList<>();

    DuelPvpView(RouletteScreen screen, Runnable toMobs) {
        s = screen;
        mobs = toMobs;
    }

    private static Component text(String key) {
        return Component.literal(Tr.t(key));
    }

    /**
     * Every action goes on channel 14 and echoes the last revision received; a is a small integer
     * argument and value a string argument.
     */
    private void send(int action, int a, String value) {
        ClientPacketDistributor.sendToServer(
                new ExtraActionPayload(14, action, a, revision, value));
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        // Keeps typed coin text when init rebuilds the widgets.
        String editing = coinBox == null ? "" : coinBox.getValue();
        widgets.clear();
        int by = s.py + s.btnY();
        // search and ready share one position; update shows search only in phase 0 and ready only
        // in phase 1.
        search = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28, text("FIND OPPONENT"),
                        0x22AA66, b -> send(1, searching ? 0 : 1, "")
                );
        ready = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28, text("READY"),
                        0x22CC66, b -> pushOffer(confirmed[me] ? 2 : 1)
        ).card();
        back = new RouletteScreen.FancyButton(s.cx - 55, by, 110, 28, text("BACK"),
                        0x5577DD, b -> {
                            // In the lobby, back also runs the callback given to the constructor;
                            // in later phases it sends the session token instead.
                            if (phase == 0) {
                                send(9, 0, "");
                                mobs.run();
                            } else {
                                send(9, 0, token);
                            }
                        }
        );
        clear = new RouletteScreen.FancyButton(s.px + 16, s.py + 173, 90, 16, text("CLEAR"),
                        0xAA4455, b -> {
                            stake.clear();
                            coinBox.setValue("");
                            changed();
                        }
        );
        max = new RouletteScreen.FancyButton(s.px + 186, s.py + 55, 28, 16, text("MAX"),
                        0x5577DD, b -> coinBox.setValue(Long.toString(ClientCoins.get()))
        );
        coinBox = new FilteredEditBox(mc.font, s.px + 72, s.py + 57, 110, 14, text("Stake"));
        coinBox.setMaxLength(19);
        // The filter allows at most 19 digits, which can still exceed a long, so entered must
        // handle a parse failure.
        coinBox.setFilter(value -> value.matches("\\d{0,19}"));
        coinBox.setValue(editing);
        // The responder fires for typing and for setValue calls, including the MAX button, so
        // every change restarts the debounce unless silent is set.
        coinBox.setResponder(value -> {
            if (!silent) {
                changed();
            }
        });
        Collections.addAll(widgets, search, ready, back, clear, max, coinBox);
        widgets.forEach(add);
        update();
    }

    /**
     * Each edit restarts a six-tick countdown that tick decrements, so a burst of clicks or
     * keystrokes results in a single offer push.
     */
    private void changed() {
        dirty = true;
        debounce = 6;
    }

    /**
     * Returns the typed coin stake, 0 for an empty box, clamped to 10^18, or -1 when the text does
     * not parse as a long. Example: "9999999999999999999" exceeds Long.MAX_VALUE, so it yields -1,
     * while "5000000000000000000" is clamped to 10^18.
     */
    private long entered() {
        try {
            return Math.min(1_000_000_000_000_000_000L,
                    Long.parseLong(coinBox.getValue().isEmpty() ? "0" : coinBox.getValue()));
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Sends the stake as JSON of the form session, coins, items with slot and count, only in phase
     * 1 after a snapshot; coins travels as a string, the same way accept reads coins and values.
     */
    private void pushOffer(int readyAction) {
        if (phase != 1 || !got) {
            return;
        }
        long c = entered();
        if (c < 0) {
            note = Tr.t("Invalid stake");
            noteTime = 80;
            return;
        }
        JsonObject j = new JsonObject();
        j.addProperty("session", token);
        j.addProperty("coins", Long.toString(c));
        JsonArray a = new JsonArray();
        for (var e : stake.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("slot", e.getKey());
            item.addProperty("count", e.getValue());
            a.add(item);
        }
        j.add("items", a);
        // dirty is cleared before sending, so tick does not push the same offer again.
        dirty = false;
        send(3, readyAction, j.toString());
    }

    /**
     * Hides every widget, then re-shows the ones for the current phase; it returns early before
     * init has built the buttons. In phases 2 and 3 only back can show, and only in phase 3.
     */
    private void update() {
        if (search == null) {
            return;
        }
        widgets.forEach(w -> w.visible = false);
        if (!visible) {
            return;
        }
        back.visible = phase != 2;
        back.setMessage(text(phase == 0 ? "MOBS" : "BACK"));
        search.visible = phase == 0;
        search.setMessage(text(searching ? "STOP SEARCH" : "FIND OPPONENT"));
        search.active = got;
        if (phase == 1) {
            for (var w : new AbstractWidget[]{coinBox, clear, max, ready}) {
                w.visible = true;
            }
            // Ready stays disabled until the snapshot has supplied a session token.
            ready.active = got && !token.isEmpty();
            ready.setMessage(text(confirmed[me] ? "NOT READY" : "READY"));
        }
    }

    @Override
    void setVisible(boolean v) {
        // On hiding a visible tab, phase 0 sends action 1 with argument 0, the same message the
        // search button sends to stop; phases 1 and 3 send action 9 with the token; phase 2 sends
        // nothing.
        if (visible && !v) {
            coinBox.setFocused(false);
            if (phase == 0) {
                send(1, 0, "");
            } else if (phase == 1 || phase == 3) {
                send(9, 0, token);
            }
        }
        visible = v;
        update();
    }

    @Override
    void enter() {
        // Resets got so the buttons stay disabled until the server answers the state request sent
        // here.
        got = false;
        send(0, 0, "");
    }

    @Override
    boolean busy() {
        return phase == 2;
    }

    @Override
    void tick() {
        // The version only changes when a new snapshot arrives, so comparing it avoids reparsing
        // the same state every tick.
        int ver = ClientExtra.version(14);
        if (ver != seenVersion) {
            seenVersion = ver;
            ExtraStatePayload p = ClientExtra.get(14);
            if (p != null) {
                accept(p);
            }
        }
        // Requests fresh state every 20 ticks; poll also drives the searching dots in render.
        if (++poll % 20 == 0) {
            send(0, 0, "");
        }
        if (noteTime > 0) {
            noteTime--;
        }
        // The debounce only counts down in phase 1 while an edit is pending, then pushes with
        // ready action 0.
        if (dirty && phase == 1 && --debounce <= 0) {
            pushOffer(0);
        }
        update();
    }

    private void accept(ExtraStatePayload p) {
        if (p.strs().isEmpty()) {
            return;
        }
        try {
            // Any missing field or malformed JSON throws a RuntimeException caught below; fields
            // assigned before the failure keep their new values.
            JsonObject j = JsonParser.parseString(p.strs().get(0)).getAsJsonObject();
            int oldPhase = phase;
            phase = j.get("phase").getAsInt();
            searching = j.get("searching").getAsBoolean();
            got = true;
            String message = j.get("note").getAsString();
            if (!message.isEmpty()) {
                note = Tr.t(message);
                noteTime = 100;
            }
            players.clear();
            for (JsonElement e : j.getAsJsonArray("players")) {
                players.add(e.getAsString());
            }
            invites.clear();
            for (JsonElement e : j.getAsJsonArray("invites")) {
                invites.add(e.getAsString());
            }
            // Phases above 0 carry a session; a token differing from the stored one marks a fresh
            // session.
            if (phase > 0) {
                String next = j.get("session").getAsString();
                boolean fresh = !token.equals(next);
                token = next;
                revision = j.get("revision").getAsInt();
                me = j.get("me").getAsInt();
                fee = j.get("fee").getAsInt();
                int stack = 0;
                for (int c = 0; c < 2; c++) {
                    names[c] = j.getAsJsonArray("names").get(c).getAsString();
                    ids[c] = j.getAsJsonArray("ids").get(c).getAsString();
                    coins[c] = Long.parseLong(j.getAsJsonArray("coins").get(c).getAsString());
                    values[c] = Long.parseLong(j.getAsJsonArray("values").get(c).getAsString());
                    confirmed[c] = j.getAsJsonArray("ready").get(c).getAsBoolean();
                    offers[c].clear();
                    // Item stacks arrive as one flat list and counts says how many belong to each
                    // side, consumed in order through the shared index. Example: counts [2, 1]
                    // gives stacks 0 and 1 to side 0 and stack 2 to side 1.
                    for (int k = 0; k < j.getAsJsonArray("counts").get(c).getAsInt(); k++) {
                        offers[c].add(p.stacks().get(stack++));
                    }
                }
                // A new session discards the local stake and coin text, silencing the responder so
                // clearing the box does not schedule a push.
                if (fresh) {
                    stake.clear();
                    dirty = false;
                    silent = true;
                    coinBox.setValue("");
                    silent = false;
                    lastShots = -1;
                }
                if (phase >= 2) {
                    stateAt = System.nanoTime();
                    first = j.get("first").getAsInt();
                    age = j.get("age").getAsInt();
                    shots = j.get("shots").getAsInt();
                    bang = j.get("bang").getAsBoolean();
                    // A shot sound plays only when shots grows against a known baseline, choosing
                    // bang or click by the snapshot's bang flag.
                    if (lastShots >= 0 && shots > lastShots) {
                        s.sfx(bang ? "duel_bang" : "duel_click", 0.8f);
                    }
                    lastShots = shots;
                    // The spin sound plays once, when the phase rises from below 2 to 2 or higher.
                    if (oldPhase < 2) {
                        s.sfx("duel_spin", 0.8f);
                    }
                    winner = phase == 3 ? j.get("winner").getAsInt() : -1;
                }
            } else {
                // Back in the lobby the token is dropped, so the next session's token compares as
                // fresh.
                token = "";
                dirty = false;
            }
        } catch (RuntimeException exception) {
            note = Tr.t("Waiting for server");
            noteTime = 60;
        }
        update();
    }

    /**
     * Maps a mouse position to a cell of the 9-by-4 grid of 20-pixel cells at panel offset (16,
     * 84), or -1 outside. Example: 45 and 25 pixels into the grid give row 1, column 2, cell 11.
     */
    private int cell(double mx, double my) {
        double x = mx - s.px - 16;
        double y = my - s.py - 84;
        if (x < 0 || x >= 180 || y < 0 || y >= 80) {
            return -1;
        }
        return (int) (y / 20) * 9 + (int) (x / 20);
    }

    // Grid shows the main inventory rows first and the hotbar last.
    private static int slot(int cell) {
        // Cells 0 to 26 map to slots 9 to 35 and cells 27 to 35 to slots 0 to 8; example: cell 30
        // is slot 3.
        return cell < 27 ? cell + 9 : cell - 27;
    }

    @Override
    boolean click(double mx, double my) {
        // Hit areas match the rows drawn by render: up to ten players at a 14-pixel pitch, and up
        // to six invitations at a 24-pixel pitch with separate accept and decline areas.
        if (phase == 0) {
            for (int i = 0; i < Math.min(10, players.size()); i++) {
                if (in(mx, my, 16, 61 + i * 14, 176, 13)) {
                    send(2, 0, players.get(i));
                    return true;
                }
            }
            for (int i = 0; i < Math.min(6, invites.size()); i++) {
                if (in(mx, my, 222, 73 + i * 24, 92, 12)) {
                    send(11, 0, invites.get(i));
                    return true;
                }
                if (in(mx, my, 320, 73 + i * 24, 62, 12)) {
                    send(12, 0, invites.get(i));
                    return true;
                }
            }
        } else if (phase == 1 && mc.player != null) {
            int c = cell(mx, my);
            if (c < 0) {
                return false;
            }
            int sl = slot(c);
            ItemStack st = mc.player.getInventory().getItem(sl);
            if (!st.isEmpty() && ItemValues.canUpgrade(st.getItem())) {
                if (stake.containsKey(sl)) {
                    stake.remove(sl);
                } else if (stake.size() < 6) {
                    stake.put(sl, st.getCount());
                }
                changed();
                // Clears the screen's focus, such as on the coin box, after a grid click.
                s.setFocused(null);
                s.click(1.1f);
            }
            return true;
        }
        return false;
    }

    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= s.px + x && mx < s.px + x + w && my >= s.py + y && my < s.py + y + h;
    }

    @Override
    boolean scroll(double mx, double my, double dy) {
        if (phase != 1 || mc.player == null) {
            return false;
        }
        int c = cell(mx, my);
        if (c < 0) {
            return false;
        }
        int sl = slot(c);
        // Scrolling only adjusts slots already in the stake; an empty slot consumes the event
        // without change.
        if (!stake.containsKey(sl)) {
            return false;
        }
        ItemStack st = mc.player.getInventory().getItem(sl);
        if (st.isEmpty()) {
            return true;
        }
        // Moves the count by the sign of dy, clamped to between 1 and the current stack size.
        // Example: count 5 of a 16 stack with dy -1 becomes 4, and count 1 stays 1.
        stake.put(sl, Math.max(1, Math.min(st.getCount(), stake.get(sl) + (int) Math.signum(dy))));
        changed();
        return true;
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        // Gives a tooltip only over a non-empty grid cell in phase 1; null otherwise.
        if (phase != 1 || mc.player == null) {
            return null;
        }
        int c = cell(mx, my);
        if (c >= 0) {
            ItemStack st = mc.player.getInventory().getItem(slot(c));
            if (!st.isEmpty()) {
                return List.of(st.getHoverName(),
                        text("Click: add / remove. Wheel: change amount"));
            }
        }
        return null;
    }

    private void label(GuiGraphicsExtractor g, String str, int x, int y, int col) {
        g.text(mc.font, str, s.px + x, s.py + y, col, false);
    }

    private void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Draws a translucent dark fill with a one-pixel border in the given color, both relative
        // to the panel origin.
        g.fill(s.px + x, s.py + y, s.px + x + w, s.py + y + h, 0xAA14142C);
        RouletteScreen.border(g, s.px + x, s.py + y, w, h, 1, color);
    }

    @Override
    void render(GuiGraphicsExtractor g, int mx, int my, float t, float pt) {
        if (phase == 0) {
            fitC(g, mc.font, Tr.t("PLAYER DUELS"), s.cx, s.py + 34, 368, 0xFFFFD84A);
            box(g, 16, 48, 176, 157, 0xFF5577AA);
            box(g, 208, 48, 176, 157, 0xFF8855AA);
            label(g, Tr.t("Players searching"), 22, 51, 0xFFAAAAEE);
            label(g, Tr.t("Invitations"), 214, 51, 0xFFAAAAEE);
            for (int i = 0; i < Math.min(10, players.size()); i++) {
                fit(g, mc.font, players.get(i) + "  >", s.px + 22, s.py + 63 + i * 14,
                        164, 0xFF88DDFF, false);
            }
            if (players.isEmpty()) {
                wrap(g, mc.font, Tr.t("No one is searching right now"), s.px + 22,
                        s.py + 72, 164, 3, 0xFF9999BB, false);
            }
            for (int i = 0; i < Math.min(6, invites.size()); i++) {
                fit(g, mc.font, invites.get(i), s.px + 214, s.py + 62 + i * 24,
                        162, 0xFFFFDD88, false);
                label(g, Tr.t("ACCEPT"), 222, 75 + i * 24, 0xFF55FF88);
                label(g, Tr.t("DECLINE"), 320, 75 + i * 24, 0xFFFF7777);
            }
            fitC(g, mc.font, searching
                            ? Tr.t("Searching for another player")
                            + ".".repeat(1 + poll / 10 % 3)
                            : Tr.t("Search or invite a player from the list"),
                    s.cx, s.py + 209, 368, 0xFFAAAACC);
        } else if (phase == 1) {
            fitC(g, mc.font, Tr.t("Agree on the stake. Both players must be ready"),
                    s.cx, s.py + 34, 368, 0xFFCCCCEE);
            label(g, Tr.t("Coins"), 16, 60, 0xFFFFD84A);
            box(g, 14, 81, 184, 86, 0xFF555577);
            if (mc.player != null) {
                // Walks all 36 cells with the same cell-to-slot mapping as click, so highlights
                // and counts sit under the cell the mouse hits.
                for (int i = 0; i < 36; i++) {
                    int sl = slot(i);
                    int x = s.px + 16 + (i % 9) * 20;
                    int y = s.py + 84 + (i / 9) * 20;
                    ItemStack st = mc.player.getInventory().getItem(sl);
                    g.fill(x, y, x + 19, y + 19, 0xFF25253B);
                    RouletteScreen.border(g, x, y, 19, 19, 1, 0xFF45455D);
                    if (stake.containsKey(sl)) {
                        g.fill(x, y, x + 19, y + 19, 0x9944AA66);
                    }
                    g.item(st, x + 1, y + 1);
                    g.itemDecorations(mc.font, st, x + 1, y + 1);
                    if (stake.containsKey(sl)) {
                        g.text(mc.font, "x" + stake.get(sl), x, y + 11, 0xFFFFFF55, true);
                    }
                }
            }
            wrap(g, mc.font, Tr.t("Click items to add or remove them. Scroll to change count. Up to six stacks."),
                    s.px + 16, s.py + 193, 180, 2, 0xFF9999BB, false);
            // The local side is drawn on top and the opponent, me ^ 1, below it.
            side(g, me, 220, 54);
            side(g, me ^ 1, 220, 139);
            label(g, Tr.t("Fee on winnings: %s%%", fee), 16, 216, 0xFFAAAAAA);
        } else {
            // Covers phases 2 and 3; phase 3 frames the winner green and the loser red.
            fitC(g, mc.font, Tr.t("PLAYER DUEL"), s.cx, s.py + 35, 368, 0xFFFFD84A);
            for (int c = 0; c < 2; c++) {
                int x = c == 0 ? 24 : 224;
                box(g, x, 54, 152, 114, phase == 3 ? (winner == c ? 0xFF55FF88 : 0xFFFF5555) : 0xFF6677BB);
                fitC(g, mc.font, names[c], s.px + x + 76, s.py + 61, 144, 0xFFFFFFFF);
                // When drawHuman reports no model drawn, a YOU or OPPONENT label is shown in its
                // place.
                boolean model = MobView.drawHuman(g, ids[c], s.px + x + 46, s.py + 75,
                        60, 70, mx, my, t);
                if (!model) {
                    fitC(g, mc.font, Tr.t(c == me ? "YOU" : "OPPONENT"), s.px + x + 76,
                            s.py + 106, 140, 0xFF99BBFF);
                }
                fitC(g, mc.font, ClientCoins.fmt(values[c]), s.px + x + 76, s.py + 153,
                        144, 0xFFFFD84A);
            }
            revolver(g, t);
            String result = phase == 3 ? Tr.t(winner == me ? "YOU WIN" : "YOU LOSE")
                    : (bang ? Tr.t("BANG!")
                    : Tr.t("%s's turn", names[first ^ shots & 1]));
            fitC(g, mc.font, result, s.cx, s.py + 214, 368,
                    phase == 3 ? (winner == me ? 0xFF55FF88 : 0xFFFF6666) : 0xFFFFD84A);
        }
        if (noteTime > 0) {
            fitC(g, mc.font, note, s.cx, s.py + 228, 368, 0xFFFFAA66);
        }
    }

    private void revolver(GuiGraphicsExtractor g, float ticks) {
        // Adds the time since the snapshot, in 50-millisecond ticks and capped at 5, to the server
        // age. Example: 120 ms later with age 10 gives 12.4.
        float now = age + Math.min(5f, (System.nanoTime() - stateAt) / 5e7f);
        // The spin angle falls quadratically from 12π to 0 over the first 30 ticks; at 15 ticks it
        // is 3π.
        double spin = now < 30f
                ? Math.pow(1 - now / 30f, 2) * Math.PI * 12 : 0;
        int cx = s.cx;
        int cy = s.py + 112;
        // After a bang the barrel points at the side of the last shot, otherwise at the side whose
        // turn it is; side 0 points left, matching its box on the left.
        int target = first ^ (bang ? Math.max(0, shots - 1) : shots) & 1;
        int dir = target == 0 ? -1 : 1;
        // The muzzle flash fades linearly over 8 ticks after the tick DuelPvpRules.hitTick gives
        // for the last shot, and its recoil shifts the flash up to 3 pixels back.
        float flash = shots > 0 && bang
                ? Math.max(0, 1 - (now - DuelPvpRules.hitTick(shots - 1)) / 8) : 0;
        int recoil = Math.round(flash * 3);
        g.fill(cx + Math.min(0, dir * 29), cy - 5, cx + Math.max(0, dir * 29) + 1, cy + 5, 0xFF818899);
        for (int dy = -21; dy <= 21; dy++) {
            // Fills a disc of radius 21 one row at a time, with half-width sqrt(441 - dy²).
            int hw = (int) Math.sqrt(441 - dy * dy);
            g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, 0xFF363B4B);
        }
        for (int i = 0; i < 6; i++) {
            // Six chambers sit 60 degrees apart on a radius of 13, starting at the top and
            // advanced one step per shot; spent chambers are filled, the last one red after a
            // bang.
            double a = spin + (i + shots) * Math.PI / 3 - Math.PI / 2;
            int x = cx + (int) Math.round(Math.cos(a) * 13);
            int y = cy + (int) Math.round(Math.sin(a) * 13);
            g.fill(x - 4, y - 4, x + 5, y + 5, 0xFF070710);
            if (i < shots) {
                g.fill(x - 2, y - 2, x + 3, y + 3,
                        bang && i == shots - 1 ? 0xFFFF4444 : 0xFF73738B);
            }
        }
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFB2B5C5);
        g.fill(cx - 3, cy - 25, cx + 4, cy - 22, 0xFFFFD84A);
        if (flash > 0) {
            int x = cx + dir * (30 - recoil);
            int a = Math.min(255, (int) (flash * 255));
            // The flash strength becomes the alpha byte of the color.
            g.fill(x - 6, cy - 8, x + 7, cy + 9, a << 24 | 0xFFCE66);
        }
        // A row of six markers below the cylinder shows spent shots, with the last one red after a
        // bang.
        for (int i = 0; i < 6; i++) {
            int x = s.px + 130 + i * 24;
            g.fill(x, s.py + 188, x + 15, s.py + 194,
                    i < shots ? (bang && i == shots - 1 ? 0xFFFF5555 : 0xFF77CCEE)
                            : 0xFF383850);
        }
    }

    /**
     * Draws one side's stake panel: name with ready tag, coin stake, offered item stacks at a
     * 24-pixel pitch and total worth, framed green when that side is ready.
     */
    private void side(GuiGraphicsExtractor g, int c, int x, int y) {
        box(g, x, y, 164, 79, confirmed[c] ? 0xFF55CC88 : 0xFF555577);
        fit(g, mc.font, names[c] + (confirmed[c] ? " [" + Tr.t("READY") + "]" : ""),
                s.px + x + 4, s.py + y + 4, 156, 0xFFDDDDFF, false);
        fit(g, mc.font, Tr.t("Coins") + ": " + ClientCoins.fmt(coins[c]), s.px + x + 4,
                s.py + y + 18, 156, 0xFFFFD84A, false);
        for (int i = 0; i < offers[c].size(); i++) {
            g.item(offers[c].get(i), s.px + x + 5 + i * 24, s.py + y + 32);
            g.itemDecorations(mc.font, offers[c].get(i), s.px + x + 5 + i * 24, s.py + y + 32);
        }
        fit(g, mc.font, Tr.t("Total worth %s coins", ClientCoins.fmt(values[c])), s.px + x + 4,
                s.py + y + 61, 156, 0xFFAAAACC, false);
    }
}
