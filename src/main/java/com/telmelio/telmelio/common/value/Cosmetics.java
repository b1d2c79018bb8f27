/*
 * Builds a fixed catalogue of cosmetics at class load: skins for weapons, tools, armor, shield,
 * mace, spear and elytra, wearable items, and particle effects, each tagged with a rarity from 0
 * to 3. Every entry gets an index equal to its position in ALL, an id made of the lowercase slot
 * name and a key, and a custom model data number. Because ALL, BY_ID and the per-slot counters are
 * filled only by the static block, the order of registration fixes every index and model data
 * number. The other methods look entries up by id, slot, model data number or item, turn an entry
 * into a display ItemStack carrying its id, read that id back, and work out per-entry roll
 * weights.
 */
package com.telmelio.telmelio.common.value;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.data.SkinItemModels;
import com.telmelio.telmelio.compat.ItemCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.CustomData;

/**
 * All cosmetics: skins, wearables and FX effects.
 * Rolls in rarity tiers Common/Uncommon/Rare/Legendary.
 */
public final class Cosmetics {

    /**
     * Slot falls into three groups: skins, wearables, and effects, which are every slot in neither
     * of the first two lists. A constant's ordinal indexes SLOT_N and supplies the model data
     * number of effects in stack(), so reordering the constants changes those numbers.
     */
    public enum Slot {
        SWORD("Sword skin"), BOW("Bow skin"), CROSSBOW("Crossbow skin"),
        HIT("Hit effect"), SHOT("Shot effect"), ELYTRA("Elytra effect"), AURA("Character effect"), STEP("Step effect"), JUMP("Jump effect"), KILL("Kill effect"),
        AXE("Axe skin"), PICKAXE("Pickaxe skin"), ARMOR("Armor skin"), SHOVEL("Shovel skin"), HOE("Hoe skin"),
        SHIELD("Shield skin"), CAPE("Cape"), HAT("Hat"), GLASSES("Glasses"), GLOVES("Gloves"), WINGS("Wings"),
        MACE("Mace skin"), SPEAR("Spear skin"), ELYTRA_SKIN("Elytra skin");

        /** English display label. */
        public final String label;
        Slot(String l) { label = l; }
        public boolean isSkin() { return this == SWORD || this == BOW || this == CROSSBOW || this == AXE || this == PICKAXE || this == ARMOR || this == SHOVEL || this == HOE || this == SHIELD || this == ELYTRA_SKIN || this == MACE || this == SPEAR; }
        public boolean isWear() { return this == CAPE || this == HAT || this == GLASSES || this == GLOVES || this == WINGS; }
        /**
         * A new constant counts as an effect unless it is also added to isSkin or isWear.
         */
        public boolean isFx() { return !isSkin() && !isWear(); }
    }

    /**
     * RARITY_NAME, RARITY_RGB, RARITY_VALUE and RARITY_WEIGHT are parallel arrays indexed by
     * rarity, so every registered rarity must stay within 0..3 or rgb(), value() and weight()
     * throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] RARITY_NAME = {"Common", "Uncommon", "Rare", "Legendary"};
    public static final int[] RARITY_RGB = {0xB0B0B0, 0x55FF55, 0xBB55FF, 0xFF5577};
    public static final long[] RARITY_VALUE = {ItemValues.nice(400.0 * ItemValues.K), ItemValues.nice(1200.0 * ItemValues.K), ItemValues.nice(4000.0 * ItemValues.K), ItemValues.nice(15000.0 * ItemValues.K)};
    /**
     * The four weights add up to 100. weight() splits each tier's share evenly across the pool
     * entries of that rarity.
     */
    public static final double[] RARITY_WEIGHT = {55.0, 28.0, 14.0, 3.0};

    /**
     * A skin's number is CMD_BASE plus a counter that restarts for each slot, so the first skin of
     * every skin slot gets 7001 and the same number recurs across slots. Wearables count up from
     * WEAR_CMD with a single shared counter. isOurCmd accepts only 7001..7099, so a skin slot must
     * keep fewer than 100 entries.
     */
    public static final int CMD_BASE = 7000; // skins
    public static final int WEAR_CMD = 7100; // wearables (custom_model_data)

    /** Slots with tiered tools/armor (shield excluded). */
    public static final Slot[] TOOL_SLOTS = {Slot.SWORD, Slot.AXE, Slot.PICKAXE, Slot.SHOVEL, Slot.HOE, Slot.ARMOR, Slot.SPEAR};
    /** Material tiers, in order. */
    public static final String[] TIERS = {"wooden", "stone", "iron", "golden", "diamond", "copper"};
    /**
     * Parallel to TIERS, index for index.
     */
    public static final String[] TIER_NAME = {"Wood", "Stone", "Iron", "Gold", "Diamond", "Copper"};

    /** Armor material tiers, in order. */
    public static final String[] ARMOR_TIERS = {"leather", "chainmail", "iron", "golden", "diamond", "copper"};

