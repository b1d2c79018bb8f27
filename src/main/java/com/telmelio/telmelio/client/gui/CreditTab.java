/*
 * Runs the bank-credit tab of RouletteScreen. It lists each bank in Econ as a row, shows that
 * bank's loan or negotiation state, and sends the player's actions as packets. Loan rows are
 * filled by onState from a CreditStatePayload. Negotiation fields, limits, cooldowns and trust
 * data are copied from ClientExtra by readNeg on every render. tick calls enter every 40 ticks to
 * ask for fresh state. init builds the widgets, and render decides each frame which are visible
 * and enabled for the selected bank, then shows the bank's reply after a short "thinking" pause,
 * letter by letter.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.network.CreditActionPayload;
import com.telmelio.telmelio.common.network.CreditStatePayload;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Вкладка банков: список кредитов, торг с банком и оплата взносов.
 * Состояние приходит с сервера, вкладка лишь рисует и отправляет действия.
 */
final class CreditTab extends GuiTab {
    /**
     * Row geometry, offset from scr.px/scr.py; each row is drawn ROW_H - 2 pixels tall, leaving a
     * 2-pixel gap.
     */
    private static final int ROW_X = 16;
    private static final int ROW_Y = 40;
    private static final int ROW_W = 368;
    private static final int ROW_H = 24;

    private final RouletteScreen scr;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Index of the selected bank row; every per-bank array is read at this index.
     */
    private int sel = 0;
    private long amount = 1000; //что вбито в переговорный бокс (запрос/взнос)
    private int pollTick;

    /** Состояние кредитов по банкам (придёт с сервера). */
    private final long[] owed = new long[Econ.BANK_NAME.length];
    private final int[] daysLeft = new int[Econ.BANK_NAME.length];
    private final boolean[] has = new boolean[Econ.BANK_NAME.length];
    private final float[] hoverAmt = new float[Econ.BANK_NAME.length]; //плавное наведение строк
    /**
     * Lets the hover sound play only when the hovered row changes, not on every frame.
     */
    private int lastHover = -1;

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private FilteredEditBox amountBox;
    private Button proposeBtn, acceptBtn, walkBtn, payBtn, minBtn, maxBtn;

    //переговоры с сервером: статус/лимиты/перезарядка по каждому банку
    private final int[] negStatus = new int[6]; //0 торга нет, 3 закрыт на сегодня
    /**
     * Sized for six banks, matching the fixed block of eight ints per bank that readNeg reads.
     */
    private final int[] negProposed = new int[6];
    private final int[] negOffer = new int[6];
    private final int[] negTries = new int[6];
    private final boolean[] locked = new boolean[6];
    private final long[] minPay = new long[6];
    private final long[] maxPay = new long[6];
    private final long[] cdLeft = new long[6]; //тики до следующего взноса
    private final String[] bankMsg = new String[6]; //последняя реплика банка

    /**
     * Bank whose reply is on screen; -1 forces the next render to restart the pause and typing.
     */
    private int shownFor = -1;
    private int shownVer = -1;
    private String shownMsg = "";
    /**
     * thinkT grows by scr.dt() each frame, and the pause lasts while it is below 0.9; typed is the
     * fractional count of characters revealed.
     */
    private float thinkT, typed;
    private int lastTyped;

