package com.telmelio.telmelio.client.youtube;

/**
 * Recording ("YouTube") mode, switched on the title screen and kept for the session. While on, the risky
 * extras (donation panel and alerts, HUD banners, menu slot machines, mail the recording filter hides) stay
 * away; the casino's tabs, shop and texts are the same in both modes.
 */
public final class YouTubeMode {
    /**
     * A plain static with no saving, so it starts off on every game launch.
     */
    private static boolean on;

    private YouTubeMode() {}

    public static boolean enabled() { return on; }

    public static void toggle() { on = !on; }

    /** Translation key of a reason the switch failed; it cannot fail. */
    public static String error() { return ""; }

    /**
     * Every tab hook below is a pass-through: every tab is allowed, the wanted tab is taken, the
     * layout is untouched, and text and shop kinds come back unchanged.
     */
    public static boolean allowed(int tab) { return true; }

    public static int targetTab(int current, int wanted) { return wanted; }

    public static int defaultTab(int current) { return current; }

    public static void layout(int[] tabW, int[] tabX, boolean[] tabVis) {}

    public static String cosmeticText(String text) { return text; }

    public static int shopKind(int kind) { return kind; }
}
