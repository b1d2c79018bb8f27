package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.AdLayout;
import com.telmelio.telmelio.client.data.ClientAds;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Единый «арт» рекламы: бренды, кейсы, минигеймы, лого, промокод и их анимация. Размеры, цвета и анимация
 * окна рекламы берутся здесь.
 */
public final class AdArt {
    /** Размеры окна рекламы по уровню (индексы 1..3). */
    public static final int[] W = {0, 84, 120, 168};
    public static final int[] H = {0, 20, 28, 40};

    private AdArt() {}

    // ---- слоганы брендов (строки перевода, %% → %) ----
    private static final String[] SLOGAN = {
        "+200%% BONUS", "FREE SPINS x50", "JACKPOT 1 000 000",
        "CASHBACK 30%%", "x100 TODAY!"
    };

    // ---- ПРОМОКОД: «НИК» + число ----
    /** Строка промокода для бренда {@code brand}: первые 8 букв ника и число {@code 50 + brand * 25}. */
    public static String promo(int brand) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no player, the fallback name is used. The nick is upper-cased with Locale.ROOT so
        // the result does not depend on the system language.
        String nick = mc.player == null ? "PLAYER" : mc.player.getName().getString().toUpperCase(java.util.Locale.ROOT);
        if (nick.length() > 8) nick = nick.substring(0, 8);
        // For example, brand 2 with the nick "STEVE" gives "STEVE100".
        return nick + (50 + brand * 25);
    }

    private static final int[] RAR = {0x4B69FF, 0x8847FF, 0xD32CE6, 0xEB4B4B}; // синий/фиол/роз/красный
    private static final int GOLD = 0xFFC83A;
    /** Множители для колеса удачи: и выигрышные, и «x0» (пустышки). */
    private static final String[] MULT = {"x2", "x5", "x0", "x10", "x3", "x0", "x25", "x2"};

    // ---- «призы» для иконок (по бренду/индексу) ----
    private static net.minecraft.world.item.ItemStack[] LOOT;
    private static net.minecraft.world.item.ItemStack loot(int i) {
        // Lazy creation: ItemStacks are not built during class loading. floorMod keeps negative
        // indices in range, for example loot(-1) gives the last item.
        if (LOOT == null) LOOT = new net.minecraft.world.item.ItemStack[] {
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_SWORD),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.TOTEM_OF_UNDYING),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ELYTRA),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHER_STAR),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BEACON),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.TRIDENT),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DRAGON_EGG),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_INGOT),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_CHESTPLATE),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.MACE)
        };
        return LOOT[Math.floorMod(i, LOOT.length)];
    }
    private static net.minecraft.world.item.ItemStack[] PRIZE;
    private static net.minecraft.world.item.ItemStack prize(int brand) {
        if (PRIZE == null) PRIZE = new net.minecraft.world.item.ItemStack[] {
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_SWORD),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHER_STAR),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DRAGON_EGG),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.TOTEM_OF_UNDYING),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ELYTRA),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BEACON),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.MACE),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_CHESTPLATE),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.TRIDENT)
        };
        return PRIZE[Math.floorMod(brand, PRIZE.length)];
    }
    private static net.minecraft.world.item.ItemStack[] CHEAP;
    private static net.minecraft.world.item.ItemStack cheap(int brand) {
        if (CHEAP == null) CHEAP = new net.minecraft.world.item.ItemStack[] {
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_INGOT),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_SWORD)
        };
        return CHEAP[Math.floorMod(brand, CHEAP.length)];
    }

    // ---- утилиты ----

    private static float ease(float p) { p = Mth.clamp(p, 0f, 1f); return 1f - (1f - p) * (1f - p) * (1f - p); }

    /** Иконка предмета целиком в квадрате {@code size} вокруг (cx,cy) — без обрезки углов. */
    private static void item(GuiGraphicsExtractor g, net.minecraft.world.item.ItemStack st,
                              float cx, float cy, float size) {
        g.pose().pushMatrix();
        GuiCompat.translate(g, cx - size / 2f, cy - size / 2f, 0.0D);
        g.pose().scale(size / 16f, size / 16f);
        g.item(st, 0, 0);
        g.pose().popMatrix();
    }

    /** Карточка с рамкой {@code edge} и срезанными на 1 px углами. */
    private static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, int A, int fill, int edge) {
        g.fill(x + 1, y, x + w - 1, y + h, A | edge);
        g.fill(x, y + 1, x + w, y + h - 1, A | edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, A | fill);
    }

    private static void drawC(GuiGraphicsExtractor gfx, Font font, String s, float cx, float y,
                               int maxW, float sc, int col) {
        float fw = font.width(s) * sc;
        // Only shrink, never enlarge. The fw > 0 check prevents a division by zero on an empty
        // string. fw is clamped so the centring uses the real drawn width.
        if (fw > maxW && fw > 0) { sc *= (maxW / fw); fw = maxW; }
        drawFit(gfx, font, s, cx - fw / 2f, y, maxW, sc, col, true);
    }

    /** Слоган для бренда (с подстановкой {@code %} через %% — как в строке перевода). */
    private static String slogan(int brand) {
        // t() — перевод; %% → %.
        return Tr.t(SLOGAN[brand % SLOGAN.length]).replace("%%", "%");
    }

    // ============================================================ ДВИЖОК РЕКЛАМЫ
    // Каждая реклама — бесконечно повторяющийся 8-секундный цикл: минигейм → выигрыш → лого → промокод.
    // В draw(): t = (time + brand*1.7) % 8 — смещение разводит бренды по фазе.

    private static int mix(int rgb, float k) {
        // Each channel is scaled and clamped separately, so k > 1 brightens without carrying into
        // the next channel. Alpha is dropped from the result.
        int r = Mth.clamp((int) (((rgb >> 16) & 0xFF) * k), 0, 255);
        int g = Mth.clamp((int) (((rgb >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp((int) ((rgb & 0xFF) * k), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Рисует одно окно рекламы. Вид минигейма выбирается по {@code (brand + brand / 4) % 4}.
     *
     * @param brand индекс в {@code Econ.AD_RGB/AD_NAME}
     * @param level 1 МИНИ 2 БОЛЬШОЙ 3 WOW
     * @param x,y   левый верхний угол окна размером {@code W/H[level]}
     * @param alpha общая прозрачность 0..1
     */
    public static void draw(GuiGraphicsExtractor gfx, Font font, int brand, int level, int x, int y, float alpha) {
        // level must be 1..3 and brand must be a valid index into Econ.AD_RGB and AD_NAME. Index 0
        // of W/H is a placeholder, and draw does no clamping of its own; renderHud clamps before
        // it calls draw.
        int w = W[level], h = H[level];
        int rgb = Econ.AD_RGB[brand];
        int a = (int) (255 * alpha);
        // Below alpha 4 of 255 nothing visible would be drawn, so the whole window is skipped,
        // scissor included.
        if (a < 4) return;
        int A = a << 24;
        // Adding brand*1.7 s puts each brand at a different point of the shared 8 s loop, so ads
        // on screen change scene at different moments. Because it is a float of nanoTime seconds,
        // precision drops as uptime grows and the animation steps get coarser.
        float time = System.nanoTime() / 1_000_000_000f + brand * 1.7f;

        // Scene windows: game 0..3, win 3..5, logo 5..6.6, promo 6.6..8. Each branch passes its
        // own progress in 0..1; for example t = 4 gives win q = (4-3)/2 = 0.5.
        float t = time % 8f;
        card(gfx, x, y, w, h, A, mix(rgb, 0.10f) | 0x0A0612, mix(rgb, 0.55f)); // стеклянная карта
        gfx.fillGradient(x + 1, y + h / 2, x + w - 1, y + h - 1, 0, (a / 3 << 24) | rgb);
        // Every scene draws through this scissor, which is why strips and sliding text can start
        // outside the window. Every path below must reach disableScissor, so no early return may
        // be added between here and there.
        gfx.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        // With plain brand%4, brands 4 apart would share a game. Adding brand/4 shifts each group
        // of four, so brand 4 gets kind 1 and brand 5 gets kind 2.
        int kind = (brand + brand / 4) % 4; // brand%4 подряд копировал соседа → берём ЕЩЁ бренд/4 (разнос)
        float since; // секунды внутри текущей сцены (для вспышки)
        if (t < 3f) {              // игровая сцена (см. game())
            since = t;
            game(gfx, font, kind, brand, level, x, y, w, h, t / 3f, A, a, time);
        } else if (t < 5f) {       // ТРОФЕЙ + ЛЕГЕНДАРНОЕ
            since = t - 3f;
            win(gfx, font, kind, brand, level, x, y, w, h, (t - 3f) / 2f, A, a, time);
        } else if (t < 6.6f) {     // бренд + его слоган
            since = t - 5f;
            logo(gfx, font, brand, level, x, y, w, h, (t - 5f) / 1.6f, A, a, time, rgb);
        } else {                   // промокод «НИК + число» + PLAY NOW
            since = t - 6.6f;
            promoScene(gfx, font, brand, level, x, y, w, h, (t - 6.6f) / 1.4f, A, a, time);
        }
        // Белая вспышка ~0.18 с на старте каждой сцены.
        if (since < 0.18f) {
            gfx.pose().pushMatrix();
            GuiCompat.translate(gfx, 0, 0, 400);
            // The flash fades linearly from 45% of the window alpha to 0 over 0.18 s. The z of 400
            // keeps it above the items, which are drawn at a lower depth.
            gfx.fill(x, y, x + w, y + h, (int) (a * 0.45f * (1f - since / 0.18f)) << 24 | 0xFFFFFF);
            gfx.pose().popMatrix();
        }
        gfx.disableScissor();
        if (level >= 2) { // маленькая маркировка «AD» шрифтом
            String ad = Tr.t("AD");
            drawFit(gfx, font, ad, x + w - 3 - font.width(ad) * 0.5f, y + 2, 40, 0.5f, (a * 2 / 3) << 24 | 0xFFFFFF, false);
        }
    }

    // ---- сцены. p/q = 0..1 — прогресс сцены; x,y,w,h — окно рекламы ----

    private static void game(GuiGraphicsExtractor g, Font font, int kind, int brand, int level,
                              int x, int y, int w, int h, float p, int A, int a, float time) {
        int cs = h - 6, cy = y + 3;
        switch (kind) {
            case 0 -> { // (A) открытие кейса: лента с замедлением, выигрышная ячейка — золотая
                int step = cs + 3, win = 11;
                // ease is cubic ease-out, so the strip slows as it arrives. At p = 1 the offset is
                // exactly win*step, which centres cell 11 under the marker.
                float off = ease(p) * win * step; // замедление — ease-out
                // Only cells near the window are drawn. first is the cell under the left edge
                // minus one, and the loop covers the window width plus three cells of slack. Cells
                // with negative index are never drawn, so the strip starts empty on the left.
                int first = (int) Math.floor((off - w / 2f) / step) - 1;
                for (int i = Math.max(0, first); i <= first + w / step + 3; i++) {
                    int cx = (int) (x + w / 2f - cs / 2f + i * step - off);
                    int col = (i == win) ? GOLD : RAR[Math.floorMod(i * 3 + brand, 4)];
                    card(g, cx, cy, cs, cs, A, 0x16101F, mix(col, 0.45f));
                    g.fillGradient(cx + 1, cy + 1, cx + cs - 1, cy + cs - 1, (a * 2 / 3 << 24) | col, 0);
                    item(g, (i == win) ? prize(brand) : loot(i * 7 + brand), cx + cs / 2f, cy + cs / 2f, cs * 0.78f);
                }
                g.pose().pushMatrix();
                GuiCompat.translate(g, 0, 0, 300);
                g.fill(x + w / 2, y + 1, x + w / 2 + 1, y + h - 1, A | GOLD); // маркер-каретка
                g.pose().popMatrix();
            }
            case 1 -> { // (B) слот-машина: 3 барабана крутятся и по очереди встают на приз
                int gap = 3, tot = cs * 3 + gap * 2, sx = x + (w - tot) / 2;
                for (int i = 0; i < 3; i++) {
                    int cx = sx + i * (cs + gap);
                    float stopAt = 0.45f + i * 0.20f; // с левого на правый, паузой между
                    // The reels stop at p = 0.45, 0.65 and 0.85, so all three are stopped before
                    // the game scene ends at p = 1.
                    boolean stop = p > stopAt;
                    card(g, cx, cy, cs, cs, A, 0x0E0A16, stop ? GOLD : 0x3A3050);
                    g.enableScissor(cx + 1, cy + 1, cx + cs - 1, cy + cs - 1);
                    if (stop) { // встал: «приз» с коротким доскоком
                        // b falls from 1 to 0 over 1/12 of the scene progress after the stop,
                        // which is 0.25 s of the 3 s scene. That gives a short bounce down into
                        // place.
                        float b = Math.max(0f, 1f - (p - stopAt) * 12f);
                        item(g, prize(brand), cx + cs / 2f, cy + cs / 2f - b * cs * 0.25f, cs * 0.78f);
                    } else { // крутится вниз: текущая иконка и следующая над ней
                        // каждый барабан со своим сдвигом фазы (i*0.33)
                        float roll = time * 9f + i * 0.33f;
                        // The fractional part scrolls the current icon down by fr*cs while the
                        // next icon enters from one cell above. The reel's own scissor hides the
                        // overflow.
                        int idx = (int) roll; float fr = roll - idx;
                        item(g, loot(idx + i * 4), cx + cs / 2f, cy + cs / 2f + fr * cs, cs * 0.78f);
                        item(g, loot(idx + 1 + i * 4), cx + cs / 2f, cy + cs / 2f + (fr - 1f) * cs, cs * 0.78f);
                    }
                    g.disableScissor();
                }
            }
            case 2 -> { // (C) апгрейд: дешёвое → [полоса] → приз, в конце вспыхивает
                int lx = x + 4, rx = x + w - 4 - cs;
                card(g, lx, cy, cs, cs, A, 0x16101F, 0x4B69FF);
                card(g, rx, cy, cs, cs, A, 0x16101F, p > 0.9f ? GOLD : 0xD32CE6);
                if (p > 0.9f) g.fillGradient(rx + 1, cy + 1, rx + cs - 1, cy + cs - 1, (a * 2 / 3 << 24) | GOLD, 0);
                item(g, cheap(brand), lx + cs / 2f, cy + cs / 2f, cs * 0.70f);
                item(g, prize(brand), rx + cs / 2f, cy + cs / 2f, cs * 0.78f);
                int bx = lx + cs + 4, bw = rx - 4 - bx, by = y + h / 2 + 1, bh = Math.max(2, h / 8);
                // The 1.15 factor fills the bar before the end, at p of about 0.87. The gold flash
                // follows at p > 0.9.
                float fillK = Math.min(1f, p * 1.15f);
                g.fill(bx, by, bx + bw, by + bh, A | 0x2A2238);
                g.fill(bx, by, bx + (int) (bw * fillK), by + bh, A | (p > 0.9f ? 0x55FF77 : 0xFF5A8C));
                float sc = (level == 1) ? 0.5f : (level == 2) ? 0.65f : 0.85f;
                drawC(g, font, (int) (fillK * 100) + "%", bx + bw / 2f, by - 9f * sc - 1f, bw, sc, A | 0xFFFFFF);
            }
            default -> { // (D) рулетка множителей: лента с замедлением, каретка в центре указывает на x100
                int sw = Math.max(14, h), win = 17;
                // Same strip method as kind 0. The offset ends at win*sw, so cell 17, the golden
                // x100, stops under the caret. sw is at least 14 so the text fits even in a MINI
                // window.
                float off = ease(p) * win * sw;
                int first = (int) Math.floor((off - w / 2f) / sw) - 1;
                float sc = (level == 1) ? 0.55f : (level == 2) ? 0.7f : 0.95f;
                for (int i = Math.max(0, first); i <= first + w / sw + 3; i++) {
                    int sx = (int) (x + w / 2f - sw / 2f + i * sw - off);
                    boolean wi = (i == win);
                    String m = wi ? "x100" : MULT[Math.floorMod(i + brand, MULT.length)];
                    int col = wi ? GOLD : (m.equals("x0") ? 0x3A3050 : (i % 2 == 0 ? Econ.AD_RGB[brand] : mix(Econ.AD_RGB[brand], 0.6f)));
                    g.fill(sx + 1, cy, sx + sw - 1, cy + cs, A | col);
                    drawC(g, font, m, sx + sw / 2f, cy + cs / 2f - 4f * sc, sw - 2, sc, A | 0xFFFFFF);
                }
                g.pose().pushMatrix();
                GuiCompat.translate(g, 0, 0, 300);
                g.fill(x + w / 2 - 1, y + 1, x + w / 2 + 2, y + 3, A | 0xFFFFFF);       // крюк стрелки
                g.fill(x + w / 2, y + 1, x + w / 2 + 1, y + h - 1, A | 0xFFFFFF);       // вертикальная каретка
                g.pose().popMatrix();
            }
        }
    }

    /** (E) Трофей + заголовок выигрыша + сумма. Для kind 3 трофей — золотой слиток. */
    private static void win(GuiGraphicsExtractor g, Font font, int kind, int brand, int level,
                             int x, int y, int w, int h, float q, int A, int a, float time) {
        // The trophy centre is a quarter of the width in from the left, but no more than h from
        // the edge.
        int ix = x + Math.min(w / 4, h), iy = y + h / 2;
        g.fillGradient(ix - h / 2 - 4, y + 1, ix + h / 2 + 4, y + h - 1, (a * 3 / 4 << 24) | GOLD, (a / 6 << 24) | GOLD);
        float pop = ease(q * 3f);
        float size = (h - 6) * (0.5f + 0.5f * pop) * (1f + 0.06f * Mth.sin(time * 8f));
        item(g, kind == 3 ? loot(11) : prize(brand), ix, iy, size);
        for (int k = 0; k < 4; k++) { // искры (мигание по времени)
            float tw = Mth.sin(time * 6f + k * 1.7f);
            if (tw < 0.3f) continue;
            int sx = ix + (int) (Mth.cos(k * 1.9f) * h * 0.55f), sy = iy + (int) (Mth.sin(k * 2.3f) * h * 0.4f);
            g.fill(sx, sy - 1, sx + 1, sy + 2, A | 0xFFFFFF); g.fill(sx - 1, sy, sx + 2, sy + 1, A | 0xFFFFFF);
        }
        String head = kind == 0 ? Tr.t("LEGENDARY!") : kind == 1 ? Tr.t("JACKPOT!") : kind == 2 ? Tr.t("UPGRADE!") : "x100!";
        float big = (level == 1) ? 0.8f : (level == 2) ? 1.1f : 1.5f;
        float sm = (level == 1) ? 0.5f : (level == 2) ? 0.6f : 0.75f;
        int tx = ix + h / 2 + 6, tw = x + w - 4 - tx;
        float slide = (1f - ease(q * 2.5f)) * w * 0.5f;
        int hc = ((int) (time * 6f) % 2 == 0) ? GOLD : 0xFFFFFF;
        drawFit(g, font, head, tx + slide, y + h / 2f - 9f * big + 1f, tw, big, A | hc, true);
        // The shown sum is 1000*(brand+1)*(kind+2). For example, brand 0 with kind 3 gives +5000.
        drawFit(g, font, "+" + (1000 * (brand + 1) * (kind + 2)) + " \u25CF", tx + slide, y + h / 2f + 2f, tw, sm, A | 0x9AFFB0, true);
    }

    /** (F) Название бренда крупно + слоган; иконка и текст выезжают, название подпрыгивает. */
    private static void logo(GuiGraphicsExtractor g, Font font, int brand, int level,
                              int x, int y, int w, int h, float q, int A, int a, float time, int rgb) {
        float big = (level == 1) ? 0.95f : (level == 2) ? 1.35f : 1.9f;
        float sm = (level == 1) ? 0.5f : (level == 2) ? 0.6f : 0.75f;
        String name = Econ.AD_NAME[brand];
        float e = ease(q * 2f);
        int ic = h - 8;
        item(g, loot(brand * 3 + 1), x + 4 + ic / 2f - (1f - e) * 30f, y + h / 2f, ic);
        int tx = x + ic + 8, tw = w - ic - 12;
        float bounce = Mth.abs(Mth.sin(time * 5f)) * ((level == 1) ? 0.5f : 1.2f);
        drawFit(g, font, name, tx + (1f - e) * w, y + h / 2f - 9f * big * 0.75f - bounce, tw, big, A | 0xFFFFFF, true);
        drawFit(g, font, slogan(brand), tx + (1f - ease(q * 2f - 0.4f)) * w, y + h - 3 - 8f * sm, tw, sm, A | mix(rgb, 1.4f) | 0x404040, true);
    }

    /** (H) Промокод «НИК + число» + мигающая кнопка PLAY NOW (с уровня 2). */
    private static void promoScene(GuiGraphicsExtractor g, Font font, int brand, int level,
                                    int x, int y, int w, int h, float q, int A, int a, float time) {
        float big = (level == 1) ? 0.75f : (level == 2) ? 1.0f : 1.35f;
        float sm = (level == 1) ? 0.45f : (level == 2) ? 0.55f : 0.7f;
        boolean btn = (level >= 2);
        // The button width is measured from the translated text at the small scale, plus 8 px
        // padding. The code box gives up that width plus a 4 px gap.
        int bw = btn ? (int) (font.width(Tr.t("PLAY NOW!")) * sm) + 8 : 0;
        int boxX = x + 4, boxW = w - 8 - (btn ? bw + 4 : 0), by = y + (int) (h * 0.42f), bh = h - (by - y) - 3;
        // заголовок
        drawFit(g, font, Tr.t("PROMO CODE"), boxX, y + 2, boxW, sm, (a * 3 / 4) << 24 | 0xFFFFFF, false);
        // плашка промокода в золотой рамке, пульсирующий код и блик, пробегающий по плашке
        card(g, boxX, by, boxW, bh, A, 0x1E1608, GOLD);
        float sh = 1f + 0.05f * Mth.sin(time * 7f);
        drawC(g, font, promo(brand), boxX + boxW / 2f, by + bh / 2f - 4f * big * sh, boxW - 4, big * sh, A | GOLD);
        // The highlight runs from 10 px before the box to 10 px past it, once every 1/1.3 s. It is
        // clipped to the inside of the frame.
        int sx = boxX + (int) ((time * 1.3f % 1f) * (boxW + 20)) - 10; // блик слева направо
        g.fill(Math.max(boxX + 1, sx), by + 1, Math.min(boxX + boxW - 1, sx + 3), by + bh - 1, (a / 4 << 24) | 0xFFFFFF);
        if (btn) {
            int bx = x + w - 4 - bw; // мигающая кнопка справа
            boolean on = (int) (time * 3f) % 2 == 0;
            card(g, bx, by, bw, bh, A, on ? 0x2EBD5A : 0x23964A, 0x9AFFB0);
            drawC(g, font, Tr.t("PLAY NOW!"), bx + bw / 2f, by + bh / 2f - 4f * sm, bw - 2, sm, A | 0xFFFFFF);
        }
    }

    /** Текст, ужатый в maxW (по ширине), с цветом+альфой {@code col} ({@code 0xAARRGGBB}) — под фейдом. */
    private static void drawFit(GuiGraphicsExtractor gfx, Font font, String s, float x, float y,
                                 int maxW, float sc, int col, boolean shadow) {
        float fw = font.width(s) * sc;
        // Same shrink-to-fit rule as drawC. Scale is reduced only when the text is wider than
        // maxW. z 350 puts text above cards and items but below the scene flash.
        if (fw > maxW && fw > 0) sc *= (maxW / fw);
        gfx.pose().pushMatrix();
        GuiCompat.translate(gfx, x, y, 350);
        gfx.pose().scale(sc, sc);
        gfx.text(font, s, 0, 0, col, shadow);
        gfx.pose().popMatrix();
    }

    // ============================================================ размещение HUD + перетаскивание в меню

    /**
     * Реклама в HUD: рисуется в игре и под экраном чата. Не рисуется в режиме YouTube, при скрытом HUD, без
     * игрока, без рекламы и при любом другом открытом экране. Окна раскладываются по шести якорям; у нижнего
     * среднего — отступ над хотбаром.
     */
    public static void renderHud(GuiGraphicsExtractor gfx) {
        if (YouTubeMode.enabled()) return; // в режиме YouTube реклама не рисуется
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        java.util.List<ClientAds.Ad> ads = ClientAds.get();
        if (ads.isEmpty() || mc.player == null) return;
        // The ads draw only in game or on top of the chat screen. Any other open screen hides
        // them.
        if (mc.gui.hud.isHidden() || mc.gui.screen() != null && !(mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen)) return;
        // Если игрок может получать урон, над хотбаром есть полосы здоровья/голода → отступ снизу больше.
        boolean hud = mc.gameMode != null && mc.gameMode.canHurtPlayer();
        int bottomPad = hud ? 54 : 28;           // px от низа для нижнего среднего якоря
        int sw = gfx.guiWidth(), sh = gfx.guiHeight();
        int[] used = new int[6];
        // Rectangles are rebuilt every frame. place() compares against those already recorded, so
        // the order of ads decides which one gets moved aside.
        AdLayout.clearRects(); // соберём реальные окна — для коллизий
        for (ClientAds.Ad ad : ads) {
            // ad data is clamped so that W/H and used[] cannot go out of bounds.
            int lv = Mth.clamp(ad.level(), 1, 3), an = Mth.clamp(ad.anchor(), 0, 5);
            int w = W[lv], h = H[lv];
            int col = an % 3;
            int x = col == 0 ? 4 : col == 1 ? (sw - w) / 2 : sw - w - 4;
            int top = an < 3 ? (col == 0 ? 40 : 4) : -1; // -1 = от низа
            // Windows on the same anchor stack with a 3 px gap, downward for the top anchors and
            // upward for the bottom ones. used[an] holds the height taken so far.
            int y = an < 3 ? (top + used[an]) : (sh - 4 - h - used[an] - (an == 4 ? bottomPad : 0));
            used[an] += h + 3;
            float[] cp = AdLayout.get(ad.brand());
            if (cp != null) {
                // A saved position is stored as a fraction 0..1 of the free space. Math.max(0, …)
                // covers a window larger than the screen.
                x = Math.round(cp[0] * Math.max(0, sw - w));
                y = Math.round(cp[1] * Math.max(0, sh - h));
            }
            int[] fp = AdLayout.place(ad.brand(), x, y, w, h, sw, sh); // сдвиг мимо пересечений
            x = fp[0]; y = fp[1];
            // The final position is recorded, not the target, so later windows avoid where this
            // one was actually drawn.
            AdLayout.rect(ad.brand(), x, y, w, h); // закрепить реальное окно (не только цель)
            draw(gfx, mc.font, ad.brand(), lv, x, y, 0.92f);
            // При открытом экране — рамка вокруг окна; у перетаскиваемого окна она подсвечена.
            if (mc.gui.screen() != null) {
                boolean drag = AdLayout.dragging() == ad.brand();
                RouletteScreen.border(gfx, x - 1, y - 1, w + 2, h + 2, 1, drag ? 0xFFFFE08A : 0x66FFFFFF);
            }
        }
    }
}