    CreditTab(RouletteScreen scr) {
        this.scr = scr;
        // Empty strings so render can call equals and substring on bankMsg before any extra state
        // has arrived.
        java.util.Arrays.fill(bankMsg, "");
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        // Cleared first so calling init again does not keep widgets from the previous call.
        widgets.clear();
        int y = scr.py + 210;
        amountBox = new FilteredEditBox(mc.font, scr.px + 16, y + 2, 80, 14,
            Component.literal(Tr.t("Amount")));
        amountBox.setMaxLength(9);
        // Digits only and at most nine of them, so any value fits the 0..999,999,999 range that
        // setAmount uses.
        amountBox.setFilter(s -> s.matches("\\d{0,9}"));
        amountBox.setValue(Long.toString(amount));
        amountBox.setResponder(s -> {
            // An empty box counts as 0, so clearing the field disables propose and pay instead of
            // throwing.
            try { amount = s.isEmpty() ? 0 : Long.parseLong(s); }
            catch (NumberFormatException e) { amount = 0; }
        });

        proposeBtn = new RouletteScreen.FancyButton(scr.px + 102, y, 84, 18,
            Component.literal(Tr.t("PROPOSE")), 0x5577DD, b -> {
                // The cap to Integer.MAX_VALUE keeps the int cast from wrapping; amounts from the
                // box stay below it anyway.
                ClientPacketDistributor.sendToServer(new ExtraActionPayload(
                    4, 10,
                    (int) Math.min(Integer.MAX_VALUE, amount), sel, ""));
                scr.sfx("ui_pop", 0.8f, 1.0f);
                // Clearing shownMsg makes render see a changed message and restart the reply
                // animation.
                thinkT = 0; typed = 0; shownMsg = "";
            });
        acceptBtn = new RouletteScreen.FancyButton(scr.px + 192, y, 118, 18,
            Component.literal(Tr.t("ACCEPT")), 0x22CC66, b -> {
                ClientPacketDistributor.sendToServer(new ExtraActionPayload(
                    4, 11, 0, sel, ""));
                scr.sfx("coin_up", 0.9f);
            });
        walkBtn = new RouletteScreen.FancyButton(scr.px + 316, y, 68, 18,
            Component.literal(Tr.t("WALK AWAY")), 0xDD3344, b -> {
                ClientPacketDistributor.sendToServer(new ExtraActionPayload(
                    4, 12, 0, sel, ""));
                scr.sfx("ui_error", 0.6f, 1.0f);
            });
        //кнопки MIN/MAX: минимум - минимальный взнос, максимум - наибольший взнос, но не больше монет в кошельке
        minBtn = new RouletteScreen.FancyButton(scr.px + 102, y, 36, 18,
            Component.literal(Tr.t("MIN")), 0x5577DD, b -> setAmount(minPay[sel]));
        maxBtn = new RouletteScreen.FancyButton(scr.px + 142, y, 36, 18,
            Component.literal(Tr.t("MAX")), 0x5577DD,
            b -> setAmount(Math.min(maxPay[sel], ClientCoins.get())));
        payBtn = new RouletteScreen.FancyButton(scr.px + 184, y, 110, 18,
            Component.literal(Tr.t("PAY INSTALLMENT")), 0x3DB0E0, b -> {
                ClientPacketDistributor.sendToServer(new ExtraActionPayload(
                    4, 13,
                    (int) Math.min(Integer.MAX_VALUE, amount), sel, ""));
                scr.sfx("coin_down", 0.8f);
            }).card();

        // Each widget goes both into the local list, for hiding, and to the screen through add.
        for (AbstractWidget w : new AbstractWidget[]{amountBox, proposeBtn, acceptBtn, walkBtn, minBtn, maxBtn, payBtn}) {
            widgets.add(w);
            add.accept(w);
        }

        // setVisible hides every widget whatever its argument is; render later sets each visible
        // flag from the selected bank's state.
        setVisible(false);
    }

    /** Вставить сумму в бокс (в пределах 0..999 999 999). */
    private void setAmount(long v) {
        // Clamped to the nine-digit range of the box; the field and amount are both updated so
        // they stay in step.
        amount = net.minecraft.util.Mth.clamp(v, 0L, 999_999_999L);
        amountBox.setValue(Long.toString(amount));
        scr.sfx("ui_pop", 0.5f, 1.2f);
    }

    @Override
    void setVisible(boolean v) {
        for (AbstractWidget w : widgets) w.visible = false;
    }

    @Override
    void enter() {
        // Sends two requests, a credit one and an extra one; the numeric codes are read by the
        // receiver, not here.
        ClientPacketDistributor.sendToServer(new CreditActionPayload(2, 0, 0L));
        ClientPacketDistributor.sendToServer(new ExtraActionPayload(
            4, 14, 0, 0, ""));
    }

    void onState(CreditStatePayload st) {
        // Reset first, so a bank missing from the payload shows as having no loan; its old owed
        // and daysLeft stay but are not drawn.
        java.util.Arrays.fill(has, false);
        for (int i = 0; i < st.banks().size(); i++) {
            int b = st.banks().get(i);
            // The three lists are parallel by position i; bank ids outside the array are skipped.
            if (b >= 0 && b < has.length) {
                has[b] = true;
                owed[b] = st.owed().get(i);
                daysLeft[b] = st.daysLeft().get(i);
            }
        }
    }

