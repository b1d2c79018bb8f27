/*
 * Puts five stacks into the player's inventory and clicks them into the Contract tab. One stack
 * adds no units, and another is rejected as too cheap, which disables signing. After CLEAR, ten
 * units taken from three stacks are signed. The test then checks which inventory slots were used
 * up and that the result item shows on the PAYBACK screen.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Job 7: ten units from three stacks are signed away for one result item; worthless or too cheap input is not signed. */
class ContractJobTest {
    @Test
    void tenUnitsFromThreeStacksGiveOneItem() {
        boot("telmelio.seed=2");
        Inventory inv = player().getInventory();
        inv.add(new ItemStack(Items.IRON_INGOT, 6));
        inv.add(new ItemStack(Items.GOLD_INGOT, 3));
        inv.add(new ItemStack(Items.DIAMOND, 2));
        // Bedrock is looked up in the item registry by its id.
        inv.add(new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse("bedrock")).orElseThrow(), 4));
        inv.add(new ItemStack(Items.DIRT, 10));
        key("key.telmelio.open_roulette");
        tick(5);
        click("Contract");
        click(213, 171);
        // The first stack clicked adds no units to the contract.
        assertTrue(screen().contains("CONTRACT 0/10"), screen());
        key(225, 1);
        click(235, 171);
        assertTrue(screen().contains("Too cheap") && screen().contains("(inactive) SIGN CONTRACT"), screen());
        // CLEAR empties the contract so it can be filled again from scratch.
        click("CLEAR");

        click(147, 171);
        click(169, 171);
        key(225, 0);
        click(191, 171);
        assertTrue(screen().contains("CONTRACT 10/10"), screen());
        click("SIGN CONTRACT");
        tick(60);
        // 6 iron + 3 gold + 1 of the 2 diamonds make the 10 units: the gold slot empties, the
        // diamond slot keeps 1, and the result goes into slot 0, which the iron left empty.
        assertTrue(inv.getItem(1).isEmpty());
        assertEquals(1, inv.getItem(2).getCount());
        ItemStack out = inv.getItem(0);
        assertFalse(out.isEmpty());
        assertTrue(screen().contains("PAYBACK") && screen().contains(out.getHoverName().getString()), screen());
    }
}
