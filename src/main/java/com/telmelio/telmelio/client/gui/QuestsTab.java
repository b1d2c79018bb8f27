/*
 * Draws a quests panel inside a roulette screen from a server snapshot of ints, strings and item
 * stacks, and sends each button press back as an ExtraActionPayload carrying an action code and an
 * index. init builds claim, x2 and cancel buttons for three quest rows, one daily-quest claim
 * button and one perk-upgrade button, all hidden at first. enter requests a snapshot and tick
 * repeats that request; render reads ClientExtra.get(0), lays out the rows with a staggered
 * slide-in, then hands off to renderDaily and renderUpgrades. The animation state (since, loaded,
 * rowK) is reset by setVisible each time the tab goes from hidden to shown, so the cascade
 * replays.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.Perks;
import com.telmelio.telmelio.common.value.Tr;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Вкладка квестов: три задания (получение награды, x2, отмена), квест дня и улучшение перка. */
final class QuestsTab extends GuiTab {
    /**
     * Indexed by the quest type int from the snapshot; each entry is a format string that receives
     * the goal.
     */
    private static final String[] TYPE = {
            "Kill %d hostile mobs", "Break %d blocks", "Jump %d times", "Walk %d blocks", "Open %d cases"};
    /**
     * Indexed by difficulty minus one, clamped to 0..2, like DIFF_RGB below.
     */
    private static final String[] DIFF = {"EASY", "MEDIUM", "HARD"};
    private static final int[] DIFF_RGB = {0x55FF88, 0xFFD84A, 0xFF5566};

    private final RouletteScreen s;
    private final Minecraft mc = Minecraft.getInstance();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * One button per quest row; the x2 and cancel arrays below follow the same row order.
     */
    private final Button[] claim = new Button[3];
    private final Button[] dbl = new Button[3];
    private final Button[] cancel = new Button[3];
    /**
     * Sized for two perks, but only the first QN entries are created and drawn.
     */
    private final Button[] up = new Button[2];
    private final float[] upHv = new float[2];
    private final float[] upFlash = new float[2];
    /**
     * A value of -1 means no level has been seen yet, so the first frame records the level without
     * flashing or playing a sound.
     */
    private final int[] lastLv = {-1, -1};
    /**
     * Counts ticks; tick uses it to re-request the snapshot every 40th tick.
     */
    private int poll;
    private Button dailyBtn;
    /**
     * Smoothed fill fraction of the daily bar, 0..1, eased toward prog/goal.
     */
    private float dailyBar = 0f;
    private float dailyK = 0f;
    /** Каскад-появление строк при смене вкладки (0..1 на строку). */
    private final float[] rowK = new float[3];
    /**
     * Per-row hover amount 0..1, eased toward 1 while the cursor is over the row.
     */
    private final float[] hv = new float[3];
    private final float[] bar = new float[3];
    /**
     * Seconds accumulated from s.dt() since the first snapshot arrived after showing; drives every
     * slide-in.
     */
    private float since;
    /**
     * loaded marks that a usable snapshot has arrived since the tab was shown; shownQ holds the
     * previous visibility so resets happen only on the hidden-to-shown edge.
     */
    private boolean loaded, shownQ;
    /** Геометрия (смещения относительно панели). */
    private static final int ROW_Y = 40, ROW_H = 40;
    private static final int DAILY_Y = 160, DAILY_H = 42;
    private static final int UP_Y = 206, UP_H = 28, UP_W = 368;
    /** Число показываемых перков. */
    private static final int QN = 1;

