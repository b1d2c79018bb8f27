/*
 * Holds two boolean toggles in a NeoForge config spec and reads them through accessors. When the
 * spec is unloaded, the two accessors fall back differently.
 */
package com.telmelio.telmelio.common.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TelmelioConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_BACKGROUND;

    public static final ModConfigSpec.BooleanValue ENABLE_DONATION_FEED;

    static {
        var b = new ModConfigSpec.Builder();
        ENABLE_CUSTOM_BACKGROUND = b.comment(
                "Show the Telmelio slot machine standing on the vanilla main menu background.",
                "It is skipped automatically when another main menu mod is installed.")
                .define("enableCustomBackground", true);
        ENABLE_DONATION_FEED = b.comment(
                "Fetch the author's public donation feed over HTTPS. No game rewards; remote service sees your IP. Set false for offline use.")
                .define("enableDonationFeed", true);
        SPEC = b.build();
    }

    private TelmelioConfig() {}

    /** Donation feed is enabled unless the config explicitly turns it off. */
    public static boolean donationFeed() {
        try {
            // An unloaded spec counts as enabled, but a failed read returns false.
            return !SPEC.isLoaded() || ENABLE_DONATION_FEED.get();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Custom main-menu view, only when the loaded config enables it. */
    public static boolean customBackground() {
        try {
            // Both loading and the flag are required, and catching Throwable turns any failure
            // into false.
            return SPEC.isLoaded() && ENABLE_CUSTOM_BACKGROUND.get();
        } catch (Throwable ignored) {
            // Config unavailable; fall back to the vanilla menu.
            return false;
        }
    }
}
