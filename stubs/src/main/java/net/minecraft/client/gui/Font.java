// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: 6 px per character, 9 px per line. */
public class Font {
    public static final int CHAR = 6;
    public final int lineHeight = 9;

    /**
     * Section-sign formatting codes count as characters here; Minecraft's font skips them.
     */
    public int width(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR; }
    public int width(Component c) { return width(c.getString()); }
    public int width(FormattedCharSequence s) { return width(FormattedCharSequence.plain(s)); }

    /** The longest prefix no wider than maxWidth. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, Math.min(s.codePointCount(0, s.length()), maxWidth / CHAR));
        return s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Word-wraps the text to maxWidth: breaks at spaces, cuts words longer than a line, keeps line breaks. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        Style style = text.getStyle();
        int max = Math.max(1, maxWidth / CHAR);
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (next.codePointCount(0, next.length()) <= max) { line = next; continue; }
                if (!line.isEmpty()) out.add(FormattedCharSequence.forward(line, style));
                while (word.codePointCount(0, word.length()) > max) {
                    int cut = word.offsetByCodePoints(0, max);
                    out.add(FormattedCharSequence.forward(word.substring(0, cut), style));
                    word = word.substring(cut);
                }
                line = word;
            }
            out.add(FormattedCharSequence.forward(line, style));
        }
        return out;
    }
}
