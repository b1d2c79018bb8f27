// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Receives vertices; posed variants transform through the pose, then hand the plain values on. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f v = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return setNormal(n.x, n.y, n.z);
    }

    default VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y) {
        Vector2f v = pose.transformPosition(x, y, new Vector2f());
        return addVertex(v.x, v.y, 0);
    }
}
