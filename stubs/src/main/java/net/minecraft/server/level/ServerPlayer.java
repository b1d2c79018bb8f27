// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

/** The player on the integrated server; what it is told is printed as [chat] / [actionbar] lines. */
public final class ServerPlayer extends Player {
    private final boolean operator;

    public ServerPlayer(ServerLevel level, GameProfile profile, Inventory inventory, boolean operator) {
        super(level, profile, inventory);
        this.operator = operator;
    }

    /** The single player is an operator unless the host's setting says otherwise. */
    public PermissionSet permissions() { return permission -> operator; }
    /** Null: the stand-in player never sets a bed or anchor. */
    public RespawnConfig getRespawnConfig() { return null; }

    /** Drops the stack at the player's feet as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        // throwRandomly is ignored here and the item always lands at the feet; Minecraft throws it
        // in a random direction.
        ItemEntity e = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        this.<ServerLevel>level().addFreshEntity(e);
        return e;
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, ResourceKey<Level> dimension) {
        public static ResourceKey<Level> getDimensionOrDefault(RespawnConfig config) { return config == null ? Level.OVERWORLD : config.dimension(); }
    }
}
