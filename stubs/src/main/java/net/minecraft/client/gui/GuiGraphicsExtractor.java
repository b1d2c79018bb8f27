// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;
import org.joml.Vector2f;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records what one frame draws instead of rendering it: texts with position and colour, items as
 * "[item id xN]" and fills, in screen coordinates after the pose; what falls outside the scissor or is fully
 * transparent is dropped. Textures, strata and custom elements are accepted and not recorded.
 */
public class GuiGraphicsExtractor {
    /** One recorded draw: kind 'T' text, 'I' item, 'F' fill (text = "w x h"). */
    public record Draw(char kind, int x, int y, String text, int color) {}

    private final List<Draw> draws = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private final int width, height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    public List<Draw> draws() { return draws; }

    /** Texts and items, one line each, sorted by y then x. */
    public List<String> lines() {
        return draws.stream().filter(d -> d.kind != 'F').sorted(Comparator.comparingInt(Draw::y).thenComparingInt(Draw::x))
                .map(d -> String.format("%4d %4d %s", d.y, d.x, d.kind == 'I' ? d.text : d.text + "  #" + String.format("%06X", d.color & 0xFFFFFF)))
                .toList();
    }

    private void record(char kind, float x, float y, String text, int color) {
        if (kind != 'I' && color >>> 24 == 0) return;
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        int px = Math.round(p.x), py = Math.round(p.y);
        ScreenRectangle clip = scissors.peek();
        // A draw is kept or dropped whole by whether its anchor point lies in the scissor, whereas
        // the game clips each pixel.
        if (clip != null && !clip.containsPoint(px, py)) return;
        draws.add(new Draw(kind, px, py, text, color));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record('F', Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0) + "x" + Math.abs(y1 - y0), color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        // This stub records a single colour, the one with the higher alpha, whereas the game draws
        // a vertical gradient from top to bottom.
        fill(x0, y0, x1, y1, (top >>> 24) >= (bottom >>> 24) ? top : bottom);
    }

    /**
     * The shadow flag is ignored here, whereas the game draws a dark copy of the text one pixel
     * off when it is true.
     */
    public void text(Font font, String s, int x, int y, int color, boolean shadow) { if (s != null && !s.isEmpty()) record('T', x, y, s, color); }
    public void text(Font font, String s, int x, int y, int color) { text(font, s, x, y, color, true); }
    public void text(Font font, Component c, int x, int y, int color, boolean shadow) { text(font, c.getString(), x, y, color, shadow); }
    public void text(Font font, Component c, int x, int y, int color) { text(font, c.getString(), x, y, color, true); }
    public void text(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { text(font, FormattedCharSequence.plain(s), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence s, int x, int y, int color) { text(font, s, x, y, color, true); }

    public void centeredText(Font font, String s, int cx, int y, int color) { text(font, s, cx - font.width(s) / 2, y, color, true); }
    public void centeredText(Font font, Component c, int cx, int y, int color) { centeredText(font, c.getString(), cx, y, color); }
    public void centeredText(Font font, FormattedCharSequence s, int cx, int y, int color) { centeredText(font, FormattedCharSequence.plain(s), cx, y, color); }

    public void textWithWordWrap(Font font, Component c, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = font.split(c, width);
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x, y + i * font.lineHeight, color, false);
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record('I', x, y, "[" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount() + "]", -1);
    }

    /** The count is part of the item's record already. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        ScreenRectangle outer = scissors.peek();
        if (outer != null) r = r.intersection(outer);
        scissors.push(r == null ? new ScreenRectangle(0, 0, 0, 0) : r);
    }

    public void disableScissor() { scissors.pop(); }
    public ScreenRectangle peekScissorStack() { return scissors.peek(); }
    public void nextStratum() {}

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        // Lines are recorded at once at a fixed offset, with no clamping to the screen, whereas
        // the game defers the tooltip and draws it above the frame's other elements.
        for (int i = 0; i < lines.size(); i++) record('T', x + 12, y - 12 + i * 10, FormattedCharSequence.plain(lines.get(i)), -1);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setComponentTooltipForNextFrame(font, Screen.getTooltipFromItem(Minecraft.getInstance(), stack), x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) record('T', x + 12, y - 12 + i * 10, lines.get(i).getString(), -1);
    }

    /** Textures are not loaded: a blit draws nothing. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int regionW, int regionH, int textureW, int textureH, int color) {}

    public void submitGuiElementRenderState(GuiElementRenderState state) {}

    /** An entity preview: accepted, nothing is drawn. */
    public void entity(EntityRenderState state, float scale, Vector3fc translation, Quaternionfc rotation, Quaternionfc cameraRotation,
            int x0, int y0, int x1, int y1) {}
}
