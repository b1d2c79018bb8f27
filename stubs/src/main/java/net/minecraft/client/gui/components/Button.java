// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A button: a click (or Enter/Space while focused) presses it. */
public class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = () -> "";
    private final OnPress onPress;

    /**
     * The narration supplier is ignored in this stub, whereas the game uses it to build the
     * button's narration text.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress(InputWithModifiers input) { onPress.onPress(this); }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused() || event.key() != 40 && event.key() != 44 && event.key() != 88) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) { extractContents(g, mx, my, pt); }

    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Plain fills stand in for the game's button sprites, which this stub does not draw.
        g.fill(getX(), getY(), getX() + width, getY() + height, active ? (isHoveredOrFocused() ? 0xFF8080A0 : 0xFF606070) : 0xFF303030);
        g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        String narration();
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() { return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION); }
    }
}
