/*
 * Adapts depth, tint and textured-blit calls to a graphics extractor that layers output by strata
 * instead of depth. A tint set by color is kept per graphics object and applied by every later
 * blit on that object until it is replaced. quad submits its own untextured four-vertex render
 * state, clipped to the current scissor, with the pose captured at call time.
 */
package com.telmelio.telmelio.compat;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** GUI drawing adapters. */
public final class GuiCompat {
    private GuiCompat() {}

    /**
     * A new stratum before and after the action keeps its drawing apart from what was drawn before
     * and what comes after.
     */
    public static void managed(GuiGraphicsExtractor graphics, Runnable action) {
        graphics.nextStratum();
        action.run();
        graphics.nextStratum();
    }

    public static void translate(GuiGraphicsExtractor graphics, double x, double y, double z) {
        // Any nonzero z only advances a stratum; the depth amount itself is dropped, and x and y
        // are narrowed to float.
        if (z != 0.0) graphics.nextStratum();
        graphics.pose().translate((float) x, (float) y);
    }

    /**
     * Weak keys let an entry go once its graphics object is no longer referenced; a graphics with
     * no entry blits with -1, opaque white.
     */
    private static final java.util.Map<GuiGraphicsExtractor, Integer> COLORS = new java.util.WeakHashMap<>();
    public static void color(GuiGraphicsExtractor graphics, float red, float green, float blue, float alpha) {
        // Packs ARGB from channels in 0..1, each scaled to 0..255 and truncated, e.g. alpha 0.5
        // gives 127.
        COLORS.put(graphics, ((int) (alpha * 255.0F) << 24)
                | ((int) (red * 255.0F) << 16)
                | ((int) (green * 255.0F) << 8)
                | (int) (blue * 255.0F));
    }

    public static void blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {
        // Samples a texture region the same size as the drawn area.
        blit(graphics, texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    public static void blit(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height,
            float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, texture,
                x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight,
                COLORS.getOrDefault(graphics, -1));
    }

    public static boolean shift() {
        return net.minecraft.client.Minecraft.getInstance().hasShiftDown();
    }

    public static boolean control() {
        return net.minecraft.client.Minecraft.getInstance().hasControlDown();
    }

    /**
     * xy holds four corners as x,y pairs in vertex order, and colors holds one ARGB color per
     * corner.
     */
    public static void quad(GuiGraphicsExtractor graphics, float[] xy, int[] colors) {
        // Copying freezes the current transform, since the vertices are built later from the
        // submitted state.
        var pose = new org.joml.Matrix3x2f(graphics.pose());
        int minX = (int) Math.floor(Math.min(Math.min(xy[0], xy[2]), Math.min(xy[4], xy[6])));
        int minY = (int) Math.floor(Math.min(Math.min(xy[1], xy[3]), Math.min(xy[5], xy[7])));
        int maxX = (int) Math.ceil(Math.max(Math.max(xy[0], xy[2]), Math.max(xy[4], xy[6])));
        int maxY = (int) Math.ceil(Math.max(Math.max(xy[1], xy[3]), Math.max(xy[5], xy[7])));
        // Integer bounding box of the corners, at least 1x1, then mapped through the pose; e.g. x
        // from 2.3 to 5.1 gives minX 2 and maxX 6, width 4.
        var area = new net.minecraft.client.gui.navigation.ScreenRectangle(
                minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY)
        ).transformMaxBounds(pose);
        var clip = graphics.peekScissorStack();
        if (clip != null) area = area.intersection(clip);
        // A quad lying wholly outside the scissor is not submitted at all.
        if (area == null) return;
        var clipped = area;
        graphics.submitGuiElementRenderState(new net.minecraft.client.renderer.state.gui.GuiElementRenderState() {
            @Override public com.mojang.blaze3d.pipeline.RenderPipeline pipeline() {
                return net.minecraft.client.renderer.RenderPipelines.GUI;
            }
            @Override public net.minecraft.client.gui.render.TextureSetup textureSetup() {
                return net.minecraft.client.gui.render.TextureSetup.noTexture();
            }
            @Override public net.minecraft.client.gui.navigation.ScreenRectangle scissorArea() {
                return clip;
            }
            @Override public net.minecraft.client.gui.navigation.ScreenRectangle bounds() {
                return clipped;
            }
            @Override public void buildVertices(com.mojang.blaze3d.vertex.VertexConsumer vertices) {
                // Corners are emitted in the order given, so the caller's ordering decides the
                // quad's shape.
                for (int i = 0; i < 4; i++) {
                    vertices.addVertexWith2DPose(pose, xy[i * 2], xy[i * 2 + 1]).setColor(colors[i]);
                }
            }
        });
    }
}
