// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory;
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    /** Both sides of the one player pass the same inventory (it stands in for the host's inventory sync). */
    protected Player(Level level, GameProfile profile, Inventory inventory) {
        super(level, profile.id());
        this.profile = profile;
        this.inventory = inventory;
    }

    public GameProfile getGameProfile() { return profile; }
    public Component getName() { return Component.literal(profile.name()); }
    public String getScoreboardName() { return profile.name(); }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }
    /**
     * This is always false here, where the game checks the player's game mode.
     */
    public boolean isSpectator() { return false; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(Inventory.slotOf(slot, inventory.getSelectedSlot())); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(Inventory.slotOf(slot, inventory.getSelectedSlot()), stack); }

    private final Abilities abilities = new Abilities();
    public Abilities getAbilities() { return abilities; }
}