    /**
     * Only ARMOR uses the armor material list. Every other slot, including ones that are not tool
     * slots, gets TIERS.
     */
    public static String[] tiers(Slot s) { return s == Slot.ARMOR ? ARMOR_TIERS : TIERS; }
    /**
     * t must lie in 0..5. Passing TIER_NETHERITE, which is 6, is out of range for both name arrays
     * and throws.
     */
    public static String tierName(Slot s, int t) { return (s == Slot.ARMOR ? ARMOR_TIER_NAME : TIER_NAME)[t]; }
    /**
     * Parallel to ARMOR_TIERS.
     */
    public static final String[] ARMOR_TIER_NAME = {"Leather", "Chainmail", "Iron", "Gold", "Diamond", "Copper"};

    /**
     * Builds a vanilla item path. For example, tierItem(SWORD, 2) gives "iron_sword",
     * tierItem(SPEAR, 0) gives "wooden_spear", and tierItem(ARMOR, 1) gives
     * "chainmail_chestplate", because armor always maps to the chestplate.
     */
    public static String tierItem(Slot s, int t) { return tiers(s)[t] + "_" + (s == Slot.ARMOR ? "chestplate" : s.name().toLowerCase()); }
    /** Tier index for netherite items (one past the regular tiers). */
    public static final int TIER_NETHERITE = TIERS.length;

    /** Rarity of the classic skins. */
    public static final int CLASSIC_RARITY = 0;

    /** @param classic classic skin (never counted as super) */
    public record Cos(int idx, String id, Slot slot, String name, int rarity, String tex, int cmd,
                      Supplier<ParticleOptions> part, int count, boolean classic) {
        /**
         * Only non-classic entries of rarity 3 count. Classics are registered at CLASSIC_RARITY,
         * which is 0, so the classic check matters only if that constant is raised.
         */
        public boolean isSuper() { return !classic && rarity >= 3; }
        /**
         * Strips the "<slot>_" prefix by the length of the enum name. For example,
         * "sword_full_purple" becomes "full_purple", and "elytra_skin_gray" drops 12 characters to
         * become "gray".
         */
        public String key() { return id.substring(slot.name().length() + 1); }
        /** Texture key taken from tex without its slot suffix, or the id key when tex is empty. */
        public String fxKey() {
            // Effects and wearables are registered with an empty tex, so they fall back to the id
            // key.
            if (tex.isEmpty()) return key();
            // Cuts tex at its last underscore. "glitched_crossbow" becomes "glitched" and is then
            // mapped to "glitch", "black_and_white_spear" becomes "blackandwhite", and
            // "classic_blue_sword" stays "classic_blue". Every non-empty tex contains an
            // underscore, because skin() and classic() always append a suffix.
            String k = tex.substring(0, tex.lastIndexOf('_'));
            return k.equals("glitched") ? "glitch" : k.equals("black_and_white") ? "blackandwhite" : k;
        }
        public int rgb() { return RARITY_RGB[rarity]; }
        /** Admin override by "cos:<id>", else rarity base. */
        public long value() { double o = GameplayConfig.itemPrice("cos:" + id); return o >= 0 ? Math.round(o) : RARITY_VALUE[rarity]; }
    }

    /**
     * Holds entries in registration order, and each entry's idx equals its position here.
     */
    private static final List<Cos> ALL = new ArrayList<>();
    /**
     * A repeated id would replace the earlier entry in this map while both stay in ALL, so ids
     * must be unique.
     */
    private static final Map<String, Cos> BY_ID = new HashMap<>();
    /**
     * One counter per Slot ordinal. It is incremented before use, so each slot's first entry gets
     * n = 1.
     */
    private static final int[] SLOT_N = new int[Slot.values().length];
    /**
     * One counter shared by all five wearable slots, so wearable numbers never repeat across those
     * slots.
     */
    private static int wearN;