    /** Состояние банков и переговоров лежит в общем extra-пакете. */
    private void readNeg() {
        // Needs at least 48 ints (six banks × eight); with fewer, every field keeps its previous
        // value.
        ExtraStatePayload ext = ClientExtra.get(4);
        if (ext == null || ext.ints().size() < 6 * 8) return;
        for (int b = 0; b < 6; b++) {
            // Bank b reads ints b*8 to b*8+7, so bank 2 reads 16..23; its message is strs entry b.
            int k = b * 8;
            negStatus[b] = ext.ints().get(k);
            negProposed[b] = ext.ints().get(k + 1);
            negOffer[b] = ext.ints().get(k + 2);
            negTries[b] = ext.ints().get(k + 3);
            locked[b] = ext.ints().get(k + 4) == 1;
            minPay[b] = ext.ints().get(k + 5);
            maxPay[b] = ext.ints().get(k + 6);
            cdLeft[b] = ext.ints().get(k + 7);
            bankMsg[b] = Tr.dec(ext.strs().get(b));
        }
        // скор доверия, долг коллекторам и дни чёрного списка
        if (ext.ints().size() >= 51) {
            // Ints 48..50 are optional; without them trustPct stays at its starting 100 and
            // collect and blackDays keep their last values.
            trustPct = ext.ints().get(48);
            collect = ext.ints().get(49);
            blackDays = ext.ints().get(50);
        }
    }

    /** Скор доверия из extra (поле с дефолтом, читает общий блок extra). */
    private int trustPct = 100;
    private int collect, blackDays;

    @Override
    void tick() {
        // Pre-increment means the first poll comes on the 40th tick after the counter starts, not
        // at once.
        if (++pollTick % 40 == 0) enter();
    }

    /**
     * Adds owed only for banks flagged in has, since stale owed values can remain for others.
     */
    private long totalDebt() {
        long t = 0;
        for (int i = 0; i < has.length; i++) if (has[i]) t += owed[i];
        return t;
    }

    /** Индекс строки под курсором, либо -1. */
    private int rowAt(double mx, double my) {
        // The x test limits hits to the row band.
        if (mx < scr.px + ROW_X || mx >= scr.px + ROW_X + ROW_W) return -1;
        int row = (int) ((my - (scr.py + ROW_Y)) / ROW_H);
        // The my test is needed because the int cast truncates toward zero: my = py+30 gives
        // (30-40)/24 = -0.41, which becomes row 0.
        if (my < scr.py + ROW_Y || row < 0 || row >= has.length) return -1;
        return row;
    }

    @Override
    boolean click(double mx, double my) {
        int row = rowAt(mx, my);
        if (row < 0) return false;
        // A click on any row is consumed; sound, message reset and amount preset happen only when
        // the selection changes.
        if (row != sel) {
            sel = row;
            scr.sfx("ui_pop", 0.6f, 1.1f);
            shownFor = -1; //реплику нового банка печатаем заново
            // Presets the minimum installment only when a loan exists and the server sent a
            // positive minimum.
            if (has[sel] && minPay[sel] > 0) setAmount(minPay[sel]); // новый банк - сразу подставляем взнос
        }
        return true;
    }

    @Override
    List<Component> tooltip(int mouseX, int mouseY) {
        //подсказка к заголовку со значком (!): что будет при просрочке
        if (mouseY >= scr.py + 26 && mouseY < scr.py + 38 && mouseX < scr.px + 120) {
            // The tooltip zone is the header strip left of px+120, covering the BANKS title as
            // well as the "(!)" mark.
            List<Component> a = new ArrayList<>(3);
            a.add(Component.literal(Tr.t("Unpaid after %s game days:", Econ.CREDIT_DAYS))
                .withStyle(s -> s.withColor(0xFF6666)));
            a.add(Component.literal(Tr.t("inventory, chests near spawn (16x16) and"))
                .withStyle(s -> s.withColor(0xFF9999)));
            a.add(Component.literal(Tr.t("ender chest and coins equal to the debt are SEIZED"))
                .withStyle(s -> s.withColor(0xFF9999)));
            a.add(Component.literal(Tr.t("What is missing goes to debt collectors (50% of income)."))
                .withStyle(s -> s.withColor(0xFF9999)));
            a.add(Component.literal(Tr.t("Repay on time to raise your credit score and limits."))
                .withStyle(s -> s.withColor(0x88FF99)));
            return a;
        }
        int row = rowAt(mouseX, mouseY);
        // Outside both the header zone and the rows there is no tooltip, so null is returned.
        if (row < 0) return null;
        List<Component> l = new ArrayList<>(4);
        l.add(Component.literal(Econ.BANK_NAME[row]).withStyle(s -> s.withColor(Econ.BANK_RGB[row])));
        l.add(Component.literal(String.format(Locale.ROOT, Tr.t("%.1f%% per game day, up to %s"),
            Econ.BANK_RATE[row] * 100, ClientCoins.fmt(Econ.BANK_MAX[row])))
            .withStyle(s -> s.withColor(0xAAAAAA)));
        // Compound growth over the bank's credit period: a rate of 0.05 for 10 days gives 1.05^10
        // ≈ 1.63, shown as x1.63.
        double mult = Math.pow(1.0 + Econ.BANK_RATE[row], Econ.creditDays(row));
        l.add(Component.literal(String.format(Locale.ROOT, Tr.t("After %d days the debt is x%.2f"),
            Econ.creditDays(row), mult)).withStyle(s -> s.withColor(0xFF9966)));
        return l;
    }

