package com.telmelio.telmelio.common.data;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Hands items to a player in full stacks; what the inventory cannot take is dropped at the player. */
public final class Give {
    private Give() {
    }

    /** Gives {@code count} items like the template (its own count is ignored). */
    public static void give(ServerPlayer p, ItemStack template, int count) {
        // At least 1, so a zero max stack size cannot loop forever.
        int max = Math.max(1, template.getMaxStackSize());
        // An empty template or a count of 0 or less gives nothing. Example: 100 items stacking to
        // 64 arrive as 64, then 36.
        for (int left = count; left > 0 && !template.isEmpty(); ) {
            ItemStack st = template.copyWithCount(Math.min(max, left));
            left -= st.getCount();
            // Whatever add leaves in st is dropped at the player.
            if (!p.getInventory().add(st)) p.drop(st, false);
        }
        p.getInventory().setChanged();
    }
}
