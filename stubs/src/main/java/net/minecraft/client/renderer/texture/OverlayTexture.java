// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /**
     * Zero here, while the game's NO_OVERLAY is a packed value that is not zero.
     */
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {}
}
