package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.data.SkinServer;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.compat.ItemCompat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Job 13: skins from the skins tab go on the matching tools only; a worn cape's position is clamped and saved. */
class SkinsJobTest {
    /**
     * The slot's custom model data value, or 0 when the stack has none, so an unskinned sword and
     * an empty slot both read 0.
     */
    static int cmd(int slot) {
        var c = player().getInventory().getItem(slot).get(DataComponents.CUSTOM_MODEL_DATA);
        return c == null ? 0 : ItemCompat.modelValue(c);
    }

    @Test
    void skinsLandOnTheirToolTiersAndTheCapePositionIsClampedAndKept() {
        boot("telmelio.seed=2");
        // The swords are expected in slots 0, 1 and 2 in this order, which cmd(0), cmd(1) and
        // cmd(2) read.
        for (var it : new net.minecraft.world.item.Item[] {Items.IRON_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD})
            player().getInventory().add(new ItemStack(it));
        key("key.telmelio.open_roulette");
        click("Skins");
        click(430, 225);                      // iron chip of the selected classic skin: not owned yet
        click(330, 124);
        click(330, 124);                      // the Green netherite skin, twice: not owned, not equipped
        assertTrue(screen().contains("(inactive) EQUIP"), screen());
        // Nothing is owned yet, so neither pick put a skin on the iron or the netherite sword.
        assertEquals(0, cmd(0) + cmd(2));

        // Grants every cosmetic, so the same clicks now apply.
        command("/cosmetics all");
        click(150, 130);                      // back to Classic Blue, then its iron chip only
        click(430, 225);
        click(330, 124);
        click(330, 124);
        assertEquals(Cosmetics.get("sword_classic_blue").cmd(), cmd(0));
        // The diamond sword stays bare: only the iron chip and the netherite skin were picked.
        assertEquals(0, cmd(1));
        assertEquals(Cosmetics.get("sword_green").cmd(), cmd(2));

        click("WEAR");
        click(430, 135);
        click(430, 135);                      // Galaxy Cape on
        click("POSITION");
        for (int i = 0; i < 3; i++) click(300, 140);   // X +0.5 three times: the cape stops at +1.0
        click("DONE");
        assertTrue(screen().contains("Equipped"), screen());
        // Three steps of +0.5 stop at +1.0, saved as 10, so positions are kept in tenths; the
        // other five values stay 0.
        assertArrayEquals(new int[] {10, 0, 0, 0, 0, 0}, player().getPersistentData().getCompoundOrEmpty(SkinServer.POS).getIntArray("CAPE").orElseThrow());
    }
}
