// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what a frame submits; the stand-in draws nothing and records each submission (render type, vertex count). */
public class SubmitNodeCollector {
    public record Submission(RenderType type, int vertices) {}

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }

    private final List<Submission> submissions = new ArrayList<>();

    /**
     * Only counts vertices and keeps nothing to draw, while the game's collector renders the
     * submitted geometry.
     */
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        int[] n = {0};
        renderer.render(pose.last(), new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { n[0]++; return this; }
            @Override public VertexConsumer setColor(int argb) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setOverlay(int overlay) { return this; }
            @Override public VertexConsumer setLight(int light) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        });
        submissions.add(new Submission(type, n[0]));
    }

    public List<Submission> submissions() { return submissions; }
}
