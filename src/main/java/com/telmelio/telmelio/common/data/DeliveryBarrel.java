package com.telmelio.telmelio.common.data;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** Market deliveries: a barrel holding the order, set down on free ground next to the player. */
public final class DeliveryBarrel {
    private DeliveryBarrel() {
    }

    /** Places a barrel holding the stack within 3 blocks of the player; false when no spot is free. */
    public static boolean place(ServerPlayer p, ItemStack stack) {
        ServerLevel lvl = p.level();
        BlockPos at = p.blockPosition();
        // Rings grow outward, so the nearest free spot wins. dy lets the barrel sit one block
        // lower or higher.
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring's edge is tried; inner cells belong to smaller rings, so the
                    // dy loop does not run for them.
                    for (int dy = -1; dy <= 1 && Math.max(Math.abs(dx), Math.abs(dz)) == r; dy++) {
                        BlockPos q = new BlockPos(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                        BlockPos below = q.above(-1);
                        // The cell must be air and rest on a block with a collision shape.
                        if (!lvl.getBlockState(q).isAir() || lvl.getBlockState(below).getCollisionShape(lvl, below).isEmpty()) continue;
                        // Flag 3 updates neighbours and sends the change to clients.
                        if (lvl.setBlock(q, Blocks.BARREL.defaultBlockState(), 3) && lvl.getBlockEntity(q) instanceof Container c) {
                            c.setItem(0, stack);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** 1 when the order was left in a barrel nearby, 0 when no barrel could be placed. */
    public static int deliver(ServerPlayer p, ItemStack stack) {
        // Nothing is dropped or given when this returns 0.
        return place(p, stack) ? 1 : 0;
    }
}
