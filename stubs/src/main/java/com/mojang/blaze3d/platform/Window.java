// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.blaze3d.platform;

/** A fixed-size window (settings telmelio.window.width/height, default 1920x1080) and its GUI scale. */
public class Window {
    private final int width = Integer.getInteger("telmelio.window.width", 1920), height = Integer.getInteger("telmelio.window.height", 1080);
    private int guiScale = 1;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }

    /** The wanted scale (0 = as large as fits), lowered until the scaled size is at least 320x240. */
    public int calculateScale(int wanted, boolean unicode) {
        int s = 1;
        while (s != wanted && s < width && s < height && width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        // Unicode lowers an odd scale here; Minecraft raises it by one.
        return unicode && s % 2 != 0 && s > 1 ? s - 1 : s;
    }
}
