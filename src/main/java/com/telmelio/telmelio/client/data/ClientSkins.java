package com.telmelio.telmelio.client.data;

import com.telmelio.telmelio.common.value.Cosmetics;

import java.util.List;
import java.util.Set;

/**
 * Owned and equipped cosmetics, from SkinStatePayload. Equipped ids: one per Cosmetics.Slot in ordinal
 * order, then the classic tier table (tool index * tiers + tier); "" means none.
 */
public final class ClientSkins {
    private static Set<String> owned = Set.of();
    private static List<String> equipped = List.of();

    private ClientSkins() {}

    public static void set(List<String> owned, List<String> equipped) {
        // Both are copied, so later changes to the caller's lists do not show here.
        ClientSkins.owned = Set.copyOf(owned);
        ClientSkins.equipped = List.copyOf(equipped);
    }

    public static void clear() { set(List.of(), List.of()); }

    public static boolean owns(String id) { return owned.contains(id); }

    public static String equipped(Cosmetics.Slot slot) { return at(slot.ordinal()); }

    public static String equippedTier(Cosmetics.Slot slot, int tier) {
        int t = Cosmetics.toolIdx(slot);
        // Returns null for a slot that is not a tool or a tier out of range. Example with 5 slots
        // and 4 tiers: tool 1, tier 2 is index 5 + 4 + 2 = 11.
        return t < 0 || tier < 0 || tier >= Cosmetics.TIERS.length ? null
                : at(Cosmetics.Slot.values().length + t * Cosmetics.TIERS.length + tier);
    }

    /** Whether the classic skin is on at least one material of its tool. */
    public static boolean onAnyTier(Cosmetics.Cos c) {
        for (int t = 0; t < Cosmetics.TIERS.length; t++) if (c.id().equals(equippedTier(c.slot(), t))) return true;
        return false;
    }

    /**
     * An index past the server's list reads as null, which is distinct from "" for none.
     */
    private static String at(int i) { return i < equipped.size() ? equipped.get(i) : null; }
}
