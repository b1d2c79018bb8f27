/*
 * Runs the client side of a crash-style rocket bet inside a RouletteScreen tab. The player enters
 * a stake, the launch button sends it to the server, and the server's state payloads move the tab
 * through waiting, flying and a cashed or crashed result. While flying, the multiplier is
 * recomputed locally from Econ.rocketMult on each tick and frame. One log-scaled progress value
 * places the rocket, trail, grid lines, backdrop and sky darkness. tick() advances timers, sparks
 * and fade-outs, and render() interpolates them with partialTick; applyActive() derives every
 * widget's enabled flag and the main button's label, so it runs after each change to state or bet.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.data.RocketServer;
import com.telmelio.telmelio.common.network.RocketActionPayload;
import com.telmelio.telmelio.common.network.RocketStatePayload;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.FilteredEditBox;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class RocketTab extends GuiTab {

    private static final int SKY_X = 16;
    private static final int SKY_Y = 40;
    private static final int SKY_W = 368;
    private static final int SKY_H = 140;

    /**
     * Ticks to wait for the server's first reply after a launch before the tab gives up, returns
     * to IDLE and releases the held coins.
     */
    private static final int WAIT_TIMEOUT = 60;

    /**
     * IDLE goes to WAITING on launch, WAITING to FLYING on status 0, and FLYING to DONE on status
     * 1 or 2. A timeout or an unrecognised status returns to IDLE, and enter() turns DONE back
     * into IDLE.
     */
    private enum State { IDLE, WAITING, FLYING, DONE }
    private final RouletteScreen screen;
    private final Minecraft mc = Minecraft.getInstance();
    private final Random rnd = new Random();

    private State state = State.IDLE;
    private long bet = 100;
    private long lastPayout;
    private int flyTicks;
    private int waitTick;
    private double crashMult;
    private double shownMult = 1.0;
    private boolean crashed;
    private boolean cashed;
    /**
     * Set once a cash-out request is sent so the button cannot send another; cleared by status 0
     * or 4.
     */
    private boolean cashSent;

    private float shake, boom;
    /**
     * Multiplier at the last tick sound, used as the threshold for the next one.
     */
    private float lastTickMult;
    /**
     * Newest first, each entry being {multiplier, 1 if cashed or 0 if crashed}; onState trims it
     * to nine entries.
     */
    private final List<double[]> history = new ArrayList<>();
    /**
     * Star positions are fractions of the sky size, and starS is a per-star speed factor between
     * 0.3 and 1.3.
     */
    private final float[] starX = new float[40];
    private final float[] starY = new float[40];
    private final float[] starS = new float[40];
    /**
     * ox and oy keep the previous tick's position so render can interpolate, and life counts down
     * from max to fade the spark out.
     */
    private static final class Spark {
        float x, y, ox, oy, vx, vy, life, max; int rgb;
    }
    private final List<Spark> sparks = new ArrayList<>();

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private FilteredEditBox betBox;
    private Button goBtn;
    private Button halfBtn, doubleBtn, maxBtn;
    
    /**
     * Built lazily by sprite() and shared by all instances as an RN by RN grid of ARGB colours,
     * where 0 means transparent.
     */
    private static int[][] sprite;
    private static final int RN = 18;

    RocketTab(RouletteScreen screen) {
        this.screen = screen;
        for (int i = 0; i < starX.length; i++) {
            starX[i] = rnd.nextFloat(); starY[i] = rnd.nextFloat();
            starS[i] = 0.3f + rnd.nextFloat();
        }
    }

    @Override
    void init(Consumer<AbstractWidget> add) {
        // Cleared first because init can run again, and the list must hold only the current
        // widgets for setVisible and applyActive.
        widgets.clear();
        int by = screen.py + screen.btnY();

        betBox = new FilteredEditBox(mc.font, screen.px + 70, screen.py + 190, 90, 14,
                Component.literal(Tr.t("Bet")));
        betBox.setMaxLength(19);
        // At most 19 digits, which can still exceed Long.MAX_VALUE; the responder then catches the
        // parse failure and sets bet to 0, which keeps launch disabled.
        betBox.setFilter(v -> v.matches("\\d{0,19}"));
        betBox.setValue(Long.toString(bet));
        betBox.setResponder(v -> {
            try { bet = v.isEmpty() ? 0 : Long.parseLong(v); } catch (NumberFormatException e) { bet = 0; }
            applyActive();
        });
        halfBtn   = new RouletteScreen.FancyButton(screen.px + 166, screen.py + 189, 34, 16,
                Component.literal("1/2"), 0x5577DD, b -> setBet(bet / 2));
        doubleBtn = new RouletteScreen.FancyButton(screen.px + 202, screen.py + 189, 34, 16,
                Component.literal("x2"), 0x5577DD,
                b -> setBet(Math.min(Math.max(0L, bet), 1_000_000_000_000_000_000L) * 2));
        maxBtn    = new RouletteScreen.FancyButton(screen.px + 238, screen.py + 189, 40, 16,
                Component.literal(Tr.t("MAX")), 0x5577DD, b -> setBet(ClientCoins.get()));

        goBtn = new RouletteScreen.FancyButton(screen.cx - 175, by, 230, 28,
                Component.literal(Tr.t("LAUNCH")), 0xFF8A3D, b -> press())
                .card(() -> state != State.FLYING);

        for (AbstractWidget w : new AbstractWidget[]{betBox, halfBtn, doubleBtn, maxBtn, goBtn}) {
            widgets.add(w); add.accept(w);
        }
        // The tab starts hidden; the owning screen is expected to show it through
        // setVisible(true).
        setVisible(false);
    }

    private void setBet(long v) {
        // The upper bound is the smaller of coins and MAX_BET but never below 1, so with 50 coins
        // a request of 200 becomes 50, and with 0 coins any request becomes 1.
        bet = Mth.clamp(v, 1, Math.max(1, Math.min(ClientCoins.get(), RocketServer.MAX_BET)));
        betBox.setValue(Long.toString(bet));
        screen.sfx("ui_pop", 0.5f, 1.2f);
    }

    @Override
    void setVisible(boolean v) {
        // Returns before init has created widgets, which also keeps applyActive from touching null
        // fields.
        if (widgets.isEmpty()) return;
        for (AbstractWidget w : widgets) w.visible = v;
        applyActive();
    }

    private void applyActive() {
        if (goBtn == null) return;
        // Stake inputs can be edited only while no round is in progress, in IDLE or DONE.
        boolean idle = state == State.IDLE || state == State.DONE;
        betBox.active = maxBtn.active = doubleBtn.active = halfBtn.active = idle;
        if (state == State.FLYING) {
            // Before the minimum cash-out multiplier the button stays disabled and shows that
            // threshold instead of the payout.
            boolean early = shownMult < Econ.ROCKET_MIN_CASH;
            goBtn.active = !cashSent && !early;
            goBtn.setMessage(Component.literal(early
                    ? Tr.t("CASH OUT from x%s", fmtM(Econ.ROCKET_MIN_CASH))
                    : Tr.t("CASH OUT  %s", ClientCoins.fmt((long) Math.min(1e18d, Math.floor(bet * shownMult))))));
        } else if (state == State.WAITING) {
            goBtn.active = false;
            goBtn.setMessage(Component.literal("..."));
        } else {
            // In IDLE and DONE, launch needs a stake of at least 1 that is within both the
            // player's coins and the server maximum.
            goBtn.active = bet >= 1 && bet <= ClientCoins.get() && bet <= RocketServer.MAX_BET;
            goBtn.setMessage(Component.literal(bet > ClientCoins.get()
                    ? Tr.t("NOT ENOUGH COINS") : Tr.t("LAUNCH")));
        }
    }

    private void press() {
        if (state == State.FLYING) {
            // Repeats the button's guards, because press() is the only place that sends a request.
            if (cashSent || shownMult < Econ.ROCKET_MIN_CASH) return;
            // Action 1 with amount 0 requests a cash-out; the result arrives later as a state
            // payload.
            ClientPacketDistributor.sendToServer(new RocketActionPayload(1, 0));
            cashSent = true;
            goBtn.active = false;
            return;
        }
        if (state == State.WAITING || bet < 1 || bet > ClientCoins.get() || bet > RocketServer.MAX_BET) return;
        // Action 0 carries the stake. ClientCoins.hold() runs right after, and its hold is
        // released on status 1 or 2, on an unrecognised status, or on the wait timeout.
        ClientPacketDistributor.sendToServer(new RocketActionPayload(0, bet));
        ClientCoins.hold();
        state = State.WAITING; waitTick = 0;
        // Clears the previous round's result so the display returns to x1.00 during the wait.
        cashed = false; crashed = false; shownMult = 1.0; lastPayout = 0;
        applyActive();
    }

    @Override
    boolean busy() { return state == State.WAITING || state == State.FLYING; }

    @Override
    String miniLabel() {
        if (state == State.FLYING)
            return String.format(Locale.ROOT, Tr.t("Rocket x%.2f  (%s)"), shownMult,
                    ClientCoins.fmt((long) Math.min(1e18d, Math.floor(bet * shownMult))));
        // Returned in every state other than FLYING.
        return Tr.t("Rocket launching...");
    }

    @Override
    void enter() {
        // Re-entering after a finished round makes the tab ready for a new launch.
        if (state == State.DONE) state = State.IDLE;
        applyActive();
    }

    void onState(RocketStatePayload payload) {
        switch (payload.status()) {
            // Status 0 confirms the launch: the flight clock restarts at zero, so the local
            // multiplier starts over from Econ.rocketMult(0).
            case 0 -> {
                state = State.FLYING; cashSent = false;
                flyTicks = 0; lastTickMult = 0;
                screen.sfx("spin_start", 0.9f, 0.8f);
                screen.sfx("x2_start", 0.5f, 1.4f);
            }
            case 1 -> {
                state = State.DONE; cashed = true;
                // The server's multiplier and payout replace the locally computed values, so the
                // shown result matches the settlement.
                shownMult = payload.mult(); lastPayout = payload.payout();
                ClientCoins.release();
                history.add(0, new double[]{payload.mult(), 1});
                screen.sfx("coin_up", 1f);
                screen.contractFx(true,
                        payload.mult() >= 10 ? 3 : payload.mult() >= 3 ? 2 : 1,
                        0x55FF88, screen.px + 200, screen.py + 100);
            }
            case 2 -> {
                // crashed is set before the burst below, so spark() uses the faster, non-drifting
                // crash velocities.
                state = State.DONE; crashed = true;
                crashMult = payload.mult(); shownMult = payload.mult();
                // Both start at 1 and decay in tick(), driving screen shake, the flash and the
                // switch to the wreck.
                boom = 1f; shake = 1f;
                ClientCoins.release();
                history.add(0, new double[]{payload.mult(), 0});
                screen.sfx("x2_lose", 0.9f);
                screen.sfx("duel_bang", 0.7f, 0.7f);
                for (int i = 0; i < 40; i++) spark(rocketX(), rocketY(), 0xFF6622);
            }
            // Status 4 only clears cashSent, which lets the cash-out button be pressed again.
            case 4 -> cashSent = false;
            // Any other status drops the round back to IDLE and releases the held coins.
            default -> {
                state = State.IDLE;
                ClientCoins.release();
                screen.sfx("ui_error", 0.6f, 1f);
            }
        }
        while (history.size() > 9) history.remove(history.size() - 1);
        applyActive();
    }

    @Override
    void tick() {
        // waitTick counts ticks from the launch, so after 61 ticks with no status 0 the launch is
        // abandoned.
        if (state == State.WAITING && ++waitTick > WAIT_TIMEOUT) {
            state = State.IDLE;
            ClientCoins.release();
        }
        if (state == State.FLYING) {
            flyTicks++;
            // flyTicks / 20.0 is the argument to the multiplier curve, so 20 ticks advance it by
            // one unit.
            shownMult = Econ.rocketMult(flyTicks / 20.0);
            applyActive();
            // A tick sound plays once the multiplier rises by more than 0.5 plus 5 percent of the
            // last sounded value; from 2.0 the next sound is above 2.6. Pitch rises with the log
            // of the multiplier, by at most 1.2.
            if (shownMult > lastTickMult + 0.5 + lastTickMult * 0.05) {
                lastTickMult = (float) shownMult;
                screen.sfx("case_tick", 0.35f, 0.7f + Math.min(1.2f, (float) Math.log(shownMult) * 0.4f));
            }
            for (int i = 0; i < 3; i++)
                spark(rocketX() - 6, rocketY() + 14, i == 0 ? 0xFFDD55 : 0xFF8833);
        }
        // Iterates backwards so removing a spark by index does not skip the next one.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark p = sparks.get(i);
            p.ox = p.x; p.oy = p.y;
            p.x += p.vx; p.y += p.vy;
            // Constant downward acceleration of 0.02 per tick.
            p.vy += 0.02f;
            if (--p.life <= 0) sparks.remove(i);
        }
        // Shake fades over about 17 ticks and boom over 25; render subtracts the same rates times
        // partialTick for smooth frames.
        if (shake > 0) shake = Math.max(0, shake - 0.06f);
        if (boom > 0) boom = Math.max(0, boom - 0.04f);
        applyActive();
    }

    private void spark(float x, float y, int rgb) {
        // The burst is capped; more than 160 live sparks blocks new ones.
        if (sparks.size() > 160) return;
        Spark p = new Spark(); p.ox = x; p.x = x; p.oy = y; p.y = y;
        double a = rnd.nextDouble() * Math.PI * 2;
        // Crash sparks fly in every direction at 1 to 4 pixels per tick. Exhaust sparks move at
        // 0.2 to 1 with an added drift of -0.8 in x and +0.6 in y, trailing down and to the left
        // of the rocket.
        float sp = crashed ? 1f + rnd.nextFloat() * 3f : 0.2f + rnd.nextFloat() * 0.8f;
        p.vx = (float) Math.cos(a) * sp - (crashed ? 0 : 0.8f);
        p.vy = (float) Math.sin(a) * sp + (crashed ? 0 : 0.6f);
        // Lifetime is 10 to 23 ticks, and max keeps the starting value for the alpha fade.
        p.life = p.max = 10 + rnd.nextInt(14);
        p.rgb = rgb;
        sparks.add(p);
    }

    private double dispMult() {
        // Before a flight is confirmed, the display stays at x1 even if shownMult still holds an
        // old result.
        return state == State.IDLE || state == State.WAITING ? 1.0 : shownMult;
    }

    private float progress() {
        // Multiplier is mapped logarithmically onto 0..1 against ROCKET_CAP, so a multiplier equal
        // to the square root of the cap gives 0.5 and the cap or above gives 1.
        return (float) Mth.clamp(
                Math.log(Math.max(1, dispMult())) / Math.log(Econ.ROCKET_CAP), 0, 1);
    }
    private float rocketX() { return pathX(progress()); }
    private float rocketY() { return pathY(progress()); }

    private float pathX(float pr) {
        // Progress 0 gives px + 52 and progress 1 gives px + 310; the 0.75 exponent moves the
        // rocket right fastest early in the flight.
        return screen.px + SKY_X + 36 + (float) Math.pow(pr, 0.75) * (SKY_W - 110);
    }
    private float pathY(float pr) {
        // Progress 0 gives py + 146 and progress 1 gives py + 76; the 1.4 exponent makes the climb
        // steepen later.
        return screen.py + SKY_Y + SKY_H - 34 - (float) Math.pow(pr, 1.4) * 70;
    }
    private float pathAngle(float pr) {
        float p = Math.max(0.02f, pr);
        double dx = 0.75 * Math.pow(p, -0.25) * (SKY_W - 110);
        double dy = 1.4 * Math.pow(p, 0.4) * 70;
        return (float) Mth.clamp(-Math.toDegrees(Math.atan2(dy, dx)), -70, -18);
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float time, float partialTick) {
        // Local copies add the fraction of decay since the last tick, using the same rates as
        // tick(), without changing the fields.
        float shake = Math.max(0, this.shake - 0.06f * partialTick);
        float boom  = Math.max(0, this.boom  - 0.04f * partialTick);
        Font font = mc.font;
        int px = screen.px, py = screen.py;
        int sx = px + SKY_X, sy = py + SKY_Y;

        // Recomputed with partialTick so the multiplier and rocket move smoothly between ticks.
        if (state == State.FLYING)
            shownMult = Econ.rocketMult((flyTicks + partialTick) / 20.0);

        float dark = progress();
        int top = lerpRgb(0xFF0B1030, 0xFF020208, dark);
        int bot = lerpRgb(0xFF1C2A66, 0xFF140C30, dark);
        // Random offset of up to ±3 pixels scaled by shake, applied to everything inside the sky.
        float shx = shake > 0 ? (rnd.nextFloat() - 0.5f) * 6f * shake : 0;
        float shy = shake > 0 ? (rnd.nextFloat() - 0.5f) * 6f * shake : 0;

        gfx.enableScissor(sx, sy, sx + SKY_W, sy + SKY_H);
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, shx, shy, 0D);

        gfx.fillGradient(sx, sy, sx + SKY_W, sy + SKY_H, top, bot);

        float speed = state == State.FLYING ? (float) (0.5 + Math.log(shownMult) * 2.5) : 0.1f;
        // Star scroll comes from wall-clock time, so stars move even while paused, and speed grows
        // with the log of the multiplier during flight.
        float scroll = (System.nanoTime() / 1_000_000_000f) * speed * 40f;
        GuiCompat.managed(gfx, () -> {
            for (int i = 0; i < starX.length; i++) {
                float x = (starX[i] * SKY_W - scroll * starS[i] * 0.6f) % SKY_W;
                // Java's % keeps the sign of the left operand, and x moves left as scroll grows,
                // so negative results are wrapped back into range.
                if (x < 0) x += SKY_W;
                float y = (starY[i] * SKY_H + scroll * starS[i] * 0.4f) % SKY_H;
                // Star streaks lengthen with speed, giving a motion-blur look at high multipliers.
                int len = 1 + (int) (speed * starS[i] * 0.8f);
                gfx.fill(sx + (int) x, sy + (int) y, sx + (int) x + len, sy + (int) y + 1, 0x99FFFFFF);
            }
        });

        drawSpace(gfx, sx, sy, dark);
        drawTrail(gfx);

        for (double m : new double[]{2, 5, 10, 30}) {
            // Grid lines use the same log mapping as progress(), so each label lines up with the
            // height the rocket reaches at that multiplier.
            float pr = (float) (Math.log(m) / Math.log(Econ.ROCKET_CAP));
            int yy = (int) pathY(pr) + 14;
            gfx.fill(sx, yy, sx + SKY_W, yy + 1, 0x22FFFFFF);
            gfx.text(font, (int) m + "x", sx + 3, yy - 9, 0x55AAAACC, false);
        }

        GuiCompat.managed(gfx, () -> {
            for (Spark p : sparks) {
                // Alpha falls linearly with the remaining share of life, and nearly invisible
                // sparks are skipped.
                int a = Mth.clamp((int) (255 * (p.life - partialTick) / p.max), 0, 255);
                float ix = p.ox + (p.x - p.ox) * partialTick;
                float iy = p.oy + (p.y - p.oy) * partialTick;
                if (a > 3) gfx.fill(Math.round(ix), Math.round(iy),
                        Math.round(ix) + 2, Math.round(iy) + 2, (a << 24) | p.rgb);
            }
        });

        // The wreck replaces the rocket only after boom falls to 0.3 or below, about 18 ticks
        // after the crash, so the explosion covers the change.
        if (crashed && !(boom > 0.3f)) drawWreck(gfx, rocketX(), rocketY());
        else drawRocket(gfx, rocketX(), rocketY(), time);

        if (boom > 0) {
            // The flash grows from a radius of 10 to 70 pixels while fading from alpha 200 to 0,
            // drawn as two crossed rectangles.
            int r = (int) (60 * (1 - boom) + 10);
            int a = (int) (200 * boom);
            gfx.fill((int) rocketX() - r, (int) rocketY() - r / 2,
                    (int) rocketX() + r, (int) rocketY() + r / 2, (a << 24) | 0xFFAA33);
            gfx.fill((int) rocketX() - r / 2, (int) rocketY() - r,
                    (int) rocketX() + r / 2, (int) rocketY() + r, (a << 24) | 0xFFEEAA);
        }
        // Popping here leaves the headline text unshaken but still clipped to the sky.
        gfx.pose().popMatrix();

        // Priority is crash text, then cashed text, then the live multiplier.
        String txt = crashed
                ? Tr.t("CRASH  x%s", fmtM(crashMult))
                : cashed ? ("x" + fmtM(shownMult) + Tr.t("  CASHED")) : ("x" + fmtM(dispMult()));
        int col = crashed ? 0xFFFF4455 : cashed ? 0xFF55FF88 : multColor(dispMult());
        // While flying, the headline scale pulses by ±0.12 around 2.6.
        float scale = 2.6f + (state == State.FLYING
                ? 0.12f * Mth.sin(time * 0.5f) : 0f);
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, sx + SKY_W / 2f, sy + 12, 0D);
        gfx.pose().scale(scale, scale);
        gfx.centeredText(font, txt, 0, 0, col);
        gfx.pose().popMatrix();

        if (cashed)
            gfx.centeredText(font, "+" + ClientCoins.fmt(lastPayout) + Tr.t(" coins"),
                    sx + SKY_W / 2, sy + 40, 0xFFFFD84A);
        if (crashed)
            gfx.centeredText(font, Tr.t("Your bet is lost"), sx + SKY_W / 2, sy + 40, 0xFFFF8888);

        // Clipping ends before the border, which sits one pixel outside the sky.
        gfx.disableScissor();
        RouletteScreen.border(gfx, sx - 1, sy - 1, SKY_W + 2, SKY_H + 2, 1, 0xFFFF8A3D);

        String betL = Tr.t("BET");
        // The label is right-aligned to end at px + 66, with its width capped at 50 pixels.
        int bw = Math.min(font.width(betL), 50);
        fit(gfx, font, betL, px + 66 - bw, py + 193, 50, 0xFF9999CC, false);

        if (state == State.FLYING)
            fit(gfx, font, Tr.t("Max x%s  |  the rocket can crash any second", (int) Econ.ROCKET_CAP),
                    px + 16, py + 212, 368, 0xFFFF9966, false);
        else
            fit(gfx, font, Tr.t("Multiplier grows faster and faster. Cash out before it crashes!"),
                    px + 16, py + 212, 368, 0xFF8888AA, false);

        int hx = px + 286, hEnd = px + 380 + 4;
        fit(gfx, font, Tr.t("LAST"), hx, py + 186, hEnd - hx, 0xFF666688, false);
        int cx0 = hx;
        // Results are laid out left to right, newest first, and stop at the first one that would
        // pass hEnd; cashed results are green and crashes red.
        for (double[] h : history) {
            String hs = "x" + fmtM(h[0]);
            int w = font.width(hs);
            if (cx0 + w > hEnd) break;
            gfx.text(font, hs, cx0, py + 196, h[1] > 0 ? 0xFF55FF88 : 0xFFFF6666, false);
            cx0 += w + 4;
        }
    }

    private static String fmtM(double m) {
        // One decimal from 10 upward and two below, so 3.456 shows as 3.46 and 12.34 as 12.3.
        return m >= 10 ? String.format(Locale.ROOT, Tr.t("%.1f"), m)
                       : String.format(Locale.ROOT, Tr.t("%.2f"), m);
    }

    private static int multColor(double m) {
        // Thresholds at 2, 5, 15 and 40 step the colour from white through green, yellow and
        // orange to pink.
        if (m < 2) return 0xFFFFFFFF;
        if (m < 5) return 0xFF88FF99;
        if (m < 15) return 0xFFFFDD55;
        if (m < 40) return 0xFFFF9944;
        return 0xFFFF5588;
    }

    private static int lerpRgb(int a, int b, float k) {
        int r = 0;
        // Each of the four bytes, alpha included, is blended on its own; a channel going from 0x10
        // to 0x30 at k = 0.5 gives 0x20.
        for (int sh = 24; sh >= 0; sh -= 8) {
            int ca = (a >> sh) & 0xFF, cb = (b >> sh) & 0xFF;
            r |= (ca + Math.round((cb - ca) * k)) << sh;
        }
        return r;
    }

    private static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int dark, int light) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width follows the circle equation, with +0.5 widening the edge rows
            // slightly.
            int hw = (int) Math.round(Math.sqrt(r * r - dy * dy + 0.5));
            g.fill(cx - hw, cy + dy, cx + hw, cy + dy + 1, dark);
            // A lighter strip on the left of each row narrows from 0.9 of the half-width at the
            // top to 0.2 at the bottom, shading the disc.
            int lw = (int) (hw * (0.55f - dy / (float) r * 0.35f));
            if (lw > 0) g.fill(cx - hw, cy + dy, cx - hw + lw, cy + dy + 1, light);
        }
    }

    private void drawSpace(GuiGraphicsExtractor g, int sx, int sy, float pr) {
        // The disc, its craters and the small ringed disc shift left and down as progress grows,
        // giving parallax against the rising rocket.
        int mx = sx + SKY_W - 70 - (int) (pr * 50);
        int my = sy + 46 + (int) (pr * 22);
        disc(g, mx, my, 17, 0xFFB9B4C8, 0xFFE6E2F0);
        g.fill(mx - 6, my - 8, mx - 1, my - 4, 0xFF9D97B0);
        g.fill(mx + 4, my + 2, mx + 10, my + 7, 0xFF9D97B0);
        g.fill(mx - 9, my + 6, mx - 5, my + 9, 0xFFA59FB8);
        int qx = sx + 120 - (int) (pr * 25);
        int qy = sy + 30 + (int) (pr * 10);
        disc(g, qx, qy, 7, 0xFF7A3FB8, 0xFFB57CF0);
        g.fill(qx - 12, qy, qx + 12, qy + 1, 0xCCF2C46A);
        g.fill(qx - 9, qy + 1, qx + 9, qy + 2, 0x88F2C46A);
    }

    private void drawTrail(GuiGraphicsExtractor g) {
        float cur = progress();
        // Nothing is drawn at launch or before a confirmed flight.
        if (cur <= 0.001f || state == State.IDLE || state == State.WAITING) return;

        int bottom = screen.py + SKY_Y + SKY_H;
        int col = multColor(crashed ? crashMult : dispMult()) & 0xFFFFFF;
        if (crashed) col = 0xFF5555;

        int n = 96;
        // The path from launch to the current progress is sampled at 97 points; pathX increases
        // with progress, so the samples are ordered left to right.
        float[] xs = new float[n + 1];
        float[] ys = new float[n + 1];
        for (int k = 0; k <= n; k++) {
            float pr = cur * k / n;
            xs[k] = pathX(pr);
            ys[k] = pathY(pr) + 6;
        }
        int xa = (int) Math.floor(xs[0]);
        int xb = (int) Math.floor(xs[n]);
        // Also prevents a division by zero when computing age below.
        if (xb <= xa) return;

        // One column per pixel: interpolate the sampled path, fill below it and draw a glowing line.
        int seg = 0;
        float prevY = ys[0];
        for (int x = xa; x <= xb; x++) {
            float fx = x + 0.5f;
            while (seg < n - 1 && xs[seg + 1] < fx) seg++;
            float x0 = xs[seg];
            float x1 = xs[seg + 1];
            // A segment narrower than 0.001 pixels uses its right end, avoiding division by almost
            // zero.
            float k = x1 - x0 < 0.001f ? 1
                    : Math.max(0, Math.min(1, (fx - x0) / (x1 - x0)));
            float y = ys[seg] + (ys[seg + 1] - ys[seg]) * k;
            // age runs from 0 at the launch point to 1 at the rocket, so the line goes from alpha
            // 60 to 255 and the fill from 10 to 60.
            float age = (float) (x - xa) / (xb - xa);
            int la = (int) (60 + 195 * age);
            int fa = (int) (10 + 50 * age);
            int yi = Math.round(y);
            g.fillGradient(x, yi, x + 1, bottom, (fa << 24) | col, col);
            // Spanning from the previous column's y to this one keeps steep stretches of the line
            // unbroken.
            int top = Math.round(Math.min(prevY, y));
            int bot = Math.round(Math.max(prevY, y));
            g.fill(x, top - 2, x + 1, bot + 2, (la / 4 << 24) | col);
            g.fill(x, top - 1, x + 1, bot + 1, (la << 24) | col);
            prevY = y;
        }
    }

    // Builds the rocket pixel art along the diagonal axis, then adds a dark outline around it.
    private static int[][] sprite() {
        // The grid is built once, then served from the static cache.
        if (sprite != null) return sprite;
        int[][] c = new int[RN][RN];
        for (int y = 0; y < RN; y++) for (int x = 0; x < RN; x++) {
            double dx = x + 0.5 - RN / 2.0;
            double dy = -(y + 0.5 - RN / 2.0);
            // a is the position along the diagonal toward the upper right, and p is the offset
            // across it, so the rocket is drawn pointing up and right.
            double a = (dx + dy) / Math.sqrt(2);
            double p = (dx - dy) / Math.sqrt(2);
            double ap = Math.abs(p);
            int col = 0;
            if (a > 3.5 && a <= 7.6) {
                // For a between 3.5 and 7.6 the half-width tapers from 2.5 to 0, with a darker
                // side where p > 0.7.
                if (ap <= 2.5 * (7.6 - a) / 4.1) col = p > 0.7 ? 0xFFA81C2C : 0xFFE0303F;
            } else if (a >= -4.2 && a <= 3.5) {
                if (ap <= 2.5) {
                    boolean band = a >= -3.4 && a <= -2.4;
                    col = band ? (p > 0.7 ? 0xFFA81C2C : 0xFFE0303F)
                         : p > 1.2 ? 0xFFA9B0C4
                         : p < -1.2 ? 0xFFFFFFFF : 0xFFE2E6EF;
                    // A disc with radius about 1.26, centred at a = 1.2, is coloured blue with a
                    // light highlight on one side.
                    double wa = a - 1.2;
                    if (wa * wa + p * p < 1.6) {
                        col = wa > 0.1 && p < -0.1 ? 0xFFA8E4FF : 0xFF2F7FE0;
                    }
                } else if (a <= -1.2 && ap <= 2.5 + (-1.2 - a) * 0.9) {
                    col = p > 0 ? 0xFFA81C2C : 0xFFE0303F;
                }
            } else if (a >= -5.4 && a < -4.2 && ap <= 1.6) {
                col = 0xFF5A5E78;
            }
            c[y][x] = col;
        }
        int[][] o = new int[RN][RN];
        for (int y = 0; y < RN; y++) for (int x = 0; x < RN; x++) {
            o[y][x] = c[y][x];
            // Each empty cell next to a filled cell horizontally or vertically gets the dark
            // outline colour.
            if (c[y][x] == 0 && (
                    (x > 0 && c[y][x - 1] != 0) || (x < RN - 1 && c[y][x + 1] != 0)
                    || (y > 0 && c[y - 1][x] != 0) || (y < RN - 1 && c[y + 1][x] != 0)))
                o[y][x] = 0xFF1A1426;
        }
        sprite = o;
        return o;
    }

    private void drawRocket(GuiGraphicsExtractor gfx, float x, float y, float time) {
        int[][] sp = sprite();
        int P = 2;
        // Each grid cell is drawn as a 2x2 block, and the 36-pixel sprite is centred on (x, y).
        int ox = Math.round(x) - RN * P / 2;
        int oy = Math.round(y) - RN * P / 2;

        if (state == State.FLYING) {
            boolean hi = (int) (time * 3f) % 2 == 0;
            // Flame length starts at 2.6 cells, grows by a quarter of the multiplier up to 4 more
            // cells, and flickers by 0.7 cells as time crosses each third of a unit.
            float fl = 2.6f + (float) Math.min(4, shownMult * 0.25) + (hi ? 0.7f : 0f);
            for (int gy = -4; gy < RN + 4; gy++) for (int gx = -4; gx < RN + 4; gx++) {
                double dx = gx + 0.5 - RN / 2.0;
                double dy = -(gy + 0.5 - RN / 2.0);
                double a = (dx + dy) / Math.sqrt(2);
                double p = Math.abs((dx - dy) / Math.sqrt(2));
                // d is the distance behind the rear edge of the sprite's shape along its axis, and
                // the flame narrows from a half-width of 1.6 as d grows.
                double d = -5.4 - a;
                if (d < 0 || d > fl || p > 1.6 * (1 - d / (fl + 0.5))) continue;
                // Cells the sprite fills are skipped, and the loop reaches 4 cells beyond the grid
                // so the flame can extend past it.
                if (gx >= 0 && gy >= 0 && gx < RN && gy < RN && sp[gy][gx] != 0) continue;
                int col = d < fl * 0.35 ? 0xFFFFF4A0 : d < fl * 0.7 ? 0xFFFFA530 : 0xFFE5482A;
                gfx.fill(ox + gx * P, oy + gy * P, ox + gx * P + P, oy + gy * P + P, col);
            }
        }
        for (int gy = 0; gy < RN; gy++) for (int gx = 0; gx < RN; gx++) {
            int c = sp[gy][gx];
            if (c != 0) gfx.fill(ox + gx * P, oy + gy * P, ox + gx * P + P, oy + gy * P + P, c);
        }
    }

    private void drawWreck(GuiGraphicsExtractor gfx, float x, float y) {
        // A fixed set of flat rectangles is placed relative to the crash point.
        gfx.fill((int) x - 10, (int) y + 8, (int) x + 10, (int) y + 12, 0x66222222);
        gfx.fill((int) x - 6, (int) y + 4, (int) x - 1, (int) y + 8, 0xFF555566);
        gfx.fill((int) x + 2, (int) y + 5, (int) x + 8, (int) y + 8, 0xFF883344);
    }
}
