// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying in the world (kept by the level, otherwise inert). */
public final class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, UUID.randomUUID());
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    /**
     * Ignored here, unlike Minecraft's pickup delay.
     */
    public void setPickUpDelay(int ticks) {}
}
