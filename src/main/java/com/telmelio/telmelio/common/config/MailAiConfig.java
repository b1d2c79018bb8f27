/*
 * Declares a NeoForge config spec that controls how NPC mail text is produced and limits NPC coin
 * gifts. The static initializer defines every value and then builds the spec. The accessors read
 * these values and return hard-coded fallbacks that match the spec defaults, so callers can query
 * them before the config loads or when a read throws.
 */
package com.telmelio.telmelio.common.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Mail AI settings: built-in scripted replies by default, optional loopback Ollama. */
public final class MailAiConfig {

    /** Where AI-voiced NPC mail comes from. */
    public enum Mode { SCRIPTED, OLLAMA }

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.EnumValue<Mode> MODE;
    public static final ModConfigSpec.ConfigValue<String> ADDRESS;
    public static final ModConfigSpec.ConfigValue<String> MODEL;

    public static final ModConfigSpec.DoubleValue HELP_CHANCE;
    public static final ModConfigSpec.IntValue HELP_MAX;
    public static final ModConfigSpec.IntValue HELP_DAILY;

    /**
     * Mode, address and model are read in one call and handed out together.
     */
    public record Settings(Mode mode, String address, String model) {}

    static {
        var b = new ModConfigSpec.Builder();
        MODE = b.comment(
                "SCRIPTED: built-in replies, offline. OLLAMA: optional local NPC text generation on the game server.",
                "Player-to-player mail and bank/SMS messages never use AI. No cloud service or API key.")
                .defineEnum("mode", Mode.SCRIPTED);
        ADDRESS = b.comment(
                "Ollama on the SAME computer as the game server. Loopback only; no redirects.",
                "Enabling OLLAMA sends recent NPC conversation text to this local process. Nothing is sent by default.")
                .define("address", "http://127.0.0.1:11434");
        MODEL = b.comment("auto: detect an installed chat model from /api/tags. Or specify an installed name. Missing names fall back to automatic selection. No model downloads.")
                .define("model", "auto");
                // The range check keeps the value a probability from 0 to 1; the default 0.005 is
                // half a percent.
                HELP_CHANCE = b.comment("AI game NPC gift probability per eligible registered site conversation per game day. No repeat rolls that day.")
                .defineInRange("npcHelpChance", 0.005, 0.0, 1.0);
        HELP_MAX = b.comment("Maximum tiny gift in base economy coins, scaled by the existing economy scale.")
                .defineInRange("npcHelpMax", 5, 0, 1000);
                HELP_DAILY = b.comment("Total AI NPC gift allowance per player per game day across ALL threads, persisted with mail.")
                .defineInRange("npcHelpDaily", 10, 0, 10000);
        // Values must be defined on the builder before build() to belong to the spec.
        SPEC = b.build();
    }

    private MailAiConfig() {}

    public static Settings settings() {
        try {
            // Until the spec is loaded, stored values are not read and the scripted fallback is
            // used.
            if (SPEC.isLoaded()) {
            return new Settings(MODE.get(), ADDRESS.get(), MODEL.get());
            }
        } catch (RuntimeException ignored) {
            // Fall through to the scripted defaults.
        }
        return new Settings(Mode.SCRIPTED, "http://127.0.0.1:11434", "auto");
    }

        /**
         * These accessors have no isLoaded check, so an unloaded spec only reaches the default if
         * get() throws.
         */
        public static double helpChance() { try { return HELP_CHANCE.get(); } catch (RuntimeException e) { return .005; } }
    public static int helpMax() { try { return HELP_MAX.get(); } catch (RuntimeException e) { return 5; } }
        public static int helpDaily() { try { return HELP_DAILY.get(); } catch (RuntimeException e) { return 10; } }
}
