/*
 * Shared drawing helpers for the slot screen: palettes indexed by iconId, tiles, frames and glows
 * built from filled rectangles, items and text scaled inside pose push/pop pairs, buttons, number
 * formatting and parsing, and easing curves. Each scaled draw translates, scales, draws at the
 * origin and pops, so callers pass screen coordinates and no transform leaks between calls.
 */
package com.telmelio.slot.client;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;
import com.telmelio.slot.SlotSymbol;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Текст, геометрия, easing и игровая палитра супер-слота. */
final class SlotDraw {

    private SlotDraw() {}

    // ===== палитра символов: iconId -> ItemStack =====

    static final ItemStack[] ICONS = {
            new ItemStack(Items.BARRIER),
            new ItemStack(Items.STICK),
            new ItemStack(Items.COAL),
            new ItemStack(Items.IRON_INGOT),
            new ItemStack(Items.GOLD_INGOT),
            new ItemStack(Items.EMERALD),
            new ItemStack(Items.DIAMOND),
            new ItemStack(Items.NETHERITE_INGOT),
            new ItemStack(Items.NETHER_STAR),
            new ItemStack(Items.ENDER_CHEST),
    };

    /** Иконка монеты для «дождя». */
    static final ItemStack COIN = new ItemStack(Items.GOLD_NUGGET);

    // ===== цвета iconId -> RGB без альфы =====

    static final int[] RGB = {
            0xFF5050, 0xC8955A, 0x8C8C9C, 0xE6E6F0, 0xFFD23C,
            0x3CE68C, 0x5CF0FF, 0xB070FF, 0xFFF6A8, 0xC070FF
    };

    /** Тёмные градиенты фона тайла. */
    private static final int[][] TILE = {
            {0xFF2A2C3E, 0xFF1C1D2B}, {0xFF2C2A36, 0xFF1D1B25}, {0xFF2A3040, 0xFF1C2130},
            {0xFF2E3446, 0xFF1F2333}, {0xFF3E3418, 0xFF2A220E}, {0xFF173A2C, 0xFF0E281E},
            {0xFF163A44, 0xFF0D2830}, {0xFF35204A, 0xFF231432}, {0xFF4A4220, 0xFF2E2810},
            {0xFF2E1648, 0xFF1C0C30}
    };

    static final int GOLD = 0xFFFFD84A;
    static final int DIM = 0xFF8A8AA6;
    static final int WHITE = 0xFFFFFFFF;

    // ===== геометрия =====

    /** Сглаженная плитка: градиент + верхний блик + нижняя тень. */
    static void tile(GuiGraphicsExtractor g, int iconId, int x0, int y0, int x1, int y1) {
        // An out-of-range iconId falls back to the first or last gradient instead of throwing;
        // e.g. 12 uses TILE[9].
        int[] grad = TILE[Mth.clamp(iconId, 0, TILE.length - 1)];
        // Tiles under 3 pixels tall are skipped, since the highlight and shadow rows alone would
        // fill them.
        if (y1 - y0 < 3) return;
        g.fillGradient(x0, y0, x1, y1, grad[0], grad[1]);
        g.fill(x0, y0, x1, y0 + 1, 0x22FFFFFF);
        g.fill(x0, y1 - 1, x1, y1, 0x55000000);
    }

    /** Прямоугольная рамка. */
    static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        // The side columns stop one pixel short at each end, so translucent colours are not
        // painted twice at the corners.
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** «Свечение» вокруг прямоугольника: три рамки с убывающей альфой, s — сила. */
    static void glow(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, float s) {
        for (int k = 1; k <= 3; k++) {
            // Alpha falls by 24 per ring: at s=1 the rings get 66, 42 and 18, and s is clamped so
            // it only scales these.
            int a = (int) (Mth.clamp(s, 0f, 1f) * (90 - k * 24));
            if (a <= 0) continue;
            frame(g, x - k, y - k, w + 2 * k, h + 2 * k, (a << 24) | (rgb & 0xFFFFFF));
        }
    }

    // ===== предметы =====