    static {
        // ── Skins ─────────────────────────────────────────────────────
        skin(Slot.SWORD, "green", "Green", 0);
        // Order within a slot sets each skin's number: green was 7001, so purple is 7002.
        // Inserting a skin here shifts the number of every later sword skin.
        skin(Slot.SWORD, "purple", "Purple", 0);
        skin(Slot.SWORD, "short", "Short", 0);
        skin(Slot.SWORD, "cold", "Cold", 1);
        skin(Slot.SWORD, "blackandwhite", "Black & White", 3);
        skin(Slot.SWORD, "full_purple", "Full Purple", 2);
        skin(Slot.SWORD, "white", "White", 3);
        skin(Slot.SWORD, "glitch", "Glitch", 3);
        skin(Slot.SWORD, "glass", "Glass", 3);
        skin(Slot.SWORD, "lighting", "Lighting", 3);
        skin(Slot.SWORD, "aether", "Aether", 3);
        skin(Slot.BOW, "gray", "Gray", 0);
        skin(Slot.BOW, "green", "Green", 0);
        skin(Slot.BOW, "red", "Red", 0);
        skin(Slot.BOW, "blue", "Blue", 0);
        skin(Slot.BOW, "traffic", "Traffic", 1);
        skin(Slot.BOW, "white", "White", 3);
        skin(Slot.BOW, "glitch", "Glitch", 3);
        skin(Slot.BOW, "aether", "Aether", 3);
        skin(Slot.CROSSBOW, "gray", "Gray", 0);
        skin(Slot.CROSSBOW, "green", "Green", 0);
        skin(Slot.CROSSBOW, "red", "Red", 0);
        skin(Slot.CROSSBOW, "blue", "Blue", 0);
        skin(Slot.CROSSBOW, "white", "White", 3);
        // The key stays "glitched", so the id is "crossbow_glitched" and the tex is
        // "glitched_crossbow", while fxKey() still yields "glitch".
        skin(Slot.CROSSBOW, "glitched", "Glitch", 3);
        skin(Slot.CROSSBOW, "aether", "Aether", 3);
        skin(Slot.AXE, "gray", "Gray", 0);
        skin(Slot.AXE, "red", "Red", 0);
        skin(Slot.AXE, "aqua", "Aqua", 1);
        skin(Slot.AXE, "aether", "Aether", 3);
        skin(Slot.AXE, "glass", "Glass", 3);
        skin(Slot.AXE, "glitched", "Glitch", 3);
        skin(Slot.AXE, "white", "White", 3);
        skin(Slot.PICKAXE, "gray", "Gray", 0);
        skin(Slot.PICKAXE, "yellow", "Yellow", 0);
        skin(Slot.PICKAXE, "purple", "Purple", 1);
        skin(Slot.PICKAXE, "aqua", "Aqua", 1);
        skin(Slot.PICKAXE, "aether", "Aether", 3);
        skin(Slot.PICKAXE, "glitched", "Glitch", 3);
        skin(Slot.PICKAXE, "white", "White", 3);
        skin(Slot.PICKAXE, "lapis", "Lapis", 1);
        skin(Slot.PICKAXE, "blackandwhite", "Black & White", 3);
        skin(Slot.PICKAXE, "glass", "Glass", 3);
        skin(Slot.ARMOR, "gray", "Gray", 0);
        skin(Slot.ARMOR, "red", "Red", 0);
        skin(Slot.ARMOR, "yellow", "Yellow", 0);
        skin(Slot.ARMOR, "aqua", "Aqua", 1);
        skin(Slot.ARMOR, "purple", "Purple", 1);
        skin(Slot.ARMOR, "aether", "Aether", 3);
        skin(Slot.ARMOR, "glitched", "Glitch", 3);
        skin(Slot.ARMOR, "white", "White", 3);
        // shovel
        skin(Slot.SHOVEL, "gray", "Gray", 0);
        skin(Slot.SHOVEL, "red", "Red", 0);
        skin(Slot.SHOVEL, "aqua", "Aqua", 1);
        skin(Slot.SHOVEL, "purple", "Purple", 1);
        skin(Slot.SHOVEL, "aether", "Aether", 3);
        skin(Slot.SHOVEL, "glitched", "Glitch", 3);
        skin(Slot.SHOVEL, "white", "White", 3);
        skin(Slot.SHOVEL, "glass", "Glass", 3);
        // hoe
        skin(Slot.HOE, "gray", "Gray", 0);
        skin(Slot.HOE, "yellow", "Yellow", 0);
        skin(Slot.HOE, "aqua", "Aqua", 1);
        skin(Slot.HOE, "purple", "Purple", 1);
        skin(Slot.HOE, "aether", "Aether", 3);
        skin(Slot.HOE, "glitched", "Glitch", 3);
        skin(Slot.HOE, "white", "White", 3);
        // shield
        skin(Slot.SHIELD, "gray", "Gray", 0);
        skin(Slot.SHIELD, "green", "Green", 0);
        skin(Slot.SHIELD, "blue", "Blue", 1);
        skin(Slot.SHIELD, "purple", "Purple", 1);
        skin(Slot.SHIELD, "broken", "Broken", 2);
        skin(Slot.SHIELD, "aether", "Aether", 3);
        skin(Slot.SHIELD, "glitch", "Glitch", 3);
        skin(Slot.SHIELD, "white", "White", 3);
        // mace
        skin(Slot.MACE, "gray", "Gray", 0);
        skin(Slot.MACE, "golden", "Golden", 1);
        skin(Slot.MACE, "white", "White", 3);
        skin(Slot.MACE, "rgb", "RGB", 3);
        skin(Slot.MACE, "aether", "Aether", 3);

        // classic skins
        for (Slot t : TOOL_SLOTS) {
            // The loop adds four classics to SWORD, AXE, PICKAXE, SHOVEL, HOE and ARMOR, after
            // their regular skins, so classics take the highest numbers in each slot. Sword has 11
            // skins, so its classics get 7012..7015; axe has 7 skins, so its classics get
            // 7008..7011. BOW, CROSSBOW, SHIELD, MACE and ELYTRA_SKIN get no classics here.
            if (t == Slot.SPEAR) continue; // spear classics are registered after the spear skins
            classic(t, "blue", "Classic Blue");
            classic(t, "green", "Classic Green");
            classic(t, "purple", "Classic Purple");
            classic(t, "yellow", "Classic Yellow");
        }

        // ── Effects (particles) ───────────────────────────────────────
        fx(Slot.HIT, "crit", "Crit Storm", 0, () -> ParticleTypes.CRIT, 18);
        // Effects carry a particle supplier and a particle count, an empty tex and number 0. The
        // supplier defers building the ParticleOptions until it is called.
        fx(Slot.HIT, "hearts", "Love Hit", 0, () -> ParticleTypes.HEART, 6);
        fx(Slot.HIT, "flame", "Flame Burst", 1, () -> ParticleTypes.FLAME, 22);
        fx(Slot.HIT, "spark", "Static Shock", 1, () -> ParticleTypes.ELECTRIC_SPARK, 20);
        fx(Slot.HIT, "sakura", "Sakura Hit", 2, () -> ParticleTypes.CHERRY_LEAVES, 22);
        fx(Slot.HIT, "soul", "Soul Drain", 2, () -> ParticleTypes.SOUL_FIRE_FLAME, 18);
        fx(Slot.HIT, "void", "Void Rift", 3, () -> ParticleTypes.REVERSE_PORTAL, 40);
        fx(Slot.HIT, "totem", "Totem Smash", 3, () -> ParticleTypes.TOTEM_OF_UNDYING, 30);
        fx(Slot.SHOT, "smoke", "Smoke Arrow", 0, () -> ParticleTypes.SMOKE, 2);
        fx(Slot.SHOT, "note", "Music Arrow", 0, () -> ParticleTypes.NOTE, 1);
        fx(Slot.SHOT, "flame", "Fire Arrow", 1, () -> ParticleTypes.FLAME, 2);
        fx(Slot.SHOT, "magic", "Magic Arrow", 1, () -> ParticleTypes.WITCH, 3);
        fx(Slot.SHOT, "star", "Star Trail", 2, () -> ParticleTypes.END_ROD, 2);
        fx(Slot.SHOT, "firework", "Firework Arrow", 2, () -> ParticleTypes.FIREWORK, 2);
        fx(Slot.SHOT, "ghost", "Ghost Arrow", 3, () -> ParticleTypes.SOUL_FIRE_FLAME, 3);
        // Dragon breath is built through PowerParticleOption with power 1.0f rather than taken as
        // a plain particle type, and each supplier call creates a new option.
        fx(Slot.SHOT, "dragon", "Dragon Breath", 3, () -> PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f), 4);
        fx(Slot.ELYTRA, "cloud", "Cloud Wings", 0, () -> ParticleTypes.CLOUD, 2);
        fx(Slot.ELYTRA, "ink", "Ink Wings", 0, () -> ParticleTypes.SQUID_INK, 2);
        fx(Slot.ELYTRA, "flame", "Fire Wings", 1, () -> ParticleTypes.FLAME, 3);
        fx(Slot.ELYTRA, "frost", "Frost Wings", 1, () -> ParticleTypes.SNOWFLAKE, 4);
        fx(Slot.ELYTRA, "sakura", "Sakura Wings", 2, () -> ParticleTypes.CHERRY_LEAVES, 3);
        fx(Slot.ELYTRA, "star", "Star Wings", 2, () -> ParticleTypes.END_ROD, 3);
        fx(Slot.ELYTRA, "dragon", "Dragon Wings", 3, () -> PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f), 5);
        fx(Slot.ELYTRA, "soul", "Soul Wings", 3, () -> ParticleTypes.SOUL_FIRE_FLAME, 4);
        fx(Slot.AURA, "green", "Green Aura", 0, () -> ParticleTypes.HAPPY_VILLAGER, 2);
        fx(Slot.AURA, "love", "Love Aura", 0, () -> ParticleTypes.HEART, 1);
        fx(Slot.AURA, "arcane", "Arcane Aura", 1, () -> ParticleTypes.ENCHANT, 6);
        fx(Slot.AURA, "frost", "Frost Aura", 1, () -> ParticleTypes.SNOWFLAKE, 3);
        fx(Slot.AURA, "flame", "Flame Aura", 2, () -> ParticleTypes.FLAME, 3);
        fx(Slot.AURA, "storm", "Storm Aura", 2, () -> ParticleTypes.ELECTRIC_SPARK, 3);
        fx(Slot.AURA, "gold", "Golden Aura", 3, () -> ParticleTypes.TOTEM_OF_UNDYING, 2);
        fx(Slot.AURA, "ghost", "Ghost Aura", 3, () -> ParticleTypes.SOUL, 2);
        fx(Slot.STEP, "smoke", "Smoke Steps", 0, () -> ParticleTypes.SMOKE, 3);
        fx(Slot.STEP, "note", "Music Steps", 0, () -> ParticleTypes.NOTE, 1);
        fx(Slot.STEP, "hearts", "Love Steps", 1, () -> ParticleTypes.HEART, 1);
        fx(Slot.STEP, "flame", "Fire Steps", 1, () -> ParticleTypes.FLAME, 3);
        fx(Slot.STEP, "snow", "Snow Steps", 2, () -> ParticleTypes.SNOWFLAKE, 4);
        fx(Slot.STEP, "spark", "Spark Steps", 2, () -> ParticleTypes.ELECTRIC_SPARK, 3);
        fx(Slot.STEP, "star", "Star Steps", 3, () -> ParticleTypes.END_ROD, 3);
        fx(Slot.STEP, "soul", "Soul Steps", 3, () -> ParticleTypes.SOUL_FIRE_FLAME, 3);
        fx(Slot.JUMP, "cloud", "Cloud Jump", 0, () -> ParticleTypes.CLOUD, 10);
        fx(Slot.JUMP, "green", "Happy Jump", 0, () -> ParticleTypes.HAPPY_VILLAGER, 8);
        fx(Slot.JUMP, "firework", "Firework Jump", 1, () -> ParticleTypes.FIREWORK, 12);
        fx(Slot.JUMP, "flame", "Flame Jump", 1, () -> ParticleTypes.FLAME, 14);
        fx(Slot.JUMP, "sakura", "Sakura Jump", 2, () -> ParticleTypes.CHERRY_LEAVES, 16);
        fx(Slot.JUMP, "shock", "Shock Jump", 2, () -> ParticleTypes.ELECTRIC_SPARK, 16);
        fx(Slot.JUMP, "totem", "Totem Jump", 3, () -> ParticleTypes.TOTEM_OF_UNDYING, 20);
        fx(Slot.JUMP, "portal", "Portal Jump", 3, () -> ParticleTypes.REVERSE_PORTAL, 30);
        fx(Slot.KILL, "poof", "Poof", 0, () -> ParticleTypes.LARGE_SMOKE, 12);
        fx(Slot.KILL, "soul", "Soul Harvest", 1, () -> ParticleTypes.SOUL, 14);
        fx(Slot.KILL, "firework", "Firework Kill", 2, () -> ParticleTypes.FIREWORK, 24);
        fx(Slot.KILL, "gold", "Golden Kill", 2, () -> ParticleTypes.TOTEM_OF_UNDYING, 30);
        fx(Slot.KILL, "boom", "Explosion", 3, () -> ParticleTypes.EXPLOSION, 3);
        fx(Slot.KILL, "dragon", "Dragon Kill", 3, () -> PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f), 30);

        // ── Wearables ─────────────────────────────────────────────────
        wear(Slot.CAPE, "crimson", "Crimson Cape", 0);
        // Wearables number from 7101 in this exact order across all wearable slots: capes take
        // 7101..7109, hats 7110..7117, glasses 7118..7125 and gloves 7126..7132.
        wear(Slot.CAPE, "forest", "Forest Cape", 0);
        wear(Slot.CAPE, "creeper", "Creeper Cape", 1);
        wear(Slot.CAPE, "royal", "Royal Cape", 1);
        wear(Slot.CAPE, "telmelio", "Telmelio Cape", 2);
        wear(Slot.CAPE, "frost", "Frost Cape", 2);
        wear(Slot.CAPE, "galaxy", "Galaxy Cape", 3);
        wear(Slot.CAPE, "inferno", "Inferno Cape", 3);
        wear(Slot.CAPE, "rainbow", "Rainbow Cape", 3);
        wear(Slot.HAT, "cap", "Baseball Cap", 0);
        wear(Slot.HAT, "tophat", "Top Hat", 0);
        wear(Slot.HAT, "party", "Party Hat", 1);
        wear(Slot.HAT, "horns", "Devil Horns", 1);
        wear(Slot.HAT, "wizard", "Wizard Hat", 2);
        wear(Slot.HAT, "propeller", "Propeller Cap", 2);
        wear(Slot.HAT, "crown", "Golden Crown", 3);
        wear(Slot.HAT, "halo", "Halo", 3);
        wear(Slot.GLASSES, "shades", "Shades", 0);
        wear(Slot.GLASSES, "nerd", "Nerd Glasses", 0);
        wear(Slot.GLASSES, "3d", "3D Glasses", 1);
        wear(Slot.GLASSES, "hearts", "Heart Glasses", 1);
        wear(Slot.GLASSES, "thug", "Pixel Shades", 2);
        wear(Slot.GLASSES, "monocle", "Monocle", 2);
        wear(Slot.GLASSES, "visor", "Cyber Visor", 3);
        wear(Slot.GLASSES, "laser", "Laser Eyes", 3);
        wear(Slot.GLOVES, "leather", "Leather Gloves", 0);
        wear(Slot.GLOVES, "mittens", "Winter Mittens", 0);
        wear(Slot.GLOVES, "boxing", "Boxing Gloves", 1);
        wear(Slot.GLOVES, "gold", "Golden Gauntlets", 2);
        wear(Slot.GLOVES, "ice", "Ice Gloves", 2);
        wear(Slot.GLOVES, "flame", "Flame Fists", 3);
        wear(Slot.GLOVES, "void", "Void Hands", 3);
        // The wings start at 7133 after the 32 earlier wearables. WINGS has no rarity-0 entries.
        wear(Slot.WINGS, "angel", "Angel Wings", 1);
        wear(Slot.WINGS, "bat", "Bat Wings", 1);
        wear(Slot.WINGS, "butterfly", "Butterfly Wings", 2);
        wear(Slot.WINGS, "fairy", "Fairy Wings", 2);
        wear(Slot.WINGS, "dragon", "Dragon Wings", 3);
        wear(Slot.WINGS, "phoenix", "Phoenix Wings", 3);
        wear(Slot.WINGS, "mech", "Mech Wings", 3);
        wear(Slot.WINGS, "void", "Void Wings", 3);

        // ── Spear weapon skins ─────────────────────────────────────────
        skin(Slot.SPEAR, "gray", "Gray", 0);
        skin(Slot.SPEAR, "green", "Green", 0);
        skin(Slot.SPEAR, "blue", "Blue", 0);
        skin(Slot.SPEAR, "aqua", "Aqua", 1);
        skin(Slot.SPEAR, "yellow", "Yellow", 1);
        skin(Slot.SPEAR, "golden", "Golden", 1);
        skin(Slot.SPEAR, "purple", "Purple", 2);
        // The id is "spear_black_and_white", and fxKey() turns its tex "black_and_white_spear"
        // into "blackandwhite".
        skin(Slot.SPEAR, "black_and_white", "Black & White", 3);
        skin(Slot.SPEAR, "white", "White", 3);
        skin(Slot.SPEAR, "glitch", "Glitch", 3);
        skin(Slot.SPEAR, "aether", "Aether", 3);
        // Registered here instead of in the classic loop, so the 11 spear skins come first and
        // these classics get 7012..7015.
        classic(Slot.SPEAR, "blue", "Classic Blue");
        classic(Slot.SPEAR, "green", "Classic Green");
        classic(Slot.SPEAR, "purple", "Classic Purple");
        classic(Slot.SPEAR, "yellow", "Classic Yellow");

        // ── Elytra skins ───────────────────────────────────────────────
        skin(Slot.ELYTRA_SKIN, "gray", "Gray", 0);
        skin(Slot.ELYTRA_SKIN, "red", "Red", 0);
        skin(Slot.ELYTRA_SKIN, "yellow", "Yellow", 0);
        skin(Slot.ELYTRA_SKIN, "aqua", "Aqua", 1);
        skin(Slot.ELYTRA_SKIN, "purple", "Purple", 1);
        skin(Slot.ELYTRA_SKIN, "aether", "Aether", 3);
        skin(Slot.ELYTRA_SKIN, "glitched", "Glitch", 3);
        skin(Slot.ELYTRA_SKIN, "white", "White", 3);
        // These go through skin(), not classic(), so their classic flag is false. Their ids are
        // like "elytra_skin_classic_blue" and their tex like "classic_blue_elytra", and they stay
        // out of isSuper() only because their rarity is 0.
        skin(Slot.ELYTRA_SKIN, "classic_blue", "Classic Blue", 0);
        skin(Slot.ELYTRA_SKIN, "classic_green", "Classic Green", 0);
        skin(Slot.ELYTRA_SKIN, "classic_purple", "Classic Purple", 0);
        skin(Slot.ELYTRA_SKIN, "classic_yellow", "Classic Yellow", 0);

        // Registered last, so it takes mace number 7006 after the five earlier mace skins, and the
        // highest idx in ALL.
        skin(Slot.MACE, "glitch", "Glitch", 3);
    }

    /**
     * Overload for every entry that is not a classic skin.
     */
    private static void add(Slot slot, String key, String name, int rarity, String tex, Supplier<ParticleOptions> part, int count) {
        add(slot, key, name, rarity, tex, part, count, false);
    }

    /**
     * Creates and stores one entry. idx is read from ALL.size() before the add, so it equals the
     * entry's list position. A skin's number is CMD_BASE plus the slot counter, a wearable's is
     * WEAR_CMD plus the shared counter, and an effect's is 0.
     */
    private static void add(Slot slot, String key, String name, int rarity, String tex, Supplier<ParticleOptions> part, int count, boolean classic) {
        int n = ++SLOT_N[slot.ordinal()];
        String id = slot.name().toLowerCase() + "_" + key;
        int cmd = slot.isSkin() ? CMD_BASE + n : (slot.isWear() ? WEAR_CMD + (++wearN) : 0);
        Cos c = new Cos(ALL.size(), id, slot, name, rarity, tex, cmd, part, count, classic);
        ALL.add(c);
        BY_ID.put(id, c);
    }

    /** Material skin: asset = <key>_<slot>. */
    private static void skin(Slot slot, String key, String name, int rarity) {
        // Maps the slot to the asset suffix. ELYTRA_SKIN uses "_elytra", not its enum name. The
        // default covers PICKAXE and any non-skin slot. For example, skin(AXE, "aqua", ...) gets
        // the tex "aqua_axe".
        String s = switch (slot) {
            case SWORD -> "_sword"; case BOW -> "_bow"; case CROSSBOW -> "_crossbow";
            case AXE -> "_axe"; case ARMOR -> "_armor"; case SHOVEL -> "_shovel";
            case HOE -> "_hoe"; case SHIELD -> "_shield"; case MACE -> "_mace";
            case SPEAR -> "_spear"; case ELYTRA_SKIN -> "_elytra";
            default -> "_pickaxe"; };
        add(slot, key, name, rarity, key + s, null, 0);
    }

    /** Classic skin: asset = classic_<color>_<slot>. */
    private static void classic(Slot slot, String color, String name) {
        // For example, the blue classic of ARMOR gets the key "classic_blue" and the tex
        // "classic_blue_armor", always at CLASSIC_RARITY.
        String key = "classic_" + color;
        add(slot, key, name, CLASSIC_RARITY, key + "_" + slot.name().toLowerCase(), null, 0, true);
    }

    private static void fx(Slot slot, String key, String name, int rarity, Supplier<ParticleOptions> p, int count) {
        // The empty tex makes fxKey() return the id key.
        add(slot, key, name, rarity, "", p, count);
    }

    private static void wear(Slot slot, String key, String name, int rarity) {
        // Wearables carry neither a tex nor particles. Only their number from the shared counter
        // tells them apart.
        add(slot, key, name, rarity, "", null, 0);
    }

    /**
     * Only static members; no instances.
     */
    private Cosmetics() {}

    /**
     * Returns the internal list, not a copy. Changing it through this reference changes the
     * catalogue, and idx would then no longer match positions.
     */
    public static List<Cos> all() { return ALL; }
    /**
     * Returns null for null or empty input without touching the map, and null for an unknown id.
     */
    public static Cos get(String id) { return id == null || id.isEmpty() ? null : BY_ID.get(id); }

    /** Skins/fx of slot: classic skins first, then the rest by rarity. */
    public static List<Cos> of(Slot slot) {
        // Collects the slot's entries of any kind, wearables included, in registration order.
        List<Cos> l = new ArrayList<>();
        for (Cos c : ALL) if (c.slot() == slot) l.add(c);
        l.sort(Comparator.comparingInt(Cos::rarity));
        // List.sort is stable, so sorting by rarity first and then by the classic flag puts
        // classics first. Each group stays ordered by rarity, and ties keep registration order.
        l.sort(Comparator.comparingInt(c -> c.classic() ? 0 : 1));
        return l;
    }

    /**
     * Returns the position in TOOL_SLOTS, from 0 to 6, or -1 for any other slot and for null.
     */
    public static int toolIdx(Slot s) {
        for (int i = 0; i < TOOL_SLOTS.length; i++) if (TOOL_SLOTS[i] == s) return i;
        return -1;
    }

    /**
     * Material tier of a tool/armor item by its item path prefix;
     * netherite = TIER_NETHERITE, -1 = not a tiered slot or unknown material.
     */
    public static int tierOf(Item it) {
        // skinSlotOf may return null, which toolIdx maps to -1, so items with no slot and slots
        // like BOW or SHIELD return -1 here.
        if (toolIdx(skinSlotOf(it)) < 0) return -1;
        String path = BuiltInRegistries.ITEM.getKey(it).getPath();
        // Netherite is checked first because it is absent from both tier arrays.
        if (path.startsWith("netherite_")) return TIER_NETHERITE;
        String[] t = tiers(skinSlotOf(it));
        // Matches on the prefix plus an underscore. For example, "golden_axe" gives 3,
        // "chainmail_boots" in the ARMOR tiers gives 1, and an armor piece of any other material
        // gives -1.
        for (int i = 0; i < t.length; i++) if (path.startsWith(t[i] + "_")) return i;
        return -1;
    }

    /**
     * Passing true yields every skin. Passing false yields wearables and effects together. Both
     * keep registration order.
     */
    public static List<Cos> group(boolean skins) {
        List<Cos> l = new ArrayList<>();
        for (Cos c : ALL) if (c.slot().isSkin() == skins) l.add(c);
        return l;
    }

    /**
     * All wearables across the five slots, in registration order.
     */
    public static List<Cos> wearables() {
        List<Cos> l = new ArrayList<>();
        for (Cos c : ALL) if (c.slot().isWear()) l.add(c);
        return l;
    }

    /**
     * Strict bounds accept 7001..7099. That excludes wearable numbers from 7100 up and the
     * effects' 0.
     */
    public static boolean isOurCmd(int v) { return v > CMD_BASE && v < WEAR_CMD; }

    /**
     * The slot is required because skin numbers repeat across slots. For example, 7001 is the
     * first skin of every skin slot. Scans linearly and returns null on no match.
     */
    public static Cos byCmd(Slot slot, int cmd) {
        for (Cos c : ALL) if (c.slot() == slot && c.cmd() == cmd) return c;
        return null;
    }

    /**
     * The first check that matches wins. Elytra is tested first, and spear is detected by its
     * piercing component before the tag and class tests. An item matching none of the checks
     * returns null.
     */
    public static Slot skinSlotOf(Item it) {
        if (it == Items.ELYTRA) return Slot.ELYTRA_SKIN;
        // spear is recognised by its component, checked before the tag-based slots
        if (it.components().has(DataComponents.PIERCING_WEAPON)) return Slot.SPEAR;
        if (it instanceof MaceItem) return Slot.MACE;
        if (it.getDefaultInstance().is(ItemTags.SWORDS)) return Slot.SWORD;
        if (it instanceof BowItem) return Slot.BOW;
        if (it instanceof CrossbowItem) return Slot.CROSSBOW;
        if (it.getDefaultInstance().is(ItemTags.AXES)) return Slot.AXE;
        if (it.getDefaultInstance().is(ItemTags.PICKAXES)) return Slot.PICKAXE;
        if (it.getDefaultInstance().is(ItemTags.SHOVELS)) return Slot.SHOVEL;
        if (it.getDefaultInstance().is(ItemTags.HOES)) return Slot.HOE;
        var eq = it.components().get(DataComponents.EQUIPPABLE);
        // Any equippable whose slot type is humanoid armor (head, chest, legs or feet) maps to
        // ARMOR.
        if (eq != null && eq.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR) return Slot.ARMOR;
        if (it instanceof ShieldItem) return Slot.SHIELD;
        return null;
    }

    /**
     * Non-classic skins of the seven tool and armor slots show on netherite items. Classics, and
     * slots with no netherite case, fall through to the second switch. Effects and wearables get
     * PAPER.
     */
    private static Item baseItem(Cos c) {
        Slot s = c.slot();
        if (!c.classic()) {
            switch (s) {
                case SWORD -> { return Items.NETHERITE_SWORD; }
                case AXE -> { return Items.NETHERITE_AXE; }
                case PICKAXE -> { return Items.NETHERITE_PICKAXE; }
                case ARMOR -> { return Items.NETHERITE_CHESTPLATE; }
                case SHOVEL -> { return Items.NETHERITE_SHOVEL; }
                case HOE -> { return Items.NETHERITE_HOE; }
                case SPEAR -> { return Items.NETHERITE_SPEAR; }
                default -> { }
            }
        }
        // classic skins and slots without a netherite variant
        return switch (s) {
            case SWORD -> Items.DIAMOND_SWORD;
            case BOW -> Items.BOW;
            case CROSSBOW -> Items.CROSSBOW;
            case AXE -> Items.DIAMOND_AXE;
            case PICKAXE -> Items.DIAMOND_PICKAXE;
            case ARMOR -> Items.DIAMOND_CHESTPLATE;
            case SHOVEL -> Items.DIAMOND_SHOVEL;
            case HOE -> Items.DIAMOND_HOE;
            case SHIELD -> Items.SHIELD;
            case MACE -> Items.MACE;
            case SPEAR -> Items.DIAMOND_SPEAR;
            case ELYTRA_SKIN -> Items.ELYTRA;
            default -> Items.PAPER; };
    }

    /** Display item for a cosmetic; armor, elytra and mace skins also get their skin model applied. */
    public static ItemStack stack(Cos c) {
        ItemStack st = new ItemStack(baseItem(c));
        if (c.slot() == Slot.ARMOR || c.slot() == Slot.ELYTRA_SKIN || c.slot() == Slot.MACE) SkinItemModels.apply(st, c);
        // Skins and wearables use their own number. Every effect of one slot shares its ordinal
        // plus one, so all HIT effects get 4 and all KILL effects get 10.
        st.set(DataComponents.CUSTOM_MODEL_DATA, ItemCompat.modelData(
                c.slot().isSkin() || c.slot().isWear() ? c.cmd() : (c.slot().ordinal() + 1)));
        // Stores the id under "telmelio_cos". of(ItemStack) reads this same key to map the stack
        // back to its entry.
        CustomData.update(DataComponents.CUSTOM_DATA, st,
                t -> t.putString("telmelio_cos", c.id()));
        int rgb = c.rgb();
        // The format strings act as translation keys, with the name filled in. For example, the
        // Flame Burst effect is titled "Flame Burst effect", while a wearable shows its bare name.
        // Italics are turned off and the rarity colour is applied.
        st.set(DataComponents.CUSTOM_NAME,
                (c.slot().isWear() ? Component.translatable(c.name())
                                   : Component.translatable(c.slot().isSkin() ? "%s skin" : "%s effect", c.name()))
                        .withStyle(s -> s.withItalic(false).withColor(rgb)));
        return st;
    }

    public static Cos of(ItemStack st) {
        // Null or empty stacks, and stacks without custom data, give null.
        if (st == null || st.isEmpty()) return null;
        var d = st.get(DataComponents.CUSTOM_DATA);
        if (d == null) return null;
        // A missing key yields the empty default, which get() rejects, so a stack with no cosmetic
        // id returns null.
        return get(d.copyTag().getStringOr("telmelio_cos", ""));
    }

    /**
     * True only when the stored id names a registered cosmetic.
     */
    public static boolean is(ItemStack st) { return of(st) != null; }

    // ── Mythic case: same system, own weights ────

    /** Mythic case weights per rarity, Common..Legendary. */
    public static final double[] MYTHIC_WEIGHT = {35, 30, 24, 11};

    /**
     * Divides the rarity's tier weight by the number of pool entries sharing that rarity, so each
     * tier sums to its weight however many entries it holds. For the 15 sword entries: rarity 0
     * has 7 entries (3 skins and 4 classics), so each gets 55/7 ≈ 7.86; rarity 1 (cold) gets 28;
     * rarity 2 gets 14; and the six rarity-3 skins get 0.5 each, or 11/6 ≈ 1.83 with mythic
     * weights.
     */
    public static double weight(Cos c, List<Cos> pool, boolean mythic) {
        int n = 0;
        for (Cos o : pool) if (o.rarity() == c.rarity()) n++;
        // Math.max keeps the divisor at least 1. If no pool entry shares c's rarity, c gets the
        // whole tier weight instead of dividing by zero.
        return (mythic ? MYTHIC_WEIGHT : RARITY_WEIGHT)[c.rarity()] / Math.max(1, n);
    }
}
