/*
 * Works in two phases: getBuffer records writes into one Mesh per render type, and submit later
 * hands each non-empty mesh to a SubmitNodeCollector. Meanwhile the setters fill the Mesh's most
 * recently added vertex. At submit time each mesh replays its stored attributes into the real
 * consumer supplied by the node.
 */
package com.telmelio.telmelio.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Collects the geometry written per render type (positions already posed when written) and replays it into the
 * frame as one custom-geometry node per render type, in first-use order; a type nothing was written to is skipped.
 */
public final class DeferredGeometry implements GeometryBufferSource {
    /**
     * Insertion order is what makes submit emit nodes in first-use order.
     */
    private final Map<RenderType, Mesh> meshes = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // A repeated render type gets the same Mesh back, so its vertices accumulate.
        return meshes.computeIfAbsent(renderType, t -> new Mesh());
    }

    public void submit(SubmitNodeCollector nodes) {
        // The vertices were stored already posed, so an identity pose keeps replay from
        // transforming them a second time.
        PoseStack identity = new PoseStack();
        meshes.forEach((type, mesh) -> {
            if (!mesh.vertices.isEmpty()) nodes.submitCustomGeometry(identity, type, mesh::replay);
        });
    }

    private static final class Vertex {
        final float x, y, z;
        float u, v, nx, ny, nz;
        /**
         * A color of -1 has every ARGB bit set, opaque white, for a vertex whose color was never
         * set.
         */
        int color = -1, overlay, light;

        Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }

    private static final class Mesh implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        /**
         * Null until the first addVertex; a setter called before it has no vertex to fill.
         */
        private Vertex last;

        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(last = new Vertex(x, y, z)); return this; }
        @Override public VertexConsumer setColor(int argb) { last.color = argb; return this; }
        @Override public VertexConsumer setUv(float u, float v) { last.u = u; last.v = v; return this; }
        @Override public VertexConsumer setOverlay(int overlay) { last.overlay = overlay; return this; }
        @Override public VertexConsumer setLight(int light) { last.light = light; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { last.nx = x; last.ny = y; last.nz = z; return this; }

        void replay(PoseStack.Pose pose, VertexConsumer out) {
            // The normal also passes through the pose, which leaves it unchanged under the
            // identity pose used by submit.
            for (Vertex v : vertices)
                out.addVertex(pose, v.x, v.y, v.z).setColor(v.color).setUv(v.u, v.v).setOverlay(v.overlay)
                        .setLight(v.light).setNormal(pose, v.nx, v.ny, v.nz);
        }
    }
}
