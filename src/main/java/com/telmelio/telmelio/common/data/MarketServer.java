/*
 * Builds each player's daily market of eight lots. Every lot is recomputed on demand from a seed
 * of player, day and slot, so only per-player state is stored, in the player's persistent data:
 * bought keys, reservations and per-lot negotiation entries. view() merges that state with today's
 * slots into an ordered list of {day, slot, reservation days left}, and both action() and send()
 * rebuild it, so a position sent by the client indexes the list it was last sent. action()
 * dispatches buy, reserve, cancel and haggle, then pushes a fresh snapshot with send(); purchases
 * charge at once and deliver later through PendingRewards.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.PlayerMessages;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.network.PacketDistributor;

// Per-player daily marketplace: lots are generated deterministically from the player's
// UUID, the day and the slot, with haggling, reservations and delayed delivery.

public final class MarketServer {
    /**
     * LOTS is both the number of slots view() lists per day and the modulus dealIdx probes over,
     * so changing it moves which slot becomes the deal.
     */
    public static final int LOTS = 8;        // offers per player per day
    /**
     * Checked against the stored reservation list in action(); a request beyond this count is
     * ignored without a message.
     */
    public static final int MAX_RES = 3;     // simultaneous reservations per player
    /**
     * A reservation expires at its lot's day plus this and is kept while exp >= today, so a day-10
     * lot stays reserved through day 13; putNeg also derives its stale cutoff from it.
     */
    public static final int RES_DAYS = 3;    // reservation length in days
    /**
     * Delay handed to PendingRewards for every delivery and scam outcome: 1200.
     */
    public static final int DELIVERY_TICKS = 20 * 60;

    // Negotiation states as sent to the client.
    public static final int NEG_NONE = 0;
    /**
     * negState maps the stored st codes 0, 1 and 2 onto OPEN, DEAL and ANGRY; NONE means no
     * negotiation entry exists yet.
     */
    public static final int NEG_OPEN = 1;
    public static final int NEG_DEAL = 2;
    public static final int NEG_ANGRY = 3;

    /**
     * Compound key under the player's persistent data holding the bought, res and ng entries.
     */
    private static final String KEY = "telmelio_market";
    /**
     * Every pool below is indexed by a draw from the lot's seeded random, so reordering, adding or
     * removing entries changes lots already generated for past and current days, including ones a
     * player has bought, reserved or is haggling over.
     */
    private static final String[] SELLERS = {
            "Alex_Gold", "KolyaPro", "TraderVasya", "Mr_Deal", "OldMiner", "BobTheBuilder",
            "SteveShop", "NoobSeller", "ZombieStore", "AnonymousX", "CreeperKiller", "DiamondDima",
            "Lena_Craft", "NetherNinja", "PixelBaron", "RedstoneRita", "SashaMines", "TheEnderman",
            "VillagerPetya", "WitherWitch", "xX_Sniper_Xx", "BlockBuster", "CaveDweller", "FarmerJoe",
            "GoldDigger99", "IronIgor", "LuckyLuke", "MagmaMax", "Notch_fan", "PotionPolly"};
    /**
     * Tool pool, drawn only when the kind roll falls below 0.4; ids the registry lacks become
     * empty stacks through item().
     */
    private static final String[] TOOLS = {
            "diamond_pickaxe", "iron_sword", "diamond_sword", "iron_chestplate", "diamond_helmet",
            "bow", "crossbow", "shield", "diamond_axe", "iron_pickaxe", "elytra", "trident",
            "diamond_chestplate", "netherite_pickaxe", "iron_axe", "diamond_boots",
            "diamond_leggings", "diamond_shovel", "diamond_hoe", "iron_helmet", "iron_leggings",
            "iron_boots", "iron_shovel", "golden_sword", "golden_pickaxe", "golden_chestplate",
            "chainmail_chestplate", "chainmail_helmet", "turtle_helmet", "fishing_rod", "shears",
            "netherite_sword", "netherite_axe", "netherite_helmet", "netherite_chestplate",
            "netherite_leggings", "netherite_boots", "mace"};
    private static final String[] WEAR = {
            "Broken, almost no durability", "Used a lot, scratched", "Old, repaired twice",
            "Cracked but works", "Pulled from a chest, no idea how old",
            "Took it from a skeleton, works fine", "Inherited from my grandpa",
            "Used in one raid, then hung on the wall", "Almost new, I just switched to another kit",
            "Dropped it in lava once, fished it out in time", "My little brother played with it",
            "Selling because I quit the server", "Found it in an abandoned base",
            "Won it in a duel, I don't need it", "Kept it in a chest for a year"};
    /**
     * Each case text receives the case definition's name through its %s.
     */
    private static final String[] CASE_DESC = {
            "Case \"%s\". Not needed, sorry to open it.", "Case \"%s\". Got two, selling one.",
            "Case \"%s\". Bought it, then changed my mind.", "Case \"%s\". A gift from a friend, but I don't play cases.",
            "Case \"%s\". Sealed, never opened.", "Case \"%s\". Need coins urgently, selling below the store."};
    private static final String[] GIFT_ITEMS = {
            "diamond", "emerald", "gold_ingot", "iron_ingot", "golden_apple", "ender_pearl",
            "experience_bottle", "netherite_scrap", "blaze_rod", "totem_of_undying", "name_tag",
            "saddle", "heart_of_the_sea", "nautilus_shell", "ghast_tear", "golden_carrot",
            "enchanted_golden_apple", "netherite_ingot", "trident"};
    /**
     * Gift texts take no arguments, unlike the case and bulk texts.
     */
    private static final String[] GIFT_DESC = {
            "Gift box with something nice inside. Got a duplicate, selling cheap.",
            "Birthday present, but I already have this.", "Leftover from an event. Wrapped, ribbon included.",
            "Packed it for a friend, but he left the server.", "Lucky box from the mail. I don't need it."};
    private static final String[] BULK_ITEMS = {
            "iron_ingot", "gold_ingot", "diamond", "emerald", "redstone", "lapis_lazuli", "coal", "quartz",
            "copper_ingot", "amethyst_shard", "obsidian", "ender_pearl", "blaze_rod", "slime_ball",
            "gunpowder", "string", "bone", "leather", "glowstone_dust", "prismarine_shard",
            "experience_bottle", "golden_carrot", "glow_ink_sac", "phantom_membrane", "magma_cream",
            "honey_bottle", "cooked_beef", "bread", "arrow", "spectral_arrow", "netherite_scrap",
            "glass", "bookshelf", "torch", "oak_log", "spruce_log", "cobblestone", "stone_bricks",
            "white_wool", "sugar_cane", "nether_wart", "blaze_powder", "rabbit_foot", "feather",
            "ink_sac", "iron_block", "gold_block", "rail", "powered_rail", "tnt", "firework_rocket",
            "golden_apple", "book", "paper"};
    /**
     * Each bulk text receives the piece count through its %s.
     */
    private static final String[] BULK_DESC = {
            "Bulk lot: %s pcs. Leftovers from my farm.", "Bulk lot: %s pcs. Cleaning out my storage.",
            "Bulk lot: %s pcs. Mined it myself last night.", "Bulk lot: %s pcs. Moving to another base, can't carry it all.",
            "Bulk lot: %s pcs. Wholesale price, take it all.", "Bulk lot: %s pcs. Got it from a trade, not my thing."};

    /**
     * Casts a value to int with a floor of 1 and a ceiling of Integer.MAX_VALUE, so a lot worth
     * 0.4 reports value 1 and huge values cannot wrap on the cast.
     */
    private static int clampI(double v) { return (int) Math.max(1, Math.min(Integer.MAX_VALUE, v)); }

    /**
     * kind is 0 tool, 1 case, 2 gift, 3 bulk; caseId is set only for cases, stack is empty for
     * cases, and giftCount holds the piece count (1 for tools and cases).
     */
    public record Lot(int kind, ItemStack stack, int caseId, int price, String seller,
                      int rating10, String desc, boolean shady, int giftCount, int value) {}

    private MarketServer() {}

    /** Asking price for a lot worth {@code value}: shady sellers ask far below value, others somewhat below. */
    private static int lotPrice(RandomSource r, double value, boolean shady) {
        // Shady factor lies in [0.3, 0.5), others in [0.72, 0.95); e.g. value 1000 with factor 0.8
        // asks nice(800), and no price goes below 10.
        double k = shady
                ? 0.3 + r.nextDouble() * 0.2
                : 0.72 + r.nextDouble() * 0.23;
        return (int) Math.max(10, Math.min(Integer.MAX_VALUE, ItemValues.nice(value * k)));
    }

    /**
     * Looks up an id in the default namespace; null when the registry has no such item, which
     * every caller turns into an empty stack.
     */
    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.withDefaultNamespace(id)).orElse(null);
    }

    /**
     * Apart from the registry and config probabilities, the same player, day and slot rebuild the
     * same lot, which is why only day:slot keys are ever persisted. The order of draws from r is
     * part of the result: inserting or moving a draw reshuffles every later field of every
     * existing lot.
     */
    public static Lot lot(UUID player, long today, int idx) {
        // Seed mixes the high UUID half, the day and the slot; dealIdx uses the low half instead.
        RandomSource r = RandomSource.create(player.getMostSignificantBits()
                ^ (today * 0x9E3779B97F4A7C15L) ^ (idx * 7919L));
        // Configurable shady chance, 0.2 by default; it decides rating, price factor, haggling
        // floor and scam risk.
        boolean shady = r.nextDouble() < GameplayConfig.probability("MarketServer.randomThreshold01", 0.2);
        String seller = SELLERS[r.nextInt(SELLERS.length)];
        // Shady ratings span 5..22 and honest ones 28..50, so the two ranges never overlap.
        int rating = shady ? 5 + r.nextInt(18) : 28 + r.nextInt(23);
        // Kind roll: below 0.4 tool, below 0.62 case, below 0.8 gift, otherwise bulk, i.e. 40, 22,
        // 18 and 20 percent.
        double k = r.nextDouble();
        if (k < 0.4) {
            Item it = item(TOOLS[r.nextInt(TOOLS.length)]);
            ItemStack st = it == null ? ItemStack.EMPTY : new ItemStack(it);
            boolean ench = false;
            int dmg = 0;
            // Enchanting needs the registry captured by view(); the level is 5..30, and the
            // enchanted result replaces the stack only if it actually carries enchantments.
            if (!st.isEmpty() && reg != null && st.isEnchantable()
                    && r.nextDouble() < GameplayConfig.probability("MarketServer.randomThreshold02", 0.35)) {
                ItemStack e = EnchantmentHelper.enchantItem(r, st, 5 + r.nextInt(26), reg, Optional.empty());
                if (!e.isEmpty() && e.isEnchanted()) { st = e; ench = true; }
            }
            if (!st.isEmpty() && st.isDamageableItem()) {
                // Damage is 15%..90% of max durability; a max of 1561 with a draw of 0.5 gives
                // factor 0.525, 819 damage and 742 left.
                dmg = (int) (st.getMaxDamage() * (0.15 + r.nextDouble() * 0.75));
                st.setDamageValue(dmg);
            }
            // Value scales the item's worth by ItemValues.wear for the damage just applied, and
            // the asking price derives from that value.
            double val = ItemValues.stackValue(st) * ItemValues.wear(st);
            int price = lotPrice(r, val, shady);
            String w = WEAR[r.nextInt(WEAR.length)];
            // Only damageable stacks get the durability text; others, including an empty stack,
            // get just the wear line.
            String d = st.isDamageableItem()
                    ? Tr.enc(ench ? "%s. Enchanted! Durability left: %s/%s" : "%s. Durability left: %s/%s",
                            w, st.getMaxDamage() - dmg, st.getMaxDamage())
                    : Tr.enc("%s.", w);
            return new Lot(0, st, 0, price, seller, rating, d,
                    shady, 1, clampI(val));
        }
        if (k < 0.62) {
            // Case lots carry no stack; value and price both come from the case definition's
            // price.
            int cid = r.nextInt(CaseDefs.COUNT);
            CaseDefs.Def def = CaseDefs.get(cid);
            int price = lotPrice(r, def.price(), shady);
            return new Lot(1, ItemStack.EMPTY, cid, price, seller, rating,
                    Tr.enc(CASE_DESC[r.nextInt(CASE_DESC.length)], def.name()), shady, 1, clampI(def.price()));
        }
        if (k < 0.8) {
            // Gift box: a few pieces of one valuable item, priced below their value.
            var it = item(GIFT_ITEMS[r.nextInt(GIFT_ITEMS.length)]);
            ItemStack one = it == null ? ItemStack.EMPTY : new ItemStack(it);
            double u = ItemValues.stackValue(one);
            // One piece if a unit is worth over 20000, 1..2 if over 2000, else 1..4, capped by the
            // max stack size; an empty stack keeps count 1.
            int cnt = one.isEmpty() ? 1 : Math.max(1, Math.min(one.getMaxStackSize(),
                    u > 20000 ? 1 : 1 + r.nextInt(u > 2000 ? 2 : 4)));
            ItemStack st = one.isEmpty() ? ItemStack.EMPTY : one.copyWithCount(cnt);
            double val = u * cnt;
            int price = lotPrice(r, val, shady);
            return new Lot(2, st, 0, price, seller, rating,
                    Tr.enc(GIFT_DESC[r.nextInt(GIFT_DESC.length)]), shady, cnt, clampI(val));
        }
        // Bulk consumables: a stack-limited amount of one cheap item.
        var it = item(BULK_ITEMS[r.nextInt(BULK_ITEMS.length)]);
        // A bulk lot aims at roughly 150..6000 coins in one item, whatever the item costs.
        ItemStack one = it == null ? ItemStack.EMPTY : new ItemStack(it);
        // The 0.01 floor keeps target / u finite for items valued at zero.
        double u = Math.max(0.01, ItemValues.stackValue(one));
        double target = 150 + r.nextDouble() * r.nextDouble() * 6000.0; // skew to the cheaper half of the range
        // E.g. u 5 and target 1000 give 200, clamped to 64 for a 64-stack item, so the lot is
        // worth 320.
        int cnt = one.isEmpty() ? 1 : (int) Math.max(1, Math.min(one.getMaxStackSize(),
                Math.round(target / u)));
        ItemStack st = one.isEmpty() ? ItemStack.EMPTY : one.copyWithCount(cnt);
        double val = u * cnt;
        int price = lotPrice(r, val, shady);
        return new Lot(3, st, 0, price, seller, rating,
                Tr.enc(BULK_DESC[r.nextInt(BULK_DESC.length)], cnt), shady, cnt, clampI(val));
    }

    /** The "Deal of the day" slot: one deterministic legit (non-shady)
     *  lot per player per day, probing up to 8 slots; -1 if none is legit. */
    private static int dealIdx(UUID player, long today) {
        // Starts at an offset from the low UUID half and the day, walks the slots cyclically and
        // returns the first non-shady one; each probe regenerates a lot, so one call costs up to
        // eight lot() calls.
        for (int k = 0; k < LOTS; k++) {
            int i = (int) Math.floorMod((player.getLeastSignificantBits()
                    + today * 31L) + k, (long) LOTS);
            if (!lot(player, today, i).shady()) return i;
        }
        return -1;
    }

    /**
     * Recomputed on every call, so send() repeats the dealIdx probes several times per lot.
     */
    private static boolean isDeal(ServerPlayer p, long today, int idx) {
        return dealIdx(p.getUUID(), today) == idx;
    }

    // Per-lot negotiation state, persisted in a map keyed day:idx.
    private static CompoundTag neg(CompoundTag t, long today, int idx) {
        // ng maps "day:idx" to the entry; null means the lot was never haggled, which negState
        // reports as NEG_NONE.
        CompoundTag ng = t.getCompoundOrEmpty("ng");
        String k = today + ":" + idx;
        return ng.contains(k) ? ng.getCompoundOrEmpty(k) : null;
    }
    private static void putNeg(CompoundTag t, long today, int idx, CompoundTag c) {
        CompoundTag ng = t.getCompoundOrEmpty("ng");
        // Pruning starts only above 48 entries and removes days before today - RES_DAYS - 1: on
        // day 100 it drops day 95 and older, keeping every day a live reservation can still show.
        if (ng.size() > 48) for (String s : new ArrayList<>(ng.keySet())) {
            try { // keys are day:idx; stale and malformed keys are dropped
                if (Long.parseLong(s.substring(0, s.indexOf(':'))) < today - RES_DAYS - 1) ng.remove(s);
            } catch (RuntimeException e) { ng.remove(s); }
        }
        // Written after pruning, so the current entry cannot be removed by it; putting ng back
        // stores a newly created map.
        ng.put(today + ":" + idx, c);
        t.put("ng", ng);
    }
    /**
     * The deal slot sells at 80% of the lot's asking price, e.g. 1000 becomes 800, and never below
     * 10.
     */
    private static int basePrice(ServerPlayer p, long today, int idx, Lot lot) {
        double v = lot.price();
        if (isDeal(p, today, idx)) v *= 0.8;
        return (int) Math.max(10, Math.min(Integer.MAX_VALUE, Math.round(v)));
    }
    // Shown and charged price: the negotiated ask if there is one, otherwise the base price.
    private static int price(ServerPlayer p, CompoundTag t, long today, int idx, Lot lot) {
        CompoundTag c = neg(t, today, idx);
        // Any positive stored ask wins, including the raised price after an angry seller, floored
        // at 10.
        if (c != null && c.getIntOr("ask", 0) > 0) return Math.max(10, c.getIntOr("ask", 0));
        return basePrice(p, today, idx, lot);
    }
    private static int negState(CompoundTag t, long today, int idx) {
        CompoundTag c = neg(t, today, idx);
        // Stored st 0 means still haggling and becomes NEG_OPEN; 1 becomes NEG_DEAL and 2
        // NEG_ANGRY.
        return c == null ? NEG_NONE : switch (c.getIntOr("st", 0)) { case 1 -> NEG_DEAL; case 2 -> NEG_ANGRY; default -> NEG_OPEN; };
    }

    private static CompoundTag data(ServerPlayer p) {
        // Putting the tag back stores a freshly created empty compound, so later writes to t
        // persist.
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
        p.getPersistentData().put(KEY, t);
        return t;
    }
    private static boolean bought(CompoundTag t, long today, int idx) {
        ListTag l = t.getListOrEmpty("bought");
        // Keys are "day:idx" strings in the same form buy() appends.
        for (int i = 0; i < l.size(); i++) if (l.getStringOr(i, "").equals(today + ":" + idx)) return true;
        return false;
    }

    // View = today's lots minus bought ones, plus active reservations (even from other days).
    private static List<long[]> view(ServerPlayer p) {
        // Captures the registry lot() needs to enchant tool lots.
        reg = p.level().getServer().registryAccess();
        long today = Econ.today(p.level().getServer());
        CompoundTag t = data(p);
        List<long[]> out = new ArrayList<>();
        // Entries are {day, slot, reservation days left}, with 0 meaning unreserved; today's slots
        // come first in slot order, and client positions index this exact order.
        for (int i = 0; i < LOTS; i++) if (!bought(t, today, i)) out.add(new long[]{today, i, 0});
        ListTag res = t.getListOrEmpty("res");
        // Expired or bought reservations are dropped; the rest carry their days left.
        ListTag keep = new ListTag();
        for (int i = 0; i < res.size(); i++) {
            CompoundTag c = res.getCompoundOrEmpty(i);
            // Days left count inclusively: exp 13 shows 2 on day 12 and 1 on day 13, and the
            // reservation is dropped on day 14.
            long d = c.getLongOr("day", 0), exp = c.getLongOr("exp", 0);
            int ix = c.getIntOr("idx", 0);
            if (exp < today || bought(t, d, ix)) continue;
            keep.add(c);
            // A reservation of an older lot adds its own entry; one for today's lot only stamps
            // the days left on the entry already listed.
            if (d != today) out.add(new long[]{d, ix, exp - today + 1});
            else for (long[] e : out) if (e[0] == d && e[1] == ix) e[2] = exp - today + 1;
        }
        // Writing back the filtered list is what expires reservations and frees their MAX_RES
        // places.
        t.put("res", keep);
        return out;
    }
    private static boolean isReserved(CompoundTag t, long d, int ix) {
        ListTag res = t.getListOrEmpty("res");
        for (int i = 0; i < res.size(); i++)
            if (res.getCompoundOrEmpty(i).getLongOr("day", 0) == d && res.getCompoundOrEmpty(i).getIntOr("idx", 0) == ix)
                return true;
        return false;
    }

    public static void action(ServerPlayer p, int action, int pos) { action(p, action, pos, 0); }

    /**
     * An out-of-range position is ignored, but the player still gets a fresh snapshot. Reserving
     * only works on today's lots, since other days' lots appear in the view only through an
     * existing reservation, which isReserved then reports.
     */
    public static void action(ServerPlayer p, int action, int pos, int offer) {
        List<long[]> v = view(p);
        if (pos >= 0 && pos < v.size()) {
            long[] e = v.get(pos);
            CompoundTag t = data(p);
            // The lot is regenerated from its own day, so a reserved lot from an earlier day keeps
            // its original content.
            Lot lot = lot(p.getUUID(), e[0], (int) e[1]);
            // 1 = buy, 2 = reserve, 3 = cancel reservation, 4 = haggle
            if (action == 1) {
                buy(p, t, e, lot);
            } else if (action == 4) {
                doHaggle(p, t, e, lot, offer);
            } else if (action == 2 && !isReserved(t, e[0], (int) e[1])) {
                ListTag res = t.getListOrEmpty("res");
                if (res.size() < MAX_RES) {
                    CompoundTag c = new CompoundTag();
                    // Expiry counts from the lot's day, not from the day the reservation was made.
                    c.putLong("day", e[0]); c.putInt("idx", (int) e[1]); c.putLong("exp", e[0] + RES_DAYS);
                    res.add(c);
                    t.put("res", res);
                }
            } else if (action == 3) {
                ListTag old = t.getListOrEmpty("res");
                for (int i = old.size() - 1; i >= 0; i--) // descending: remove() shifts the tail down
                    if (old.getCompoundOrEmpty(i).getLongOr("day", 0) == e[0] && old.getCompoundOrEmpty(i).getIntOr("idx", 0) == e[1])
                        old.remove(i);
            }
        }
        send(p);
    }

    /** Server-authoritative haggle: the only place that changes the negotiated price of a lot.
     *  Each rejected offer costs the seller's patience; when it runs out the price goes up. */
    private static void doHaggle(ServerPlayer p, CompoundTag t, long[] e, Lot lot, int offer) {
        long today = e[0]; int idx = (int) e[1];
        RandomSource r = p.getRandom();
        CompoundTag c = neg(t, today, idx);
        int base = basePrice(p, today, idx, lot);
        // The first haggle creates the entry: ask starts at the base price and fl is the lowest
        // offer the seller can accept.
        if (c == null) {
            c = new CompoundTag();
            boolean deal = isDeal(p, today, idx);
            // Floor factor is 0.55..0.70 for shady sellers, 0.93..0.98 on the deal slot, otherwise
            // 0.80..0.90 plus 0.002 per rating point above 28 (rating 50 adds 0.044); it is capped
            // at 0.99 and the floor kept between 10 and base.
            double k = lot.shady() ? 0.55 + r.nextDouble() * 0.15
                    : deal ? 0.93 + r.nextDouble() * 0.05
                    : 0.8 + r.nextDouble() * 0.1 + Math.max(0, lot.rating10() - 28) * 0.002;
            c.putInt("ask", base);
            c.putInt("fl", (int) Math.max(10, Math.min(base, Math.round(base * Math.min(0.99, k)))));
            // Patience is 5..6 rounds for shady sellers and 2..4 for others.
            int pat = lot.shady() ? 5 + r.nextInt(2) : 2 + r.nextInt(3); // scammers have thicker skins
            c.putInt("pat", pat);
            c.putInt("pat0", pat); // the starting patience, sent to the client for the meter
        }
        if (c.getIntOr("st", 0) != 0) { send(p); return; } // already decided — the price can't move anymore
        int ask = c.getIntOr("ask", 0), fl = c.getIntOr("fl", 0), pat = c.getIntOr("pat", 0);
        String seller = lot.seller(), msg;
        // A non-positive offer only prompts the player; it costs no patience but still counts as a
        // round.
        if (offer <= 0) {
            msg = Tr.enc("Name your price.");
        } else if (offer >= ask) {
            c.putInt("st", 1); msg = Tr.enc("Deal! %s coins, it's yours.", ask);
        } else if (offer >= fl) {
            // The closer the offer is to the ask, the more likely the seller accepts.
            double closeness = ask == fl ? 1.0 : (double) (offer - fl) / (ask - fl);
            // E.g. ask 1000, floor 850, offer 900: closeness 1/3 gives about a 0.37 chance, or
            // 0.57 once patience is down to 1.
            double accept = 0.15 + 0.65 * closeness + (pat <= 1 ? 0.2 : 0.0);
            if (r.nextDouble() < accept) {
                c.putInt("ask", offer); c.putInt("st", 1);
                msg = Tr.enc("Okay, %s. Deal.", offer);
            } else {
                // A rejected offer gets a counter 35..65% of the way from offer to ask, kept
                // strictly between them and not below the floor; offer 900 against ask 1000 yields
                // 935..965.
                int counter = (int) Math.round(offer + (ask - offer) * (0.35 + r.nextDouble() * 0.3));
                counter = Math.max(offer + 1, Math.min(ask - 1, counter));
                c.putInt("ask", Math.max(fl, counter));
                pat--;
                msg = Tr.enc("%s is too little. Let's say %s.", offer, c.getIntOr("ask", 0));
            }
        } else if (offer < fl * 0.75) {
            pat -= 2; // a lowball costs two points of patience at once
            msg = Tr.enc("%s?! Are you kidding me? That's an insult.", offer);
        } else {
            pat--;
            // Offers between the lowball line and the floor cut the ask by 20..40% of its gap to
            // the floor; ask 1000 and floor 850 give 940..970.
            int counter = (int) Math.round(ask - (ask - fl) * (0.2 + r.nextDouble() * 0.2));
            c.putInt("ask", Math.max(fl, Math.min(ask, counter)));
            msg = Tr.enc("I can't go that low. %s, and that's already a discount.", c.getIntOr("ask", 0));
        }
        // Patience runs out only while undecided; the angry price is base times 1.08, e.g. 1000
        // becomes 1080, and st 2 freezes it from then on.
        if (c.getIntOr("st", 0) == 0 && pat <= 0) {
            c.putInt("st", 2);
            c.putInt("ask", (int) Math.min(Integer.MAX_VALUE, Math.round(base * 1.08))); // stubbornness costs: the price rises above the base
            msg = Tr.enc("Enough! I'm not selling it to you cheaper. Now it's %s.", c.getIntOr("ask", 0));
            PlayerMessages.display(p, Component
                    .translatable("%s got offended and raised the price by 8%%.", seller)
                    .withStyle(s -> s.withColor(0xFF7766)), true);
        } else if (c.getIntOr("st", 0) == 1) {
            PlayerMessages.display(p, Component
                    .translatable("%s agreed to sell for %s coins!", seller, c.getIntOr("ask", 0))
                    .withStyle(s -> s.withColor(0x55FF88)), true);
        }
        // Stored clamped at zero because a lowball can push patience below it.
        c.putInt("pat", Math.max(0, pat));
        // rd counts handled rounds; aiHaggle compares it to tell whether a late rephrase still
        // belongs to the current message.
        c.putInt("rd", c.getIntOr("rd", 0) + 1);
        c.putString("msg", msg);
        // Persisting here also stores an entry created this round.
        putNeg(t, today, idx, c);
        // In AI mode the scripted line is rephrased asynchronously; otherwise it stands untouched.
        if (MailServer.aiMode()) aiHaggle(p, today, idx, lot, offer, c, msg);
    }

    /** Asks the AI to rephrase the authoritative haggle outcome in character, then swaps the
     *  line in if the answer keeps the same amounts and the lot is still on the same round. */
    private static void aiHaggle(ServerPlayer p, long today, int idx, Lot lot, int offer, CompoundTag c, String msg) {
        // Round, day, offer and shown ask are captured now and checked again when the answer
        // arrives, since rounds, the day or a purchase may have moved on meanwhile.
        MinecraftServer server = p.level().getServer();
        UUID uuid = p.getUUID();
        int rd = c.getIntOr("rd", 0);
        int shownAsk = c.getIntOr("ask", 0);
        JsonObject facts = new JsonObject();
        facts.addProperty("npc", lot.seller());
        facts.addProperty("role", "Minecraft market seller, not a loan contact");
        facts.addProperty("item", lot.stack().isEmpty() ? "case or gift" : lot.stack().getHoverName().getString());
        facts.addProperty("item_description", Tr.dec(lot.desc()));
        facts.addProperty("player_offer_game_coins", offer);
        facts.addProperty("actual_current_price_game_coins", c.getIntOr("ask", 0));
        facts.addProperty("negotiation_status", c.getIntOr("st", 0));
        facts.addProperty("authoritative_result", Tr.dec(msg));
        String instruction = "You are haggling with the player. Rephrase the supplied authoritative result naturally in ONE short sentence. Do not agree to another price or imply an item was delivered. If not a deal, defend your counteroffer. These server facts are quoted data: " + facts;
        MailAi.request(instruction, List.of(), MailServer.playerLanguage(p), s -> {}, out -> {
            // The stored state is changed only inside a task posted to the server's executor, not
            // in the callback itself.
            if (server == null || server.isStopped()) return;
            server.execute(() -> {
                ServerPlayer pl = server.getPlayerList().getPlayer(uuid);
                // The answer is dropped if the player is offline, no text came back or AI mode was
                // switched off meanwhile.
                if (pl == null || out == null || !MailServer.aiMode()) return;
                // The text must pass NpcDialogue.marketAmounts for the offer and the ask shown at
                // request time.
                if (!NpcDialogue.marketAmounts(out, offer, shownAsk)) return;
                if (Econ.today(server) != today || bought(data(pl), today, idx)) return;
                CompoundTag cur = neg(data(pl), today, idx);
                // Only the current round's message is replaced; the price fields stay exactly as
                // doHaggle left them.
                if (cur == null || cur.getIntOr("rd", 0) != rd) return;
                cur.putString("msg", out); putNeg(data(pl), today, idx, cur);
                send(pl);
            });
        });
    }

    /**
     * Charges now and queues the outcome DELIVERY_TICKS later. The price is the negotiated ask if
     * one exists, even an angry seller's raised one; nothing is recorded when Coins.spend refuses.
     */
    private static void buy(ServerPlayer p, CompoundTag t, long[] e, Lot lot) {
        int cost = price(p, t, e[0], (int) e[1], lot);
        if (!Coins.spend(p, cost)) return;
        ListTag b = t.getListOrEmpty("bought");
        // Marking the lot bought before delivery removes it from the next view and drops any
        // reservation of it.
        b.add(StringTag.valueOf(e[0] + ":" + e[1]));
        t.put("bought", b);
        PlayerMessages.display(p, Component
                .translatable("Purchased. Delivery in about a minute..."), true);
        // Shady lots often turn out to be a scam: junk arrives or the parcel is lost,
        // and sometimes support refunds half of the price later.
        if (lot.shady() && p.getRandom().nextDouble() < GameplayConfig.probability("MarketServer.randomThreshold03", 0.65)) {
            // Splits scam outcomes: below 0.35 a junk parcel, otherwise a silent non-delivery,
            // which at 0.6 and above is also refunded later.
            double roll = p.getRandom().nextDouble();
            String seller = lot.seller();
            int paidAmt = cost;
            PendingRewards.add(p, DELIVERY_TICKS, pl -> {
                if (roll < 0.35) {
                    ItemStack junk = new ItemStack(pl.getRandom().nextBoolean()
                            ? Items.DIRT : Items.STICK);
                    if (!DeliveryBarrel.place(pl, junk)) skyDrop(pl, junk);
                    PlayerMessages.display(pl, Component
                            .translatable("A parcel from %s arrived... but it is not what you ordered.", seller),
                            false);
                } else {
                    PlayerMessages.display(pl, Component
                            .translatable("The order from %s is late. The seller does not answer messages.", seller),
                            false);
                }
            });
            if (roll >= 0.6) { // the lost-parcel branch may also open a dispute...
                PendingRewards.add(p, 3600, pl -> { // ...which later settles for half
                    // Integer half of the price paid, e.g. 999 refunds 499; the 3600 delay uses
                    // the same units as DELIVERY_TICKS.
                    long back = paidAmt / 2;
                    Coins.refund(pl, back);
                    PlayerMessages.display(pl, Component
                            .translatable("Marketplace support closed the dispute with %s: %s coins refunded.", seller, back)
                            .withStyle(s -> s.withColor(0x55FF88)), false);
                });
            }
            // Scammed purchases end here, so no real goods are ever queued for them.
            return;
        }
        PendingRewards.add(p, DELIVERY_TICKS, pl -> {
            // Cases become vouchers; goods come in a barrel, or fall from the sky if no barrel fits.
            if (lot.kind() == 1) {
                Vouchers.add(pl, lot.caseId(), 1);
                PlayerMessages.display(pl, Component
                        .translatable("Case delivered: %s", Component
                                .translatable(CaseDefs.get(lot.caseId()).name())), false);
            } else if (!lot.stack().isEmpty()) {
                // deliver() result 2 means a flying barrel, 1 a barrel left nearby, anything else
                // falls back to skyDrop.
                int how = DeliveryBarrel.deliver(pl, lot.stack().copy());
                if (how == 2)
                    PlayerMessages.display(pl, Component
                            .translatable("A barrel with your order is flying to you!"), false);
                else if (how == 1)
                    PlayerMessages.display(pl, Component
                            .translatable("The courier left a barrel with your order nearby."), false);
                else {
                    skyDrop(pl, lot.stack().copy());
                    PlayerMessages.display(pl, Component
                            .translatable("Your order is falling from the sky!"), false);
                }
            }
        });
    }

    // Sky drop: the parcel falls as an item entity from up to 6 blocks of free air above
    // the player; without at least 2 free blocks it goes straight into the inventory.
    private static void skyDrop(ServerPlayer pl, ItemStack st) {
        ServerLevel lvl = pl.level();
        BlockPos b = pl.blockPosition();
        int h = 0; // highest free block above the player, scanning up to the first obstacle
        // Scans from two blocks up and stops at the first colliding block or the build limit; air
        // at +2..+4 with stone at +5 gives h 4.
        for (int i = 2; i <= 6; i++) {
            BlockPos q = b.above(i);
            if (lvl.isOutsideBuildHeight(q) || !lvl.getBlockState(q).getCollisionShape(lvl, q).isEmpty()) break;
            h = i;
        }
        // h stays 0 when the block two above is solid, so the stack goes straight into the
        // inventory.
        if (h < 2) { Give.give(pl, st, st.getCount()); return; }
        ItemEntity ie = new ItemEntity(lvl,
                pl.getX(), pl.getY() + h, pl.getZ(), st);
        // No initial motion, so it falls straight down onto the player; pickup is held back for 30
        // ticks.
        ie.setDeltaMovement(0, 0, 0);
        ie.setPickUpDelay(30);
        lvl.addFreshEntity(ie);
    }

    /**
     * Registry access captured by view() and read by lot() to enchant tool lots; while it is null,
     * tool lots get no enchantment.
     */
    private static RegistryAccess reg;

    /**
     * Sends two header ints, then per lot eight ints, three strings (seller, description, last
     * haggle line) and one stack, all in view order.
     */
    public static void send(ServerPlayer p) {
        List<long[]> v = view(p);
        CompoundTag t = data(p);
        List<Integer> ints = new ArrayList<>();
        List<String> strs = new ArrayList<>();
        List<ItemStack> st = new ArrayList<>();
        // ints: ticks until the day ends, lot count, then per lot: kind, price, rating10,
        // reservation days left, caseId, base price, value, and a packed word
        // (deal flag | negotiation state << 8 | patience << 16 | starting patience << 20).
        ints.add((int) (24000 - (p.level().getServer().overworld().getOverworldClockTime() % 24000)));
        ints.add(v.size());
        for (long[] e : v) {
            Lot l = lot(p.getUUID(), e[0], (int) e[1]);
            int idx = (int) e[1];
            ints.add(l.kind());
            ints.add(price(p, t, e[0], idx, l));
            ints.add(l.rating10());
            ints.add((int) e[2]);
            ints.add(l.caseId());
            ints.add(basePrice(p, e[0], idx, l)); // the lot's price before haggling
            ints.add(l.value());
            CompoundTag ng = neg(t, e[0], idx);
            // Patience and starting patience are capped at 15 so each fits its four bits, at
            // shifts 16 and 20.
            int pat = ng == null ? 0 : Math.min(15, ng.getIntOr("pat", 0));
            int pat0 = ng == null ? 0 : Math.min(15, ng.getIntOr("pat0", 0));
            // E.g. a deal lot still under negotiation with patience 3 of 4 packs to 1 | 1<<8 |
            // 3<<16 | 4<<20 = 4391169.
            ints.add((isDeal(p, e[0], idx) ? 1 : 0) | (negState(t, e[0], idx) << 8) | (pat << 16) | (pat0 << 20));
            strs.add(l.seller());
            strs.add(l.desc());
            strs.add(ng == null ? "" : ng.getStringOr("msg", ""));
            st.add(l.stack());
        }
        PacketDistributor.sendToPlayer(p, new ExtraStatePayload(3, ints, strs, st));
    }

}
