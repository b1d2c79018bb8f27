// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * A one-line text field: value, cursor, max length (32 by default), a responder told of every change, a hint
 * shown while empty. While focused and editable it takes typed characters and the editing keys Backspace (42),
 * Delete (76), Left (80), Right (79), Home (74), End (77) and Ctrl+V (25) paste.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor, maxLength = 32, textColor = 0xFFE0E0E0;
    private boolean editable = true;
    private Consumer<String> responder;
    private Component hint;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }
    /**
     * The select flag is ignored and this stub keeps no selection, whereas the game extends the
     * selection when the flag is true.
     */
    public void moveCursorToEnd(boolean select) { cursor = value.length(); }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    /** How the shown text is drawn (e.g. masked); the value itself stays as typed. */
    public void addFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { textColor = color; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) change(value.substring(0, max), Math.min(cursor, max));
    }

    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        change(v, v.length());
    }

    /** Inserts at the cursor what still fits. */
    public void insertText(String text) {
        // Only control characters are dropped here, whereas the game's filter also removes the
        // section sign used for formatting codes.
        String t = text.replaceAll("[\\p{Cntrl}]", "");
        t = t.substring(0, Math.min(t.length(), maxLength - value.length()));
        if (!t.isEmpty()) change(value.substring(0, cursor) + t + value.substring(cursor), cursor + t.length());
    }

    private void change(String v, int newCursor) {
        boolean changed = !v.equals(value);
        value = v;
        cursor = Math.max(0, Math.min(v.length(), newCursor));
        if (changed && responder != null) responder.accept(v);
    }

    private boolean typing() { return visible && isFocused() && editable; }

    @Override public boolean charTyped(CharacterEvent event) {
        if (!typing()) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!typing()) return false;
        boolean ctrl = (event.modifiers() & 0xC0) != 0;
        // Only these keys are handled here, whereas the game's field also selects with Shift,
        // jumps by word with Ctrl, and supports Ctrl+A, Ctrl+C and Ctrl+X.
        switch (event.key()) {
            case 42 -> { if (cursor > 0) change(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
            case 76 -> { if (cursor < value.length()) change(value.substring(0, cursor) + value.substring(cursor + 1), cursor); }
            case 80 -> cursor = Math.max(0, cursor - 1);
            case 79 -> cursor = Math.min(value.length(), cursor + 1);
            case 74 -> cursor = 0;
            case 77 -> cursor = value.length();
            case 25 -> { if (ctrl) insertText(Minecraft.getInstance().keyboardHandler.getClipboard()); else return false; }
            default -> { return false; }
        }
        return true;
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
        setCursorPosition((int) ((event.x() - getX() - 4) / Font.CHAR + 0.5));
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        // Only the start of the value that fits is shown, whereas the game scrolls the visible
        // text to keep the cursor in view.
        int ty = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) g.text(font, hint, getX() + 4, ty, 0xFF707070);
        else g.text(font, formatter.apply(font.plainSubstrByWidth(value, width - 8), 0), getX() + 4, ty, editable ? textColor : 0xFF707070);
    }

    @Override public String describe() {
        String v = FormattedCharSequence.plain(formatter.apply(value, 0));
        return "[" + (isFocused() && cursor <= v.length() ? v.substring(0, cursor) + "|" + v.substring(cursor) : v) + "]"
                + (value.isEmpty() && hint != null ? " " + hint.getString() : "");
    }
}
