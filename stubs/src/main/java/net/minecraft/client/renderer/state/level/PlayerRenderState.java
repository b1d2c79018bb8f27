// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The local player's render state for the first-person view. */
public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
