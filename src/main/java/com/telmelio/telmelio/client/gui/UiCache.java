package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.common.value.Tr;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Мемоизация строк для render-path. */
final class UiCache {
    private static final Map<Long, String> PCT = new HashMap<>();
    private static final Map<Long, String> FMT = new HashMap<>();
    private static final Map<Item, String> NAME = new HashMap<>();

    private UiCache() {}

    /** Формат шанса в процентах, кэшируется по значению. */
    static String pct(double c) {
        if (!Double.isFinite(c) || c <= 0) return "0%";
        return PCT.computeIfAbsent(Double.doubleToLongBits(c), k -> {
            double p = Math.min(100.0, c * 100.0);
            if (p < 0.01) return "<0.01%";
            return p >= 10 ? String.format(Locale.ROOT, "%.0f%%", p)
                    : p >= 1 ? String.format(Locale.ROOT, "%.1f%%", p)
                    : String.format(Locale.ROOT, "%.2f%%", p);
        });
    }

    /** Формат числа; значения меньше 100 кэшируются с точностью до сотых. */
    static String fmt(double v) {
        if (v >= 100) return Long.toString(Math.round(v));
        // The key is v*100 rounded, so values that match to the hundredth share one cached string.
        // For example, 3.456 and 3.4649 both map to key 346.
        return FMT.computeIfAbsent(Math.round(v * 100), k ->
                String.format(Locale.ROOT, v >= 10 ? Tr.t("%.1f") : Tr.t("%.2f"), v));
    }

    /**
     * Название предмета без изменённых компонентов кэшируется по предмету;
     * предметы с изменёнными компонентами идут напрямую.
     */
    static String name(ItemStack st) {
        // Stacks whose components are patched may carry their own name, so only unpatched stacks
        // are cached per item.
        return !st.getComponentsPatch().isEmpty() ? st.getHoverName().getString()
                : NAME.computeIfAbsent(st.getItem(), k -> st.getHoverName().getString());
    }

    /** Сбрасывает кэш названий. */
    static void clear() {
        NAME.clear();
    }
}