    /** Предмет, вписанный в квадрат size×size с центром (cx, cy). */
    static void item(GuiGraphicsExtractor g, ItemStack stack, float cx, float cy, float size) {
        if (size < 0.5f) return;
        // Items render at 16 units, so a size of 24 scales by 1.5; translating to the top-left
        // corner centres the item on (cx, cy).
        float k = size / 16f;
        g.pose().pushMatrix();
        GuiCompat.translate(g, cx - size / 2f, cy - size / 2f, 0);
        g.pose().scale(k, k);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    // ===== текст (pose needs float transforms for fractional sizes) =====

    static void text(GuiGraphicsExtractor g, Font font, String s, float x, float y, float scale, int argb, boolean shadow) {
        g.pose().pushMatrix();
        GuiCompat.translate(g, x, y, 0);
        g.pose().scale(scale, scale);
        g.text(font, s, 0, 0, argb, shadow);
        g.pose().popMatrix();
    }

    static void textC(GuiGraphicsExtractor g, Font font, String s, float cx, float y, float scale, int argb) {
        float w = font.width(s) * scale;
        text(g, font, s, cx - w / 2f, y, scale, argb, true);
    }

    /** Текст, при необходимости ужатый, чтоб не вылезти за maxW. */
    static void fit(GuiGraphicsExtractor g, Font font, String s, float x, float y, int maxW, int argb) {
        int w = font.width(s);
        // Shrinks only when wider than a positive maxW; e.g. width 120 into 60 gives k=0.5.
        float k = w > maxW && maxW > 0 ? (float) maxW / w : 1f;
        // Shifting down by (1-k)*4 keeps a shrunk line near the same middle; at k=0.5 it moves
        // down 2.
        text(g, font, s, x, y + (1f - k) * 4f, k, argb, true);
    }

    static void fitC(GuiGraphicsExtractor g, Font font, String s, float cx, float y, int maxW, int argb) {
        int w = font.width(s);
        float k = w > maxW && maxW > 0 ? (float) maxW / w : 1f;
        // Centred on the scaled width, so a shrunk label still sits mid-button.
        text(g, font, s, cx - w * k / 2f, y + (1f - k) * 4f, k, argb, true);
    }

    /** Радужный волнообразный текст, по символу. */
    static void rainbow(GuiGraphicsExtractor g, Font font, String s, float cx, float y,
                        float scale, float time, float sat) {
        float total = font.width(s) * scale;
        float x = cx - total / 2f;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            // Hue steps 0.06 per character and drifts with time, wrapping at 1.
            float hue = (time * 0.25f + i * 0.06f) % 1f;
            int rgb = Mth.hsvToRgb(hue, sat, 1f);
            float dy = Mth.sin(time * 5f + i * 0.6f) * scale;
            text(g, font, ch, x, y + dy, scale, 0xFF000000 | rgb, true);
            x += font.width(ch) * scale;
        }
    }

