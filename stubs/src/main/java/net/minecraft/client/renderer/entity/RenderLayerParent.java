// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity;

/** A renderer that layers draw on: it gives them its model. */
public interface RenderLayerParent<S, M> {
    M getModel();
}