    QuestsTab(RouletteScreen screen) {
        this.s = screen;
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        for (int i = 0; i < 3; i++) {
            final int q = i;
            // Row i starts at py + 40 + 40i, so row 2 sits at py + 120.
            final int y = s.py + ROW_Y + i * ROW_H;
            // Claim sends action 1 with the row index.
            claim[i] = new RouletteScreen.FancyButton(s.px + 292, y + 3, 92, 16, Component.literal(Tr.t("CLAIM")),
                    0x22CC66, b -> send(1, q));
            dbl[i] = new RouletteScreen.FancyButton(s.px + 292, y + 21, 44, 14, Component.literal("x2"),
                    0xFF5566, b -> send(2, q));
            // Кнопка отмены в стиле карточки.
            cancel[i] = new RouletteScreen.FancyButton(s.px + 338, y + 21, 46, 14,
                            Component.literal("-" + Perks.questCancel(0)), 0x8899BB,
                            b -> send(3, q))
                    .card();
            for (Button b : new Button[]{claim[i], dbl[i], cancel[i]}) {
                widgets.add(b);
                add.accept(b);
            }
        }
        // Квест дня: кнопка получения награды справа.
        dailyBtn = new RouletteScreen.FancyButton(s.px + 292, s.py + DAILY_Y + 5, 92, 18,
                Component.literal(Tr.t("CLAIM")), 0xFFB300, b -> send(5, 0));
        widgets.add(dailyBtn);
        add.accept(dailyBtn);
        for (int i = 0; i < QN; i++) {
            final int k = i;
            // Кнопка покупки уровня перка.
            int x = s.px + 16 + i * (UP_W + 4);
            up[i] = new RouletteScreen.FancyButton(x + UP_W - 74, s.py + UP_Y + 6, 70, 16,
                    Component.literal("..."), 0xFFB300, b -> {
                        // Action 4 carries the perk index in the same field that quest actions use
                        // for the row; the sound is played here because send would pick a
                        // different one.
                        ClientPacketDistributor.sendToServer(new ExtraActionPayload(0, 4, 0, k, ""));
                        s.sfx("coin_down", 0.8f, 1.1f);
                    });
            widgets.add(up[i]);
            add.accept(up[i]);
        }
        // Everything starts hidden; render turns buttons on once data and the slide-in allow it.
        setVisible(false);
    }

