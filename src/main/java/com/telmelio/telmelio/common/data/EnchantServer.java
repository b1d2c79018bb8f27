package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.ExtraStatePayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * enchanting from a book with a win chance: the book is always consumed, the item only gains the
 * enchants on a win. server-authoritative.
 */
public final class EnchantServer {
    private EnchantServer() {
    }

    public static boolean enchantable(ItemStack s) {
        if (s.isEmpty() || s.is(Items.BOOK) || s.is(Items.ENCHANTED_BOOK)) {
            // Plain and enchanted books are never targets; only enchantable or already-enchanted
            // items are.
            return false;       // you don't put a bare book on a book
        }
        return s.isEnchantable() || s.isEnchanted();
    }

    /** enchants the book can add to the item: applicable, higher than the current level, and compatible
     *  with the item's other enchants. */
    public static List<Holder<Enchantment>> fitting(ItemStack item, ItemStack book) {
        List<Holder<Enchantment>> out = new ArrayList<>();
        if (!enchantable(item) || book.isEmpty() || !book.is(Items.ENCHANTED_BOOK)) {
            return out;
        }
        ItemEnchantments stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        ItemEnchantments cur = item.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> s : stored.keySet()) {
            if (!s.value().canEnchant(item)) {
                continue;
            }
            // Only strict upgrades count. Equal or lower book levels are skipped.
            if (cur.getLevel(s) >= stored.getLevel(s)) {
                continue;         // nothing new
            }
            Set<Holder<Enchantment>> others = new HashSet<>(cur.keySet());
            // Without removing itself, an existing lower level of the same enchant would make the
            // compatibility check fail.
            others.remove(s);     // level-up of itself must not conflict with itself
            if (!EnchantmentHelper.isEnchantmentCompatible(others, s)) {
                continue;
            }
            out.add(s);
        }
        return out;
    }

    /** action 1: slotA = item, slotB = book; on a win applies all addable enchants. the book is consumed either way. */
    public static void action(ServerPlayer sp, int action, int slotA, int slotB) {
        if (action != 1) {
            return;
        }
        Inventory inv = sp.getInventory();
        // Slot bounds come from the client, so they are checked against the main inventory.
        // Identical slots are refused so the item cannot also be the book.
        if (slotA < 0 || slotB < 0 || slotA >= inv.getNonEquipmentItems().size()
                || slotB >= inv.getNonEquipmentItems().size() || slotA == slotB) {
            return;
        }
        ItemStack item = inv.getItem(slotA);
        ItemStack book = inv.getItem(slotB);
        List<Holder<Enchantment>> fit = fitting(item, book);
        if (fit.isEmpty()) {
            // Result -1 tells the client that nothing applicable was found; the book is not
            // consumed in that case.
            PacketDistributor.sendToPlayer(sp, new ExtraStatePayload(8, List.of(-1), List.of(), List.of()));
            return;
        }
        ItemEnchantments stored = book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        ItemStack plain = item.copy();
        // Both copies are built before rolling so the client can show the before and after
        // outcomes.
        ItemStack ench = item.copy();
        EnchantmentHelper.updateEnchantments(ench, mut -> {
            for (Holder<Enchantment> e : fit) {
                mut.upgrade(e, stored.getLevel(e));
            }
        });
        boolean ok = GodServer.win(sp) || GameplayConfig.randomWin(sp.getRandom(), "EnchantServer.winChance", 0.50);
        // One book is consumed on both a win and a loss.
        book.shrink(1);
        if (ok) {
            inv.setItem(slotA, ench.copy());
        }
        // failure: book is still eaten, item untouched
        inv.setChanged();
        PacketDistributor.sendToPlayer(sp, new ExtraStatePayload(8, List.of(ok ? 1 : 0), List.of(), List.of(plain, ench)));
    }
}
