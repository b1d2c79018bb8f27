// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
    public boolean showCape = true;
}
