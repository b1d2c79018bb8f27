package com.telmelio.telmelio.client.gui;

/** Чистые правила расположения preview-модели без зависимости от Minecraft registry. */
public final class WearRules {
    private WearRules() {}

    /**
     * Element 0 of parts is the cape entry. A null or empty array, or a null or empty first entry,
     * means there is no cape.
     */
    public static boolean hasCape(String[] parts) {
        return parts != null && parts.length > 0 && parts[0] != null && !parts[0].isEmpty();
    }

    /**
     * Циклический сдвиг позиций 10..14: 10→11→12→13→14→10; остальные индексы без изменений.
     */
    public static int casePosition(int index) {
        return switch (index) {
            case 10 -> 11;
            case 11 -> 12;
            case 12 -> 13;
            case 13 -> 14;
            case 14 -> 10;
            default -> index;
        };
    }
}
