// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

/** The clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    /**
     * Minecraft reads the system clipboard instead.
     */
    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
