// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.entity;

import net.minecraft.world.entity.player.PlayerSkin;

/** A client-side avatar: its skin and its animation state. */
public interface ClientAvatarEntity {
    PlayerSkin getSkin();
    ClientAvatarState avatarState();
}
