/*
 * Bounds, normalizes and serializes six-int offset arrays for five wearable slots. clamp reads the
 * per-slot MIN and MAX tables, and clampAll and decode build fresh length-V arrays through it.
 * encode writes exactly V comma-separated ints, which decode reads back for a slot.
 */
package com.telmelio.telmelio.common.value;

/** Per-slot, per-axis bounds for wearable position offsets (six values per slot). */
public final class WearPos {
    public static final int N = 5;
    public static final int V = 6; // values per slot
    public static final int CAPE = 0, HAT = 1, GLASSES = 2, GLOVES = 3, WINGS = 4;
    /**
     * Rows are indexed by the slot constants and columns by value index k. Each row has V entries,
     * and 0 lies inside every range.
     */
    private static final int[][] MIN = {
            {-10,-15,-20,-15,-15,-15}, {-15,-5,-15,-25,-180,-25}, {-10,-20,-5,-15,-10,-15},
            {-5,-10,-5,-15,-45,-10}, {-10,-30,-25,-20,-20,-15}};
    private static final int[][] MAX = {
            {10,15,0,30,15,15}, {15,30,15,25,180,25}, {10,15,15,15,10,15},
            {5,20,5,15,45,10}, {10,30,0,20,20,15}};
    private WearPos() {}
    public static int min(int slot, int k) { return MIN[slot][k]; }
    public static int max(int slot, int k) { return MAX[slot][k]; }
    /**
     * For example, HAT (1) with k=4 and v=200 gives min(180, 200) = 180.
     */
    public static int clamp(int slot, int k, int v) {
        return Math.max(MIN[slot][k], Math.min(MAX[slot][k], v));
    }
    public static int[] clampAll(int slot, int[] v) {
        int[] o = new int[V];
        if (v == null) return o;
        // Shorter input leaves trailing zeros, and extra entries are ignored.
        for (int k = 0; k < V && k < v.length; k++) o[k] = clamp(slot, k, v[k]);
        return o;
    }
    /**
     * A null array counts as all zero.
     */
    public static boolean zero(int[] v) {
        if (v == null) return true;
        for (int x : v) if (x != 0) return false;
        return true;
    }
    public static String encode(int[] v) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < V; k++) {
            if (k > 0) b.append(',');
            // Null or short arrays are padded with 0, so the output always has V fields.
            b.append(v != null && k < v.length ? v[k] : 0);
        }
        return b.toString();
    }
    public static int[] decode(int slot, String s) {
        int[] o = new int[V];
        if (s == null) return o;
        String[] p = s.split(",");
        for (int k = 0; k < V && k < p.length; k++) {
            // An unparsable field stays 0. For CAPE, k=0, the text "99" becomes 10.
            try { o[k] = clamp(slot, k, Integer.parseInt(p[k].trim())); }
            catch (NumberFormatException ignored) {}
        }
        return o;
    }
}
