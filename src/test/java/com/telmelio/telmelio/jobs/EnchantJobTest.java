package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import org.junit.jupiter.api.Test;

/** Job 18: a sword and fitting books from the enchant tab (a loss burns the book, a win enchants); a book that does not fit the sword cannot be picked. */
class EnchantJobTest {
    /**
     * Screen y of the hotbar row in the inventory picker; slots sit 20 px apart from x 239, so
     * slot 0 to 3 is 239, 259, 279, 299.
     */
    static final int HOTBAR_Y = 175;

    /**
     * An enchanted book holding one enchantment at the given level.
     */
    static ItemStack book(String id, int level) {
        ItemStack b = new ItemStack(Items.ENCHANTED_BOOK);
        EnchantmentHelper.updateEnchantments(b, m -> m.upgrade(ench(id), level));
        return b;
    }

    /**
     * Looks up an enchantment by its id in the default namespace.
     */
    static net.minecraft.core.Holder<Enchantment> ench(String id) {
        return Enchantment.REGISTRY.wrapAsHolder(Enchantment.REGISTRY.getValue(Identifier.withDefaultNamespace(id)));
    }

    @Test
    void fittingBooksBurnOrEnchantTheSwordAndOneThatDoesNotFitIsRefused() {
        boot("telmelio.seed=2");
        var inv = player().getInventory();
        inv.add(new ItemStack(Items.DIAMOND_SWORD));
        inv.add(book("infinity", 1));
        inv.add(book("sharpness", 3));
        inv.add(book("unbreaking", 2));
        key("key.telmelio.open_roulette");
        click("Enchant");
        // The item slot: it opens the inventory picker.
        click(190, 130);
        click(239, HOTBAR_Y);                 // the sword
        // The book slot: it opens the picker again.
        click(260, 130);
        click(259, HOTBAR_Y);                 // Infinity does not fit a sword: the picker keeps it
        click(600, 20);                       // closes the picker
        // With no book picked, the spin cannot start.
        assertTrue(screen().contains("(inactive) SPIN 50/50"), screen());
        click(260, 130);
        click(279, HOTBAR_Y);                 // Sharpness III
        click("SPIN 50/50");
        tick(80);
        assertTrue(screen().contains("The book burned"), screen());   // seed 2: the first spin loses
        // Slot 2 held the Sharpness book: the loss uses it up and leaves the sword without
        // enchantments.
        assertTrue(inv.getItem(2).isEmpty() && !inv.getItem(0).isEnchanted(), "book used, sword plain");
        click(260, 130);
        click(299, HOTBAR_Y);                 // Unbreaking II
        click("SPIN 50/50");
        tick(80);
        assertTrue(screen().contains("SUCCESS!"), screen());
        assertTrue(inv.getItem(3).isEmpty(), "book used");
        // The win puts Unbreaking on the sword at exactly the book's level, 2.
        assertEquals(2, inv.getItem(0).getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(ench("unbreaking")));
        assertTrue(inv.getItem(1).is(Items.ENCHANTED_BOOK), "the refused book stays");
    }
}
