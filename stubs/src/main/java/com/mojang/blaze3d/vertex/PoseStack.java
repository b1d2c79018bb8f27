// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of poses (position matrix and normal matrix). */
public class PoseStack {
    public record Pose(Matrix4f pose, Matrix3f normal) {}

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public Pose last() { return stack.getLast(); }
    public void pushPose() { stack.addLast(new Pose(new Matrix4f(last().pose()), new Matrix3f(last().normal()))); }
    public void popPose() { stack.removeLast(); }
    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        // Unlike Minecraft, a uniform scale also divides the normal matrix.
        last().normal().scale(1f / x, 1f / y, 1f / z);
    }

    public void rotate(Quaternionfc q) {
        last().pose().rotate(q);
        last().normal().rotate(q);
    }
}
