/*
 * Shows a client-side auction for one shared shulker lot and sends the player's bids to the
 * server. state() decodes the latest ExtraStatePayload on channel 1 into an St snapshot and reuses
 * it while the same payload object stays current. init builds every widget hidden. tick asks the
 * server for state (action 0) every 40 ticks and advances the loot-reveal clock once the auction
 * is over. render re-reads the snapshot each frame, decides which widgets are shown and enabled
 * from phase, join status and balance, plays sounds only when the data version changes, and draws
 * the lot, the bidder list and either the loot reveal or the bid log; the buttons send action
 * codes 1 bid, 2 pass, 3 join and 4 watch.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.data.ShulkerServer;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Shulker acik artirmasi sekmesi: teklif listesi, geri sayim ve
 *  bitince icerigin tane tane acilisi + kar/zarar. */
final class ShulkerTab extends GuiTab {

    /**
     * Layout offsets are relative to the screen origin s.px/s.py; six rows of ROW pixels (126 px)
     * are visible, and scroll() uses that same height as its hit area.
     */
    private static final int LIST_X = 168;
    private static final int LIST_Y = 44;
    private static final int ROW = 21;
    private static final int LIST_W = 216;

    /**
     * Owning screen; it supplies the origin, the centre x, sound playback and the easing helper
     * smooth().
     */
    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Holds every widget made in init, so that setVisible and render can hide them all before
     * re-showing the ones that apply.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final Button[] raise = new Button[3];
    private Button pass, join, watch, bidBtn;
    private FilteredEditBox custom;

    /**
     * lastPhase, lastVer, lastTimerBeat and lastLog hold the values seen on the previous change so
     * that sounds fire only on transitions; lastLog starts at -1 so the first snapshot never
     * shakes, reveal counts ticks since the loot began opening and stops at 400.
     */
    private int rowScroll, poll, reveal, lastPhase = -1, lastVer = -1, lastTimerBeat = 99, lastLog = -1;
    /**
     * shownBid below zero means not yet seeded; bar, shake and appear are eased animation values
     * moved by s.smooth each frame.
     */
    private float shownBid = -1, bar, shake, appear;
    /**
     * Highlight level per visible bidder row; rows past index 7 share the last slot.
     */
    private final float[] rowHot = new float[8];
    /**
     * Identity of the payload that cache was decoded from; a null cache with a matching cacheSrc
     * records a payload that failed validation.
     */
    private ExtraStatePayload cacheSrc;
    private St cache;

    ShulkerTab(RouletteScreen screen) {
        s = screen;
    }

    /**
     * One rival bidder; type indexes DuelTab.MOB_RGB and a negative type means no mob model is
     * drawn.
     */
    private record Mob(int type, boolean out, int lastBid, int flash, String name) {}

    /**
     * Decoded snapshot; the first ten fields take ints 0 to 9 in order, leader 0 means the player
     * and 1..n means mobs.get(leader - 1).
     */
    private record St(int phase, int bid, int leader, int timer, int nextIn, int value, int myBid,
                      boolean joined, boolean passed, int lobby,
                      List<Mob> mobs, List<String> log, List<ItemStack> loot) {}

