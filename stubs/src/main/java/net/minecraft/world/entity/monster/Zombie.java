// Stand-in for the Minecraft/NeoForge host API (see README.md): a hostile mob, inert; the example's kill action slays one.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Zombie extends LivingEntity implements Enemy {
    public Zombie(Level level) { super(level, UUID.randomUUID()); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return ItemStack.EMPTY; }
    /**
     * Discarded here; Minecraft zombies keep equipment.
     */
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {}
}
