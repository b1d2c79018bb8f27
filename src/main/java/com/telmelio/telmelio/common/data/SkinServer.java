/*
 * Keeps each player's cosmetic ownership, per-slot equipment, per-tier tool skins and wearable
 * transforms in the player's persistent data. It also pushes that state to clients and onto item
 * stacks. Reads go through equipped and tierEquipped, which build arrays from the stored tags,
 * drop anything unknown, of the wrong kind or not owned, and cache the result per UUID until
 * equip, equipTier or forget clears it. equip and equipTier write the tag back, drop their cache,
 * call applyAll to rewrite custom model data on the player's vanilla items, and call sendState for
 * the owner. Wear changes go out to every player through broadcastWear.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.network.SkinStatePayload;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.WearPos;
import com.telmelio.telmelio.compat.ItemCompat;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SkinServer {
    /**
     * Persistent-data keys: OWNED is a list of owned ids, EQ and TIER_EQ are compounds mapping
     * slot names or slot_tier keys to ids, and POS is a compound of int arrays keyed by WEAR_NAMES
     * entries.
     */
    public static final String OWNED = "telmelio_cos_owned", EQ = "telmelio_cos_eq",
            POS = "telmelio_cos_pos", TIER_EQ = "telmelio_cos_tier";
    /** Код уровня в equipTier, означающий все уровни слота сразу. */
    public static final int ALL_TIERS = 7;
    private static final Cosmetics.Slot[] TOOLS = Cosmetics.TOOL_SLOTS;
    private static final int NT = Cosmetics.TIERS.length;
    /**
     * Per-UUID cache of tierEquipped, laid out as tool index * NT + tier; equipTier and forget
     * clear it.
     */
    private static final Map<UUID, Cosmetics.Cos[]> TIER_CACHE = new HashMap<>();
    /** Keys of the per-wearable-type transforms stored under POS. */
    private static final String[] WEAR_NAMES = { "CAPE", "HAT", "GLASSES", "GLOVES", "WINGS" };
    /**
     * Feature id tagging every ExtraStatePayload sent by broadcastWear and sendAllWear.
     */
    public static final int WEAR_FEATURE = 20;
    private SkinServer() {}

    /**
     * Collects the stored id list into a set, so duplicate entries collapse; a missing list yields
     * an empty set.
     */
    public static Set<String> owned(ServerPlayer p) {
        Set<String> s = new HashSet<>();
        ListTag l = p.getPersistentData().getListOrEmpty(OWNED);
        for (int i = 0; i < l.size(); i++) s.add(l.getStringOr(i, ""));
        return s;
    }

    private static final Cosmetics.Slot[] SLOTS = Cosmetics.Slot.values();
    /**
     * Per-UUID cache of equipped, indexed by Slot ordinal; it must be cleared after EQ changes, as
     * equip and forget do.
     */
    private static final Map<UUID, Cosmetics.Cos[]> CACHE = new HashMap<>();

    /** Equipped cosmetic per slot, cached. */
    public static Cosmetics.Cos[] equipped(ServerPlayer p) {
        Cosmetics.Cos[] e = CACHE.get(p.getUUID());
        if (e == null) {
            e = new Cosmetics.Cos[SLOTS.length];
            CompoundTag eq = p.getPersistentData().getCompoundOrEmpty(EQ);
            var own = owned(p);
            for (Cosmetics.Slot s : SLOTS) {
                Cosmetics.Cos c = Cosmetics.get(eq.getStringOr(s.name(), ""));
                // Only non-classic skins whose slot matches and that the player owns are kept;
                // classic skins are read by tierEquipped instead.
                if (c != null && !c.classic() && c.slot() == s && own.contains(c.id()))
                    e[s.ordinal()] = c;
            }
            // The built array is cached and the same instance is returned to every caller, so
            // callers must not modify it.
            CACHE.put(p.getUUID(), e);
        }
        return e;
    }

    public static Cosmetics.Cos equipped(ServerPlayer p, Cosmetics.Slot s) {
        return equipped(p)[s.ordinal()];
    }

    /**
     * Drops both caches for this player so the next read rebuilds them from persistent data.
     */
    public static void forget(ServerPlayer p) {
        CACHE.remove(p.getUUID());
        TIER_CACHE.remove(p.getUUID());
    }

    /**
     * Joins the slot name with that slot's tier name at index tier; tier must be a valid index
     * into Cosmetics.tiers(s).
     */
    private static String tierKey(Cosmetics.Slot s, int tier) { return s.name() + "_" + Cosmetics.tiers(s)[tier]; }

    /** Скины, экипированные по уровням, индекс tool*NT+tier. */
    public static Cosmetics.Cos[] tierEquipped(ServerPlayer p) {
        Cosmetics.Cos[] e = TIER_CACHE.get(p.getUUID());
        if (e == null) {
            e = new Cosmetics.Cos[TOOLS.length * NT];
            CompoundTag eq = p.getPersistentData().getCompoundOrEmpty(TIER_EQ);
            var own = owned(p);
            for (int ti = 0; ti < TOOLS.length; ti++)
                for (int t = 0; t < NT; t++) {
                    Cosmetics.Cos c = Cosmetics.get(eq.getStringOr(tierKey(TOOLS[ti], t), ""));
                    // The rule is the opposite of equipped: only owned classic skins for this tool
                    // slot are accepted.
                    if (c != null && c.classic() && c.slot() == TOOLS[ti] && own.contains(c.id()))
                        e[ti * NT + t] = c;
                }
            TIER_CACHE.put(p.getUUID(), e);
        }
        return e;
    }

    /** Скин для конкретного уровня предмета; null вне диапазона или без экипа. */
    public static Cosmetics.Cos tierEquipped(ServerPlayer p, Cosmetics.Slot s, int tier) {
        int ti = Cosmetics.toolIdx(s);
        // Example: tool index 1 and tier 2 read entry NT + 2; a non-tool slot, where toolIdx is
        // negative, or an out-of-range tier gives null.
        return ti < 0 || tier < 0 || tier >= NT ? null : tierEquipped(p)[ti * NT + tier];
    }

    /** Skin to override a vanilla item's texture with by equipment. */
    public static Cosmetics.Cos skinFor(ServerPlayer p, ItemStack stack) {
        // Empty stacks and cosmetic items themselves get no skin; only items with a skin slot in
        // the minecraft namespace qualify.
        if (stack.isEmpty() || Cosmetics.is(stack)) return null;
        Cosmetics.Slot slot = Cosmetics.skinSlotOf(stack.getItem());
        if (slot == null || !"minecraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace()))
            return null;
        // Non-tool slots use the plain per-slot equipment.
        if (Cosmetics.toolIdx(slot) < 0) return equipped(p, slot);
        int tier = Cosmetics.tierOf(stack.getItem());
        // Netherite tools also take the plain per-slot skin, while every other tier looks up its
        // own per-tier entry.
        if (tier == Cosmetics.TIER_NETHERITE) return equipped(p, slot);
        return tierEquipped(p, slot, tier);
    }

    /** Одиночное получение — возвращает true если это первый дроп (новинка), false если дубль. */
    public static boolean grant(ServerPlayer p, Cosmetics.Cos c) {
        var own = owned(p);
        if (own.contains(c.id())) {
            // A duplicate refunds 70% of the value, rounded: a value of 250 gives 175 coins, and
            // ownership is left unchanged.
            long refund = Math.round(c.value() * 0.70);
            Coins.add(p, refund);
            PlayerMessages.display(p, Component.translatable("Duplicate %s %s: +%s coins", c.name(), Component.translatable(c.slot().label), refund), false);
            return false;
        }
        var l = p.getPersistentData().getListOrEmpty(OWNED);
        l.add(StringTag.valueOf(c.id()));
        p.getPersistentData().put(OWNED, l);
        PlayerMessages.display(p, Component.translatable("New %s: %s (%s)", Component.translatable(c.slot().label),
                c.name(), Component.translatable(Cosmetics.RARITY_NAME[c.rarity()])).withStyle(s -> s.withColor(c.rgb())), false);
        // State is pushed only on the new-id path; the duplicate path changes coins, not skins.
        sendState(p);
        return true;
    }

    /** Экипировать classic-скин на уровни слота или снять: code = slot*8 + tier
     *  (tier=ALL_TIERS = все уровни слота сразу). clear = снять этот id со всех уровней;
     *  пустой id = снять выбранные уровни. */
    public static void equipTier(ServerPlayer p, int code, String id, boolean clear) {
        // Example: code 19 gives slot index 2 and tier 3, and code 23 gives slot index 2 with
        // ALL_TIERS. The slot must be a tool slot and the tier below NT or exactly ALL_TIERS,
        // otherwise nothing changes.
        int slotIdx = code / 8, t = code % 8;
        if (slotIdx < 0 || slotIdx >= SLOTS.length || Cosmetics.toolIdx(SLOTS[slotIdx]) < 0
            || (t >= NT && t != ALL_TIERS)) return;
        Cosmetics.Slot s = SLOTS[slotIdx];
        CompoundTag eq = p.getPersistentData().getCompoundOrEmpty(TIER_EQ);
        Cosmetics.Cos c = Cosmetics.get(id);
        if (clear) {
            if (c == null) return;
            // Clearing ignores t and removes this id from every tier of the slot that holds it; an
            // unknown id does nothing.
            for (int i = 0; i < NT; i++) if (id.equals(eq.getStringOr(tierKey(s, i), ""))) eq.remove(tierKey(s, i));
        } else if (id == null || id.isEmpty()) {
            // An empty id unequips the chosen tier, or all tiers, with no ownership check.
            for (int i = 0; i < NT; i++) if (t == ALL_TIERS || t == i) eq.remove(tierKey(s, i));
        } else {
            // Equipping needs a known, owned classic skin for this same slot; otherwise the call
            // is ignored.
            if (c == null || !c.classic() || c.slot() != s || !owned(p).contains(id)) return;
            for (int i = 0; i < NT; i++) if (t == ALL_TIERS || t == i) eq.putString(tierKey(s, i), id);
        }
        p.getPersistentData().put(TIER_EQ, eq);
        // The cache is dropped before applyAll, because applyTo reads tierEquipped through skinFor
        // and would otherwise apply the old skins.
        TIER_CACHE.remove(p.getUUID());
        applyAll(p);
        sendState(p);
    }

    public static void equip(ServerPlayer p, int idx, String id) {
        if (idx < 0 || idx >= SLOTS.length) return;
        CompoundTag eq = p.getPersistentData().getCompoundOrEmpty(EQ);
        Cosmetics.Cos c = Cosmetics.get(id);
        // An id that is unknown, classic, for another slot or not owned is rejected, unless it is
        // null or empty, which unequips the slot.
        if (c == null || c.classic() || c.slot() != SLOTS[idx] || !owned(p).contains(id)) {
            if (id != null && !id.isEmpty()) return;            // пустой id = снять
            eq.remove(SLOTS[idx].name());
        } else eq.putString(SLOTS[idx].name(), id);
        p.getPersistentData().put(EQ, eq);
        // Cleared before applyAll so the stacks receive the new skin.
        CACHE.remove(p.getUUID());
        applyAll(p);
        sendState(p);
        // Only wearable slots trigger a broadcast to all players.
        if (SLOTS[idx].isWear()) broadcastWear(p);
    }

    /** Clamped transform of a wearable type. */
    public static int[] wearPos(ServerPlayer p, int type) {
        CompoundTag c = p.getPersistentData().getCompoundOrEmpty(POS);
        // A missing entry becomes an empty array handed to WearPos.clampAll; type indexes
        // WEAR_NAMES and is not range-checked here.
        return WearPos.clampAll(type, c.getIntArray(WEAR_NAMES[type]).orElseGet(() -> new int[0]));
    }

    /** Set (or, when all zero, clear) a type's transform and re-broadcast it to everyone. */
    public static void setWearPos(ServerPlayer p, int type, String csv) {
        // Out-of-range types are ignored before any decoding.
        if (type < 0 || type >= WEAR_NAMES.length) return;
        int[] v = WearPos.decode(type, csv);
        CompoundTag pos = p.getPersistentData().getCompoundOrEmpty(POS);
        // An all-zero transform is removed rather than stored, so a default transform leaves no
        // entry.
        if (WearPos.zero(v)) pos.remove(WEAR_NAMES[type]);
        else pos.putIntArray(WEAR_NAMES[type], v);
        p.getPersistentData().put(POS, pos);
        broadcastWear(p);
    }

    /**
     * Appends one player's row: the UUID, then one skin key per wearable slot (empty when none) go
     * to players, and every wear type's clamped transform, in WEAR_NAMES order, goes to ints.
     */
    private static void wearRow(ServerPlayer p, List<String> players, List<Integer> ints) {
        players.add(p.getUUID().toString());
        Cosmetics.Cos[] eq = equipped(p);
        for (Cosmetics.Slot s : SLOTS) if (s.isWear())
            players.add(eq[s.ordinal()] == null ? "" : eq[s.ordinal()].key());
        for (int t = 0; t < WEAR_NAMES.length; t++) for (int v : wearPos(p, t)) ints.add(v);
    }

    /** Rebroadcast a player's wearable equip AND their per-type transforms. */
    public static void broadcastWear(ServerPlayer p) {
        var players = new ArrayList<String>();
        var ints = new ArrayList<Integer>();
        // The leading int is a header; a single broadcast carries 1, the value sendAllWear puts on
        // every packet after its first.
        ints.add(1);
        wearRow(p, players, ints);
        PacketDistributor.sendToAllPlayers(
                new ExtraStatePayload(WEAR_FEATURE, ints, players, List.of()));
    }

    /** Send everyone's wearable-equip + per-type transforms to one player, chunked. */
    public static void sendAllWear(ServerPlayer to) {
        var players = new ArrayList<String>();
        var ints = new ArrayList<Integer>();
        ints.add(1);
        boolean first = true;
        for (ServerPlayer op : to.level().getServer().getPlayerList().getPlayers()) {
            wearRow(op, players, ints);
            // Rows are added whole, and once players passes 480 entries or ints passes 993 the
            // chunk is sent and a fresh one started, so a chunk can exceed those limits by up to
            // one row.
            if (players.size() > 480 || ints.size() > 993) {
                // Only the first packet of the series carries 0 in its header.
                ints.set(0, first ? 0 : 1);
                PacketDistributor.sendToPlayer(to,
                        new ExtraStatePayload(WEAR_FEATURE, ints, players, List.of()));
                players = new ArrayList<>();
                ints = new ArrayList<>();
                ints.add(1);
                first = false;
            }
        }
        // The remainder is always sent, even when empty, so the receiver gets at least one packet;
        // if nothing was sent before, it is marked as the first.
        ints.set(0, first ? 0 : 1);
        PacketDistributor.sendToPlayer(to,
                new ExtraStatePayload(WEAR_FEATURE, ints, players, List.of()));
    }

    public static void sendState(ServerPlayer p) {
        var eq = new ArrayList<String>();
        var cos = equipped(p);
        // The list holds one id per Slot in ordinal order, then every per-tier entry in
        // tool*NT+tier order, with empty strings for gaps, so positions alone identify slots.
        for (Cosmetics.Slot s : SLOTS) eq.add(cos[s.ordinal()] == null ? "" : cos[s.ordinal()].id());
        for (Cosmetics.Cos c : tierEquipped(p)) eq.add(c == null ? "" : c.id());
        // Owned ids are sent in set order, not the stored list order.
        PacketDistributor.sendToPlayer(p, new SkinStatePayload(new ArrayList<>(owned(p)), eq));
    }

    /** Проставить/снять skin-CMD у инвентаря и брони по текущему экипу.
     *  Если хоть один стек изменён, меню рассылают изменения клиенту. */
    public static void applyAll(ServerPlayer p) {
        var inv = p.getInventory();
        boolean dirty = false;
        // Every inventory slot and every equipment slot goes through applyTo, and the changed
        // flags are ORed together.
        for (int i = 0; i < inv.getContainerSize(); i++) dirty |= applyTo(p, inv.getItem(i));
        for (var s : EquipmentSlot.values())
            dirty |= applyTo(p, p.getItemBySlot(s));
        if (dirty) {
            inv.setChanged();
            // при открытом контейнере синхронизируем и его меню
            p.inventoryMenu.broadcastChanges();
            // An open container has its own menu, which would otherwise not send the updated
            // stacks.
            if (p.containerMenu != p.inventoryMenu) p.containerMenu.broadcastChanges();
        }
    }

    /**
     * Returns whether the stack changed, either its item model through SkinItemModels.apply or its
     * custom model data.
     */
    public static boolean applyTo(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return false;
        var slot = Cosmetics.skinSlotOf(s.getItem());
        // только скинуемые предметы, сами косметические предметы не трогаем
        if (slot == null || Cosmetics.is(s)) return false;
        // только ванильные предметы
        if (!"minecraft".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace()))
            return false;
        Cosmetics.Cos cos = skinFor(p, s);
        // want is the skin's model value, 0 for no skin; cur is the stack's current value, 0 when
        // the component is absent.
        int want = cos == null ? 0 : cos.cmd();
        var cmd = s.get(DataComponents.CUSTOM_MODEL_DATA);
        int cur = cmd == null ? 0 : ItemCompat.modelValue(cmd);
        // при чужом CMD модель скина не ставим
        boolean dirty = SkinItemModels.apply(s, cur != 0 && !Cosmetics.isOurCmd(cur) ? null : cos);
        // чужой CMD не трогаем
        if (cur != 0 && !Cosmetics.isOurCmd(cur)) return dirty;
        if (want == cur) return dirty;                        // CMD уже как надо
        // Example: after a skin is unequipped, want is 0 while cur still holds one of our values,
        // so the component is removed.
        if (want == 0) {
            if (Cosmetics.isOurCmd(cur)) {
                s.remove(DataComponents.CUSTOM_MODEL_DATA);    // своя — снимаем
                return true;
            }
            return dirty;
        }
        // чисто или своя → ставим
        if (cur == 0 || Cosmetics.isOurCmd(cur)) {
            // Example: switching skins moves cur from one of our values to another, and the new
            // value replaces it.
            s.set(DataComponents.CUSTOM_MODEL_DATA, ItemCompat.modelData(want));
            return true;
        }
        return dirty;
    }
}
