/*
 * Keeps one list of short-lived particles for the slot screen. Spawners append sparks, falling or
 * fountaining coins and firework rings, all sharing the MAX cap, so a request may add fewer than
 * asked. update advances them by dt and drops expired ones, and render draws coins as flipping
 * item icons and the rest as fading squares.
 */
package com.telmelio.slot.client;

import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** Клиентские частицы супер-слота (искры, монеты-«дождь», фонтан). */
final class SlotParticles {

    private static final int MAX = 260;

    /**
     * life counts down from max in dt units; coin picks icon drawing and stronger gravity, and rgb
     * applies only to squares.
     */
    private static final class Particle {
        float x, y, vx, vy, life, max, size, spin;
        int rgb;
        boolean coin, gravity;
    }

    private final List<Particle> list = new ArrayList<>();
    private final Random rnd = new Random();

    void clear() {
        list.clear();
    }

    boolean any() {
        return !list.isEmpty();
    }

    /** Искры из точки. */
    void burst(float x, float y, int rgb, int count, float speed) {
        for (int i = 0; i < count && list.size() < MAX; i++) {
            Particle p = new Particle();
            float a = rnd.nextFloat() * (float) Math.PI * 2f;
            float sp = speed * (0.35f + rnd.nextFloat());
            p.x = x;
            p.y = y;
            p.vx = Mth.cos(a) * sp;
            // Random direction and speed, biased upward by 0.3×speed since negative y is up on
            // screen.
            p.vy = Mth.sin(a) * sp - speed * 0.3f;
            p.life = p.max = 0.35f + rnd.nextFloat() * 0.45f;
            p.size = 1f + rnd.nextFloat() * 2f;
            // About one spark in four is white instead of the given colour.
            p.rgb = rnd.nextInt(4) == 0 ? 0xFFFFFF : rgb;
            p.gravity = true;
            list.add(p);
        }
    }

    /** Дождь монет между [x0..x1], чуть выше y. */
    void coinRain(float x0, float x1, float y, int count) {
        for (int i = 0; i < count && list.size() < MAX; i++) {
            Particle p = new Particle();
            p.x = x0 + rnd.nextFloat() * (x1 - x0);
            // Coins start up to 40 above y and already fall at 20 to 80 per unit of dt.
            p.y = y - rnd.nextFloat() * 40f;
            p.vx = (rnd.nextFloat() - 0.5f) * 30f;
            p.vy = 20f + rnd.nextFloat() * 60f;
            p.life = p.max = 1.4f + rnd.nextFloat() * 0.8f;
            p.size = 8f + rnd.nextFloat() * 6f;
            p.spin = rnd.nextFloat() * 6f;
            p.coin = true;
            p.gravity = true;
            list.add(p);
        }
    }

    /** Фонтан монет вверх из точки. */
    void fountain(float x, float y, int count) {
        for (int i = 0; i < count && list.size() < MAX; i++) {
            Particle p = new Particle();
            p.x = x + (rnd.nextFloat() - 0.5f) * 20f;
            p.y = y;
            p.vx = (rnd.nextFloat() - 0.5f) * 160f;
            // Negative vy launches coins upward at 120 to 260 before gravity pulls them back.
            p.vy = -120f - rnd.nextFloat() * 140f;
            p.life = p.max = 1.2f + rnd.nextFloat() * 0.6f;
            p.size = 8f + rnd.nextFloat() * 6f;
            p.coin = true;
            p.gravity = true;
            list.add(p);
        }
    }

    /** Кольцевой взрыв-фейерверк одного случайного цвета. */
    void firework(float x, float y) {
        int rgb = Mth.hsvToRgb(rnd.nextFloat(), 0.7f, 1f);
        for (int i = 0; i < 36 && list.size() < MAX; i++) {
            Particle p = new Particle();
            // 36 evenly spaced angles around a full turn make an even ring; only speed varies per
            // particle.
            float a = (float) i / 36f * 6.2831853f;
            float sp = 70f + rnd.nextFloat() * 25f;
            p.x = x;
            p.y = y;
            p.vx = Mth.cos(a) * sp;
            p.vy = Mth.sin(a) * sp;
            p.life = p.max = 0.8f + rnd.nextFloat() * 0.4f;
            p.size = 1.5f + rnd.nextFloat();
            p.rgb = rgb;
            p.gravity = true;
            list.add(p);
        }
    }

    void update(float dt) {
        // Walks backwards so removing index i does not shift particles not yet visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            Particle p = list.get(i);
            p.life -= dt;
            if (p.life <= 0) {
                list.remove(i);
                continue;
            }
            if (p.gravity) p.vy += (p.coin ? 260f : 140f) * dt;
            // Drag as pow(0.4, dt) leaves 40% of horizontal speed after a total dt of 1, however
            // it is split into frames.
            p.vx *= (float) Math.pow(0.4, dt);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
        }
    }

    void render(GuiGraphicsExtractor g) {
        for (Particle p : list) {
            float k = p.life / p.max;
            if (p.coin) {
                // Horizontal scale follows |cos| of age to fake a spinning coin, floored at 0.15
                // so it never vanishes.
                float w = Math.abs(Mth.cos((p.max - p.life) * 7f + p.spin));
                g.pose().pushMatrix();
                GuiCompat.translate(g, p.x, p.y, 0);
                g.pose().scale(Math.max(0.15f, w), 1f);
                SlotDraw.item(g, SlotDraw.COIN, 0, 0, p.size);
                g.pose().popMatrix();
            } else {
                // Alpha stays full until life drops below 62.5% of max (k*1.6 < 1), then fades,
                // and size shrinks toward half.
                int a = (int) (255 * Math.min(1f, k * 1.6f));
                float s = p.size * (0.5f + 0.5f * k);
                g.fill((int) (p.x - s), (int) (p.y - s), (int) (p.x + s), (int) (p.y + s), (a << 24) | p.rgb);
            }
        }
    }
}
