// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.network.chat;

/** Text style kept as data: colour (RGB or null), italic, bold and font. */
public record Style(Integer color, Boolean italic, Boolean bold, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, italic, bold, font); }
    public Style withItalic(Boolean v) { return new Style(color, v, bold, font); }
    public Style withBold(Boolean v) { return new Style(color, italic, v, font); }
    public Style withFont(FontDescription f) { return new Style(color, italic, bold, f); }
}