    /**
     * Payload layout: ints 0-9 are the header, int 10 is the mob count n, then four ints per mob
     * from index 11; the first n strings are mob names and the rest are log lines. With n = 2 at
     * least 19 ints are required and the second mob reads ints 15-18; a short payload yields null.
     */
    private St state() {
        ExtraStatePayload st = ClientExtra.get(1);
        if (st == null) return null;
        if (st == cacheSrc) return cache;
        cacheSrc = st;
        // Cleared before validation, so a malformed payload is remembered as null and not parsed
        // again every frame.
        cache = null;
        List<Integer> in = st.ints();
        if (in.size() < 11) return null;
        int n = in.get(10);
        if (in.size() < 11 + n * 4 || st.strs().size() < n) return null;
        List<Mob> mobs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) names.add(Tr.dec(st.strs().get(i)));
        for (int i = 0; i < n; i++) {
            int o = 11 + i * 4;
            mobs.add(new Mob(in.get(o), in.get(o + 1) != 0, in.get(o + 2), in.get(o + 3), names.get(i)));
        }
        List<String> log = new ArrayList<>();
        for (int i = n; i < st.strs().size(); i++) {
            String l = Tr.dec(st.strs().get(i));
            // Replaces from the highest index down: replacing @m1 first would turn @m10 into the
            // second mob's name followed by "0".
            for (int k = n - 1; k >= 0; k--) l = l.replace("@m" + k, names.get(k));
            log.add(l); // @mN yer tutuculari mob adlariyla degisti
        }
        cache = new St(in.get(0), in.get(1), in.get(2), in.get(3), in.get(4), in.get(5), in.get(6),
                in.get(7) != 0, in.get(8) != 0, in.get(9), mobs, log, st.stacks());
        return cache;
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        int by = s.py + 210;
        int stepSize = ShulkerServer.STEP;
        // Fixed raise amounts of one, two and five steps; a STEP of 100 would give +100, +200 and
        // +500.
        int[] inc = {stepSize, stepSize * 2, stepSize * 5};
        for (int i = 0; i < 3; i++) {
            // Copied per iteration so each lambda keeps its own amount.
            int v = inc[i];
            raise[i] = new RouletteScreen.FancyButton(s.px + 16 + i * 52, by, 48, 18,
                    Component.literal("+" + RouletteScreen.compact(v)), 0xFFAA00,
                    b -> bid(v)).card();
            widgets.add(raise[i]);
            add.accept(raise[i]);
        }
        custom = new FilteredEditBox(mc.font, s.px + 174, by + 2, 60, 14,
                Component.literal(Tr.t("Custom")));
        custom.setMaxLength(8);
        // Only zero to eight digits pass, so parsing can fail only on an empty box, and eight
        // digits (at most 99,999,999) always fit in an int.
        custom.setFilter(text -> text.matches("\\d{0,8}"));
        custom.setHint(Component.literal(Tr.t("+ amount")));
        bidBtn = new RouletteScreen.FancyButton(s.px + 238, by, 50, 18,
                Component.literal(Tr.t("BID")), 0x22CC66, b -> {
            // An empty box throws here: the error sound plays and no packet is sent.
            try {
                bid(Integer.parseInt(custom.getValue()));
                custom.setValue("");
            } catch (NumberFormatException bad) {
                s.sfx("ui_error", 0.6f, 1f);
            }
        }).card();
        pass = new RouletteScreen.FancyButton(s.px + 294, by, 90, 18,
                Component.literal(Tr.t("PASS")), 0xDD3344, b -> {
            // Action 2 withdraws the player from the auction.
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(1,
                    2, 0, 0, ""));
            s.sfx("ui_error", 0.6f, 1f);
        });

        int bottom = s.py + s.btnY();
        join = new RouletteScreen.FancyButton(s.cx - 175, bottom, 110, 28,
                Component.literal(Tr.t("TAKE A PADDLE")), 0xD08CFF, b -> {
            // Action 3 joins the auction as a bidder during the lobby.
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(1,
                    3, 0, 0, ""));
            s.sfx("ui_pop", 0.9f, 0.9f);
        });
        watch = new RouletteScreen.FancyButton(s.cx - 55, bottom, 110, 28,
                Component.literal(Tr.t("JUST WATCH")), 0x5577DD, b -> {
            // Action 4 stays a spectator.
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(1,
                    4, 0, 0, ""));
            s.sfx("ui_tab", 0.7f, 1f);
        });
        for (AbstractWidget w : new AbstractWidget[]{custom, bidBtn, pass, join, watch}) {
            widgets.add(w);
            add.accept(w);
        }
        // Everything starts hidden; render shows what the current phase needs.
        setVisible(false);
    }

    /**
     * Sends action 1 with v as the raise over the current price. Pitch rises with size and is
     * capped: v = STEP gives 1.1, and v = 5 × STEP or more gives 1.5.
     */
    private void bid(int v) {
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(1,
                1, v, 0, ""));
        s.sfx("ui_pop", 0.9f, 1f + Math.min(0.5f, v / (float) (ShulkerServer.STEP * 10)));
    }

    @Override
    void setVisible(boolean v) {
        // Hides all widgets whatever v is; showing them is left to render, and focus is dropped on
        // hide so keys stop reaching the hidden box.
        for (AbstractWidget w : widgets) w.visible = false;
        if (!v && s.getFocused() == custom) s.focusWidget(null);
    }

    @Override
    void enter() {
        // Requests fresh state at once instead of waiting for the next poll, and restarts the
        // fade-in.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(1, 0, 0, 0, ""));
        appear = 0f;
    }

    @Override
    void tick() {
        // Polls every 40 ticks, two seconds at 20 ticks per second.
        if (++poll % 40 == 0)
            ClientPacketDistributor.sendToServer(new ExtraActionPayload(1, 0, 0, 0, ""));
        St st = state();
        // The reveal clock runs only after the auction ends and stops at 400 so rv stops growing.
        if (st != null && st.phase >= 3 && reveal < 400) reveal++;
    }

    @Override
    boolean onEnter() {
        // Enter in the focused amount box presses BID only when that button is enabled, and
        // returns true to consume the key.
        if (custom != null && custom.visible && custom.isFocused() && bidBtn.active) {
            bidBtn.onPress(new KeyEvent(44, 32, 0));
            return true;
        }
        return false;
    }

    @Override
    boolean scroll(double mx, double my, double dy) {
        St st = state();
        if (st != null && mx >= s.px + LIST_X && mx <= s.px + LIST_X + LIST_W
                && my >= s.py + LIST_Y && my < s.py + LIST_Y + 126) {
            // Wheel up (dy > 0) lowers the first row. The limit counts the player's row: 9 mobs
            // give 10 rows and a maximum scroll of 4.
            rowScroll = Mth.clamp(rowScroll - (int) Math.signum(dy), 0,
                    Math.max(0, st.mobs.size() + 1 - 6));
            return true;
        }
        return false;
    }

    /**
     * Whole seconds from ticks, with negatives shown as 0:00; 1250 ticks gives 62 s, shown as
     * "1:02".
     */
    private static String mmss(int ticks) {
        int sec = Math.max(0, ticks / 20);
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        int px = s.px, py = s.py;
        // Every widget is hidden first; the code below re-shows only those that fit this frame.
        for (AbstractWidget w : widgets) w.visible = false;
        fitC(gfx, font, Tr.t("MYSTERY SHULKER AUCTION"), px + 88, py + 30, 144, 0xFFD08CFF);
        St st = state();
        // Without a valid snapshot only the waiting text is drawn and all widgets stay hidden.
        if (st == null) {
            gfx.centeredText(font, Tr.t("Waiting for the auction..."), s.cx, py + 120, 0xFFAAAAAA);
            return;
        }
        appear = s.smooth(appear, 1f, 7f);
        int phase = st.phase;
        boolean live = phase == 1;
        boolean lobby = phase == 0;
        // Phase 0 is the lobby and 1 is live bidding; from 3 on the auction is over, and 3 means
        // the player won.
        boolean over = phase >= 3;
        // bitmis ama log bos: bugunku acik artirma zaten kapanmis
        boolean seenToday = over && st.log.isEmpty();

        // ---- sesler (transition + veri surumu) ----
        if (ClientExtra.version(1) != lastVer) {
            // Sound logic runs only when the channel's data version moves, not on every frame.
            lastVer = ClientExtra.version(1);
            if (phase != lastPhase) {
                // The reveal restarts only when the live-to-over transition is seen; phase 3 plays
                // the win sound and other end phases the losing one.
                if (over && lastPhase == 1) {
                    reveal = 0; // dramayi sifirdan oynat
                    s.sfx(phase == 3 ? "x2_win" : "contract_lose", 0.8f, 1f);
                }
                if (live && lastPhase == 0) s.sfx("reel_stop", 0.6f, 1.3f);
                lastPhase = phase;
            }
            // While live, a longer log means a new bid: the price shakes and the pop pitch varies
            // with the bid, e.g. bid 23 gives 23 % 7 = 2 and pitch 1.0.
            if (st.log.size() != lastLog) {
                if (lastLog >= 0 && live) {
                    shake = 1f;
                    s.sfx("ui_pop", 0.45f, 0.9f + (st.bid % 7) * 0.05f);
                }
                lastLog = st.log.size();
            }
        }

        // ---- fiyat sayisi akar, butonlar durumlanir ----
        if (shownBid < 0) shownBid = st.bid;
        // Seeded on first sight so the price counts up only from later changes.
        shownBid = s.smooth(shownBid, st.bid, 9f);
        long bal = ClientCoins.get();
        int step = ShulkerServer.STEP;
        // The player cannot raise while already leading (leader 0).
        boolean canBid = live && st.joined && !st.passed && st.leader != 0;
        join.visible = lobby;
        watch.visible = lobby;
        // Joining needs a balance covering the current price plus one step.
        join.active = !st.joined && bal >= (long) st.bid + step;
        join.setMessage(Component.literal(Tr.t(st.joined ? "PADDLE READY" : "TAKE A PADDLE")));
        for (int i = 0; i < 3; i++) {
            raise[i].visible = live && st.joined && !st.passed;
            int inc = i == 0 ? step : (i == 1 ? step * 2 : step * 5);
            // Each raise needs the new total: a bid of 500 with a 100 increment needs a balance of
            // at least 600.
            raise[i].active = canBid && bal >= (long) st.bid + inc;
        }
        boolean bidBar = live && st.joined && !st.passed;
        pass.visible = bidBar;
        bidBtn.visible = bidBar;
        custom.visible = bidBar;
        int cv = 0;
        try { cv = Integer.parseInt(custom.getValue()); } catch (NumberFormatException ignored) { }
        // An empty or invalid box leaves cv at 0, which is below step, so BID stays disabled.
        bidBtn.active = canBid && cv >= step && bal >= (long) st.bid + cv;
        // Passing is disabled while the player holds the lead.
        pass.active = live && st.leader != 0;
        if (!custom.visible && s.getFocused() == custom) s.focusWidget(null);

        shake = s.smooth(shake, 0f, 4f);
        // Fill grows as the timer falls: timer 110 gives 0, timer 55 gives 0.5 and timer 0 gives
        // 1; timers above 110 go negative and are clamped when drawn.
        float hammerK = live ? 1f - st.timer / 110f : 0f; // catlak-imleci doluyor
        // Below 40 ticks the jitter ramps from 0.8 to 2.4; timer 20 gives 0.8 + 0.5 × 1.6 = 1.6.
        float nerv = (live && st.timer < 40) ? 0.8f + (1f - st.timer / 40f) * 1.6f : 0f; // geri sayimda titriyor
        // Horizontal jitter combines countdown nerves with the decaying bid shake.
        float sx = (float) Math.sin(t * 2.3f) * (nerv + shake * 1.5f);
        float bob = (float) Math.sin(t * 0.12f) * 2f;

        // ---- sol: lot sahnesi ----
        int lotX = px + 50, lotY = py + 44;
        GuiCompat.managed(gfx, () -> {
            gfx.fillGradient(px + 16, py + 40, px + 160, py + 172, 0xFF1A1A40, 0xFF241F50);
            RouletteScreen.border(gfx, px + 16, py + 40, 144, 132, 1, 0xFF4A3A7A);
            if (live && st.timer < 40) // geri sayimin sonunda kirmizi parlama
                RouletteScreen.drawGlow(gfx, px + 16, py + 40, 144, 132, 0xFF6644,
                        0.5f * (1f - st.timer / 40f));
        });
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, lotX + sx, lotY + bob, 0);
        gfx.pose().scale(4f, 4f);
        // The box stays purple while bidding and becomes a plain shulker box once the auction is
        // over.
        gfx.item(new ItemStack(over ? Items.SHULKER_BOX
                : BuiltInRegistries.ITEM.getValue(Identifier
                .withDefaultNamespace("purple_shulker_box"))), 0, 0);
        gfx.pose().popMatrix();
        if (!over) { // sirada hala icerik gizli
            gfx.pose().pushMatrix();
            // Drawn at z 300 so the question mark sits above the enlarged item.
            GuiCompat.translate(gfx, lotX + 32 + sx, lotY + 26 + bob, 300);
            gfx.pose().scale(2f, 2f);
            gfx.centeredText(font, "?", 0, 0, 0xFFFFFFFF);
            gfx.pose().popMatrix();
        }

        String label = lobby ? Tr.t("starting price")
                : over ? Tr.t("final price") : Tr.t("current price");
        fitC(gfx, font, label, px + 88, py + 114, 136, 0xFF8888AA);
        String bs = RouletteScreen.compact(Math.round(shownBid));
        // Text is drawn at 1.5× scale, so its width is scaled to match before centring on px + 88;
        // the coin icon goes just left of it.
        int bw = font.width(bs) * 3 / 2;
        RouletteScreen.coinIcon(gfx, px + 88 - bw / 2 - 14, py + 125, 12);
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, px + 88 - bw / 2f, py + 125, 0);
        gfx.pose().scale(1.5f, 1.5f);
        gfx.text(font, bs, 0, 0, 0xFFFFD84A, true);
        gfx.pose().popMatrix();

        // Leader codes outside 0..n show a dash.
        String lead = st.leader == 0 ? Tr.t("You")
                : st.leader > 0 && st.leader <= st.mobs.size() ? st.mobs.get(st.leader - 1).name : "—";
        int leadCol = st.leader == 0 ? 0xFF55FF88 : (st.leader > 0 ? 0xFFFF9977 : 0xFF666688);
        fitC(gfx, font, over ? Tr.t("Winner: %s", lead) : Tr.t("Leading: %s", lead),
                px + 88, py + 142, 136, leadCol);
        if (live) { // aciklama + geri sayim cubugu
            // Bu auction shared-lot world mode: bid real coins (reserved).
            int x0 = px + 24, w = 128, y0 = py + 153;
            // The bar eases toward hammerK so server steps in the timer appear smooth.
            bar = s.smooth(bar, hammerK, 18f);
            gfx.fill(x0, y0, x0 + w, y0 + 5, 0xFF0B0B22);
            // The same thresholds (above 70, above 35, the rest) set the colour, the caption and
            // the beat.
            int col = st.timer > 70 ? 0xFF55AAFF : (st.timer > 35 ? 0xFFFFAA33 : 0xFFFF5544);
            gfx.fill(x0, y0, x0 + (int) (w * Mth.clamp(bar, 0f, 1f)), y0 + 5, col);
            // tik ritmi: sessiz -> 2. asama -> panik tikirtisi
            String going = st.timer > 70 ? Tr.t("Bidding is open")
                    : st.timer > 35 ? Tr.t("Going once...")
                    : Tr.t("Going twice...");
            fitC(gfx, font, going, px + 88, py + 161, 136, col);
            // 99 means no beat; the sound plays once on entering each stage, with a higher pitch
            // in the last stage.
            int beat = st.timer > 70 ? 99 : (st.timer > 35 ? 2 : 1);
            if (beat != lastTimerBeat) {
                if (beat < 99) s.sfx("x2_beat", 0.5f, beat == 1 ? 1.25f : 1.05f);
                lastTimerBeat = beat;
            }
        } else if (lobby) {
            fitC(gfx, font, Tr.t("Starts in %s", mmss(st.lobby)), px + 88, py + 160, 136, 0xFF9999CC);
        } else {
            fitC(gfx, font, phase == 3 ? Tr.t("SOLD to you!") : Tr.t("Auction closed"), px + 88, py + 160, 136,
                    phase == 3 ? 0xFF55FF88 : 0xFFFF9999);
        }

        // ---- sag: yarisanlar ----
        fit(gfx, font, Tr.t("BIDDERS") + " (" + (st.mobs.size() + 1) + ")", px + LIST_X, py + 33, 120, 0xFF8888AA, false);
        int rows = st.mobs.size() + 1;
        // Re-clamped each frame because the mob count can shrink between snapshots.
        rowScroll = Mth.clamp(rowScroll, 0, Math.max(0, rows - 6));
        for (int i = rowScroll; i < Math.min(rows, rowScroll + 6); i++) {
            // The last row is always the player.
            boolean me = i == rows - 1;
            Mob m = me ? null : st.mobs.get(i);
            int y = py + LIST_Y + (i - rowScroll) * ROW;
            int x = px + LIST_X;
            boolean leads = me ? st.leader == 0 : st.leader == i + 1;
            // After the lobby the player counts as out if they passed or never joined.
            boolean out = me ? ((st.passed || !st.joined) && !lobby) : m.out;
            // Server flash maps to a glow: flash 8 gives 0.5, and 16 or more gives full.
            float hot = Mth.clamp((me ? 0 : m.flash) / 16f, 0f, 1f);
            // Rows past the array share its last slot.
            int hi = Math.min(i, rowHot.length - 1);
            rowHot[hi] = s.smooth(rowHot[hi], Math.max(hot, leads ? 0.6f : 0f), 10f);
            int rgb = me ? 0x55FF88
                    : m.type < 0 ? 0x55FF88 : DuelTab.MOB_RGB[Mth.clamp(m.type, 0, DuelTab.MOB_RGB.length - 1)];
            gfx.fillGradient(x, y, x + LIST_W, y + ROW - 2,
                    RouletteScreen.lerp(0xFF161638, 0xFF35306E, rowHot[hi]),
                    RouletteScreen.lerp(0xFF201C48, 0xFF2A2660, rowHot[hi]));
            // The colour stripe is dimmed to alpha 0x66 for bidders who are out.
            gfx.fill(x, y, x + 3, y + ROW - 2, out ? (0x66000000 | rgb) : (0xFF000000 | rgb));
            if (leads && !lobby) RouletteScreen.border(gfx, x, y, LIST_W, ROW - 2, 1, 0xFFFFD84A);

            // kafa/heykel
            boolean drawn = me ? MobView.drawPlayer(gfx, x + 6, y + 1, 14, ROW - 4, mx, my, t, false, -1f)
                    : (m.type < 0 ? false
                    : MobView.draw(gfx, m.type, x + 6, y + 1, 14, ROW - 4, mx, my, t, false, -1f));
            // Falls back to a head item when no model was drawn.
            if (!drawn) gfx.item(new ItemStack(me ? Items.PLAYER_HEAD
                    : (m.type >= 0 ? Items.ZOMBIE_HEAD : Items.PLAYER_HEAD)), x + 5, y + 1);

            String name = me ? Tr.t("You") : m.name;
            int nameCol = out ? 0xFF666677 : (me ? 0xFF55FF88 : (0xFF000000 | rgb));
            int bidVal = me ? st.myBid : m.lastBid;
            boolean ended = phase == 3 || phase == 4;
            String right = out ? Tr.t("OUT")
                    : (bidVal > 0 ? RouletteScreen.compact(bidVal)
                    : (lobby ? "" : (ended ? "-" : Tr.t("thinking..."))));
            // The right-hand label is chosen by precedence; each later assignment overrides the
            // earlier ones, so the lobby balance wins over everything.
            if (me && !lobby && !ended && !out && bidVal <= 0) right = "";
            if (me && !lobby && !st.joined) right = Tr.t("spectator");
            else if (me && !lobby && st.passed) right = Tr.t("PASSED");
            if (me && lobby) right = Tr.t("balance %s", RouletteScreen.compact(bal));
            // The right-hand label is capped at 90 px and the name gets the rest of the row width.
            int rw = Math.min(font.width(right), 90);
            fit(gfx, font, name, x + 24, y + 5, LIST_W - 30 - rw - 6, nameCol, false);
            int rc = out ? 0xFF884444 : (bidVal > 0 ? (leads ? 0xFFFFD84A : 0xFFCCAA55) : 0xFF666688);
            fit(gfx, font, right, x + LIST_W - 6 - rw, y + 5, 90, rc, false);
            // Strikes through the names of rivals who are out.
            if (out && !me)
                gfx.fill(x + 24, y + 9, x + 24 + Math.min(font.width(name), LIST_W - 36 - rw), y + 10, 0x88AA4444);
        }

        // ---- alt: "icindeki: X coinlik" + tane tane icerik ----
        int feedY = Math.max(py + 176, py + LIST_Y + Math.min(rows, 6) * ROW + 2);
        // The loot reveal shows only when the auction ended and this client has log lines for it.
        if (over && !seenToday) {
            List<ItemStack> loot = st.loot;
            // count-up stiliyle acilsin: ~6 tick'te bir tane
            float rv = reveal < 400 ? reveal + pt : reveal;
            // One item every 6 ticks; rv 20 shows 3 items. The partial tick pt smooths the
            // animation until the 400 cap.
            int shown = Math.min(loot.size(), (int) (rv / 6f));
            int lx0 = px + 16, ly0 = py + 182;
            fit(gfx, font, Tr.t("Inside: worth %s coins", st.value), lx0, ly0, 200, 0xFFCCCCEE, false);
            for (int i = 0; i < shown; i++) {
                // Each item grows over 8 ticks from its start; scale e × k overshoots briefly (k
                // 0.5 gives 1.125 × 0.5 ≈ 0.56) and settles at 1 when k reaches 1.
                float k = Mth.clamp((rv - i * 6) / 8f, 0f, 1f);
                float e = 1f + 0.5f * (1f - k) * (1f - k); // romp ile otursun
                // Eighteen items per row on a 20-pixel grid.
                int ix = lx0 + (i % 18) * 20, iy = ly0 + 11 + (i / 18) * 20;
                gfx.pose().pushMatrix();
                // Moves to the item centre, scales, then moves back so the item grows from its
                // centre.
                GuiCompat.translate(gfx, ix + 8, iy + 8, 0);
                gfx.pose().scale(e * k, e * k);
                GuiCompat.translate(gfx, -8, -8, 0);
                gfx.item(loot.get(i), 0, 0);
                gfx.pose().popMatrix();
                // Count decorations are drawn unscaled at the slot corner.
                gfx.itemDecorations(font, loot.get(i), ix, iy);
            }
            boolean won = phase == 3;
            // Positive diff means the lot was worth more than the final price; green marks a
            // profit for the player or an overpay by someone else.
            int diff = st.value - st.bid;
            String verdict = won
                    ? (diff >= 0 ? Tr.t("Profit: +%s", diff) : Tr.t("Overpaid by %s", -diff))
                    : (diff >= 0 ? Tr.t("The winner got a deal (+%s)", diff) : Tr.t("The winner overpaid by %s", -diff));
            int vc = (won ? diff >= 0 : diff < 0) ? 0xFF55FF88 : 0xFFFF7777;
            fit(gfx, font, verdict, px + 220, py + 182, 164, vc, false);
            fit(gfx, font, Tr.t("Next shulker in %s", mmss(st.nextIn)), px + 220, py + 218, 164, 0xFF8888AA, false);
        } else if (seenToday) {
            fitC(gfx, font, Tr.t("Today's auction is over."), s.cx, py + 186, 368, 0xFFCCCCEE);
            fitC(gfx, font, Tr.t("Next shulker in %s (one per game day)", mmss(st.nextIn)), s.cx, py + 198, 368, 0xFF8888AA);
        } else {
            // As many 10-pixel log lines as fit above py + 206, at least one; from keeps only the
            // newest.
            int lines = Math.max(1, (py + 206 - feedY) / 10);
            List<String> log = st.log;
            int from = Math.max(0, log.size() - lines);
            if (lobby) {
                wrap(gfx, font, Tr.t("Shared world lot. Join within 30 seconds. Bids reserve coins; outbid players are refunded."),
                        px + 16, Math.max(feedY, py + 182), 368, 2, 0xFF8888AA, false);
            } else {
                for (int i = from; i < log.size(); i++) {
                    int age = log.size() - 1 - i;
                    // The newest line is white, the one before it lighter, and older lines dim.
                    int col = age == 0 ? 0xFFFFFFFF : (age == 1 ? 0xFFBBBBDD : 0xFF7777A0);
                    fit(gfx, font, log.get(i), px + 16, feedY + (i - from) * 10, 368, col, false);
                }
            }
            // Tells spectators and players who passed why no bid controls are shown.
            if (live && (!st.joined || st.passed))
                fitC(gfx, font, st.joined ? Tr.t("You passed. Watching the end of the auction.")
                        : Tr.t("You are watching. Bids are closed for you."),
                        s.cx, py + 214, 368, 0xFF8888AA);
        }
    }
}