    private void send(int action, int q) {
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(0, action, 0, q, ""));
        // Action 1 (claim) plays coin_up and all others play ui_pop; x2 (action 2) gets the lower
        // 0.7 pitch.
        s.sfx(action == 1 ? "coin_up" : "ui_pop", 0.8f, action == 2 ? 0.7f : 1.0f);
    }

    @Override
    void setVisible(boolean v) {
        // Showing does not make widgets visible here; render decides their visibility per frame.
        if (!v) for (AbstractWidget w : widgets) w.visible = false;
        // Reset only on the transition from hidden to shown, so repeated setVisible(true) calls do
        // not restart the cascade.
        if (v && !shownQ) {
            since = 0;
            loaded = false;
            Arrays.fill(rowK, 0);
        }
        shownQ = v;
    }

    @Override
    void enter() {
        // Action 0 with all-zero fields is the request sent on entering the tab and again from
        // tick; render then reads slot 0 of ClientExtra.
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(0, 0, 0, 0, ""));
    }

    @Override
    void tick() {
        // At 20 ticks per second, every 40 ticks is one request every two seconds.
        if (++poll % 40 == 0) enter();
    }

    /**
     * rtype 0 is coins, 1 an item looked up in the default namespace (the raw id is shown if none
     * is found), 2 a case whose id is parsed from rid, and any other value a comma-separated list
     * of cosmetic ids.
     */
    private static String rewardText(int rtype, int cnt, String rid) {
        return switch (rtype) {
            case 0 -> cnt + Tr.t(" coins");
            case 1 -> {
                var it = BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(rid));
                yield cnt + Tr.t("x ") + it.map(i -> new ItemStack(i).getHoverName().getString()).orElse(rid);
            }
            case 2 -> {
                try {
                    // Any exception, such as a non-numeric id or a failing case lookup, falls back
                    // to the plain word "Case".
                    yield Tr.t("Case: %s x%s", Tr.t(CaseDefs.get(Integer.parseInt(rid)).name()), cnt);
                } catch (Exception e) {
                    yield Tr.t("Case");
                }
            }
            default -> {
                StringBuilder b = new StringBuilder(Tr.t("Skin: "));
                for (String id : rid.split(",")) {
                    Cosmetics.Cos c = Cosmetics.get(id);
                    // Unknown cosmetic ids are skipped; " + " is added only once the builder is
                    // longer than 6, the length of the untranslated "Skin: " prefix, and each
                    // entry ends with the first word of its slot label.
                    if (c != null)
                        b.append(b.length() > 6 ? " + " : "").append(c.name()).append(' ')
                                .append(Tr.t(c.slot().label).split(" ")[0]);
                }
                yield b.toString();
            }
        };
    }

    /** Цвет с альфой по степени появления (не ниже 8). */
    private static int alpha(float k, int rgb) {
        // Alpha is 255·k clamped to 8..255; k = 0 gives 8, k = 0.5 gives 127, k = 1 gives 255.
        return (Math.max(8, Math.min(255, (int) (255 * k))) << 24) | (rgb & 0xFFFFFF);
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        float dt = s.dt();
        ExtraStatePayload st = ClientExtra.get(0);
        // Снапшот: 3×7 интов квестов, бонусы 21..23, уровни перков 24..25, квест дня 26..32;
        // наличие частей проверяется по размеру.
        boolean ext = st != null && st.ints().size() >= 26;
        int[] lv = new int[2];
        lv[0] = ext ? st.ints().get(24) : 0;
        lv[1] = ext ? st.ints().get(25) : 0;
        // The cancel price depends on the level of perk 0.
        long cancelCost = Perks.questCancel(lv[0]);

        fit(gfx, font, Tr.t("3 quests. x2 = goal and reward doubled (two different skins). Cancel costs %s.",
                RouletteScreen.compact(cancelCost)), s.px + 16, s.py + 30, 368, 0xFF8888AA, false);

        // Fewer than 21 ints cannot hold three 7-int quest blocks, so only the loading text is
        // drawn.
        if (st == null || st.ints().size() < 21) {
            for (AbstractWidget w : widgets) w.visible = false;
            // dots cycles 1..3, stepping once every 5 units of t; the text gets dots - 1 extra
            // periods.
            int dots = 1 + (int) (t * 0.2F) % 3;
            gfx.centeredText(font, Tr.t("Loading quests.") + ".".repeat(Math.max(0, dots - 1)), s.cx, s.py + 120, 0xFFAAAAAA);
            return;
        }
        // since restarts when the first usable snapshot arrives, so the slide-in begins with the
        // data rather than with the tab.
        if (!loaded) {
            loaded = true;
            since = 0;
        }
        since += dt;

        for (int i = 0; i < 3; i++) {
            int o = i * 7;
            // Goal is clamped to at least 1, which keeps the prog/goal divisions below finite.
            int type = st.ints().get(o), goal = Math.max(1, st.ints().get(o + 1)), prog = st.ints().get(o + 2);
            int diff = st.ints().get(o + 3);
            boolean isDbl = st.ints().get(o + 4) == 1;
            boolean done = prog >= goal;
            int rtype = st.ints().get(o + 5), rcnt = st.ints().get(o + 6);
            // Strings are indexed by row, one reward id per quest.
            String rid = st.strs().get(i);
            // Каскадное появление: smoothstep за 0.32, задержка 0.09 между строками.
            float a = Math.max(0, Math.min(1, (since - i * 0.09f) / 0.32f));
            rowK[i] = a * a * (3 - 2 * a);
            float k = rowK[i];
            // Rows slide in from 12 px right: k = 0 gives 12 and k = 1 gives 0.
            int slide = (int) ((1 - k) * 12);

            int x = s.px + 16 + slide, y = s.py + ROW_Y + i * ROW_H, w = 368, h = ROW_H - 4;
            // Hover is tested on the final, unslid position, so it does not shift during the
            // slide.
            boolean hov = mx >= s.px + 16 && mx < s.px + 16 + w
                    && my >= y && my < y + h;
            hv[i] = s.smooth(hv[i], hov ? 1f : 0f, 14f);
            // Полоса прогресса плавно догоняет цель, кнопки выезжают вместе со строкой.
            float target = Math.min(1f, prog / (float) goal);
            bar[i] = s.smooth(bar[i], target, 6f);
            // Snap once within 0.0015 so the bar lands exactly on its target.
            if (Math.abs(bar[i] - target) < 0.0015f) bar[i] = target;
            // Buttons appear once the row is more than 4% in, and move with the row's slide.
            for (AbstractWidget wdg : new AbstractWidget[]{claim[i], dbl[i], cancel[i]}) wdg.visible = k > 0.04f;
            claim[i].setX(s.px + 292 + slide);
            dbl[i].setX(s.px + 292 + slide);
            cancel[i].setX(s.px + 338 + slide);
            // Claim is pressable only when progress has reached the goal.
            claim[i].active = done;
            // x2: только пока квест не удвоен и не выполнен.
            dbl[i].visible = dbl[i].visible && !isDbl && !done;
            // Отмена неактивна, если не хватает монет.
            cancel[i].active = ClientCoins.get() >= cancelCost;
            cancel[i].setMessage(Component.literal("-" + RouletteScreen.compact(cancelCost)));

            // Button state is updated above even for rows too faint to draw, so it stays current.
            if (k < 0.02f) continue;
            int rgb = DIFF_RGB[Math.max(0, Math.min(2, diff - 1))];
            int c1 = RouletteScreen.lerp(0xFF161638, 0xFF22224A, hv[i]);
            int c2 = RouletteScreen.lerp(0xFF241F50, 0xFF302A62, hv[i]);
            gfx.fillGradient(x, y, x + w, y + h, c1, c2);
            // Рамка цвета сложности; у выполненного квеста пульсирует.
            float glow = done ? 0.75f + 0.25f * (float) Math.sin(t * 0.25f) : 0.55f + 0.25f * hv[i];
            RouletteScreen.border(gfx, x, y, w, h, 1, 0xFF000000 | RouletteScreen.mixRgb(rgb, glow));
            // Метка сложности и отметка x2.
            String dl = Tr.t(DIFF[Math.max(0, Math.min(2, diff - 1))]) + (isDbl ? Tr.t("  x2") : "");
            // The label is capped at 90 px, and the description starts right after it with the
            // remaining width.
            int dw = Math.min(font.width(dl), 90);
            fit(gfx, font, dl, x + 6, y + 4, 90, alpha(k, rgb), true);
            fit(gfx, font, Tr.t(TYPE[type], goal), x + 12 + dw, y + 4, 250 - dw, alpha(k, 0xFFFFFF), false);
            // Полоса прогресса: тёмный фон, заливка и бегущий блик.
            int bw = 214, by = y + 15;
            gfx.fill(x + 6, by, x + 6 + bw, by + 8, 0xFF0B0B22);
            int fw = (int) (bw * bar[i]);
            if (fw > 0) {
                gfx.fillGradient(x + 6, by, x + 6 + fw, by + 8,
                        0xFF000000 | RouletteScreen.mixRgb(rgb, 1.15f),
                        0xFF000000 | RouletteScreen.mixRgb(rgb, 0.7f));
                // The moving sheen shows while the quest is done or the bar still lags its target
                // by more than 0.01.
                if (done || bar[i] < target - 0.01f) {
                    // The sheen sweeps from -10 over fw + 20 px so it enters and leaves smoothly;
                    // the scissor clips it to the filled part.
                    int sx = x + 6 + (int) (t * 0.045f % 1f * (fw + 20)) - 10;
                    gfx.enableScissor(x + 6, by, x + 6 + fw, by + 8);
                    RouletteScreen.hGradient(gfx, sx, by, sx + 8, by + 8, 0x00FFFFFF, 0x55FFFFFF);
                    RouletteScreen.hGradient(gfx, sx + 8, by, sx + 16, by + 8, 0x55FFFFFF, 0x00FFFFFF);
                    gfx.disableScissor();
                }
            }
            RouletteScreen.border(gfx, x + 6, by, bw, 8, 1, 0xFF3A3A6A);
            String pr = Math.min(prog, goal) + "/" + goal;
            fit(gfx, font, pr, x + 6 + bw + 4, by, 44, alpha(k, 0xCCCCEE), false);
            // Строка 2: награда с бонусом монет.
            long bonus = ext ? st.ints().get(21 + i) : 0;
            // Coin rewards fold the bonus into one number; other reward types append it as a
            // separate coin amount.
            String rw = rtype == 0
                    ? (rcnt + bonus) + Tr.t(" coins")
                    : rewardText(rtype, rcnt, rid)
                            + (bonus > 0 ? " + " + RouletteScreen.compact(bonus) + Tr.t(" coins") : "");
            fit(gfx, font, Tr.t("Reward: %s", rw), x + 6, y + 26, 240, alpha(k, 0xFFD84A), false);
            // Stacks are indexed by row; a missing entry counts as empty.
            ItemStack icon = i < st.stacks().size() ? st.stacks().get(i) : ItemStack.EMPTY;
            if (!icon.isEmpty()) {
                float bob = done ? (float) Math.sin(t * 0.3f) * 1.5f : 0f;
                int iconX = x + 270, iconY = y + 12 + Math.round(bob);
            }
        }
        renderDaily(gfx, font, mx, my, t, st);
        renderUpgrades(gfx, font, mx, my, t, lv, ext);
    }

    private static String clock(int ticks) {
        // Ticks become whole seconds; 1300 ticks give 65 s and "1:05", and negative input gives
        // "0:00".
        int sec = Math.max(0, ticks / 20);
        return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
    }

    /** Квест дня: прогресс, награда и таймер до нового. */
    private void renderDaily(GuiGraphicsExtractor gfx, Font font, int mx, int my, float t, ExtraStatePayload st) {
        // The daily block needs ints 26..32, hence at least 33 ints.
        boolean has = st.ints().size() >= 33;
        // Set before the early return so the button hides when the snapshot lacks the daily part;
        // it is recomputed below.
        dailyBtn.visible = has && rowK[2] > 0.04f;
        if (!has) return;
        int type = st.ints().get(26), goal = Math.max(1, st.ints().get(27)), prog = st.ints().get(28);
        boolean claimed = st.ints().get(29) == 1;
        boolean done = prog >= goal;
        int coins = st.ints().get(30), caseId = st.ints().get(31), left = st.ints().get(32);

        // The daily card starts 0.30 s after load with the same 0.32 s smoothstep, finishing at
        // 0.62 s after the rows.
        float a = Math.max(0, Math.min(1, (since - 0.30f) / 0.32f));
        dailyK = a * a * (3 - 2 * a);
        int slide = (int) ((1 - dailyK) * 12);
        int x = s.px + 16 + slide, y = s.py + DAILY_Y, w = 368, h = DAILY_H - 4;
        // Кнопка видна, пока награда не получена.
        dailyBtn.setX(s.px + 292 + slide);
        // The button disappears once the reward is claimed and is pressable only when done.
        dailyBtn.visible = !claimed && dailyK > 0.04f;
        dailyBtn.active = done;
        if (dailyK < 0.02f) return;
        float target = Math.min(1f, prog / (float) goal);
        dailyBar = s.smooth(dailyBar, target, 6f);

        // Тёплый фон, пульсирующая рамка и бегущий блик сверху.
        gfx.fillGradient(x, y, x + w, y + h, 0xFF2A2210, 0xFF3A2A12);
        float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.18f);
        RouletteScreen.border(gfx, x, y, w, h, 1, 0xFF000000 | RouletteScreen.mixRgb(0xFFB300, claimed ? 0.5f : pulse));
        // A 40 px highlight sweeps along the top 2 px of the card, from -20 across w + 40.
        int sx = x + (int) (t * 0.03f % 1f * (w + 40)) - 20;
        gfx.enableScissor(x, y, x + w, y + 2);
        RouletteScreen.hGradient(gfx, sx, y, sx + 20, y + 2, 0x00FFFFFF, 0xAAFFFFFF);
        RouletteScreen.hGradient(gfx, sx + 20, y, sx + 40, y + 2, 0xAAFFFFFF, 0x00FFFFFF);
        gfx.disableScissor();

        // Строка 1: «★ Quest of the day» + описание + итог N/M.
        String title = "\u2605 " + Tr.t("Quest of the day");
        int tw = Math.min(font.width(title), 130);
        fit(gfx, font, title, x + 6, y + 4, 130, 0xFFFFD84A, true);
        // floorMod maps any type value, even a negative one, into the TYPE table.
        fit(gfx, font, Tr.t(TYPE[Math.floorMod(type, TYPE.length)], goal), x + 12 + tw, y + 4,
                270 - tw - 6, 0xFFFFFFFF, false);
        int bw = 214, by = y + 15;
        gfx.fill(x + 6, by, x + 6 + bw, by + 8, 0xFF0B0B22);
        int fw = (int) (bw * dailyBar);
        if (fw > 0) gfx.fillGradient(x + 6, by, x + 6 + fw, by + 8, 0xFFFFD84A, 0xFFC07A10);
        RouletteScreen.border(gfx, x + 6, by, bw, 8, 1, 0xFF6A5A2A);
        fit(gfx, font, Math.min(prog, goal) + "/" + goal, x + 6 + bw + 4, by, 44, 0xFFEEDDAA, false);
        // Строка 2: награда (монеты и, возможно, кейс) и таймер.
        String rw = RouletteScreen.compact(coins) + Tr.t(" coins")
                + (caseId >= 0 ? " + " + rewardText(2, 1, Integer.toString(caseId)) : "");
        fit(gfx, font, Tr.t("Reward: %s", rw), x + 6, y + 27, 240, 0xFFFFD84A, false);
        // Once claimed, the countdown moves to the right of the first line with a done message;
        // otherwise it sits beside the reward.
        if (claimed)
            fit(gfx, font, Tr.t("Done! New quest in %s", clock(left)), x + 274, y + 9, 90, 0xFF55FF88, false);
        else
            fit(gfx, font, Tr.t("New in %s", clock(left)), x + 276, y + 27, 88, 0xFFAA9966, false);
    }

    private void renderUpgrades(GuiGraphicsExtractor gfx, Font font, int mx, int my, float t, int[] lv, boolean ext) {
        float dt = s.dt();
        for (int i = 0; i < QN; i++) {
            int x = s.px + 16 + i * (UP_W + 4), y = s.py + UP_Y;
            // Вспышка и звук при повышении уровня.
            if (lastLv[i] >= 0 && lv[i] > lastLv[i]) {
                upFlash[i] = 1f;
                s.sfx("coin_up", 0.7f, 1.3f);
            }
            lastLv[i] = lv[i];
            // The flash decays at 1.6 per second, fading from 1 to 0 in about 0.6 s.
            upFlash[i] = Math.max(0f, upFlash[i] - dt * 1.6f);
            boolean hov = mx >= x && mx < x + UP_W && my >= y && my < y + UP_H;
            upHv[i] = s.smooth(upHv[i], hov ? 1f : 0f, 14f);
            int c1 = RouletteScreen.lerp(0xFF1E1A3E, 0xFF2A2456, upHv[i]);
            int c2 = RouletteScreen.lerp(0xFF2A1F3A, 0xFF3A2B4E, upHv[i]);
            gfx.fillGradient(x, y, x + UP_W, y + UP_H, c1, c2);
            // Glow adds up to 0.2 for hover and 0.6 for a fresh level-up.
            float glow = 0.55f + 0.2f * upHv[i] + 0.6f * upFlash[i];
            RouletteScreen.border(gfx, x, y, UP_W, UP_H, 1, 0xFF000000 | RouletteScreen.mixRgb(0xFFB300, glow));
            if (upFlash[i] > 0f)
                gfx.fill(x + 1, y + 1, x + UP_W - 1, y + UP_H - 1, ((int) (90 * upFlash[i]) << 24) | 0xFFD84A);
            int level = lv[i];
            // A negative cost is shown as the max level, with no next multiplier and a disabled
            // button.
            long cost = Perks.cost(i, level);
            double now = Perks.mult(i, level), next = Perks.mult(i, level + 1);
            fit(gfx, font, Tr.t(Perks.NAME[i]) + " \u00B7 " + Tr.t("lvl %s/%s", level, Perks.MAX_LEVEL),
                    x + 5, y + 4, UP_W - 84, 0xFFFFD84A, true);
            String sub = cost < 0
                    ? Tr.t("Reward x%s (max)", fmtMult(now))
                    : Tr.t("Reward x%s > x%s", fmtMult(now), fmtMult(next));
            fit(gfx, font, sub, x + 5, y + 16, UP_W - 84, 0xFFAAAACC, false);
            // The button appears only when the snapshot carries perk levels.
            up[i].visible = ext;
            up[i].active = cost >= 0 && ClientCoins.get() >= cost;
            up[i].setMessage(Component.literal(cost < 0 ? Tr.t("MAX") : "\u2191 " + RouletteScreen.compact(cost)));
        }
    }

    private static String fmtMult(double m) {
        // Below 10 two decimals are kept (1.5 gives "1.50"), below 1000 none (25.3 gives "25"),
        // and larger values are rounded and compacted.
        return m < 10 ? String.format(Locale.ROOT, "%.2f", m) : m < 1000 ? String.format(Locale.ROOT, "%.0f", m) : RouletteScreen.compact(Math.round(m));
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        // Hit-testing uses the same card rectangle as renderUpgrades; the first card hit returns
        // three lines, with perk 0 and any other perk getting different descriptions.
        for (int i = 0; i < QN; i++) {
            int x = s.px + 16 + i * (UP_W + 4), y = s.py + UP_Y;
            if (mx >= x && mx < x + UP_W && my >= y && my < y + UP_H) {
                List<Component> l = new ArrayList<>();
                l.add(Component.literal(Tr.t(Perks.NAME[i])).withStyle(st -> st.withColor(0xFFD84A)));
                l.add(Component.literal(Tr.t(i == 0
                                ? "Every level adds coins to every quest reward. Goals grow a little."
                                : "Every level multiplies the daily income of all your banners."))
                        .withStyle(st -> st.withColor(0xCCCCEE)));
                l.add(Component.literal(Tr.t("The price grows faster than the reward: the first levels pay off quickly, the last ones are for the rich."))
                        .withStyle(st -> st.withColor(0x8888AA)));
                return l;
            }
        }
        // Null means no tooltip while the cursor is off every perk card.
        return null;
    }
}