    @Override
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float t, float pt) {
        Font f = mc.font;
        int px = scr.px, py = scr.py;
        int hover = rowAt(mouseX, mouseY);
        // плавно раздуваем наведённую строку (лёгкое "пружинение" без рывков)
        for (int i = 0; i < hoverAmt.length; i++)
            hoverAmt[i] = scr.smooth(hoverAmt[i], i == hover ? 1f : 0f, 14f);
        if (hover != lastHover) {
            lastHover = hover;
            // Pitch rises by 0.04 per row index, so lower rows sound slightly higher.
            if (hover >= 0) scr.sfx("ui_hover", 0.25f, 1.0f + hover * 0.04f);
        }

        g.text(f, Tr.t("BANKS"), px + ROW_X, py + 31, 0xFF9999CC, false);
        int warnX = px + ROW_X + f.width(Tr.t("BANKS")) + 4;
        g.text(f, "(!)", warnX, py + 31, 0xFFFF6666, false);
        long debt = totalDebt();
        String debtText = Tr.t("Total debt: %s", ClientCoins.fmt(debt));
        String scrTxt = String.format(Locale.ROOT, Tr.t("Credit score x%.2f"), trustPct / 100.0);
        // A score of 150 or more is green, 90 to 149 yellow, and lower red; trustPct 100 shows as
        // x1.00.
        int scrCol = trustPct >= 150 ? 0xFF55FF88 : trustPct >= 90 ? 0xFFFFD84A : 0xFFFF6655;
        int scrX = px + 384 - f.width(scrTxt);
        g.text(f, scrTxt, scrX, py + 31, scrCol, false);
        // долг сжимаем под ширину свободного места между "(!)" и скором - в любой локали влезает
        int dLeft = warnX + f.width("(!)") + 10, dRight = scrX - 12;
        // Free width between "(!)" and the score, at least 10 pixels.
        int dRoom = Math.max(10, dRight - dLeft);
        int dw = f.width(debtText);
        // Scale of 1 or less for the debt text: with dRoom 60 and dw 120, dk is 0.5, so the text
        // ends at dRight and moves down 2 pixels. Math.max(1, dw) avoids dividing by zero.
        float dk = Math.min(1f, (float) dRoom / Math.max(1, dw));
        g.pose().pushMatrix();
        com.telmelio.telmelio.compat.GuiCompat.translate(g, dRight - dw * dk, py + 31 + (1 - dk) * 4, 0);
        g.pose().scale(dk, dk);
        g.text(f, debtText, 0, 0, debt > 0 ? 0xFFFF8866 : 0xFF55FF88, false);
        g.pose().popMatrix();

        // Row backgrounds and borders are drawn in this first pass, and all row text in the second
        // loop after it.
        com.telmelio.telmelio.compat.GuiCompat.managed(g, () -> { for (int i = 0; i < Econ.BANK_NAME.length; i++) {
            int rx = px + ROW_X, ry = py + ROW_Y + i * ROW_H;
            int rgb = Econ.BANK_RGB[i];
            boolean on = i == sel;
            // Gradient colours move toward brighter shades as hoverAmt[i] goes from 0 to 1.
            g.fillGradient(rx, ry, rx + ROW_W, ry + ROW_H - 2,
                lerp(0xFF161638, 0xFF26264F, hoverAmt[i]),
                lerp(0xFF241F50, 0xFF35306E, hoverAmt[i]));
            g.fill(rx, ry, rx + 4, ry + ROW_H - 2, 0xFF000000 | rgb);
            if (on) {
                RouletteScreen.border(g, rx, ry, ROW_W, ROW_H - 2, 2, 0xFF000000 | rgb);
            } else if (hoverAmt[i] > 0.05f) {
                RouletteScreen.border(g, rx, ry, ROW_W, ROW_H - 2, 1,
                    ((int) (200 * hoverAmt[i])) << 24 | rgb); // мягкая светящаяся кайма при наведении
            }
        } });

        for (int i = 0; i < Econ.BANK_NAME.length; i++) {
            int rx = px + ROW_X, ry = py + ROW_Y + i * ROW_H;
            g.text(f, Econ.BANK_NAME[i], rx + 10, ry + 3, 0xFF000000 | Econ.BANK_RGB[i], false);
            g.text(f, String.format(Locale.ROOT, Tr.t("%.1f%%/day   up to %s"),
                    Econ.BANK_RATE[i] * 100, RouletteScreen.compact(Econ.BANK_MAX[i])),
                rx + 10, ry + 12, 0xFF8888AA, false);

            if (has[i]) {
                boolean urgent = daysLeft[i] <= 2; // два дня до просрочки - уже тревожно
                String owds = Tr.t("Owed %s", ClientCoins.fmt(owed[i]));
                String ss = daysLeft[i] + (daysLeft[i] == 1 ? Tr.t(" day left") : Tr.t(" days left"));
                g.text(f, owds, rx + ROW_W - 8 - f.width(owds), ry + 3, 0xFFFFD84A, false);
                // The sine keeps alpha between 0.2 and 1.0, so the days-left text of an urgent
                // loan pulses.
                float alpha = urgent ? (0.6f + 0.4f * net.minecraft.util.Mth.sin(t * 0.5f)) : 1.0f; // плавный пульс, не моргание
                int col = (int) (255 * alpha) << 24 | (urgent ? 0xFF4444 : 0xAAAAAA);
                g.text(f, ss, rx + ROW_W - 8 - f.width(ss), ry + 12, col, false);
            } else {
                boolean ruin = blackDays < 0; // бессрочный запрет
                // A negative blackDays marks every row without a loan as closed forever, whichever
                // bank it is.
                String st = ruin ? Tr.t("Closed forever")
                        : (locked[i] ? Tr.t("Closed today") : Tr.t("No loan") + " / " + Econ.creditDays(i) + Tr.t(" d"));
                g.text(f, st, rx + ROW_W - 8 - f.width(st), ry + 8, locked[i] ? 0xFFFF7777 : 0xFF667766, false);
            }
        }

        // всё живое для выбранного банка - с сервера (ext)
        readNeg();
        // Read after readNeg so this frame uses the latest extra block.
        int status = negStatus[sel];
        boolean hasLoan = has[sel];

        // реплика банка: сперва "думает", затем печатается по буквам (dt - независимо от FPS)
        float dt = scr.dt();
        String topMsg;
        if (hasLoan) topMsg = String.format(Locale.ROOT, Tr.t("Installment: %d to %d coins. %s"),
            minPay[sel], maxPay[sel],
            cdLeft[sel] > 0 ? Tr.t("Next payment in %s:%s", cdLeft[sel] / 20 / 60, String.format("%02d", (cdLeft[sel] / 20) % 60))
                            : Tr.t("You can pay now. Interest keeps growing every game day."));
        else if (collect > 0)
            topMsg = Tr.t("Debt collectors take 50%% of your income until you pay them %s coins. No bank will talk to you.", ClientCoins.fmt(collect));
        else if (blackDays < 0)
            topMsg = Tr.t("Your credit history is ruined: no bank will ever lend to you again.");
        else if (blackDays > 0)
            topMsg = Tr.t("Your credit history is ruined: no bank will lend for %s more game day(s).", blackDays);
        else if (locked[sel] && status != 3) topMsg = Econ.BANK_NAME[sel] + Tr.t(" refuses to talk to you until tomorrow.");
        else if (status == 0) topMsg = Tr.t("Name the sum you need (%s to %s). The bank decides how much to trust you.", Econ.CREDIT_MIN, RouletteScreen.compact(Econ.BANK_MAX[sel]));
        else topMsg = bankMsg[sel];
        // Restarts the reply when the selected bank or its text changes.
        if (shownFor != sel || !topMsg.equals(shownMsg)) {
            //реплики банка в торге - с паузой "думает"; прочие тексты - сразу
            boolean fresh = !hasLoan && status != 0 && topMsg.equals(bankMsg[sel]);
            shownFor = sel; shownMsg = topMsg; typed = 0; thinkT = fresh ? 0 : 0.9f;
        }
        thinkT += dt;
        boolean thinking = thinkT < 0.9f;
        // Reveals dt × 140 more characters each frame, capped at the message length, so substring
        // below stays in range.
        if (!thinking) typed = Math.min(topMsg.length(), typed + dt * 140f);
        boolean typedDone = !thinking && typed >= topMsg.length();
        int ty = py + 78 + 112;
        if (thinking) {
            g.text(f, Econ.BANK_NAME[sel] + ":", px + ROW_X, ty, 0xFF000000 | Econ.BANK_RGB[sel], false);
            // Cycles one to three dots, moving one step every 0.2 of thinkT.
            int dots = 1 + (int) (thinkT * 5) % 3;
            g.text(f, ".".repeat(dots), px + ROW_X + f.width(Econ.BANK_NAME[sel] + ": "), ty, 0xFFAAAAAA, false);
        } else {
            String shown = topMsg.substring(0, (int) typed);
            int nc = (int) typed;
            // Clicks on every third new character, and not once the message is complete.
            if (nc != lastTyped && (nc % 3 == 0) && nc < topMsg.length())
                scr.sfx("ui_hover", 0.12f, 1.4f); //щёлк каждые пару букв
            lastTyped = nc;
            wrap(g, f, Econ.BANK_NAME[sel] + ": " + shown, px + ROW_X, ty, ROW_W, 2, 0xFFCCCCEE, false);
            // The bank name is drawn again in its own colour over the wrapped line, which drew it
            // in the plain text colour.
            g.text(f, Econ.BANK_NAME[sel] + ":", px + ROW_X, ty, 0xFF000000 | Econ.BANK_RGB[sel], false);
        }

        // бокс суммы + кнопки переговоров, пока активной ссуды нет (и банк не закрыт)
        boolean neg = !hasLoan;
        // Proposing needs no loan, a bank not locked for today, and a status other than 3.
        boolean canPropose = neg && !locked[sel] && status != 3;
        // ACCEPT shows only for status 1 or 2, and only after the reply has finished typing.
        boolean showOffer = neg && (status == 1 || status == 2) && typedDone;
        amountBox.visible = hasLoan || canPropose;
        proposeBtn.visible = canPropose;
        // "предложить" до начала торга, "встречное предложение" - после
        proposeBtn.setMessage(Component.literal(status == 0 ? Tr.t("PROPOSE") : Tr.t("COUNTER")));
        // Stays disabled until the amount lies between CREDIT_MIN and the selected bank's maximum.
        proposeBtn.active = amount >= Econ.CREDIT_MIN && amount <= Econ.BANK_MAX[sel];
        acceptBtn.visible = showOffer;
        acceptBtn.setMessage(Component.literal(Tr.t("ACCEPT %s", RouletteScreen.compact(negOffer[sel]))));
        walkBtn.visible = neg && (status == 1 || status == 2);
        minBtn.visible = payBtn.visible = maxBtn.visible = hasLoan;
        // Paying needs the cooldown over, the amount inside the installment range, and enough
        // coins in the wallet.
        payBtn.active = cdLeft[sel] <= 0 && amount >= minPay[sel] && amount <= maxPay[sel]
            && ClientCoins.get() >= amount;


        // Status 3 with no loan gets a red closed note in the space where the negotiation buttons
        // would be.
        if (!hasLoan && status == 3) g.text(f, Tr.t("Closed for today"), px + ROW_X, py + 214, 0xFFFF7777, false);
    }

    //поканальная интерполяция цвета ARGB
    private static int lerp(int a, int b, float t) {
        int r = 0;
        // Blends all four bytes, alpha included: for channels 0x16 and 0x26 at t 0.5 the result is
        // 0x16 + 8 = 0x1E. With t between 0 and 1 each result stays within one byte, so the ORs do
        // not overlap.
        for (int s = 24; s >= 0; s -= 8) {
            int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
            r |= (ca + Math.round((cb - ca) * t)) << s;
        }
        return r;
    }
}
