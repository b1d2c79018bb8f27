// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.render;

/** Textures of a GUI element; none are loaded. */
public record TextureSetup() {
    public static TextureSetup noTexture() { return new TextureSetup(); }
}
