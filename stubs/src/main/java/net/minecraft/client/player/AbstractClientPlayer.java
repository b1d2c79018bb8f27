// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player as the client sees it: the default wide skin (no skins are downloaded). */
public abstract class AbstractClientPlayer extends Player implements Avatar, ClientAvatarEntity {
    private final ClientAvatarState avatarState = new ClientAvatarState(this);

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile, Inventory inventory) { super(level, profile, inventory); }

    /**
     * Always wide; Minecraft's default skin for a UUID may be slim.
     */
    @Override public PlayerSkin getSkin() { return new PlayerSkin(Identifier.withDefaultNamespace("skins/" + getUUID()), PlayerModelType.WIDE); }
    @Override public ClientAvatarState avatarState() { return avatarState; }
}
