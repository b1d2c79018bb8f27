// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;

/** Receives vertices; the stand-in draws nothing. */
public interface VertexConsumer {
    VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y);
    VertexConsumer setColor(int argb);
}
