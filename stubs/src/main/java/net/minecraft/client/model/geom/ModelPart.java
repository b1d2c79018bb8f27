// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

/** A baked model part: boxes (min and max corner, in pixels) and named children under a pose. */
public final class ModelPart {
    private final List<float[]> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose initial;
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;

    public ModelPart(List<float[]> cubes, Map<String, ModelPart> children, PartPose initial) {
        this.cubes = cubes;
        this.children = children;
        this.initial = initial;
        resetPose();
    }

    public void resetPose() {
        x = initial.x(); y = initial.y(); z = initial.z();
        xRot = initial.xRot(); yRot = initial.yRot(); zRot = initial.zRot();
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart c = children.get(name);
        if (c == null) throw new NoSuchElementException("Can't find part " + name);
        return c;
    }

    public void translateAndRotate(PoseStack pose) {
        // Unlike the game's ModelPart, there is no scale step, so rotation is the last transform
        // applied.
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            pose.rotate(Axis.ZP.rotation(zRot));
            pose.rotate(Axis.YP.rotation(yRot));
            pose.rotate(Axis.XP.rotation(xRot));
        }
    }

    /** Writes each box's six faces (four vertices each) and then the children; an invisible part writes nothing. */
    public void render(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        for (float[] c : cubes)
            for (int axis = 0; axis < 3; axis++)
                for (int side = 0; side < 2; side++) {
                    float[] n = new float[3];
                    n[axis] = side == 0 ? -1 : 1;
                    int u = (axis + 1) % 3, w = (axis + 2) % 3;
                    for (int k = 0; k < 4; k++) {
                        float[] q = new float[3];
                        q[axis] = c[axis + side * 3];
                        q[u] = c[u + (k == 1 || k == 2 ? 3 : 0)];
                        q[w] = c[w + (k >= 2 ? 3 : 0)];
                        // Every vertex gets color -1 and UV 0,0. The game's parts carry per-face
                        // texture coordinates taken from their cubes' texture offsets.
                        vc.addVertex(p, q[0] / 16f, q[1] / 16f, q[2] / 16f).setColor(-1).setUv(0, 0)
                                .setOverlay(overlay).setLight(light).setNormal(p, n[0], n[1], n[2]);
                    }
                }
        for (ModelPart child : children.values()) child.render(pose, vc, light, overlay);
        pose.popPose();
    }
}