    // ===== кнопки =====

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: the right and bottom edges are outside, so adjacent buttons never both
        // report a hit.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    static void button(GuiGraphicsExtractor g, Font font, int mx, int my,
                       int x, int y, int w, int h, String label,
                       int accent, boolean enabled, boolean primary) {
        boolean hover = enabled && inside(mx, my, x, y, w, h);
        // Disabled buttons use a fixed grey; enabled secondary ones show the accent at 55%
        // brightness, primary ones the full accent.
        int base = !enabled ? 0x34344A : (primary ? accent : darken(accent, 0.55f));
        if (hover) base = lighten(base, 30);

        // A dark one-pixel border first, then a gradient inset inside it from a lighter to a
        // darker shade of base.
        g.fill(x, y, x + w, y + h, 0xFF0C0C16);
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1,
                0xFF000000 | lighten(base, 14), 0xFF000000 | darken(base, 0.8f));
        // верхний блик
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x40FFFFFF);
        if (hover) frame(g, x, y, w, h, 0x90FFFFFF);

        // (h-8)/2 places the label vertically; width is limited to w-4 so fitC shrinks long labels
        // instead of overflowing.
        fitC(g, font, label, x + w / 2f, y + (h - 8) / 2f + 0.5f, w - 4,
                enabled ? WHITE : 0xFF7A7A90);
    }

    static int lighten(int rgb, int d) {
        // Each channel gains d and saturates at 255; alpha bits are dropped, so callers OR in
        // 0xFF000000.
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + d);
        int gg = Math.min(255, ((rgb >> 8) & 0xFF) + d);
        int b = Math.min(255, (rgb & 0xFF) + d);
        return (r << 16) | (gg << 8) | b;
    }

    static int darken(int rgb, float k) {
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int gg = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (gg << 8) | b;
    }

    static int alpha(int rgb, float a) {
        // a is clamped to 0..1 and mapped to 0..255; e.g. 0.5 gives alpha 127 over the given RGB.
        return ((int) (Mth.clamp(a, 0f, 1f) * 255) << 24) | (rgb & 0xFFFFFF);
    }

    // ===== форматирование =====

    static String fmt(long v) {
        return ClientCoins.fmt(v);
    }

    /** Короткий формат (K/M/B/T/Q) для компактных мест. */
    static String compact(long v) {
        long a = Math.abs(v);
        String[] units = {"", "K", "M", "B", "T", "Q"};
        int i = 0;
        double n = a;
        while (n >= 1000 && i < units.length - 1) {
            n /= 1000;
            i++;
        }
        String num;
        if (i == 0) {
            num = Long.toString(a);
        } else if (n >= 100 || Math.abs(n - Math.round(n)) < 0.05) {
            num = Long.toString(Math.round(n));
        } else {
            num = String.format(Locale.ROOT, "%.1f", n);
        }
        return (v < 0 ? "-" : "") + num + units[i];
    }

    /** Компактный множитель: x3.00, x12.5, x150. */
    static String mult(double x) {
        if (x >= 100) return "x" + Math.round(x);
        if (x >= 10) return String.format(Locale.ROOT, "x%.1f", x);
        return String.format(Locale.ROOT, "x%.2f", x);
    }

    /**
     * Разбор ставки с суффиксами k/m/b/t (рус. к/м/б/т). Возвращает -1 при ошибке.
     * "100" -> 100, "141.2k" -> 141200, "1.5b" -> 1_500_000_000.
     * Дробный результат округляется вниз; с суффиксами допустим диапазон от 1 до 9e18.
     */
    static long parse(String s) {
        if (s == null) return -1;
        // Spaces and non-breaking spaces are removed and commas become decimal points, so "1 500"
        // and "1,5k" both parse.
        String v = s.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("\u00A0", "").replace(",", ".");
        if (v.isEmpty()) return -1;
        // Plain digit strings go through parseLong so large values stay exact; this path has no
        // lower bound, so "0" returns 0, and overflow returns -1.
        if (v.matches("[0-9]+")) {
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        double mul = 1;
        // Suffixes are stripped from the end and multiplied together, so "2kk" means 2e6; the
        // first non-suffix character ends the loop.
        while (!v.isEmpty()) {
            char c = v.charAt(v.length() - 1);
            double m = switch (c) {
                case 'k', 'к' -> 1e3;
                case 'm', 'м' -> 1e6;
                case 'b', 'б' -> 1e9;
                case 't', 'т' -> 1e12;
                default -> 0;
            };
            if (m == 0) break;
            mul *= m;
            v = v.substring(0, v.length() - 1);
        }
        try {
            double out = Double.parseDouble(v) * mul;
            // Suffixed or decimal values must land in 1..9e18; e.g. "0.5k" gives 500 but "0.0001k"
            // gives -1.
            if (out >= 1.0 && out <= 9e18) return (long) Math.floor(out);
        } catch (NumberFormatException ignored) {
            // fall through
        }
        return -1;
    }

    // ===== easing =====

    static float easeOut(float t) {
        t = Mth.clamp(t, 0, 1);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    static float easeIn(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t;
    }

    static float easeOutBack(float t) {
        t = Mth.clamp(t, 0, 1);
        float c1 = 1.70158f, c3 = c1 + 1;
        // Starts at 0 and ends at 1 but overshoots above 1 on the way, giving a slight
        // settle-back.
        return 1 + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
    }

    /**
     * Падение: квадратичный разгон до касания на доле m, затем один небольшой отскок (8%).
     */
    static float fall(float t) {
        t = Mth.clamp(t, 0, 1);
        float m = 0.75f;
        // Until t=0.75 the value rises as (t/0.75)², reaching 1 at contact.
        if (t < m) {
            float q = t / m;
            return q * q;
        }
        float q = (t - m) / (1 - m);
        // The bounce dips to 0.92 at t=0.875 and returns to 1 at t=1.
        return 1 - 0.08f * Mth.sin(q * (float) Math.PI);
    }

    static String symName(int symbolId) {
        return Tr.t(SlotSymbol.byId(symbolId).label);
    }
}
