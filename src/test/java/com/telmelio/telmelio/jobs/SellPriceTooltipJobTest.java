package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Job 27: an item tooltip drawn by a screen carries the item's sell price. */
class SellPriceTooltipJobTest {
    @Test
    void hoveredItemsShowTheirSellPrice() {
        boot("telmelio.seed=2");
        // Full stacks of 64, except the single boat, which shows one price and no stack total.
        for (String id : new String[] {"cobblestone", "oak_boat", "bedrock", "ancient_debris"})
            player().getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id)), id.equals("oak_boat") ? 1 : 64));
        key("key.telmelio.open_roulette");
        tick(20);
        click("Enchant");
        click(200, 135); // the item slot opens the inventory picker; items that cannot be enchanted stay hovered
        tick(20);
        // The picker's hotbar slots sit 19 px apart from x 242.
        click(242, 174);
        // 56 is not 0.87 * 64 = 55.68, so the stack total is not built from the rounded price
        // shown.
        assertTrue(screen().contains("⛁ Sells for 0.87 each, 56 for the stack"), screen());
        click(261, 174);
        assertTrue(screen().contains("⛁ Sells for 8.75 coins"), screen());
        click(280, 174); // no price: no line
        assertTrue(screen().contains("Bedrock"), screen());
        assertFalse(screen().contains("Sells for"), screen());
        click(299, 174); // 5500 x 0.7 is a hair under 3850 in doubles: the floor keeps 3850
        // Thousands are grouped with spaces; 3850 * 64 = 246400.
        assertTrue(screen().contains("⛁ Sells for 3 850 each, 246 400 for the stack"), screen());
    }
}
