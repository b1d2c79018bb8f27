// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity.projectile.arrow;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    private final Entity owner;
    private final ItemStack weapon;

    protected AbstractArrow(Level level, Entity owner, ItemStack weapon) {
        super(level, UUID.randomUUID());
        this.owner = owner;
        this.weapon = weapon;
    }

    public Entity getOwner() { return owner; }
    public ItemStack getWeaponItem() { return weapon; }
}
