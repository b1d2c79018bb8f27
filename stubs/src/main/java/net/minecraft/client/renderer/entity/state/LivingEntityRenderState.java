// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot, scale = 1f;
}
