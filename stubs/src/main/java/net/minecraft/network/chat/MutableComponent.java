// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

/** A literal text or a translatable key with %s arguments, its style and its siblings. */
public final class MutableComponent implements Component {
    private final String text, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String text() { return text; }
    public String key() { return key; }
    public Object[] args() { return args; }

    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }
    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    /** This part alone, without siblings. */
    public String own() {
        if (key == null) return text;
        Object[] a = new Object[args.length];
        for (int i = 0; i < a.length; i++) a[i] = args[i] instanceof Component c ? c.getString() : args[i];
        // With this stub's empty language table, the key itself becomes the format.
        String f = Language.getInstance().getOrDefault(key, key);
        try { return String.format(Locale.ROOT, f, a); } catch (RuntimeException e) { return f; }
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(own());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        siblings.forEach(s -> c.siblings.add(s.copy()));
        return c;
    }

    @Override public String toString() { return getString(); }
    /**
     * Compares only the rendered text and root style, so literal "ab" equals "a" with sibling "b";
     * the game compares contents, siblings and style.
     */
    @Override public boolean equals(Object o) { return o instanceof Component c && c.getString().equals(getString()) && c.getStyle().equals(style); }
    @Override public int hashCode() { return getString().hashCode(); }
}
